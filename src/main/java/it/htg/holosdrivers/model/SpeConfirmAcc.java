/*
 * Holds five strings as a Parcelable, each with a getter and setter. The constructor,
 * writeToParcel and CREATOR all use the order spe_type_originale, speUniqueId, ddt1, speditionId,
 * speditionMinuteLimitCheckAcc. A parcel carries values by position only, so all three must change
 * together. No field is parsed or validated here.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeConfirmAcc implements Parcelable {
    private String spe_type_originale;
    private String speUniqueId;
    private String ddt1;
    private String speditionId;
    /**
     * Stored as a String, so a caller that needs a number must parse it and handle non-numeric or
     * null values itself.
     */
    private String speditionMinuteLimitCheckAcc;

    public SpeConfirmAcc(String spe_type_originale, String speUniqueId, String ddt1, String speditionId,  String speditionMinuteLimitCheckAcc) {
        this.spe_type_originale = spe_type_originale;
        this.speUniqueId = speUniqueId;
        this.ddt1 = ddt1;
        this.speditionId = speditionId;
        this.speditionMinuteLimitCheckAcc =  speditionMinuteLimitCheckAcc;
    }

    public String getSpe_type_originale() {
        return spe_type_originale;
    }

    public void setSpe_type_originale(String spe_type_originale) {
        this.spe_type_originale = spe_type_originale;
    }

    public String getSpeUniqueId() {
        return speUniqueId;
    }

    public void setSpeUniqueId(String speUniqueId) {
        this.speUniqueId = speUniqueId;
    }

    public String getDdt1() {
        return ddt1;
    }

    public void setDdt1(String ddt1) {
        this.ddt1 = ddt1;
    }

    public String getSpeditionId() {
        return speditionId;
    }

    public void setSpeditionId(String speditionId) {
        this.speditionId = speditionId;
    }

    public String getSpeditionMinuteLimitCheckAcc() {
        return speditionMinuteLimitCheckAcc;
    }

    public void setSpeditionMinuteLimitCheckAcc(String speditionMinuteLimitCheckAcc) {
        this.speditionMinuteLimitCheckAcc = speditionMinuteLimitCheckAcc;
    }

    public static final Parcelable.Creator<SpeConfirmAcc> CREATOR = new Parcelable.Creator<SpeConfirmAcc>() {
        @Override
        public SpeConfirmAcc createFromParcel(Parcel source) {
            // Reading each string in write order restores every field; an extra or missing read
            // would shift all later values.
            return new SpeConfirmAcc(source.readString(), source.readString(),source.readString(), source.readString(), source.readString());
        }

        @Override
        public SpeConfirmAcc[] newArray(int size) {
            return new SpeConfirmAcc[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The int flags parameter is ignored, and every field is written unconditionally, nulls
     * included.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.spe_type_originale);
        parcel.writeString(this.speUniqueId);
        parcel.writeString(this.ddt1);
        parcel.writeString(this.speditionId);
        parcel.writeString(this.speditionMinuteLimitCheckAcc);
    }
}
