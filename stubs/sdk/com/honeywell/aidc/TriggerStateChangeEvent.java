/*
 * Stand-in for the handheld's barcode scanner SDK (Honeywell AIDC), not the real library.
 * The real SDK is not available to this build; this file keeps only the members the app calls.
 */
package com.honeywell.aidc;

/** A change of the hardware trigger: true = pressed, false = released. */
public class TriggerStateChangeEvent {

    private final boolean state;

    public TriggerStateChangeEvent(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
