/*
 * Builds one semicolon-separated text line of GPS data from nine string fields and can be passed
 * between Android components as a Parcelable. Fields start as empty strings, so the no-argument
 * constructor plus setters produces empty columns for unset values rather than the text "null".
 * The nine-argument constructor, writeToParcel and CREATOR all use one order, which differs from
 * the field declaration order, so all three must be changed together.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RigaLineaGps implements Parcelable {
    /**
     * Fields are package-private, so other classes in this package can assign them without going
     * through the setters.
     */
    String IMEI = "";
    String sDATAIst = "";
    String sLAT = "";
    String sLONG = "";
    String sSPEED = "";
    String sALTI = "";
    String sNote = "";
    String sOPER = "";
    String sACCUR = "";

    public RigaLineaGps() {

    }

    /**
     * Accuracy comes before note, operations and altitude here, matching the parcel and the output
     * line rather than the field declarations above.
     */
    public RigaLineaGps(String sIMEI, String sDATAIst, String sLAT, String sLONG, String sSPEED, String sACCUR, String sNote, String sOPER, String sALTI) {
        this.IMEI = sIMEI;
        this.sDATAIst = sDATAIst;
        this.sLAT = sLAT;
        this.sLONG = sLONG;
        this.sSPEED = sSPEED;
        this.sACCUR = sACCUR;
        this.sNote = sNote;
        this.sOPER = sOPER;
        this.sALTI = sALTI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(IMEI);
        dest.writeString(sDATAIst);
        dest.writeString(sLAT);
        dest.writeString(sLONG);
        dest.writeString(sSPEED);
        dest.writeString(sACCUR);
        dest.writeString(sNote);
        dest.writeString(sOPER);
        dest.writeString(sALTI);
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public String getsLONG() {
        return sLONG;
    }

    public void setsLONG(String sLONG) {
        this.sLONG = sLONG;
    }

    public String getsDATAIst() {
        return sDATAIst;
    }

    public void setsDATAIst(String sDATAIst) {
        this.sDATAIst = sDATAIst;
    }

    public String getsLAT() {
        return sLAT;
    }

    public void setsLAT(String sLAT) {
        this.sLAT = sLAT;
    }

    public String getsSPEED() {
        return sSPEED;
    }

    public void setsSPEED(String sSPEED) {
        this.sSPEED = sSPEED;
    }

    public String getsACCUR() {
        return sACCUR;
    }

    public void setsACCUR(String sACCUR) {
        this.sACCUR = sACCUR;
    }

    public String getsNote() {
        return sNote;
    }

    public void setsNote(String sNote) {
        this.sNote = sNote;
    }

    public String getsOPER() {
        return sOPER;
    }

    public void setsOPER(String sOPER) {
        this.sOPER = sOPER;
    }

    public String gesALTI() {
        return sALTI;
    }

    public void setsALTI(String sALTI) {
        this.sALTI = sALTI;
    }

    //IMEI;DATA/ORA IST;LAT;LONG;VELOCITA;PRECISIONE;NOTA;OPERATIONS;ALTITUDINE
    public String getLineaGPS() {
        // Each value is appended as-is, so a value containing a semicolon adds an extra column and
        // a null field appears as the text "null". Example: "123", "d", "45.1", "9.2", "0", "5",
        // "", "X", "120" gives 123;d;45.1;9.2;0;5;;X;120 followed by the line separator.
        StringBuffer sLineaGPS = new StringBuffer();
        sLineaGPS.append(IMEI).append(";");
        sLineaGPS.append(sDATAIst).append(";");
        sLineaGPS.append(sLAT).append(";");
        sLineaGPS.append(sLONG).append(";");
        sLineaGPS.append(sSPEED).append(";");
        sLineaGPS.append(sACCUR).append(";");
        sLineaGPS.append(sNote).append(";");
        sLineaGPS.append(sOPER).append(";");
        // Ends with the platform line separator rather than a fixed newline.
        sLineaGPS.append(sALTI).append(System.getProperty("line.separator"));

        return sLineaGPS.toString();
    }

    public static final Parcelable.Creator<RigaLineaGps> CREATOR = new Parcelable.Creator<RigaLineaGps>() {

        @SuppressWarnings("unchecked")
        @Override
        public RigaLineaGps[] newArray(int size) {
            return new RigaLineaGps[size];
        }

        @Override
        public RigaLineaGps createFromParcel(Parcel source) {
            return new RigaLineaGps(source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString());
        }
    };
}
