/*
 * Stand-in for the handheld's barcode scanner SDK (Honeywell AIDC), not the real library.
 * The real SDK is not available to this build; this file keeps only the members the app calls.
 */
package com.honeywell.aidc;

/** A read attempt that decoded nothing. */
public class BarcodeFailureEvent {

    public BarcodeFailureEvent() {
    }
}
