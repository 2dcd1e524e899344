/*
 * Holds nine string values for one record, identified by idSpe and progressive, and passes it
 * between Android components as a Parcelable. Seven of the values are fixed at construction.
 * readObbligatory and docRead also have setters, so they can change later, and the next
 * writeToParcel sends their new values. The constructor, createFromParcel and writeToParcel share
 * one positional order.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Documents implements Parcelable {
    private String idSpe;
    private String progressive;
    private String description;
    private String link;
    private String downloadDoc;
    private String uploadDocMod;
    private String typeSpe;
    private String readObbligatory;
    private String docRead;

    /**
     * description comes before link here and in the parcel, while the getters list link first. The
     * parcel order follows this parameter list, not the order of the getters.
     */
    public Documents(String idSpe,
                     String progressive,
                     String description,
                     String link,
                     String downloadDoc,
                     String uploadDocMod,
                     String typeSpe,
                     String readObbligatory,
                     String docRead) {
        this.idSpe = idSpe;
        this.progressive = progressive;
        this.description = description;
        this.link = link;
        this.downloadDoc = downloadDoc;
        this.uploadDocMod = uploadDocMod;
        this.typeSpe = typeSpe;
        this.readObbligatory = readObbligatory;
        this.docRead = docRead;
    }

    public String getIdSpe() {
        return idSpe;
    }

    public String getProgressive() {
        return progressive;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadDoc() {
        return downloadDoc;
    }

    public String getUploadDocMod() {
        return uploadDocMod;
    }

    public String getTypeSpe() {
        return typeSpe;
    }

    public String getReadObbligatory() {
        return readObbligatory;
    }

    /**
     * Stored as given, with no check on content or null.
     */
    public void setReadObbligatory(String readObbligatory) {
        this.readObbligatory = readObbligatory;
    }

    public String getDocRead() {
        return docRead;
    }

    public void setDocRead(String docRead) {
        this.docRead = docRead;
    }

    public static final Creator<Documents> CREATOR = new Creator<Documents>() {

        @Override
        public Documents[] newArray(int size) {
            return new Documents[size];
        }

        @Override
        public Documents createFromParcel(Parcel source) {
            // Nine reads, in order: idSpe, progressive, description, link, downloadDoc,
            // uploadDocMod, typeSpe, readObbligatory and docRead. This must match writeToParcel
            // one for one.
            return new Documents(source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString());
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is not used. Null fields are written and read back as null.
        dest.writeString(idSpe);
        dest.writeString(progressive);
        dest.writeString(description);
        dest.writeString(link);
        dest.writeString(downloadDoc);
        dest.writeString(uploadDocMod);
        dest.writeString(typeSpe);
        dest.writeString(readObbligatory);
        dest.writeString(docRead);
    }
}
