/*
 * Logs a driver in with chosen configuration options and watches what the app's background
 * services send to standIn or show on screen. Assertions read standIn's recorded requests and
 * tables, Robolectric shadows of notifications, vibrator, media player, location manager and
 * started intents, and private fields through the field helper. The alert tests call runAtMidday
 * first so local time is near midday, and restoreTimeZone puts the original zone back after every
 * test. started drains the application's started intents, answer reads one field of standIn's time
 * table, and commands filters requests by command name.
 */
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
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.HostServices;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BaseActivity;
import it.htg.holosdrivers.activity.BordereauActivity;
import it.htg.holosdrivers.activity.MandatoryAlertActivity;
import it.htg.holosdrivers.activity.PreCallAlertActivity;
import it.htg.holosdrivers.fragment.MessagesFragment;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
import it.htg.holosdrivers.model.OrarioTax;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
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
        // The shipment timers for tax and pre-call alerts are off, so only the message poll acts.
        try (AppRun run = AppRun.start("START=false", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            Activity list = run.login(run.toLogin(), "OP01");

            // Two SPE requests are expected: the one at login and the reload asked by message M2.
            assertTrue("the reload asked by M2 reads the shipments again",
                    AppRun.waitFor(() -> commands(run, "SPE").size() == 2, 20000));
            // The first PEIMSG poll is recorded before the last matching SPE request, so the
            // reload follows the poll.
            assertTrue(run.standIn.state().requests().indexOf(commands(run, "PEIMSG").get(0))
                    < run.standIn.state().requests().lastIndexOf(commands(run, "SPE").get(1)));

            assertEquals(2, BordereauManager.getInstance(run.app).getMessagesList().size());
            ListView messages = AppRun.fragment(list, MessagesFragment.class).getView().findViewById(R.id.messagesList);
            assertEquals(2, messages.getAdapter().getCount());
            // The latest dialog carries the new-message text.
            assertEquals(list.getString(R.string.bordereau_notification_message), shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());

            // Reads the private mediaPlayer of the running BordereauService; field also looks in
            // superclasses.
            MediaPlayer sound = field(HostServices.service(BordereauService.class), "mediaPlayer");
            // Either state passes, since the sound may already have finished playing.
            assertTrue(shadowOf(sound).getState() == ShadowMediaPlayer.State.STARTED
                    || shadowOf(sound).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
            assertEquals(4000, shadowOf((Vibrator) run.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

            NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 1 must exist and be built for the newer Android rules that the
            // assertion messages name.
            Notification n = shadowOf(nm).getNotification(1);
            assertNotNull(n);
            assertNotNull("Android 8+ shows a notification only on a registered channel", nm.getNotificationChannel(n.getChannelId()));
            assertTrue("Android 12+ refuses a PendingIntent without mutability", shadowOf(n.contentIntent).isImmutable());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            // Tapping the notification opens BordereauActivity with the service's
            // notification-clicked action.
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
            // A non-null messages list means the first poll has been handled; the second it waits
            // after that leaves time for a reload, which must not happen.
            assertTrue(AppRun.waitFor(() -> BordereauManager.getInstance(run.app).getMessagesList() != null, 20000));
            AppRun.waitFor(() -> false, 1000);
            // Only the login's SPE read, so the asked reload was skipped.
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
        // CHKGPS turns the periodic GPS job on, with a tick every 1500 ms.
        try (AppRun run = AppRun.start("START=false", "CHKGPS=true", "TMRGPS=1500", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            Activity login = run.toLogin();
            // The fix comes before login so the first tick already has a location.
            run.gpsFix(45.4642, 9.19);
            // a CSV of an earlier run of the service is still in the folder
            assertTrue(new File(Utils.getFilesFolder(run.app, "files"), "GPS_" + Utils.getDeviceId(run.app) + "_20240101000000.CSV").createNewFile());
            run.login(login, "OP01");

            String name = "GPSPLM_" + Utils.getDeviceId(run.app) + "_";
            // Waits for an upload whose name starts with GPSPLM_, the device id and an underscore.
            assertTrue(AppRun.waitFor(() -> run.standIn.state().table("upload").keySet().stream().anyMatch(k -> k.startsWith(name)), 20000));
            // The first matching file in standIn's upload folder must hold the fix's coordinates
            // and the operator.
            File csv = run.standIn.uploadDir().listFiles((d, n) -> n.startsWith(name))[0];
            String lines = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
            assertTrue(lines, lines.contains("45.4642") && lines.contains("9.19") && lines.contains("OP01"));
            // the first tick with a live fix also saves the BRD access point, sent with the rest
            assertTrue(AppRun.waitFor(() -> run.standIn.state().table("gps").keySet().stream().anyMatch(k -> k.endsWith("|ACCESSO BRD")), 20000));
        }
    }

    /** B3: with CHKLOG on, the log timer sends the log files to the stand-in's FTP folder, appended there. */
    @Test
    public void logTimerSendsTheLogFilesByFtp() throws Exception {
        // CHKLOG turns the log timer on; its first run is immediate.
        try (AppRun run = AppRun.start("START=false", "CHKLOG=true", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            run.login(run.toLogin(), "OP01");

            assertTrue(AppRun.waitFor(() -> run.standIn.state().table("upload").keySet().stream().anyMatch(k -> k.startsWith("LOGPLM_")), 20000));
            Map.Entry<String, Map<String, String>> upload = run.standIn.state().table("upload").entrySet().stream()
                    .filter(e -> e.getKey().startsWith("LOGPLM_")).findFirst().get();
            // APPE is the FTP append command, so each log upload adds to the file on the server.
            assertEquals("APPE", upload.getValue().get("command"));
            String log = new String(Files.readAllBytes(new File(run.standIn.uploadDir(), upload.getKey()).toPath()), StandardCharsets.UTF_8);
            // The uploaded log contains the service's entry line, written when the log sampling
            // starts.
            assertTrue(log.contains("BordereauService: entra in startSamplingLog"));
        }
    }

    /**
     * B8: LocationUpdatesService hands each fix to every screen's GPSHandler; a provider change
     * switches the GPS icon; stop() ends the location updates.
     */
    @Test
    public void eachFixReachesTheScreensAndTheGpsIconFollowsTheProvider() throws Exception {
        // TABBRD and END are off here along with the alert features.
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "END=false", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            BaseActivity list = (BaseActivity) run.login(run.toLogin(), "OP01");
            LocationManager lm = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
            // Location listeners are registered once the list is open; they must all be gone at
            // the end.
            assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

            run.gpsFix(45.07, 7.68);
            // Waits for this exact latitude, so a location from an earlier fix does not pass.
            assertTrue(AppRun.waitFor(() -> list.getGpsHandler().getCurrentLocation() != null
                    && list.getGpsHandler().getCurrentLocation().getLatitude() == 45.07, 5000));

            // The private settingsGps menu item, read by reflection.
            MenuItem gps = field(list, "settingsGps");
            assertEquals(R.drawable.ic_action_location_found_green, shadowOf(gps.getIcon()).getCreatedFromResId());
            // Disabling the GPS provider turns the icon red and enabling it turns it green again;
            // each change gets a fixed 200 ms wait.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            AppRun.waitFor(() -> false, 200);
            assertEquals(R.drawable.ic_action_location_found_red, shadowOf(gps.getIcon()).getCreatedFromResId());
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            AppRun.waitFor(() -> false, 200);
            assertEquals(R.drawable.ic_action_location_found_green, shadowOf(gps.getIcon()).getCreatedFromResId());

            // leaving the list: back, OK
            list.onBackPressed();
            // The exit confirmation, waited for up to 2 s; positive finishes the activity.
            android.app.AlertDialog exit = AppRun.waitForDialog(null, 2000);
            exit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.waitFor(list::isFinishing, 2000);
            assertTrue(list.isFinishing());
            // No location listener is left once the list has finished.
            assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        }
    }

    /**
     * 38: TaxService opens MandatoryAlertActivity for a shipment 20 minutes from its deadline;
     * "on time" is saved to ORARIOTAX and sent; the next alert asks the delay, then "call office"
     * saves the call and dials the office.
     */
    @Test
    public void mandatoryTimeAlertSavesAndSendsTheAnswers() throws Exception {
        // Called before AppRun.start so the app and standIn both start with the shifted zone.
        runAtMidday();
        // @+20 gives S1004 a deadline 20 minutes from now, inside the 30-minute window.
        try (AppRun run = AppRun.start("START=false", "ABILITAPRECALL=false", "tassativa_alle_originale=@+20")) {
            run.login(run.toLogin(), "OP01");
            List<Intent> alerts = started(run, MandatoryAlertActivity.class, 1, 20000);
            Intent alert = alerts.get(0);
            Spe spe = alert.getParcelableExtra(MandatoryAlertActivity.SPE);
            assertEquals("S1004", spe.getSpeditionId());
            // The alert carries the shipment's original deadline as RESULT_ORARIOSRV.
            assertEquals(spe.getTassativa_alle_originale(), alert.getStringExtra(MandatoryAlertActivity.RESULT_ORARIOSRV));
            // TaxService must be in the foreground with a notification on a registered channel.
            assertForeground(run, HostServices.service(TaxService.class));

            // The first showing offers the on-time button; its click finishes the screen and saves
            // the answer.
            MandatoryAlertActivity onTime = AppRun.start(alert);
            assertTrue(onTime.findViewById(R.id.BtnAlertSi).isShown());
            onTime.findViewById(R.id.BtnAlertSi).performClick();
            assertTrue(onTime.isFinishing());
            assertTrue(AppRun.waitFor(() -> answer(run, "S1004|TAX", "button").equals(onTime.getString(R.string.str_taxInOrario)), 10000));
            // An on-time answer records the original deadline as newTime.
            assertEquals(spe.getTassativa_alle_originale(), answer(run, "S1004|TAX", "newTime"));

            // On the second showing the on-time button is hidden, so only a delay can be chosen.
            MandatoryAlertActivity late = AppRun.start(alert);
            assertFalse(late.findViewById(R.id.BtnAlertSi).isShown());
            Spinner delay = late.findViewById(R.id.spinnerMinutesDelay);
            delay.setSelection(1);
            String minutes = String.valueOf(delay.getSelectedItem());
            // The leading number of the selected item's text, in minutes: an item starting "15"
            // gives 15 × 60000 = 900000 ms.
            long delayMs = Long.parseLong(minutes.split(" ")[0]) * 60000;
            // The expected new time is computed before and after the click, so a minute turning
            // over during the click still matches one of them.
            String before = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + delayMs));
            late.findViewById(R.id.BtnAlertConfirm).performClick();
            String after = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + delayMs));
            // The button field records the delay label followed by the chosen item's text.
            assertTrue(AppRun.waitFor(() -> answer(run, "S1004|TAX", "button").equals(late.getString(R.string.str_taxRitardo) + minutes), 10000));
            assertTrue(answer(run, "S1004|TAX", "newTime"), java.util.Arrays.asList(before, after).contains(answer(run, "S1004|TAX", "newTime")));

            android.app.AlertDialog office = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Picks the office-call entry of the latest dialog; the confirmation dialog that
            // follows must be accepted before the call starts.
            AppRun.onClick(late, office, R.string.lbl_chiama_ufficio, "callOffice");
            android.app.AlertDialog confirm = AppRun.waitForDialog(office, 2000);
            confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.waitFor(late::isFinishing, 2000);
            // The call intent dials the office number and the screen finishes.
            Intent call = shadowOf(late).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:0299887766", call.getDataString());
            assertTrue(late.isFinishing());
            assertTrue(AppRun.waitFor(() -> answer(run, "S1004|TAX", "phone").equals(late.getString(R.string.str_taxUfficio) + ": 0299887766"), 10000));
            // Three ORARIOTAX rows for S1004: the on-time answer, the delay and the office call.
            assertEquals(3, run.count("ORARIOTAX", "speid='S1004'"));
        }
    }

    /**
     * 38 rules, in one TaxService pass: the alert comes at 30 minutes or less from the deadline,
     * or once a stored new time is reached; of the shipments of one commitment (same sender and
     * consignee) only the first by deadline is handled.
     */
    @Test
    public void mandatoryTimeAlertComesInItsWindowOncePerCommitment() throws Exception {
        runAtMidday();
        // S1011 has a 10-minute deadline, earlier than S1004's 20, and the expected result has
        // S1011 in place of S1004.
        String twin = "\n[spe S1011]\nspe_unique=S1011\nspeditionNumber=1011\nbarcode=8001011\ncolli=8001011001\n"
                + "senderReference=ZETA\ndestinatario_ragione_sociale=FARMACIA ETA\ndestinatario_indirizzo=VIA PADOVA 150\n"
                + "destinatario_localita=MILANO\nbollinoTAX=SI\ntassativa_alle_originale=@+10\n";
        // Template with %1$s as the shipment number and the second %s as the deadline offset in
        // minutes.
        String other = "\n[spe S%s]\nspe_unique=S%1$s\nspeditionNumber=%1$s\nbarcode=8%1$s\ncolli=8%1$s001\n"
                + "senderReference=ALTRO%1$s\ndestinatario_ragione_sociale=CLIENTE %1$s\ndestinatario_indirizzo=VIA %1$s\n"
                + "destinatario_localita=MILANO\nbollinoTAX=SI\ntassativa_alle_originale=@+%s\n";
        // S1012 at 45 minutes is outside the window; S1013 at 50 and S1014 at 5 depend on the new
        // times stored below.
        try (AppRun run = AppRun.start("START=false", "ABILITAPRECALL=false", "tassativa_alle_originale=@+20",
                "descrizione_tassativa=ENTRO L'ORARIO" + twin + String.format(other, "1012", "45")
                        + String.format(other, "1013", "50") + String.format(other, "1014", "5"))) {
            Activity login = run.toLogin();
            SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
            String dev = Utils.getDeviceId(run.app);
            // S1013's stored new time is 2 minutes ago (120000 ms), already reached, so it alerts
            // despite its 50-minute deadline.
            OrarioTaxManager.getInstance(run.app).addOrarioTax(new OrarioTax("S1013", dev, hhmm.format(new Date(System.currentTimeMillis() - 120000)),
                    "RITARDO 15", "", "true", "", Utils.getTodayDate(), "true"));
            // S1014's stored new time is 30 minutes ahead (1800000 ms), not reached, so it gets no
            // alert despite its 5-minute deadline.
            OrarioTaxManager.getInstance(run.app).addOrarioTax(new OrarioTax("S1014", dev, hhmm.format(new Date(System.currentTimeMillis() + 1800000)),
                    "RITARDO 30", "", "true", "", Utils.getTodayDate(), "true"));
            run.login(login, "OP01");

            // After the first two alerts, a one-second wait and a final drain with n = 0 also
            // collect any late alert, so a third one would break the equality.
            List<Intent> alerts = started(run, MandatoryAlertActivity.class, 2, 20000);
            AppRun.waitFor(() -> false, 1000);
            alerts.addAll(started(run, MandatoryAlertActivity.class, 0, 0));
            List<String> ids = alerts.stream().map(i -> ((Spe) i.getParcelableExtra(MandatoryAlertActivity.SPE)).getSpeditionId())
                    .sorted().collect(Collectors.toList());
            assertEquals(java.util.Arrays.asList("S1011", "S1013"), ids);
        }
    }

    /**
     * 39: PreCallService opens PreCallAlertActivity in the shipment's window; each answer is
     * saved to ORARIOPRECALL and sent; after two postponements only the call is offered, which
     * dials the customer.
     */
    @Test
    public void preCallAlertSavesAndSendsTheAnswers() throws Exception {
        runAtMidday();
        // Tax alerts are off and pre-call alerts stay on.
        try (AppRun run = AppRun.start("START=false", "ABILALLTASS=false")) {
            run.login(run.toLogin(), "OP01");
            Intent alert = started(run, PreCallAlertActivity.class, 1, 20000).get(0);
            Spe spe = alert.getParcelableExtra(PreCallAlertActivity.SPE);
            assertEquals("S1005", spe.getSpeditionId());
            // The alert carries the end of the pre-call window as RESULT_ORARIOSRV.
            assertEquals(spe.getSpe_alle_pre_call(), alert.getStringExtra(PreCallAlertActivity.RESULT_ORARIOSRV));
            assertForeground(run, HostServices.service(PreCallService.class));

            SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
            // Two postponements; each shows both the postpone and call-done buttons and stores a
            // new time 30 minutes (1800000 ms) ahead, bracketed before and after the click.
            for (int postponed = 1; postponed <= 2; postponed++) {
                PreCallAlertActivity screen = AppRun.start(alert);
                assertTrue(screen.findViewById(R.id.BtnPreCallRimandaChiamata).isShown());
                assertTrue(screen.findViewById(R.id.BtnPreCallTelefonataEffettuata).isShown());
                String before = hhmm.format(new Date(System.currentTimeMillis() + 1800000));
                screen.findViewById(R.id.BtnPreCallRimandaChiamata).performClick();
                assertTrue(screen.isFinishing());
                String after = hhmm.format(new Date(System.currentTimeMillis() + 1800000));
                int n = postponed;
                // n copies the loop counter for the lambda; the count of S1005 rows with
                // rete='true' must reach the number of postponements so far.
                assertTrue(AppRun.waitFor(() -> run.count("ORARIOPRECALL", "speid='S1005' and rete='true'") == n, 10000));
                assertEquals(screen.getString(R.string.str_preCallRimandataTelefonata), answer(run, "S1005|PRECALL", "button"));
                assertTrue(java.util.Arrays.asList(before, after).contains(answer(run, "S1005|PRECALL", "newTime")));
            }

            // After two postponements only the customer call is offered.
            PreCallAlertActivity last = AppRun.start(alert);
            assertFalse(last.findViewById(R.id.BtnPreCallRimandaChiamata).isShown());
            assertFalse(last.findViewById(R.id.BtnPreCallTelefonataEffettuata).isShown());
            last.findViewById(R.id.BtnPreCallChiamataCliente).performClick();
            // The confirmation dialog must be accepted before the call starts.
            AppRun.waitForDialog(null, 2000).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.waitFor(last::isFinishing, 2000);
            Intent call = shadowOf(last).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:0277889900", call.getDataString());
            // The phone field records the customer label and number.
            assertTrue(AppRun.waitFor(() -> answer(run, "S1005|PRECALL", "phone").equals(last.getString(R.string.str_preCallCustomer) + ": 0277889900"), 10000));
            assertEquals(last.getString(R.string.str_preCallChiamataCustomer), answer(run, "S1005|PRECALL", "button"));
        }
    }

    /**
     * 39 rules, PreCallService ticking every second: no alert before the window, one per
     * commitment, and none once the call is postponed or done.
     */
    @Test
    public void preCallAlertComesInItsWindowAndStopsOnTheAnswer() throws Exception {
        runAtMidday();
        // S1015's window opened 3 minutes ago, yet only S1005 is expected; S1016's window opens
        // only 10 minutes from now.
        String twin = "\n[spe S1015]\nspe_unique=S1015\nspeditionNumber=1015\nbarcode=8001015\ncolli=8001015001\n"
                + "senderReference=THETA\ndestinatario_ragione_sociale=STUDIO IOTA\ndestinatario_indirizzo=VIALE MONZA 300\n"
                + "destinatario_localita=MILANO\nspe_dalle_pre_call=@-3\nspe_alle_pre_call=@+57\n"
                + "\n[spe S1016]\nspe_unique=S1016\nspeditionNumber=1016\nbarcode=8001016\ncolli=8001016001\n"
                + "senderReference=OMEGA\ndestinatario_ragione_sociale=CLIENTE OMEGA\ndestinatario_indirizzo=VIA OMEGA 1\n"
                + "destinatario_localita=MILANO\nspe_dalle_pre_call=@+10\nspe_alle_pre_call=@+70\n";
        // TIMERPRECALL=1000 makes PreCallService check every second.
        try (AppRun run = AppRun.start("START=false", "ABILALLTASS=false", "TIMERPRECALL=1000",
                "spe_desc_pre_call=CHIAMARE IL CLIENTE" + twin)) {
            run.login(run.toLogin(), "OP01");
            // Three alerts within 20 s show the alert repeats each tick while unanswered, always
            // for S1005.
            List<Intent> alerts = started(run, PreCallAlertActivity.class, 3, 20000);
            assertTrue(alerts.stream().allMatch(i -> ((Spe) i.getParcelableExtra(PreCallAlertActivity.SPE)).getSpeditionId().equals("S1005")));

            PreCallAlertActivity screen = AppRun.start(alerts.get(0));
            screen.findViewById(R.id.BtnPreCallRimandaChiamata).performClick();
            // The first 1.5 s drain discards alerts already under way when the button was clicked;
            // the next 2.5 s must bring none.
            started(run, PreCallAlertActivity.class, 0, 1500);
            assertTrue("postponed: no alert before the new time", started(run, PreCallAlertActivity.class, 0, 2500).isEmpty());

            // Deleting every ORARIOPRECALL row removes the postponement, so the alert must come
            // back within 5 s.
            android.database.sqlite.SQLiteDatabase db = new it.htg.holosdrivers.db.HtgDbHelper(run.app).getWritableDatabase();
            db.delete("ORARIOPRECALL", null, null);
            db.close();
            assertFalse("without an answer the alert comes back", started(run, PreCallAlertActivity.class, 1, 5000).isEmpty());
            screen = AppRun.start(alerts.get(0));
            // A call marked as done stops the alerts for good.
            screen.findViewById(R.id.BtnPreCallTelefonataEffettuata).performClick();
            started(run, PreCallAlertActivity.class, 0, 1500);
            assertTrue("call done: no more alerts", started(run, PreCallAlertActivity.class, 0, 2500).isEmpty());
        }
    }

    /** The service is in the foreground, with its notification on a registered channel. */
    private static void assertForeground(AppRun run, android.app.Service service) {
        // Null when the service never went to the foreground, which fails with the service's name.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(service.getClass().getSimpleName() + " in the foreground", n);
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
    }

    /**
     * Captured when the class loads, before any runAtMidday, so restoreTimeZone can put it back.
     */
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

    /**
     * The HH:mm times the alert services compare as text must not cross midnight: the alert tests
     * run in the time zone where it is now midday, for the app (java.util and Joda) and the stand-in.
     */
    private static void runAtMidday() {
        // Seconds to add to UTC to reach 12:00. At UTC 09:30 (34200 s), 43200 − 34200 + 86400 mod
        // 86400 = 9000, an offset of +02:30; at UTC 20:00 the result 57600 is past 43200 and
        // becomes −28800, an offset of −08:00.
        int offset = (12 * 3600 - java.time.LocalTime.now(java.time.ZoneOffset.UTC).toSecondOfDay() + 24 * 3600) % (24 * 3600);
        // Offsets above 12 hours are moved down by a day, so the zone stays between −12:00 and
        // +12:00 and still gives local midday.
        java.util.TimeZone midday = java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofTotalSeconds(offset > 12 * 3600 ? offset - 24 * 3600 : offset));
        java.util.TimeZone.setDefault(midday);
        // Joda keeps its own default zone, so it is moved along with java.util's.
        org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forTimeZone(midday));
    }

    @org.junit.After
    public void restoreTimeZone() {
        // Restores both defaults after every test, including those that never called runAtMidday.
        java.util.TimeZone.setDefault(ZONE);
        org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forTimeZone(ZONE));
    }

    /** The activities of this class started so far (drained), waiting up to ms for at least n. */
    private static List<Intent> started(AppRun run, Class<?> c, int n, long ms) throws InterruptedException {
        List<Intent> found = new java.util.ArrayList<>();
        // Each poll drains every started intent from the application; those for other classes are
        // dropped and not returned later.
        AppRun.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(run.app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                    found.add(i);
                }
            }
            // With n = 0 the condition never holds, so the call waits the full ms and returns
            // whatever was drained by then, possibly nothing.
            return n > 0 && found.size() >= n;
        }, ms);
        // Returned even when fewer than n arrived; callers check the size or contents themselves.
        return found;
    }

    /** A field of the stand-in's recorded time answer, "" when none. */
    private static String answer(AppRun run, String key, String field) {
        Map<String, String> row = run.standIn.state().row("time", key);
        return row == null || row.get(field) == null ? "" : row.get(field);
    }

    // ------------------------------------------------------------------ helpers

    /** The stand-in's requests of one command. */
    static List<String> commands(AppRun run, String command) {
        // Matching command plus a space, so a longer command that begins with the same letters is
        // not counted.
        return run.standIn.state().requests().stream().filter(r -> r.startsWith(command + " ")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws ReflectiveOperationException {
        // Walks from the object's class up through its superclasses; the first declared field with
        // that name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // The cast to T is unchecked, so a wrong type fails only where the caller assigns
                // the result.
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
