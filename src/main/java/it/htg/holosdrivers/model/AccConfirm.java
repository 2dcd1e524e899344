/*
 * Mutable holder for ten values tied to one item: nine strings and the int positionOmologia, each
 * with a plain getter and setter and no validation. It is not Parcelable, so sharing an instance
 * means sharing the same object.
 */
package it.htg.holosdrivers.model;

public class AccConfirm {

    private String idspeunique;
    private String idspe;
    private String idAcc;
    private String descrizioneAcc;
    private String quantita;
    private String descrizione;
    private String obbligatorio;
    private String valoreSiNO;
    private String omologia;
    /**
     * The only non-String field; it is set only by the constructor or its setter.
     */
    private int positionOmologia;

    /**
     * The argument order is idspeunique, idspe, idAcc, descrizioneAcc, quantita, descrizione,
     * obbligatorio, valoreSiNO, omologia, positionOmologia; callers passing strings in the wrong
     * slot get no error.
     */
    public AccConfirm(String idspeunique, String idspe, String idAcc, String descrizioneAcc, String quantita, String descrizione, String obbligatorio, String valoreSiNO, String omologia, int positionOmologia) {
        this.idspeunique = idspeunique;
        this.idspe = idspe;
        this.idAcc = idAcc;
        this.descrizioneAcc = descrizioneAcc;
        this.quantita = quantita;
        this.descrizione = descrizione;
        this.obbligatorio = obbligatorio;
        this.valoreSiNO = valoreSiNO;
        this.omologia = omologia;
        this.positionOmologia = positionOmologia;
    }

    public String getIdspeunique() {
        return idspeunique;
    }

    public void setIdspeunique(String idspeunique) {
        this.idspeunique = idspeunique;
    }

    public int getPositionOmologia() {
        return positionOmologia;
    }

    public void setPositionOmologia(int positionOmologia) {
        this.positionOmologia = positionOmologia;
    }

    public String getOmologia() {
        return omologia;
    }

    public void setOmologia(String omologia) {
        this.omologia = omologia;
    }

    public String getValoreSiNO() {
        return valoreSiNO;
    }

    public void setValoreSiNO(String valoreSiNO) {
        this.valoreSiNO = valoreSiNO;
    }

    public String getIdspe() {
        return idspe;
    }

    public void setIdspe(String idspe) {
        this.idspe = idspe;
    }

    public String getIdAcc() {
        return idAcc;
    }

    /**
     * The parameter is named codAcc, but the value is stored in idAcc and comes back from
     * getIdAcc.
     */
    public void setIdAcc(String codAcc) {
        this.idAcc = codAcc;
    }

    public String getQuantita() {
        return quantita;
    }

    public void setQuantita(String quantita) {
        this.quantita = quantita;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getObbligatorio() {
        return obbligatorio;
    }

    public void setObbligatorio(String obbligatorio) {
        this.obbligatorio = obbligatorio;
    }

    public String getDescrizioneAcc() {
        return descrizioneAcc;
    }

    public void setDescrizioneAcc(String descrizioneAcc) {
        this.descrizioneAcc = descrizioneAcc;
    }
}
