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
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> c = (Class<? extends Service>) Class.forName(name);
                    Service service = Robolectric.buildService(c, intent).create().get();
                    services.put(name, service);
                    binder = service.onBind(intent);
                    binders.put(name, binder);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            connection.onServiceConnected(component, binder);
        });
        return true;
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
