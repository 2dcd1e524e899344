package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds an idspe value, three groups of four strings each keyed by a pulsante number, and three
 * label rows, and passes all 16 as a Parcelable. Each pulsante group has three riga values and a
 * tel value. Nothing changes after construction, as there are no setters. writeToParcel,
 * createFromParcel and the constructor share one positional order.
 */
public class Contacts implements Parcelable {
    /**
     * Every field is a String with no validation, and any of them may be null.
     */
    private String idspe;
    private String riga1_pulsante1;
    private String riga2_pulsante1;
    private String riga3_pulsante1;
    private String tel_pulsante1;
    private String riga1_pulsante2;
    private String riga2_pulsante2;
    private String riga3_pulsante2;
    private String tel_pulsante2;
    private String riga1_pulsante3;
    private String riga2_pulsante3;
    private String riga3_pulsante3;
    private String tel_pulsante3;
    /**
     * The label fields pair riga1 with label1, riga2 with label2 and riga3 with label3. Their
     * getters use a capital L, as in getRiga1_Label1, so a search for the exact field name will
     * not find the getter.
     */
    private String riga1_label1;
    private String riga2_label2;
    private String riga3_label3;

    /**
     * Blank lines split the parameters into the idspe value, the three pulsante groups and the
     * labels. createFromParcel passes values by position in this same order, so any reorder here
     * must be mirrored in writeToParcel.
     */
    public Contacts(String idspe,
                    String riga1_pulsante1,
                    String riga2_pulsante1,
                    String riga3_pulsante1,
                    String tel_pulsante1,

                    String riga1_pulsante2,
                    String riga2_pulsante2,
                    String riga3_pulsante2,
                    String tel_pulsante2,

                    String riga1_pulsante3,
                    String riga2_pulsante3,
                    String riga3_pulsante3,
                    String tel_pulsante3,

                    String riga1_label1,
                    String riga2_label2,
                    String riga3_label3) {
        this.idspe = idspe;
        this.riga1_pulsante1 = riga1_pulsante1;
        this.riga2_pulsante1 = riga2_pulsante1;
        this.riga3_pulsante1 = riga3_pulsante1;
        this.tel_pulsante1 = tel_pulsante1;
        this.riga1_pulsante2 = riga1_pulsante2;
        this.riga2_pulsante2 = riga2_pulsante2;
        this.riga3_pulsante2 = riga3_pulsante2;
        this.tel_pulsante2 = tel_pulsante2;
        this.riga1_pulsante3 = riga1_pulsante3;
        this.riga2_pulsante3 = riga2_pulsante3;
        this.riga3_pulsante3 = riga3_pulsante3;
        this.tel_pulsante3 = tel_pulsante3;
        this.riga1_label1 = riga1_label1;
        this.riga2_label2 = riga2_label2;
        this.riga3_label3 = riga3_label3;
    }

    public String getIdspe() {
        return idspe;
    }

    public String getRiga1_pulsante1() {
        return riga1_pulsante1;
    }

    public String getRiga2_pulsante1() {
        return riga2_pulsante1;
    }

    public String getRiga3_pulsante1() {
        return riga3_pulsante1;
    }

    public String getTel_pulsante1() {
        return tel_pulsante1;
    }

    public String getRiga1_pulsante2() {
        return riga1_pulsante2;
    }

    public String getRiga2_pulsante2() {
        return riga2_pulsante2;
    }

    public String getRiga3_pulsante2() {
        return riga3_pulsante2;
    }

    public String getTel_pulsante2() {
        return tel_pulsante2;
    }

    public String getRiga1_pulsante3() {
        return riga1_pulsante3;
    }

    public String getRiga2_pulsante3() {
        return riga2_pulsante3;
    }

    public String getRiga3_pulsante3() {
        return riga3_pulsante3;
    }

    public String getTel_pulsante3() {
        return tel_pulsante3;
    }

    public String getRiga1_Label1() {
        return riga1_label1;
    }

    public String getRiga2_Label2() {
        return riga2_label2;
    }

    public String getRiga3_Label3() {
        return riga3_label3;
    }

    public static final Parcelable.Creator<Contacts> CREATOR = new Parcelable.Creator<Contacts>() {

        @Override
        public Contacts[] newArray(int size) {
            return new Contacts[size];
        }

        @Override
        public Contacts createFromParcel(Parcel source) {
            // The 16 readString calls run left to right. Value 1 is idspe, values 2 to 5 are the
            // first pulsante group, 6 to 9 the second, 10 to 13 the third, and 14 to 16 the
            // labels.
            return new Contacts(source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString());
        }
    };

    @Override
    public int describeContents() {
        // Zero states that no file descriptors are written; the parcel holds only strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // This order defines the parcel layout that createFromParcel reads back. The int argument
        // is not used, and null fields are written and read back as null.
        dest.writeString(idspe);
        dest.writeString(riga1_pulsante1);
        dest.writeString(riga2_pulsante1);
        dest.writeString(riga3_pulsante1);
        dest.writeString(tel_pulsante1);
        dest.writeString(riga1_pulsante2);
        dest.writeString(riga2_pulsante2);
        dest.writeString(riga3_pulsante2);
        dest.writeString(tel_pulsante2);
        dest.writeString(riga1_pulsante3);
        dest.writeString(riga2_pulsante3);
        dest.writeString(riga3_pulsante3);
        dest.writeString(tel_pulsante3);
        dest.writeString(riga1_label1);
        dest.writeString(riga2_label2);
        dest.writeString(riga3_label3);
    }
}
