/*
 * Holds nine strings parceled in a fixed order and interprets two of them as flags: positive and
 * negative each count as set only when equal to "1". The other fields are returned exactly as
 * stored. There are no setters, so an instance does not change after construction.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Sps implements Parcelable {
    /**
     * A shared marker for both flags; isNegative also compares against this value, so the negative
     * flag is set by "1" too.
     */
    private static final String SPS_POSITIVE = "1";

    private String orderCode;
    private String id;
    private String code;
    private String description;
    private String positive;
    private String negative;
    private String esitoFotoAbilitato;
    private String prefissoEsitoFotoAnl;
    private String descrizioneEsito;

    public Sps(String orderCode, String id, String code, String description, String positive, String negative, String esitoFotoAbilitato, String prefissoEsitoFotoAnl, String descrizioneEsito) {
        this.orderCode = orderCode;
        this.id = id;
        this.code = code;
        this.description = description;
        this.positive = positive;
        this.negative = negative;
        this.esitoFotoAbilitato = esitoFotoAbilitato;
        this.prefissoEsitoFotoAnl = prefissoEsitoFotoAnl;
        this.descrizioneEsito = descrizioneEsito;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getPositive() {
        return positive;
    }

    public String getNegative() {
        return negative;
    }

    public String getEsitoFotoAbilitato() {
        return esitoFotoAbilitato;
    }

    public String getPrefissoEsitoFotoAnl() {
        return prefissoEsitoFotoAnl;
    }

    public String getDescrizioneEsito() {
        return descrizioneEsito;
    }

    public boolean isPositive() {
        // Only the exact string "1" returns true; "0", "true", " 1", empty and null all give
        // false.
        if (positive != null && SPS_POSITIVE.equals(positive)) {
            return true;
        }
        return false;
    }

    public boolean isNegative() {
        // Applies the same test to negative, so both flags can be true at once if both fields are
        // "1"; nothing here enforces that only one is set.
        if (negative != null && SPS_POSITIVE.equals(negative)) {
            return true;
        }
        return false;
    }

    public static final Parcelable.Creator<Sps> CREATOR = new Parcelable.Creator<Sps>() {

        @SuppressWarnings("unchecked")
        @Override
        public Sps[] newArray(int size) {
            return new Sps[size];
        }

        @Override
        public Sps createFromParcel(Parcel source) {
            // The order orderCode, id, code, description, positive, negative, esitoFotoAbilitato,
            // prefissoEsitoFotoAnl, descrizioneEsito must match writeToParcel, since values are
            // read by position.
            return new Sps(source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString());
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderCode);
        dest.writeString(id);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(positive);
        dest.writeString(negative);
        dest.writeString(esitoFotoAbilitato);
        dest.writeString(prefissoEsitoFotoAnl);
        dest.writeString(descrizioneEsito);
    }
}
