/*
 * Carries three strings, id, code and next, as a Parcelable, and treats a record as successful
 * when id is exactly "OK". There are no setters, so values change only by building a new instance.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Pmt implements Parcelable {
    private static final String PMT_OK = "OK";

    private String id;
    private String code;
    private String next;

    public Pmt(String id, String code, String next) {
        this.id = id;
        this.code = code;
        this.next = next;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getNext() {
        return next;
    }

    public boolean isOk() {
        // The comparison is case-sensitive and is called on the constant, so a null id gives false
        // instead of throwing. "ok" and " OK" also give false.
        if (PMT_OK.equals(id)) {
            return true;
        }
        return false;
    }

    public static final Parcelable.Creator<Pmt> CREATOR = new Parcelable.Creator<Pmt>() {

        @SuppressWarnings("unchecked")
        @Override
        public Pmt[] newArray(int size) {
            return new Pmt[size];
        }

        @Override
        public Pmt createFromParcel(Parcel source) {
            // The argument order id, code, next mirrors writeToParcel exactly.
            return new Pmt(source.readString(), source.readString(), source.readString());
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(code);
        dest.writeString(next);
    }
}
