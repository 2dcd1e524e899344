package it.htg.holosdrivers.activity;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Time picker used by the bordereau card to change the hours of a shipment. It behaves like the
 * platform dialog; callers add their own negative button, title and cancelable flag.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
                                  int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
