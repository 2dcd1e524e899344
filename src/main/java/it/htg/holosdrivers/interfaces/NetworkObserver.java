/*
 * Callback pair notified when network connectivity becomes enabled or disabled.
 */
package it.htg.holosdrivers.interfaces;

public interface NetworkObserver {
    public void onNetworkEnabled();
    public void onNetworkDisabled();    
}
