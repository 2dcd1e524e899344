/*
 * Holds a code, a description and an attiva_nota string and passes them between Android components
 * as a Parcelable. code can be replaced through setCode, while the other two are fixed. toString
 * returns only the description, so anything that renders the object through toString shows that
 * text.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FlagLoading implements Parcelable {
    private String code;
    private String description;
    private String attiva_nota;

    public FlagLoading(String code, String description, String attiva_nota) {
        this.code = code;
        this.description = description;
        this.attiva_nota = attiva_nota;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes code, description and attiva_nota in the order that createFromParcel passes them
        // to the three-argument constructor.
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(attiva_nota);
    }

    public static final Creator<FlagLoading> CREATOR = new Creator<FlagLoading>() {

        @Override
        public FlagLoading[] newArray(int size) {
            return new FlagLoading[size];
        }

        @Override
        public FlagLoading createFromParcel(Parcel source) {
            return new FlagLoading(source.readString(), source.readString(), source.readString());
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private static final String TDC_TYPE_TDC = "TDC";

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getAttiva_nota() {
        return attiva_nota;
    }

    @Override
    public String toString() {
        // Returns null when description is null, rather than a placeholder string.
        return description;
    }
}
