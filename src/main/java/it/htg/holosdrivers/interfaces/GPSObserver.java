/*
 * Callback pair notified when GPS becomes enabled or disabled.
 */
package it.htg.holosdrivers.interfaces;

public interface GPSObserver {
    public void onGPSEnabled();
    public void onGPSDisabled();
}
