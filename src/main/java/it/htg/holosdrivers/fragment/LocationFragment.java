/*
 * Shows a Google map with traffic and the device position, and centres it once, at zoom 15, on the
 * first known location. onViewCreated takes the GPSHandler from the host BordereauActivity and, if
 * the handler has no location yet, registers a listener so a later fix can trigger the zoom. The
 * map arrives asynchronously through getMapAsync, and zoom is tried again there with the current
 * location. Whichever comes last, map readiness or first fix, does the centring.
 */
package it.htg.holosdrivers.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import it.htg.holosdrivers.activity.BordereauActivity;
import it.htg.holosdrivers.handler.GPSHandler;
import it.htg.holosdrivers.interfaces.LocationListener;
import it.htg.holosdrivers.utils.DLog;

public class LocationFragment extends SupportMapFragment {

    private static final String TAG = LocationFragment.class.getSimpleName();
    /**
     * Null until onMapReady, and zoom does nothing before then.
     */
    private GoogleMap map = null;

    /**
     * Cleared by the first successful zoom, so later fixes never move the camera again.
     */
    private boolean firstLoad = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DLog.i(TAG, "onViewCreated");

        // The cast requires the host to be a BordereauActivity.
        final GPSHandler gpsHandler = ((BordereauActivity)getActivity()).getGpsHandler();
        if (gpsHandler != null) {
            // A listener is registered only when no location is known yet; a known one is what
            // onMapReady centres the map on.
            if (gpsHandler.getCurrentLocation() == null)
                gpsHandler.setLocationListener(new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        zoom(location);
                    }
                });
        }
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                DLog.i(TAG, "onMapReady");
                map = googleMap;
                map.setTrafficEnabled(true);
                // The Maps SDK throws a SecurityException here if location permission has not been
                // granted.
                map.setMyLocationEnabled(true);
                zoom(gpsHandler != null ? gpsHandler.getCurrentLocation() : null);
            }
        });
    }

    private void zoom(Location location) {
        // Only the first non-null location moves the camera; null locations are ignored, and
        // firstLoad stays set until the map is ready.
        if (firstLoad && location != null && map != null) {
            firstLoad = false;

            DLog.i(TAG, "zoom location " + location);
            // The camera jumps to the position first and then animates to zoom 15, so only the
            // zoom change is animated.
            CameraUpdate center = CameraUpdateFactory.newLatLng( new LatLng(location.getLatitude(),location.getLongitude()));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

            if (map != null) {
                map.moveCamera(center);
                map.animateCamera(zoom);
            }
        }
    }
}
