/*
 * Plain mutable holder pairing an int position with five strings: idspe, codNota, descrizioneNota,
 * confermata and nota_mancata_consegna. Every field has a getter and a setter. It is not
 * Parcelable, so it cannot be written to a Parcel directly.
 */
package it.htg.holosdrivers.model;

public class NoteConfirm {
    private String idspe;
    private String codNota;
    private String descrizioneNota;
    private String confermata;
    private String nota_mancata_consegna;
    private int position;

    /**
     * position comes first in the constructor although it is declared last. As an int it cannot be
     * null, unlike the strings, and it is stored without any range check, so negative values are
     * kept as given.
     */
    public NoteConfirm(int position,
                       String idspe,
                       String codNota,
                       String descrizioneNota,
                       String confermata,
                       String nota_mancata_consegna) {
        this.position = position;
        this.idspe = idspe;
        this.codNota = codNota;
        this.descrizioneNota = descrizioneNota;
        this.confermata = confermata;
        this.nota_mancata_consegna = nota_mancata_consegna;
    }

    public String getIdspe() {
        return idspe;
    }

    public void setIdspe(String idspe) {
        this.idspe = idspe;
    }

    public String getCodNota() {
        return codNota;
    }

    public void setCodNota(String codNota) {
        this.codNota = codNota;
    }

    public String getDescrizioneNota() {
        return descrizioneNota;
    }

    public void setDescrizioneNota(String descrizioneNota) {
        this.descrizioneNota = descrizioneNota;
    }

    public String getConfermata() {
        return confermata;
    }

    public void setConfermata(String confermata) {
        this.confermata = confermata;
    }

    public String getNota_mancata_consegna() {
        return nota_mancata_consegna;
    }

    public void setNota_mancata_consegna(String nota_mancata_consegna) {
        this.nota_mancata_consegna = nota_mancata_consegna;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
