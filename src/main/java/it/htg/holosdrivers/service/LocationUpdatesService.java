package it.htg.holosdrivers.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

/**
 * Servizio bound che fornisce la posizione a GPSHandler. Le posizioni arrivano dal LocationManager
 * del framework (provider GPS e rete) e ogni nuova posizione viene inviata con un broadcast locale
 * con action ACTION_BROADCAST e la posizione nell'extra EXTRA_LOCATION, i nomi che GPSHandler
 * ascolta. Il servizio vive finché almeno un GPSHandler è collegato.
 */
public class LocationUpdatesService extends Service {

    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    private static final String PACKAGE_NAME = "com.google.android.gms.location.locationupdatesforegroundservice";

    /**
     * Action del broadcast locale con la nuova posizione.
     */
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";

    /**
     * Extra del broadcast che contiene la android.location.Location.
     */
    public static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";

    /**
     * Intervallo minimo tra due aggiornamenti della posizione, in millisecondi.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * Distanza minima tra due aggiornamenti, in metri: 0 = ogni aggiornamento.
     */
    private static final float UPDATE_MIN_DISTANCE_IN_METERS = 0;

    private final IBinder mBinder = new LocalBinder();

    private LocationManager mLocationManager;

    /**
     * Ultima posizione ricevuta.
     */
    private Location mLocation;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            DLog.i(TAG, "onProviderEnabled " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            DLog.i(TAG, "onProviderDisabled " + provider);
        }
    };

    /**
     * Binder restituito ai client: dà accesso diretto al servizio, che gira nello stesso processo.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.v(TAG, "onCreate");
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        DLog.v(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        DLog.v(TAG, "onDestroy");
        removeLocationUpdates();
        super.onDestroy();
    }

    /**
     * Avvia gli aggiornamenti della posizione dai provider GPS e rete. Se esiste già una posizione
     * nota viene subito inviata, così chi si è appena collegato non resta senza posizione fino al
     * primo aggiornamento. Senza permesso di localizzazione non fa nulla.
     */
    public void requestLocationUpdates() {
        DLog.i(TAG, "requestLocationUpdates");
        if (mLocationManager == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DLog.e(TAG, "requestLocationUpdates permesso di localizzazione non concesso");
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LocationUpdatesService: richiesta aggiornamenti posizione senza permesso di localizzazione");
            }
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (mLocationManager.getAllProviders().contains(provider)) {
                    try {
                        mLocationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_IN_MILLISECONDS,
                                UPDATE_MIN_DISTANCE_IN_METERS, mLocationListener, Looper.getMainLooper());
                    } catch (SecurityException e) {
                        DLog.e(TAG, "requestLocationUpdates " + provider + " SecurityException " + e.getMessage());
                    }
                }
            }
            Location lastLocation = getLastLocation();
            if (lastLocation != null) {
                onNewLocation(lastLocation);
            }
        } catch (SecurityException e) {
            DLog.e(TAG, "requestLocationUpdates SecurityException " + e.getMessage());
        }
    }

    /**
     * Ferma gli aggiornamenti della posizione.
     */
    public void removeLocationUpdates() {
        DLog.i(TAG, "removeLocationUpdates");
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * La posizione nota più recente tra quella ricevuta e le ultime dei provider GPS e rete.
     */
    private Location getLastLocation() throws SecurityException {
        Location best = mLocation;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!mLocationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location;
            try {
                location = mLocationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private void onNewLocation(Location location) {
        DLog.i(TAG, "onNewLocation " + location);
        mLocation = location;

        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
