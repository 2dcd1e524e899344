/*
 * Drives the splash start-up jobs end to end through AppRun: each test opens a run from option
 * strings in try-with-resources, launches the splash, then checks dialogs, started activities, the
 * settings table and the requests and tables that run.standIn recorded. Because the jobs run
 * asynchronously, the tests poll with AppRun.waitForDialog and AppRun.waitFor before asserting.
 * The disclaimer test feeds the disclaimer result back to the splash by hand, since Robolectric
 * does not run one activity for another.
 */
package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.manager.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Start-up jobs: configuration, disclaimer, activation popup, corrispondente start. */
@RunWith(RobolectricTestRunner.class)
public class SplashJobsTest {

    private static final String DEVICE = "a1b2c3d4e5f60718";

    /** Job 1: the configuration comes from the stand-in and lands in the settings table. */
    @Test
    public void startLoadsTheConfigurationIntoTheSettingsTable() throws Exception {
        // The TITOLOAPP and TMRGPS options are expected back in the settings row as titoloapp
        // "HOLOS PROVA" and tmrgps "123456".
        try (AppRun run = AppRun.start("START=false", "TITOLOAPP=HOLOS PROVA", "TMRGPS=123456")) {
            Activity splash = run.disclaimerAccepted().launch();
            // The activation popup is taken as the sign that job 1 is done, so the test waits up
            // to 20000 ms for it before reading the table; a null result fails here.
            assertNotNull("activation popup", AppRun.waitForDialog(null, 20000));

            assertTrue(run.standIn.state().requests().contains("@PLM.CFG.E01 " + DEVICE));
            Map<String, String> row = run.rows("settings").get(0);
            assertEquals("HOLOS PROVA", row.get("titoloapp"));
            assertEquals("123456", row.get("tmrgps"));
            // Fields not given as options are still expected with fixed values, e.g. start "0"
            // although START=false was passed, and deviceauthorized "NO".
            assertEquals("NESSUNA", row.get("chiavelicenzascanner"));
            assertEquals("1", row.get("tabbrd"));
            assertEquals("0", row.get("start"));
            assertEquals("NO", row.get("deviceauthorized"));
            // Checks SettingsManager's cached value as well as the stored row.
            assertEquals("HOLOS PROVA", SettingsManager.getInstance(splash).getTitoloapp());
        }
    }

    /** Job 1 rule: a configuration missing a mandatory value leaves the settings as they were. */
    @Test
    public void configurationMissingAMandatoryValueIsNotSaved() throws Exception {
        // An empty TITOLOAPP makes the configuration incomplete: the request is still sent, but
        // the row keeps titoloapp "HolosDrivers", an empty scanner key and tabbrd "0" instead of
        // the values the first test expects.
        try (AppRun run = AppRun.start("START=false", "TITOLOAPP=")) {
            run.disclaimerAccepted().launch();
            assertNotNull("activation popup", AppRun.waitForDialog(null, 20000));

            assertTrue(run.standIn.state().requests().contains("@PLM.CFG.E01 " + DEVICE));
            Map<String, String> row = run.rows("settings").get(0);
            assertEquals("HolosDrivers", row.get("titoloapp"));
            assertEquals("", row.get("chiavelicenzascanner"));
            assertEquals("0", row.get("tabbrd"));
        }
    }

    /** Job 1 error path: WS and WS2 both unreachable show the error dialog. */
    @Test
    public void configurationFailingOnBothHostsShowsTheErrorDialog() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            // Both hosts are pointed at port 1 on the loopback address, where the test expects no
            // listener, so every configuration call fails.
            SQLiteDatabase db = new HtgDbHelper(run.app).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ws", "http://127.0.0.1:1");
            values.put("ws2", "http://127.0.0.1:1");
            db.update("settings", values, null, null);
            db.close();
            // init() runs after the direct table update so the manager takes up the new ws and ws2
            // values before the launch.
            SettingsManager.getInstance(run.app).init();

            run.disclaimerAccepted().launch();
            AlertDialog error = AppRun.waitForDialog(null, 20000);
            assertNotNull(error);
            // The error dialog is recognised by its message matching the login_network_error
            // string.
            assertEquals(run.app.getString(R.string.login_network_error), shadowOf(error).getMessage().toString());
            // An empty request list shows that no call reached run.standIn.
            assertTrue(run.standIn.state().requests().isEmpty());
        }
    }

    /** Job 2: first run asks for the disclaimer; accepting stores it and the checks go on. */
    @Test
    public void acceptingTheDisclaimerGoesOnWithTheChecks() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            // Without disclaimerAccepted() the first launch starts DisclaimerActivity for a result
            // and sends no request yet.
            Activity splash = run.launch();
            Intent disclaimerIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
            assertEquals(DisclaimerActivity.class.getName(), disclaimerIntent.getComponent().getClassName());
            assertTrue(run.standIn.state().requests().isEmpty());

            // The disclaimer is started by hand from the captured intent, since the test itself
            // has to run it.
            Activity disclaimer = AppRun.start(disclaimerIntent);
            disclaimer.findViewById(R.id.disclaimerButton).performClick();
            assertTrue(disclaimer.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(disclaimer).getResultCode());
            // Accepting stores accepted=true under DisclaimerActivity.PREFS_NAME, the flag the
            // later launch below relies on.
            assertTrue(run.app.getSharedPreferences(DisclaimerActivity.PREFS_NAME, 0).getBoolean("accepted", false));

            // Only after RESULT_OK is delivered back to the splash do the checks resume and the
            // configuration request appear.
            shadowOf(splash).receiveResult(disclaimerIntent, Activity.RESULT_OK, null);
            assertNotNull("activation popup", AppRun.waitForDialog(null, 20000));
            assertTrue(run.standIn.state().requests().contains("@PLM.CFG.E01 " + DEVICE));

            // a later start skips it
            while (shadowOf(run.app).getNextStartedActivity() != null) { }
            // The loop above drains every activity already recorded on the application, so the
            // null check sees only what this second launch starts; with acceptance stored, nothing
            // is started.
            run.launch();
            assertNull(shadowOf(run.app).getNextStartedActivity());
        }
    }

    /** Job 2: cancelling the disclaimer closes the app without asking for the configuration. */
    @Test
    public void cancellingTheDisclaimerClosesTheApp() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity splash = run.launch();
            Intent disclaimerIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
            Activity disclaimer = AppRun.start(disclaimerIntent);
            disclaimer.findViewById(R.id.disclaimerCancelButton).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(disclaimer).getResultCode());
            assertFalse(run.app.getSharedPreferences(DisclaimerActivity.PREFS_NAME, 0).getBoolean("accepted", false));

            // With RESULT_CANCELED the splash is expected to finish itself and send no
            // configuration request.
            shadowOf(splash).receiveResult(disclaimerIntent, Activity.RESULT_CANCELED, null);
            assertTrue(splash.isFinishing());
            assertTrue(run.standIn.state().requests().isEmpty());
        }
    }

    /** Job 3: the device is not authorised; the popup's demo button goes on to login. */
    @Test
    public void activationPopupDemoButtonLeadsToTheLoginScreen() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            // toLogin() covers the demo-button path the doc comment describes; afterwards
            // deviceauthorized must still be "NO" both in the manager and in the table.
            Activity login = run.toLogin();
            assertEquals(LoginActivity.class, login.getClass());
            assertEquals("NO", SettingsManager.getInstance(run.app).getDeviceauthorized());
            assertEquals("NO", run.rows("settings").get(0).get("deviceauthorized"));
        }
    }

    /**
     * Job 3: a note and the IMEI send the activation request, which the stand-in records and
     * answers; an empty note is refused by the popup's own check.
     */
    @Test
    public void activationRequestIsRecordedAndItsAnswerShown() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity splash = run.disclaimerAccepted().launch();
            AlertDialog popup = AppRun.waitForDialog(null, 20000);
            // Presses the popup button labelled lbl_richiedi_attivazione; the note dialog it opens
            // is then read as the latest dialog.
            AppRun.onClick(splash, popup, R.string.lbl_richiedi_attivazione, "popupNoteActivateMail");
            Dialog note = ShadowDialog.getLatestDialog();
            // the ANDROID_ID matches digits, separator, digits: the IMEI is asked for as well
            EditText imei = note.findViewById(R.id.itemImeiActivateMailClient);
            assertTrue(imei.isShown());

            // The first confirm has an empty note: the note's hint turns red and nothing must
            // reach the activation table.
            note.findViewById(R.id.confirmButtonActivateMailClient).performClick();
            EditText noteText = note.findViewById(R.id.itemNoteActivateMailClient);
            assertEquals(Color.RED, noteText.getCurrentHintTextColor());
            // A condition that never holds makes waitFor a plain 300 ms pause, giving a wrongly
            // sent request time to arrive before the table is checked empty.
            AppRun.waitFor(() -> false, 300);
            assertTrue(run.standIn.state().table("activation").isEmpty());

            // The note is typed in mixed case; the recorded value is expected in upper case.
            noteText.setText("Mario Rossi, HTG, 0212345");
            imei.setText("356938035643809");
            note.findViewById(R.id.confirmButtonActivateMailClient).performClick();
            // Waits up to 10000 ms for a new dialog holding itemSuccessMessageMail, the answer
            // that replaces the note dialog.
            assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != note
                    && ShadowDialog.getLatestDialog().findViewById(R.id.itemSuccessMessageMail) != null, 10000));

            // Only one request was sent, so the first activation record is the one to check.
            Map<String, String> recorded = run.standIn.state().table("activation").values().iterator().next();
            assertEquals("MARIO ROSSI, HTG, 0212345", recorded.get("note"));
            assertEquals("356938035643809", recorded.get("imei"));
            TextView answer = ShadowDialog.getLatestDialog().findViewById(R.id.itemSuccessMessageMail);
            assertTrue(answer.getText().toString(), answer.getText().toString().startsWith("RICHIESTA DI ATTIVAZIONE REGISTRATA"));
            // Recording the request alone leaves the device unauthorised.
            assertEquals("NO", SettingsManager.getInstance(run.app).getDeviceauthorized());

            // Exit on the answer dialog is expected to finish the splash.
            ShadowDialog.getLatestDialog().findViewById(R.id.exitButtonActivateMailClient).performClick();
            assertTrue(splash.isFinishing());
        }
    }

    /** Job 4: a corrispondente device with no shipment goes to the shipment insertion screen. */
    @Test
    public void corrispondenteWithoutShipmentsGoesToInsertShipments() throws Exception {
        try (AppRun run = AppRun.start("START=false", "ISCORRISPONDENTE=true")) {
            // With ISCORRISPONDENTE=true and no shipments, the run ends on
            // InsSpeCorrispondentiActivity instead of LoginActivity, with an empty "activity"
            // extra.
            Activity next = run.toLogin();
            assertEquals(InsSpeCorrispondentiActivity.class, next.getClass());
            assertEquals("", next.getIntent().getStringExtra("activity"));
            // Both the init request and the shipment request carrying the device id,
            // CORRISPONDENTE and 4.9.0 joined by § must have been sent.
            assertTrue(run.standIn.state().requests().contains("@WS.INIT.E01 " + DEVICE));
            assertTrue(run.standIn.state().requests().contains("SPE " + DEVICE + "§CORRISPONDENTE§4.9.0"));
        }
    }

    /** Job 4: a corrispondente device with shipments goes on to the login screen. */
    @Test
    public void corrispondenteWithShipmentsGoesToLogin() throws Exception {
        // the data file's default shipment owner becomes the corrispondente operator
        try (AppRun run = AppRun.start("START=false", "ISCORRISPONDENTE=true", "operator=CORRISPONDENTE")) {
            // With shipments owned by the corrispondente operator, the same start ends on
            // LoginActivity.
            Activity next = run.toLogin();
            assertEquals(LoginActivity.class, next.getClass());
            assertTrue(run.standIn.state().requests().contains("SPE " + DEVICE + "§CORRISPONDENTE§4.9.0"));
            // The operator code field is expected hidden on this login screen.
            assertFalse(next.findViewById(R.id.loginOperatorCode).isShown());
        }
    }
}
