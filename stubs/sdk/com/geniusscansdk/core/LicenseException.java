/*
 * Stand-in for the licensed document-scanner SDK (Genius Scan SDK), not the real library.
 * The real SDK is not available to this build; this file keeps only the members the app calls.
 */
package com.geniusscansdk.core;

/** Thrown when the SDK refuses the licence key. */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
