package it.htg.holosdrivers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import it.htg.holosdrivers.activity.DisclaimerActivity;
import it.htg.holosdrivers.activity.SplashActivity;
import it.htg.holosdrivers.manager.SettingsManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start outside the test suite, as the host does it: runs the manifest's launcher
 * (SplashActivity) inside Robolectric with native graphics. It plays the host's part: grants the
 * permissions the manifest asks for (a user tapping "allow"), reports the device online with GPS
 * on, idles the main looper so network replies are handled, follows each activity that is
 * started, prints each screen's view tree and writes it as a PNG into target/. On first run it
 * accepts the disclaimer as the user would, and hands results back to the screen below.
 * Not a test (surefire does not pick the name up). Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class LaunchApp {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        playHost(app);
        long seconds = Long.getLong("seconds", 20);
        String outDir = System.getProperty("shots", "target");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        Activity current = start(launch);
        java.util.ArrayDeque<Activity> back = new java.util.ArrayDeque<>();
        java.util.Map<Activity, Intent> startedBy = new java.util.HashMap<>();
        Dialog shown = null;
        int screen = 0;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                show(current, ++screen, outDir);
                if (!current.isFinishing()) back.push(current);
                Activity started = start(next);
                startedBy.put(started, next);
                current = started;
                if (current instanceof DisclaimerActivity) {
                    // first run: the user reads the disclaimer and taps "Accetto"
                    show(current, ++screen, outDir);
                    current.findViewById(R.id.disclaimerButton).performClick();
                }
                continue;
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != shown && d.isShowing()) {
                shown = d;
                System.out.println("dialog on " + current.getClass().getSimpleName() + ":");
                dump(d.getWindow().getDecorView(), 1);
            }
            if (current.isFinishing()) {
                System.out.println(current.getClass().getSimpleName() + " finished");
                if (back.isEmpty()) break;
                // back to the screen below, with the result the finished one set
                Activity below = back.pop();
                shadowOf(below).receiveResult(startedBy.get(current), shadowOf(current).getResultCode(),
                        shadowOf(current).getResultIntent());
                current = below;
            }
        }
        SettingsManager settings = SettingsManager.getInstance(app);
        System.out.println("settings table: WS=" + settings.getWs() + " WS2=" + settings.getWs2() + " DB=" + settings.getDb()
                + " DEVICE_AUTHORIZED=" + settings.getDeviceauthorized() + " SPE=" + settings.getSpe());
        show(current, ++screen, outDir);
        if (shown != null && shown.isShowing()) {
            save(shown.getWindow().getDecorView(), new File(outDir, "launch-" + screen + "-dialog.png"));
        }
    }

    /** The host's part: permissions granted, network connected, GPS provider on. */
    private static void playHost(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // every device has its own id; the host hands one out
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the sounds play (Robolectric has no media decoder)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("start " + c.getSimpleName() + " " + intent.getExtras());
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, intent);
        return ctl.setup().get();
    }

    private static void show(Activity a, int n, String outDir) throws Exception {
        View root = a.getWindow().getDecorView();
        System.out.println("screen " + n + ": " + a.getClass().getSimpleName());
        dump(root, 1);
        save(root, new File(outDir, "launch-" + n + "-" + a.getClass().getSimpleName() + ".png"));
    }

    private static void save(View root, File out) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("  -> " + out);
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        String id = v.getId() > 0 ? " #" + safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(sb + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }
}
