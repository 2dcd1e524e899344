/*
 * Holds 21 string attributes of one item and carries them between Android components as a
 * Parcelable. Each attribute has a getter; three of them (group description, radio-button note,
 * warning limit) also have setters. writeToParcel writes the fields in the constructor's parameter
 * order, and CREATOR reads them back in that same order straight into the constructor. Adding,
 * removing or reordering a field means changing the constructor, the writeString calls and the
 * readString calls together.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Acc implements Parcelable {

    /**
     * Every field is a String, including those named after quantities, numeric limits or flags, so
     * any parsing or range check is up to the code that reads them.
     */
    private String id;
    private String code;
    private String description;
    private String accTypeSpe;
    private String accObbligatory;
    private String accRequestInsertQta;
    private String accLabelQta;
    private String accRequestInsertNote;
    private String accObbligatoryNote;
    private String accDescriptionGrpo;
    private String accTypeInsertQta;
    private String accOptionsPossible;
    private String accCodeOmologia;
    private String accNoteRadioButton;
    private String accNoteDescription;
    private String accNoteMinNumerico;
    private String accNoteMaxNumerico;

    /**
     * These four follow the first seventeen in the constructor and in both parcel orders; a new
     * field belongs in the same position in all three.
     */
    private String accDipendenteDa;
    private String accValoreInserito;
    private String accSempreObbligatorio;
    private String accWarningLimit;

    /**
     * Stores each argument as given, with no checks; nulls are accepted, and Parcel writes and
     * reads them back as null.
     */
    public Acc(String id, String code, String description, String accTypeSpe, String accObbligatory, String accRequestInsertQta, String accLabelQta, String accRequestInsertNote, String accObbligatoryNote, String accDescriptionGrpo, String accTypeInsertQta, String accOptionsPossible, String accCodeOmologia, String accNoteRadioButton, String accNoteDescription, String accNoteMinNumerico, String accNoteMaxNumerico, String accDipendenteDa, String accValoreInserito, String accSempreObbligatorio, String accWarningLimit) {
        this.id = id;
        this.code = code;
        this.description = description;
        this.accTypeSpe = accTypeSpe;
        this.accObbligatory = accObbligatory;
        this.accRequestInsertQta = accRequestInsertQta;
        this.accLabelQta = accLabelQta;
        this.accRequestInsertNote = accRequestInsertNote;
        this.accObbligatoryNote = accObbligatoryNote;
        this.accDescriptionGrpo = accDescriptionGrpo;
        this.accTypeInsertQta = accTypeInsertQta;
        this.accOptionsPossible = accOptionsPossible;
        this.accCodeOmologia = accCodeOmologia;
        this.accNoteRadioButton = accNoteRadioButton;
        this.accNoteDescription = accNoteDescription;
        this.accNoteMinNumerico = accNoteMinNumerico;
        this.accNoteMaxNumerico = accNoteMaxNumerico;
        this.accDipendenteDa = accDipendenteDa;
        this.accValoreInserito = accValoreInserito;
        this.accSempreObbligatorio = accSempreObbligatorio;
        this.accWarningLimit = accWarningLimit;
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

    public String getAccTypeSpe() {
        return accTypeSpe;
    }

    public String getAccObbligatory() {
        return accObbligatory;
    }

    public String getAccRequestInsertQta() {
        return accRequestInsertQta;
    }

    public String getAccLabelQta() {
        return accLabelQta;
    }

    public String getAccRequestInsertNote() {
        return accRequestInsertNote;
    }

    public String getAccObbligatoryNote() {
        return accObbligatoryNote;
    }

    public String getAccDescriptionGrpo() {
        return accDescriptionGrpo;
    }
    /**
     * Only three fields can change after construction; a copy already made from a parcel keeps the
     * old value.
     */
    public void setAccDescriptionGrpo(String accDescriptionGrpo) {
        this.accDescriptionGrpo = accDescriptionGrpo;
    }

    public String getAccTypeInsertQta() {
        return accTypeInsertQta;
    }

    public String getAccOptionsPossible() {
        return accOptionsPossible;
    }

    public String getAccCodeOmologia() {
        return accCodeOmologia;
    }

    public String getAccNoteRadioButton() {
        return accNoteRadioButton;
    }

    public void setAccNoteRadioButton(String accNoteRadioButton) {
        this.accNoteRadioButton = accNoteRadioButton;
    }

    public String getAccNoteDescription() {
        return accNoteDescription;
    }

    public String getAccNoteMinNumerico() {
        return accNoteMinNumerico;
    }

    public String getAccNoteMaxNumerico() {
        return accNoteMaxNumerico;
    }

    public String getAccDipendenteDa() {
        return accDipendenteDa;
    }

    public String getAccValoreInserito() {
        return accValoreInserito;
    }

    public String getAccSempreObbligatorio() {
        return accSempreObbligatorio;
    }

    public String getAccWarningLimit() {
        return accWarningLimit;
    }

    public void setAccWarningLimit(String accWarningLimit) {
        this.accWarningLimit = accWarningLimit;
    }

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the wire format; it must match the readString order in CREATOR one
     * for one, or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(accTypeSpe);
        dest.writeString(accObbligatory);
        dest.writeString(accRequestInsertQta);
        dest.writeString(accLabelQta);
        dest.writeString(accRequestInsertNote);
        dest.writeString(accObbligatoryNote);
        dest.writeString(accDescriptionGrpo);
        dest.writeString(accTypeInsertQta);
        dest.writeString(accOptionsPossible);
        dest.writeString(accCodeOmologia);
        dest.writeString(accNoteRadioButton);
        dest.writeString(accNoteDescription);
        dest.writeString(accNoteMinNumerico);
        dest.writeString(accNoteMaxNumerico);
        dest.writeString(accDipendenteDa);
        dest.writeString(accValoreInserito);
        dest.writeString(accSempreObbligatorio);
        dest.writeString(accWarningLimit);
    }


    /**
     * Android finds this public static final field named CREATOR by reflection to rebuild
     * instances and to build typed arrays through newArray.
     */
    public static final Creator<Acc> CREATOR = new Creator<Acc>() {
        @Override
        public Acc[] newArray(int size) {
            return new Acc[size];
        }

        @Override
        public Acc createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the 21 readString calls fill the
            // parameters in the order writeToParcel wrote them.
            return new Acc(source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString());
        }
    };

}
