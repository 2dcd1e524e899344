package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import it.htg.holosdrivers.R;

import org.robolectric.shadows.ShadowDialog;

/** Fills the vehicle card tab (BordereauCardFragment) the way the driver does. */
public final class VehicleCard {

    private VehicleCard() {
    }

    /** A text field of the card: its edit button, then the typed value. */
    public static void type(Activity list, int editButton, int field, String text) {
        list.findViewById(editButton).performClick();
        ((EditText) list.findViewById(field)).setText(text);
    }

    /** A time field of the card: its button opens the picker, where the time is set. */
    public static void time(Activity list, int timeButton, int hour, int minute) {
        list.findViewById(timeButton).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Starting km and the first driver's start time, then "confirm start of day". */
    public static void startOfDay(Activity list, String km) {
        type(list, R.id.modcard_KmIniziali, R.id.txtcard_start_km, km);
        time(list, R.id.modOraInizioPrimoAutista, 7, 5);
        list.findViewById(R.id.BtnConfirmStartDay).performClick();
    }

    /** Return km, the first driver's return time and the break, then "confirm end of day". */
    public static void endOfDay(Activity list, String km) {
        type(list, R.id.modcard_KmRientro, R.id.txtcard_end_km, km);
        time(list, R.id.modOraRientroPrimoAutista, 17, 30);
        time(list, R.id.modOraDallePausa, 12, 0);
        time(list, R.id.modOraAllePausa, 13, 0);
        list.findViewById(R.id.BtnConfirmEndDay).performClick();
    }
}
