/*
 * Holds ten string values for one record, all set together through the constructor and each
 * readable and replaceable through a getter and setter pair. No field is checked, parsed or
 * converted, so whatever strings are passed in, including null or empty ones, come back unchanged
 * from the getters. Unlike several other model classes in this package it is not Parcelable, so it
 * cannot be put into an Android Bundle or Intent directly.
 */
package it.htg.holosdrivers.model;

public class OrarioPreCall {
    private String speId;
    private String deviceId;
    private String orarioMod;
    private String pulsante;
    private String telefono;
    /**
     * Kept as a String rather than a boolean; nothing in this class interprets its value.
     */
    private String abilitato;
    private String orariosrv;
    private String dataOdierna;
    private String nvoltealert;
    private String rete;

    /**
     * Every argument is a String and they are matched by position only, so the compiler cannot
     * catch two swapped values. Callers must keep the order speId, deviceId, orarioMod, pulsante,
     * telefono, abilitato, orariosrv, dataOdierna, nvoltealert, rete.
     */
    public OrarioPreCall(String speId, String deviceId, String orarioMod, String pulsante, String telefono, String abilitato, String orariosrv, String dataOdierna, String nvoltealert, String rete) {
        this.speId = speId;
        this.deviceId = deviceId;
        this.orarioMod = orarioMod;
        this.pulsante = pulsante;
        this.telefono = telefono;
        this.abilitato = abilitato;
        this.orariosrv = orariosrv;
        this.dataOdierna = dataOdierna;
        this.nvoltealert = nvoltealert;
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

    public String getNvoltealert() {
        return nvoltealert;
    }

    public void setNvoltealert(String nvoltealert) {
        this.nvoltealert = nvoltealert;
    }

    public String getRete() {
        return rete;
    }

    public void setRete(String rete) {
        this.rete = rete;
    }
}
