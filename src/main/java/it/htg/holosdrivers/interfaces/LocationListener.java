/*
 * Callback that receives each new Android Location when the position changes.
 */
package it.htg.holosdrivers.interfaces;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
