package it.htg.holosdrivers;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part in binding the app's own services, which Robolectric leaves out: the first bind
 * creates the service and hands the binding intent to onBind, and the connection is told on the
 * main thread, as Android does. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostServices extends ShadowContextImpl {

    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static final Map<String, IBinder> binders = new LinkedHashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getClassName().startsWith("it.htg.holosdrivers.")) {
            return super.bindService(intent, connection, flags);
        }
        // As on a device, the service is created and bound later on the main thread, not inside
        // the bindService call.
        new Handler(Looper.getMainLooper()).post(() -> {
            String name = component.getClassName();
            IBinder binder = binders.get(name);
            if (binder == null) {
                binder = instance(intent).onBind(intent);
                binders.put(name, binder);
            }
            connection.onServiceConnected(component, binder);
        });
        return true;
    }

    /**
     * Starting one of the app's services: the first start creates it, and each start is handed to
     * onStartCommand later on the main thread, as Android does.
     */
    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName started = super.startService(intent);
        if (own(intent)) {
            new Handler(Looper.getMainLooper()).post(() -> start(intent));
        }
        return started;
    }

    /**
     * As startService; a service started this way must call startForeground while it starts, or
     * Android stops the app ("did not then call Service.startForeground()").
     */
    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        ComponentName started = super.startForegroundService(intent);
        if (own(intent)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service = start(intent);
                if (org.robolectric.Shadows.shadowOf(service).getLastForegroundNotification() == null) {
                    throw new IllegalStateException("Context.startForegroundService() did not then call Service.startForeground(): "
                            + intent.getComponent().getClassName());
                }
            });
        }
        return started;
    }

    private static boolean own(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getClassName().startsWith("it.htg.holosdrivers.");
    }

    private static int startId = 0;

    private static Service start(Intent intent) {
        Service service = instance(intent);
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** The service the intent names, created on first use. */
    private static Service instance(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(name);
                // onCreate is called here, not through the controller, which would run the main
                // looper's other messages inside this one
                service = Robolectric.buildService(c, intent).get();
                service.onCreate();
                services.put(name, service);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    /** The running instance of one of the app's services, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> c) {
        return (T) services.get(c.getName());
    }

    /** Stops every service the host created, as when the process ends. */
    public static void stopAll() {
        for (Service s : services.values()) {
            s.onDestroy();
        }
        services.clear();
        binders.clear();
    }
}
