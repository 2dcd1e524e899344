/*
 * Stand-in for the handheld's barcode scanner SDK (Honeywell AIDC), not the real library.
 * The real SDK is not available to this build; this file keeps only the members the app calls.
 */
package com.honeywell.aidc;

/** A decoded barcode. */
public class BarcodeReadEvent {

    private final String barcodeData;

    public BarcodeReadEvent(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
