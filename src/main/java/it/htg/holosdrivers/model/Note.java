/*
 * Holds one note record of eight strings, led by a result message, and passes it between Android
 * components as a Parcelable. isOk reports success only when the message is exactly "OK". The
 * other fields have getters only and are fixed after construction. writeToParcel and
 * createFromParcel share the constructor's positional order, and toString renders all eight fields
 * as one readable string.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Note implements Parcelable {
    private String resultOperation_errorMessage;
    private String idspe;
    private String codNota;
    private String obbligatorio;
    private String description;
    private String colore;
    private String ddt1;
    private String type;

    /**
     * Compared with equals, so the match is case-sensitive and exact.
     */
    private static final String NOTE_OK = "OK";

    public Note(String resultOperation_errorMessage,
                String idspe,
                String codNota,
                String obbligatorio,
                String description,
                String colore,
                String ddt1,
                String type) {
        this.resultOperation_errorMessage = resultOperation_errorMessage;
        this.idspe = idspe;
        this.codNota = codNota;
        this.obbligatorio = obbligatorio;
        this.description = description;
        this.colore = colore;
        this.ddt1 = ddt1;
        this.type = type;
    }

    public String getResultOperation_errorMessage() {
        return resultOperation_errorMessage;
    }

    public String getIdspe() {
        return idspe;
    }

    public String getCodNota() {
        return codNota;
    }

    public String getObbligatorio() {
        return obbligatorio;
    }

    public String getDescription() {
        return description;
    }

    public String getColore() {
        return colore;
    }

    public String getDdt1() {
        return ddt1;
    }

    public String getType() {
        return type;
    }

    public boolean isOk() {
        // Calling equals on the constant keeps a null message from throwing. A null message, "ok"
        // or any error text all yield false.
        if (NOTE_OK.equals(resultOperation_errorMessage)) return true;
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {

        @Override
        public Note createFromParcel(Parcel source) {
            // Eight reads run left to right and rebuild the fields in the order they were written:
            // message, idspe, codNota, obbligatorio, description, colore, ddt1 and type.
            return new Note(source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The int argument is not used, and null values survive the round trip as null.
        dest.writeString(resultOperation_errorMessage);
        dest.writeString(idspe);
        dest.writeString(codNota);
        dest.writeString(obbligatorio);
        dest.writeString(description);
        dest.writeString(colore);
        dest.writeString(ddt1);
        dest.writeString(type);
    }

    @Override
    public String toString() {
        // Null fields appear as the text null, because string concatenation converts them that
        // way.
        return "Note{" +
                "message='" + resultOperation_errorMessage + '\'' +
                "idspe='" + idspe + '\'' +
                ", codNota='" + codNota + '\'' +
                ", obbligatorio='" + obbligatorio + '\'' +
                ", description='" + description + '\'' +
                ", colore='" + colore + '\'' +
                ", ddt1='" + ddt1 + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
