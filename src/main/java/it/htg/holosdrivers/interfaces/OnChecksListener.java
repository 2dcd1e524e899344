/*
 * Callback for the outcome of checks; onChecksKO receives a dialog and KO_NETWORK or KO_GPS to say
 * which check failed.
 */
package it.htg.holosdrivers.interfaces;

import android.app.AlertDialog;

public interface OnChecksListener {
    public static final int KO_NETWORK = 0;
    public static final int KO_GPS = 1;
    
    public void onChecksOK();
    public void onChecksKO(AlertDialog dialog, int what);
}
