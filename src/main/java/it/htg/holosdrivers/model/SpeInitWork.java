/*
 * Wraps a single speditionid string with a getter and setter; it does no checking and is not
 * Parcelable.
 */
package it.htg.holosdrivers.model;

public class SpeInitWork {

    private String speditionid;

    public SpeInitWork(String speditionid) {
        this.speditionid = speditionid;
    }

    public String getSpeditionid() {
        return speditionid;
    }

    public void setSpeditionid(String speditionid) {
        this.speditionid = speditionid;
    }

}
