/*
 * Holds nine string values for one record: the same fields as OrarioPreCall without nvoltealert,
 * each with a getter and setter. Values are stored exactly as given with no checking, so null or
 * empty strings pass straight through. It is not Parcelable.
 */
package it.htg.holosdrivers.model;

public class OrarioTax {
    private String speId;
    private String deviceId;
    private String orarioMod;
    private String pulsante;
    private String telefono;
    private String abilitato;
    private String orariosrv;
    private String dataOdierna;
    private String rete;

    /**
     * All nine parameters are Strings in a fixed order that ends with rete where OrarioPreCall has
     * nvoltealert then rete. A caller that reuses an OrarioPreCall argument list here must leave
     * nvoltealert out, otherwise rete receives that value instead.
     */
    public OrarioTax(String speId, String deviceId, String orarioMod, String pulsante, String telefono, String abilitato, String orariosrv, String dataOdierna, String rete) {
        this.speId = speId;
        this.deviceId = deviceId;
        this.orarioMod = orarioMod;
        this.pulsante = pulsante;
        this.telefono = telefono;
        this.abilitato = abilitato;
        this.orariosrv = orariosrv;
        this.dataOdierna = dataOdierna;
        this.rete = rete;
    }

    public String getSpeId() {
        return speId;
    }

    public void setSpeId(String speId) {
        this.speId = speId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOrarioMod() {
        return orarioMod;
    }

    public void setOrarioMod(String orarioMod) {
        this.orarioMod = orarioMod;
    }

    public String getPulsante() {
        return pulsante;
    }

    public void setPulsante(String pulsante) {
        this.pulsante = pulsante;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getAbilitato() {
        return abilitato;
    }

    public void setAbilitato(String abilitato) {
        this.abilitato = abilitato;
    }

    public String getOrariosrv() {
        return orariosrv;
    }

    public void setOrariosrv(String orariosrv) {
        this.orariosrv = orariosrv;
    }

    public String getDataOdierna() {
        return dataOdierna;
    }

    public void setDataOdierna(String dataOdierna) {
        this.dataOdierna = dataOdierna;
    }

    public String getRete() {
        return rete;
    }

    public void setRete(String rete) {
        this.rete = rete;
    }
}
