/*
 * Stand-in for the handheld's barcode scanner SDK (Honeywell AIDC), not the real library.
 * The real SDK is not available to this build; this file keeps only the members the app calls.
 */
package com.honeywell.aidc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A barcode reader. It can be claimed, released and configured, and it keeps its listeners, but
 * there is no scan engine behind it: no read, failure or trigger event ever comes from it.
 */
public class BarcodeReader {

    /** Receives decoded barcodes and failed reads. */
    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    /** Receives presses and releases of the hardware trigger. */
    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final List<BarcodeListener> barcodeListeners = new CopyOnWriteArrayList<>();
    private final List<TriggerListener> triggerListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean claimed;
    private boolean aimOn;
    private boolean lightOn;
    private boolean decodeOn;

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    /** Stores one configuration property (for example TRIG_CONTROL_MODE). */
    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        synchronized (properties) {
            properties.put(name, value);
        }
    }

    /** Stores a set of configuration properties. */
    public void setProperties(Map<String, Object> values) {
        synchronized (properties) {
            properties.putAll(values);
        }
    }

    /** Takes the reader for this application. */
    public synchronized void claim() throws ScannerUnavailableException {
        claimed = true;
    }

    /** Gives the reader back; aimer, light and decoding are switched off. */
    public synchronized void release() {
        claimed = false;
        aimOn = false;
        lightOn = false;
        decodeOn = false;
    }

    public synchronized void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        aimOn = on;
    }

    public synchronized void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        lightOn = on;
    }

    public synchronized void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        decodeOn = on;
    }

    private void checkClaimed() throws ScannerNotClaimedException {
        if (!claimed) {
            throw new ScannerNotClaimedException("Scanner is not claimed");
        }
    }
}
