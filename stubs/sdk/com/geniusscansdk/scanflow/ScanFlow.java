/*
 * Stand-in for the licensed document-scanner SDK (Genius Scan SDK), not the real library.
 * The real SDK is not available to this build; this file keeps only the members the app calls.
 */
package com.geniusscansdk.scanflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.geniusscansdk.core.LicenseException;

/**
 * The scan flow. Its licence check stands in for a licence server that refuses every key, so
 * {@link #init} always fails and no scan can ever be started.
 */
public final class ScanFlow {

    private ScanFlow() {
    }

    /** Checks the licence key. Every key is refused. */
    public static void init(Context context, String licenseKey) throws LicenseException {
        throw new LicenseException("The licence key was refused: this is a stand-in of the scanner SDK without a licence");
    }

    /** Would start the scanner for a result (request code 42); init never succeeds, so it cannot. */
    public static void scanWithConfiguration(Activity activity, ScanConfiguration configuration) {
        throw new IllegalStateException("The scanner SDK is not initialised");
    }

    /** Would read the scans out of the scanner's result; init never succeeds, so there is none. */
    public static ScanResult getScanResultFromActivityResult(Intent data) {
        throw new IllegalStateException("The scanner SDK is not initialised");
    }
}
