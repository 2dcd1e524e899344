/*
 * Carries three strings, orderCode, message and tipo, as a Parcelable and classifies the record by
 * tipo. "PEI" and "X" each have their own predicate, and any other value, including null, makes
 * both return false. There are no setters.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Smstxt implements Parcelable {
    private static final String SMS_TYPE_PEI = "PEI";
    private static final String SMS_TYPE_MESSAGE = "X";

    private String orderCode;
    private String message;
    private String tipo;

    public Smstxt(String orderCode, String message, String tipo) {
        this.orderCode = orderCode;
        this.message = message;
        this.tipo = tipo;
    }

    public boolean isPEI() {
        // The match is exact and case-sensitive and is called on the constant, so a null tipo
        // yields false rather than an exception.
        if (SMS_TYPE_PEI.equals(tipo)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the type is exactly "X"; a null type gives false.
     */
    public boolean isMessage() {
        if (SMS_TYPE_MESSAGE.equals(tipo)) {
            return true;
        }
        return false;
    }

    public static final Parcelable.Creator<Smstxt> CREATOR = new Parcelable.Creator<Smstxt>() {

        @SuppressWarnings("unchecked")
        @Override
        public Smstxt[] newArray(int size) {
            return new Smstxt[size];
        }

        @Override
        public Smstxt createFromParcel(Parcel source) {
            // The read order orderCode, message, tipo must match writeToParcel below.
            return new Smstxt(source.readString(), source.readString(), source.readString());
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout that CREATOR reads back.
        dest.writeString(orderCode);
        dest.writeString(message);
        dest.writeString(tipo);
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getMessage() {
        return message;
    }

    public String getTipo() {
        return tipo;
    }
}
