package it.htg.holosdrivers;

import android.app.Application;
import android.content.Context;

/**
 * Application dell'app: tiene il contesto dell'applicazione per chi non ne ha uno a disposizione.
 */
public class HolosDriversApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Contesto dell'applicazione; è null finché onCreate non è stato eseguito.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
