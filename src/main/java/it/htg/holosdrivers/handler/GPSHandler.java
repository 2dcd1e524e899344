/*
 * Connects a caller to LocationUpdatesService and relays two kinds of event. The constructor
 * registers an in-process receiver for location broadcasts and a system receiver for provider
 * changes, then binds to the service. Once connected, the service is asked to start location
 * updates. Each location broadcast is stored in currentLocation and passed to the LocationListener
 * if one is set. Each provider change tells the GPSObserver whether the GPS and network providers
 * are both on. unregister() releases the receivers and the binding, while stop() only halts
 * updates and needs the service to be connected.
 */
package it.htg.holosdrivers.handler;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.htg.holosdrivers.interfaces.GPSObserver;
import it.htg.holosdrivers.interfaces.LocationListener;
import it.htg.holosdrivers.service.LocationUpdatesService;
import it.htg.holosdrivers.utils.DLog;

public class GPSHandler {


    private static final String TAG = GPSHandler.class.getSimpleName();
    /**
     * Null until onServiceConnected runs and again after a disconnect; stop() dereferences it
     * directly.
     */
    private LocationUpdatesService mService = null;
    /**
     * Set first from the bindService result, then again on connect. It guards unbindService so the
     * service is unbound at most once.
     */
    private boolean mBound = false;

    private GPSObserver observer;
    private Context context;

    private MyReceiver myReceiver;
    private ProviderReceiver providerReceiver;

    /**
     * These fields change only through their setters; incoming location broadcasts update
     * currentLocation, not these.
     */
    private double latitude;
    private double longitude;
    private String speed;
    private double altitude;
    private float accuracy;
    private Location currentLocation = null;

    private LocationListener locationListener = null;

    public GPSHandler(Context context, GPSObserver observer) {
        this.context = context;
        this.observer = observer;

        myReceiver = new MyReceiver();
        // The action string must match the one the service broadcasts. LocalBroadcastManager
        // delivers only within this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(myReceiver, new IntentFilter("com.google.android.gms.location.locationupdatesforegroundservice.broadcast"));

        providerReceiver = new ProviderReceiver();
        // This is a context-level registration, so it must be undone through the same context in
        // unregister().
        context.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // BIND_AUTO_CREATE starts the service if it is not running. A true result only means
        // binding was requested, and the connection arrives later on mServiceConnection.
        mBound = context.bindService(new Intent(context, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private class ProviderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.i(TAG, "ProviderReceiver onReceive");
            if (observer != null) {
                // Because isGPSEnabled requires both providers, turning off network location
                // reports the GPS as disabled even when satellite positioning is still on.
                if (isGPSEnabled(context)) {
                    observer.onGPSEnabled();
                } else {
                    observer.onGPSDisabled();
                }
            }
        }
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.i(TAG, "MyReceiver onReceive");
            // currentLocation is overwritten even when the extra is missing, so getCurrentLocation
            // can return null after such a broadcast; the listener is called only for non-null
            // locations.
            currentLocation = intent.getParcelableExtra("com.google.android.gms.location.locationupdatesforegroundservice.location");
            if(locationListener != null && currentLocation != null){
                locationListener.onLocationChanged(currentLocation);
            }
        }
    }

    /**
     * Call this once. A second call would try to unregister providerReceiver again, and Context
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    public void unregister() {
        DLog.v(TAG, "unregister mBound " + mBound);
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(myReceiver);
            context.unregisterReceiver(providerReceiver);

            if (mBound) {
                // Unbind from the service.
                context.unbindService(mServiceConnection);
                mBound = false;
            }
        }
    }

    /**
     * Only stops the service's updates; the receivers and the binding stay active until
     * unregister().
     */
    public void stop() {
        DLog.v(TAG, "stop");
        mService.removeLocationUpdates();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DLog.i(TAG, "onServiceConnected");
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // Updates start as soon as the binding completes, with no separate call needed from
            // the owner.
            mService.requestLocationUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DLog.i(TAG, "onServiceDisconnected");
            mService = null;
            // The binding stays active after a disconnect; unregister() still releases it.
        }
    };

    //region Getters & Setters
    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitudine() {
        return longitude;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;

    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setLocationListener(LocationListener listener) {
        this.locationListener = listener;
    }

    /**
     * Static, so it can be used without an instance. It returns false for a null context, a
     * missing LocationManager, or either provider being off.
     */
    public static boolean isGPSEnabled(Context context) {
        boolean result = false;

        if (context != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                result = gps_enabled && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }

        return result;
    }
    //endregion

}
