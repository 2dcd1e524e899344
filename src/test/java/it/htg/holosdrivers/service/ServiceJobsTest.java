package it.htg.holosdrivers.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.HostServices;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BaseActivity;
import it.htg.holosdrivers.activity.BordereauActivity;
import it.htg.holosdrivers.fragment.MessagesFragment;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The background jobs BordereauService runs once BordereauActivity binds it (B1 message poll,
 * B2 periodic GPS, B3 log upload) and the location service every screen binds (B8), against the
 * stand-in. The timers are java.util.Timer threads on real time: their first run is immediate,
 * later runs come after the period set in the configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /** B1: the first poll brings the stand-in's messages to the messages tab, with sound, vibration and notification, and the asked reload. */
    @Test
    public void messagePollBringsTheMessagesAndTheAskedReload() throws Exception {
        try (AppRun run = AppRun.start("START=false", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            Activity list = run.login(run.toLogin(), "OP01");

            assertTrue("the reload asked by M2 reads the shipments again",
                    AppRun.waitFor(() -> commands(run, "SPE").size() == 2, 20000));
            assertTrue(run.standIn.state().requests().indexOf(commands(run, "PEIMSG").get(0))
                    < run.standIn.state().requests().lastIndexOf(commands(run, "SPE").get(1)));

            assertEquals(2, BordereauManager.getInstance(run.app).getMessagesList().size());
            ListView messages = fragment(list, MessagesFragment.class).getView().findViewById(R.id.messagesList);
            assertEquals(2, messages.getAdapter().getCount());
            assertEquals(list.getString(R.string.bordereau_notification_message), shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());

            MediaPlayer sound = field(HostServices.service(BordereauService.class), "mediaPlayer");
            assertTrue(shadowOf(sound).getState() == ShadowMediaPlayer.State.STARTED
                    || shadowOf(sound).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
            assertEquals(4000, shadowOf((Vibrator) run.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

            NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = shadowOf(nm).getNotification(1);
            assertNotNull(n);
            assertNotNull("Android 8+ shows a notification only on a registered channel", nm.getNotificationChannel(n.getChannelId()));
            assertTrue("Android 12+ refuses a PendingIntent without mutability", shadowOf(n.contentIntent).isImmutable());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(BordereauActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(BordereauService.ACTION_NOTIFICATION_CLICKED, open.getAction());
        }
    }

    /** B1 rule: a reload asked while a row still waits to be sent is not done. */
    @Test
    public void aReloadAskedWhileARowWaitsIsNotDone() throws Exception {
        try (AppRun run = AppRun.start("START=false", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            Activity login = run.toLogin();
            // a "not loaded" answer of today, already sent: the login lets it pass, the service does not
            FlagLoadingManager.getInstance(run.app).saveSetFlagLoading("BRD-OP01-01", "S1002", "S1002", "NO", "MERCE NON PRONTA", "",
                    Utils.getTodayDate(), "NO", "false");
            run.login(login, "OP01");
            assertTrue(AppRun.waitFor(() -> BordereauManager.getInstance(run.app).getMessagesList() != null, 20000));
            AppRun.waitFor(() -> false, 1000);
            assertEquals(1, commands(run, "SPE").size());
        }
    }

    /**
     * B2: with CHKGPS on, each GPS tick posts the fix to the import host written in the code; it
     * cannot be reached here, so the error path writes the GPS CSV, and the next tick's sendDati
     * brings it to the stand-in's FTP folder.
     */
    @Test
    public void periodicGpsWritesTheCsvAndSendDatiBringsItByFtp() throws Exception {
        try (AppRun run = AppRun.start("START=false", "CHKGPS=true", "TMRGPS=1500", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            Activity login = run.toLogin();
            fix(run, 45.4642, 9.19);
            run.login(login, "OP01");

            String name = "GPSPLM_" + Utils.getDeviceId(run.app) + "_";
            assertTrue(AppRun.waitFor(() -> run.standIn.state().table("upload").keySet().stream().anyMatch(k -> k.startsWith(name)), 20000));
            File csv = run.standIn.uploadDir().listFiles((d, n) -> n.startsWith(name))[0];
            String lines = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
            assertTrue(lines, lines.contains("45.4642") && lines.contains("9.19") && lines.contains("OP01"));
            assertEquals(0, Utils.getFilesFolder(run.app, "files").listFiles((d, n) -> n.startsWith("GPSPLM_")).length);
        }
    }

    /** B3: with CHKLOG on, the log timer sends the log files to the stand-in's FTP folder, appended there. */
    @Test
    public void logTimerSendsTheLogFilesByFtp() throws Exception {
        try (AppRun run = AppRun.start("START=false", "CHKLOG=true", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            run.login(run.toLogin(), "OP01");

            assertTrue(AppRun.waitFor(() -> run.standIn.state().table("upload").keySet().stream().anyMatch(k -> k.startsWith("LOGPLM_")), 20000));
            Map.Entry<String, Map<String, String>> upload = run.standIn.state().table("upload").entrySet().stream()
                    .filter(e -> e.getKey().startsWith("LOGPLM_")).findFirst().get();
            assertEquals("APPE", upload.getValue().get("command"));
            String log = new String(Files.readAllBytes(new File(run.standIn.uploadDir(), upload.getKey()).toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("BordereauService: entra in startSamplingLog"));
        }
    }

    /**
     * B8: LocationUpdatesService hands each fix to every screen's GPSHandler; a provider change
     * switches the GPS icon; stop() ends the location updates.
     */
    @Test
    public void eachFixReachesTheScreensAndTheGpsIconFollowsTheProvider() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "END=false", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            BaseActivity list = (BaseActivity) run.login(run.toLogin(), "OP01");
            LocationManager lm = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
            assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

            fix(run, 45.07, 7.68);
            assertTrue(AppRun.waitFor(() -> list.getGpsHandler().getCurrentLocation() != null
                    && list.getGpsHandler().getCurrentLocation().getLatitude() == 45.07, 5000));

            MenuItem gps = field(list, "settingsGps");
            assertEquals(R.drawable.ic_action_location_found_green, shadowOf(gps.getIcon()).getCreatedFromResId());
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            AppRun.waitFor(() -> false, 200);
            assertEquals(R.drawable.ic_action_location_found_red, shadowOf(gps.getIcon()).getCreatedFromResId());
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            AppRun.waitFor(() -> false, 200);
            assertEquals(R.drawable.ic_action_location_found_green, shadowOf(gps.getIcon()).getCreatedFromResId());

            // leaving the list: back, OK
            list.onBackPressed();
            android.app.AlertDialog exit = AppRun.waitForDialog(null, 2000);
            exit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.waitFor(list::isFinishing, 2000);
            assertTrue(list.isFinishing());
            assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A GPS fix, as the device's receiver gives it. */
    static void fix(AppRun run, double lat, double lon) {
        LocationManager lm = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
        shadowOf(lm).simulateLocation(location);
    }

    /** The stand-in's requests of one command. */
    static List<String> commands(AppRun run, String command) {
        return run.standIn.state().requests().stream().filter(r -> r.startsWith(command + " ")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity activity, Class<T> c) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
