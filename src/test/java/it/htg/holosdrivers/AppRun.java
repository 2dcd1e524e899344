package it.htg.holosdrivers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.EditText;

import it.htg.holosdrivers.activity.DisclaimerActivity;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.SettingsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.WebServiceStandIn;

/**
 * Test harness: the app as the program joins it, run under Robolectric against the web service
 * stand-in started in-process on free ports. It plays the host's part (permissions granted,
 * network connected, GPS on), points the app's settings at the stand-in and drives screens the way
 * a user would, idling the main looper so network replies are handled.
 */
public final class AppRun implements AutoCloseable {

    public final Application app;
    public final WebServiceStandIn standIn;

    private AppRun(Application app, WebServiceStandIn standIn) {
        this.app = app;
        this.standIn = standIn;
    }

    /** Starts the stand-in with the data file's configuration changed by "KEY=value" overrides. */
    public static AppRun start(String... cfgOverrides) throws Exception {
        HostServices.stopAll();
        hostMaps();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // every device has its own id; the host hands one out
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the device's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the sounds play (Robolectric has no media decoder)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));

        File dir = Files.createTempDirectory("standin").toFile();
        String data = new String(Files.readAllBytes(new File("stubs/server/data.ini").toPath()), StandardCharsets.UTF_8);
        for (String o : cfgOverrides) {
            String key = o.substring(0, o.indexOf('='));
            data = data.replaceFirst("(?m)^" + key + "=.*$", java.util.regex.Matcher.quoteReplacement(o));
        }
        File dataFile = new File(dir, "data.ini");
        Files.write(dataFile.toPath(), data.getBytes(StandardCharsets.UTF_8));
        WebServiceStandIn standIn = WebServiceStandIn.start(0, 0, dataFile, new File(dir, "uploads"));

        // Threads of an earlier run (timers, queue writers) may have made singletons with its
        // context meanwhile: drop them just before the first use.
        resetSingletons();
        // The first init seeds the settings row from res/raw/htg; the row is then pointed at the
        // stand-in's port, as a technician would through SettingsActivity.
        SettingsManager.getInstance(app).init();
        SQLiteDatabase db = new HtgDbHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ws", standIn.baseUrl());
        values.put("ws2", standIn.baseUrl());
        values.put("ftpport", String.valueOf(standIn.ftpPort()));
        db.update("settings", values, null, null);
        db.close();
        SettingsManager.getInstance(app).init();
        return new AppRun(app, standIn);
    }

    /** The disclaimer as DisclaimerActivity stores it once accepted. */
    public AppRun disclaimerAccepted() {
        app.getSharedPreferences(DisclaimerActivity.PREFS_NAME, 0).edit().putBoolean("accepted", true).commit();
        return this;
    }

    /** Starts the manifest's launcher. */
    public Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The screens started in this run, destroyed at its end as when the process ends. */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = Robolectric.buildActivity(c, intent);
        screens.add(screen);
        return (T) screen.setup().get();
    }

    /**
     * Follows a started intent as Android does: a singleTask screen (by the manifest) that is open
     * gets it through onNewIntent and the screens above it finish; otherwise a new screen starts.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Intent intent) throws Exception {
        if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = 0; i < screens.size(); i++) {
                Activity open = screens.get(i).get();
                if (open.getComponentName().equals(intent.getComponent()) && !open.isFinishing()) {
                    screens.subList(i + 1, screens.size()).forEach(above -> above.get().finish());
                    return (T) screens.get(i).newIntent(intent).get();
                }
            }
        }
        return start(intent);
    }

    /** Idles the main looper until the condition holds or the time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** Waits for the activity to start another one and starts that one. */
    public static <T extends Activity> T next(Activity from, long ms) throws Exception {
        final Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, ms)) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing; dialog: " + dialogText());
        }
        return start(next[0]);
    }

    /** Waits for an AlertDialog other than the one given (and not a progress dialog) to show. */
    public static AlertDialog waitForDialog(Dialog other, long ms) throws InterruptedException {
        waitFor(() -> shownDialog() != null && shownDialog() != other, ms);
        AlertDialog d = shownDialog();
        return d != other ? d : null;
    }

    /** Title and message of the latest dialog, for failure messages and assertions. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        return shadowOf((AlertDialog) d).getTitle() + " | " + shadowOf((AlertDialog) d).getMessage();
    }

    /** From the launcher through the activation popup's demo button to the login screen. */
    public Activity toLogin() throws Exception {
        Activity splash = disclaimerAccepted().launch();
        // the configuration's ProgressDialog is an AlertDialog too: wait for the popup itself
        String demo = splash.getString(R.string.lbl_demo);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), demo) != null, 20000);
        Dialog popup = ShadowDialog.getLatestDialog();
        if (popup == null || find(popup.getWindow().getDecorView(), demo) == null) {
            throw new AssertionError("no activation popup; dialog: " + dialogText());
        }
        onClick(splash, popup, R.string.lbl_demo, "popupDemoMail");
        return next(splash, 10000);
    }

    /** Types the operator code on the login screen and logs in; returns the shipment list screen. */
    public Activity login(Activity login, String operator) throws Exception {
        ((EditText) login.findViewById(R.id.loginOperatorCode)).setText(operator);
        ((Button) login.findViewById(R.id.loginButton)).performClick();
        return next(login, 30000);
    }

    /** Clicks the first view under root that shows the text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows " + text + "; dialog: " + dialogText());
        v.performClick();
    }

    /**
     * A button of a dialog's layout with android:onClick: Robolectric inflates a dialog's layout
     * with the application context, so the handler is called on the activity as Android does.
     */
    public static void onClick(Activity host, Dialog dialog, int textId, String handler) throws Exception {
        View v = find(dialog.getWindow().getDecorView(), host.getString(textId));
        if (v == null) throw new AssertionError("no view shows " + host.getString(textId) + "; dialog: " + dialogText());
        host.getClass().getMethod(handler, View.class).invoke(host, v);
    }

    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The latest AlertDialog if it is showing and is no progress dialog, else null. */
    public static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Every row of one of the app's tables, each as column name to text value. */
    public java.util.List<java.util.Map<String, String>> rows(String table) {
        java.util.List<java.util.Map<String, String>> rows = new java.util.ArrayList<>();
        SQLiteDatabase db = new HtgDbHelper(app).getReadableDatabase();
        try (android.database.Cursor c = db.query(table, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        }
        db.close();
        return rows;
    }

    /**
     * A last position left with the passive provider (a fix another app got earlier). The GPS and
     * network providers stay without a fix, so the app's location service reports nothing.
     */
    public AppRun passiveFix(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
        return this;
    }

    /** A GPS fix, as the device's receiver gives it. */
    public void gpsFix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
        shadowOf(lm).simulateLocation(fix);
    }

    /** The number of rows of one of the app's tables that match the where clause (all with null). */
    public long count(String table, String where) {
        SQLiteDatabase db = new HtgDbHelper(app).getReadableDatabase();
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, table, where);
        } finally {
            db.close();
        }
    }

    /** The technician's change of WS and WS2 in the settings. */
    public void setWs(String url) {
        SQLiteDatabase db = new HtgDbHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ws", url);
        values.put("ws2", url);
        db.update("settings", values, null, null);
        db.close();
        SettingsManager.getInstance(app).init();
    }

    /** The screen's fragment of the class. */
    public static <T extends androidx.fragment.app.Fragment> T fragment(Activity activity, Class<T> c) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return c.cast(f);
            }
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    @Override
    public void close() {
        // so that no screen of this run still answers broadcasts or replies in the next one
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).destroy();
            } catch (RuntimeException | Error e) {
                // a teardown failing here is outside the run's checks
            }
        }
        screens.clear();
        HostServices.stopAll();
        NetworkManager network = NetworkManager.getInstance(app);
        network.destroy();
        awaitBackgroundWork(network);
        try {
            // a timer run already under way when its service stopped ends first
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        standIn.stop();
        resetSingletons();
    }

    /**
     * The sends NetworkManager still runs in the background end before the next run starts, as
     * the process would end them; otherwise they recreate the app's singletons on this run's
     * context under the next one.
     */
    private static void awaitBackgroundWork(NetworkManager network) {
        for (String name : new String[]{"sendDatiExecutor", "fotoExecutor"}) {
            try {
                Field f = NetworkManager.class.getDeclaredField(name);
                f.setAccessible(true);
                ((java.util.concurrent.ExecutorService) f.get(network)).awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }

    /** The app's singletons outlive a test in Robolectric's class loader: drop them. */
    private static void resetSingletons() {
        String[] classes = {"ConfirmManager", "CallSpeManager", "SpeSummaryManagerNotes", "SpeSummaryManagerAccessories",
                "MultibollaManager", "MessagesManager", "NetworkManager", "BordereauManager", "SettingsManager",
                "DocManager", "FlagLoadingManager", "RefuelingManager", "SpeSummaryManagerFirma", "OrarioTaxManager",
                "MessagesPeiManager", "DocLogManager", "NoteManager", "GpsManager", "PackagesManager", "SetWorkManager",
                "ConfirmBRDInitManager", "OrarioPreCallManager", "AccessoriesManager", "CheckAlertManagerAccessories",
                "EndAppManager"};
        for (String name : classes) {
            try {
                Field f = Class.forName("it.htg.holosdrivers.manager." + name).getDeclaredField("instance");
                if (Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        resetProcessStatics();
    }

    /**
     * Static state that a new process starts afresh: the LocalBroadcastManager, which would still
     * hand broadcasts to the last run's screens.
     */
    private static void resetProcessStatics() {
        try {
            Field f = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's Google Play services part of the map: on a device the map fragment initialises
     * the maps library, so CameraUpdateFactory works; Robolectric has no Play services.
     */
    private static void hostMaps() {
        com.google.android.gms.maps.CameraUpdateFactory.zza((com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate)
                java.lang.reflect.Proxy.newProxyInstance(AppRun.class.getClassLoader(),
                        new Class<?>[]{com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate.class},
                        (proxy, method, args) -> method.getReturnType() == com.google.android.gms.dynamic.IObjectWrapper.class
                                ? com.google.android.gms.dynamic.ObjectWrapper.wrap(new Object()) : null));
    }
}
