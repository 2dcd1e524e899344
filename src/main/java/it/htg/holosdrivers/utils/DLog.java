package it.htg.holosdrivers.utils;

import android.util.Log;

import it.htg.holosdrivers.BuildConfig;
import it.htg.holosdrivers.Constants;

/**
 * Log di debug sopra android.util.Log. Scrive solo nelle build di debug (BuildConfig.DEBUG), così
 * la versione di rilascio non stampa url e parametri nel logcat. Il log applicativo che resta sul
 * dispositivo è Utils.appendLog.
 */
public class DLog {

    private DLog() {
    }

    /**
     * Debug con il tag di default Constants.LOG_TAG.
     */
    public static void d(String msg) {
        d(Constants.LOG_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }
}
