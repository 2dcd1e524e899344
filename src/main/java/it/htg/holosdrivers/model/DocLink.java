/*
 * Plain mutable holder for five strings, file, link, idSpe, dataOdierna and rete, each with a
 * getter and a setter. Unlike most classes in this package it is not Parcelable, so it cannot be
 * written to a Parcel directly.
 */
package it.htg.holosdrivers.model;

public class DocLink {
    private String file;
    private String link;
    private String idSpe;
    private String dataOdierna;
    private String rete;

    /**
     * No value is checked; nulls and empty strings are stored as given.
     */
    public DocLink(String file, String link, String idSpe, String dataOdierna, String rete) {
        this.file = file;
        this.link = link;
        this.idSpe = idSpe;
        this.dataOdierna = dataOdierna;
        this.rete = rete;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getIdSpe() {
        return idSpe;
    }

    public void setIdSpe(String idSpe) {
        this.idSpe = idSpe;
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
