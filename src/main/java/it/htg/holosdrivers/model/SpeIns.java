package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a corrispondente shipment lookup or assignment, built by SpeInsCorrispondentiResponse
 * from E_101 code and E_102 description. A code of "NO" means the shipment can't be assigned; the
 * description is then the reason, otherwise the shipment details separated by '|'. Both are
 * stored as given and may be null.
 */
public class SpeIns implements Parcelable {

    private String code;
    private String description;

    public SpeIns(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static final Creator<SpeIns> CREATOR = new Creator<SpeIns>() {

        @Override
        public SpeIns[] newArray(int size) {
            return new SpeIns[size];
        }

        @Override
        public SpeIns createFromParcel(Parcel source) {
            // Read order must match writeToParcel: code first, description second.
            return new SpeIns(source.readString(), source.readString());
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(description);
    }
}
