/*
 * Wraps a single code string so it can be passed between Android components as a Parcelable;
 * writeToParcel writes that one value and createFromParcel reads it back into the constructor.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Collo implements Parcelable {
    private String code;

    public Collo(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static final Creator<Collo> CREATOR = new Creator<Collo>() {

        @Override
        public Collo[] newArray(int size) {
            return new Collo[size];
        }

        @Override
        public Collo createFromParcel(Parcel source) {
            return new Collo(source.readString());
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
    }
}
