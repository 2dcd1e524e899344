/*
 * Pairs description_nota with request_description_nota as a Parcelable. Its toString returns only
 * description_nota, so any code that displays it through toString shows that value alone.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeNoteCarico implements Parcelable {

    private String description_nota;
    private String request_description_nota;

    /**
     * Both values are stored unchecked; either may be null and still parcel correctly, because
     * Parcel.writeString accepts null.
     */
    public SpeNoteCarico(String description_nota, String request_description_nota) {
        this.description_nota = description_nota;
        this.request_description_nota = request_description_nota;
    }

    public String getDescription_nota() {
        return description_nota;
    }

    public void setDescription_nota(String description_nota) {
        this.description_nota = description_nota;
    }

    public String getRequest_description_nota() {
        return request_description_nota;
    }

    public void setRequest_description_nota(String request_description_nota) {
        this.request_description_nota = request_description_nota;
    }

    public static final Creator<SpeNoteCarico> CREATOR = new Creator<SpeNoteCarico>() {

        @SuppressWarnings("unchecked")
        @Override
        public SpeNoteCarico[] newArray(int size) {
            return new SpeNoteCarico[size];
        }

        @Override
        public SpeNoteCarico createFromParcel(Parcel source) {
            // Reads the two strings in the order writeToParcel writes them.
            return new SpeNoteCarico(source.readString(), source.readString());
        }
    };

    /**
     * Only the first field is shown; request_description_nota never appears in this text.
     */
    @Override
    public String toString() {
        return description_nota;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description_nota);
        dest.writeString(request_description_nota);
    }
}
