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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
        resetSingletons();
        hostMaps();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the device's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // every device has its own id; the host hands one out
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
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

        // The first init seeds the settings row from res/raw/htg; the row is then pointed at the
        // stand-in's port, as a technician would through SettingsActivity.
        resetSingletons();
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

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(c, intent).setup().get();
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

    /**
     * Waits for an AlertDialog other than the one given to show. A progress dialog (an
     * AlertDialog too) is not one: it only shows that a request is under way.
     */
    public static AlertDialog waitForDialog(Dialog other, long ms) throws InterruptedException {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d != other && d.isShowing();
        }, ms);
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d != other && d.isShowing() ? (AlertDialog) d : null;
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
        AlertDialog popup = waitForDialog(null, 20000);
        if (popup == null) throw new AssertionError("no activation popup; dialog: " + dialogText());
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
        if (v == null) throw new AssertionError("no view shows " + host.getString(textId));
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

    @Override
    public void close() {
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
     * Static state that a new process starts afresh: BordereauActivity's tab positions and the
     * LocalBroadcastManager, which would still hand broadcasts to the last run's screens.
     */
    private static void resetProcessStatics() {
        try {
            Field f = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String[][] fields = {{"SHIPMENTS_TAB_INDEX", "1"}, {"RECLAMATION_TAB_INDEX", "2"}, {"MESSAGES_TAB_INDEX", "3"}, {"CARD_TAB_INDEX", "0"}};
        for (String[] field : fields) {
            try {
                Field f = it.htg.holosdrivers.activity.BordereauActivity.class.getDeclaredField(field[0]);
                f.setAccessible(true);
                f.setInt(null, Integer.parseInt(field[1]));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(field[0], e);
            }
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
