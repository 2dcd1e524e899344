/*
 * Holds a code, a description and three further strings as a Parcelable. toString returns the
 * description, so code that renders objects through toString shows that text. writeToParcel and
 * CREATOR handle the five strings in declaration order.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Tdc implements Parcelable {
    private static final String TDC_TYPE_TDC = "TDC";

    private String code;
    private String description;
    /**
     * Kept as a string; no method here interprets it, so any on/off meaning is decided by the
     * caller.
     */
    private String attiva_scanner;
    private String attiva_pulsante_doc_non_richiestto;
    private String descrizione_pulsante_doc_non_richiestto;

    public Tdc(String code, String description, String attiva_scanner, String attiva_pulsante_doc_non_richiestto, String descrizione_pulsante_doc_non_richiestto) {
        this.code = code;
        this.description = description;
        this.attiva_scanner = attiva_scanner;
        this.attiva_pulsante_doc_non_richiestto = attiva_pulsante_doc_non_richiestto;
        this.descrizione_pulsante_doc_non_richiestto = descrizione_pulsante_doc_non_richiestto;
    }

    public static final Parcelable.Creator<Tdc> CREATOR = new Parcelable.Creator<Tdc>() {

        @SuppressWarnings("unchecked")
        @Override
        public Tdc[] newArray(int size) {
            return new Tdc[size];
        }

        @Override
        public Tdc createFromParcel(Parcel source) {
            // Reads the five strings in the order writeToParcel writes them: code, description,
            // attiva_scanner, then the two pulsante values.
            return new Tdc(source.readString(), source.readString(), source.readString(),  source.readString(),  source.readString());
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
        dest.writeString(attiva_scanner);
        dest.writeString(attiva_pulsante_doc_non_richiestto);
        dest.writeString(descrizione_pulsante_doc_non_richiestto);

    }

    /**
     * Of the first two fields only code can be replaced; description has no setter, so the
     * toString output is fixed once the object is built.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns description unchanged, which is null if the constructor received null.
     */
    @Override
    public String toString(){
        return description;
    }

    public String getAttiva_scanner() {
        return attiva_scanner;
    }

    public void setAttiva_scanner(String attiva_scanner) {
        this.attiva_scanner = attiva_scanner;
    }

    public String getAttiva_pulsante_doc_non_richiestto() {
        return attiva_pulsante_doc_non_richiestto;
    }

    public void setAttiva_pulsante_doc_non_richiestto(String attiva_pulsante_doc_non_richiestto) {
        this.attiva_pulsante_doc_non_richiestto = attiva_pulsante_doc_non_richiestto;
    }

    public String getDescrizione_pulsante_doc_non_richiestto() {
        return descrizione_pulsante_doc_non_richiestto;
    }

    public void setDescrizione_pulsante_doc_non_richiestto(String descrizione_pulsante_doc_non_richiestto) {
        this.descrizione_pulsante_doc_non_richiestto = descrizione_pulsante_doc_non_richiestto;
    }
}
