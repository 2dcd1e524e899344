/*
 * Runs four background-job checks through AppRun, each inside a try-with-resources run that logs
 * in as OP01. Each drives the app through its screens and menu items, then checks the local SQLite
 * tables with run.count and the server's state through run.standIn. Waits go through
 * AppRun.waitFor, because sends and downloads finish after the triggering call returns. The update
 * and field helpers let a test age local rows and read the server's brd row.
 */
package it.htg.holosdrivers.activity;

import static it.htg.holosdrivers.activity.DeliverySteps.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.fragment.BordereauCardFragment;
import it.htg.holosdrivers.manager.ConfirmBRDInitManager;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.GpsManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.manager.SpeSummaryManagerFirma;
import it.htg.holosdrivers.model.OrarioPreCall;
import it.htg.holosdrivers.model.OrarioTax;
import it.htg.holosdrivers.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Background jobs around the shipment list: B9 event GPS rows, B10 documents of the day, B11
 * housekeeping, B12 the end-of-day transmission loop, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Shipment codes that the end-of-day test saves as confirmed, one confirm row for each of the
     * ten.
     */
    private static final String[] OP01 = {"S1001", "S1002", "S1003", "S1004", "S1005", "S1006", "S1007", "S1008", "S1009", "S1010"};

    /** B9: leaving the list saves the GPS row of the exit, which the next send brings to the stand-in. */
    @Test
    public void theExitGpsRowIsSavedAndSent() throws Exception {
        // Unlike the other tests, this run also passes TABBRD, END and CHKGPS settings to
        // AppRun.start.
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "END=false", "CHKGPS=true", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            Activity login = run.toLogin();
            // The fix is set before login so that the list's GPS handler has a location to report;
            // the wait below allows it up to 5000 ms.
            run.gpsFix(45.4642, 9.19);
            BordereauActivity list = (BordereauActivity) run.login(login, "OP01");
            assertTrue(AppRun.waitFor(() -> list.getGpsHandler().getCurrentLocation() != null, 5000));

            // Back on the list asks for confirmation; the positive button accepts the exit.
            list.onBackPressed();
            AppRun.waitForDialog(null, 2000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(AppRun.waitFor(list::isFinishing, 2000));
            // Exactly one local row is expected, holding the exit's latitude and rete='true'.
            assertEquals(1, run.count("gps", "speid='STOP' and finecons='USCITA BRD' and rete='true' and latitude=45.4642"));

            // a send already under way (the service's timer) makes sendDati return at once: ask again
            assertTrue(AppRun.waitFor(() -> {
                // waitFor reruns this lambda until it returns true, so sendDati is called again on
                // each try until the server's gps table has a key ending in the STOP and USCITA
                // BRD parts.
                NetworkManager.getInstance(run.app).sendDati();
                return run.standIn.state().table("gps").keySet().stream().anyMatch(k -> k.endsWith("|STOP|USCITA BRD"));
            }, 20000));
            // Once sent, the local gps table is empty.
            assertEquals(0, run.count("gps", null));
        }
    }

    /**
     * B10: at login the documents to download reach Downloads/HolosDrivers/&lt;shipment&gt;/; at a
     * reload on a new day the old ones are cleared and downloaded again.
     */
    @Test
    public void theDocumentsOfTheDayAreDownloadedAtLoginAndReload() throws Exception {
        try (AppRun run = AppRun.start("START=false", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            Activity list = run.login(run.toLogin(), "OP01");
            // The HostDownloads shadow fetches each enqueued download into its file before enqueue
            // returns, so the files can be checked right after login.
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/HolosDrivers");
            File adr = new File(folder, "S1002/DOC_S1002_1.pdf");
            File epal = new File(folder, "S1003/DOC_S1003_1.pdf");
            // ISO_8859_1 maps every byte to one char, so binary PDF content reads without decoding
            // errors before the header check.
            assertTrue(new String(Files.readAllBytes(adr.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
            assertTrue(epal.isFile());
            assertFalse("not to download", new File(folder, "S1001/DOC_S1001_1.pdf").exists());
            // Two documents are listed for today, matching the two files above.
            assertEquals(2, run.count("documents", "dataodierna='" + Utils.getTodayDate() + "'"));

            // the next day, without a new login
            update(run.app, "documents", "dataodierna", "01/01/2000");
            // Deleting the file means its return proves a fresh download by the reload.
            Files.delete(adr.toPath());
            // settingsReloadSpe is the reload that must notice the day change.
            shadowOf(list).clickMenuItem(R.id.settingsReloadSpe);
            assertTrue(AppRun.waitFor(adr::isFile, 20000));
            assertTrue(epal.isFile());
            assertEquals(2, run.count("documents", "dataodierna='" + Utils.getTodayDate() + "'"));
        }
    }

    /**
     * B11: the start deletes the logs of other days; the login purges the rows of other days,
     * the abandoned rows and the gallery photos of shipments open again; the reload purges the
     * summaries and photos of a shipment delivered here but open again on the server.
     */
    @Test
    public void staleLogsRowsAndPhotosArePurged() throws Exception {
        try (AppRun run = AppRun.start("START=false", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            Context c = run.app;
            File logs = Utils.getFilesFolder(c, "logs");
            File old = new File(logs, "LOGPLM_dev_OLD.LOG");
            Files.write(old.toPath(), "yesterday".getBytes(StandardCharsets.UTF_8));
            // The modification time is set two days back, so the log counts as from another day;
            // today's log keeps the current time.
            old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
            File today = new File(logs, "LOGPLM_dev_TODAY.LOG");
            Files.write(today.toPath(), "today".getBytes(StandardCharsets.UTF_8));

            // Reaching the login runs the start, which is where the old log must go.
            Activity login = run.toLogin();
            assertFalse(old.exists());
            assertTrue(today.exists());

            String dev = Utils.getDeviceId(c);
            // One ORARIOTAX row dated 01/01/2000 and one dated today; only the old one should be
            // purged.
            OrarioTaxManager.getInstance(c).addOrarioTax(new OrarioTax("S1004", dev, "10:00", "IN ORARIO", "", "true", "10:00", "01/01/2000", "true"));
            OrarioTaxManager.getInstance(c).addOrarioTax(new OrarioTax("S1004", dev, "10:30", "IN ORARIO", "", "true", "10:30", Utils.getTodayDate(), "true"));
            // A precall row from another day, expected to be purged.
            OrarioPreCallManager.getInstance(c).addOrarioPreCall(new OrarioPreCall("S1005", dev, "10:00", "", "", "true", "10:00", "01/01/2000", "1", "true"));
            // A gps row with rete "false" for S1001, expected to be gone after login.
            GpsManager.getInstance(c).saveGps(dev, 45.0, 9.0, Utils.getCurrentTimestamp(), "0.0", 5f, "S1001", "OP01", 0.0, "INIZIO CONSEGNA", "false");
            File gallery = new File(Utils.getFilesFolder(c, "image"), "Gallery");
            gallery.mkdirs();
            File openAgain = new File(gallery, "FOTOFINELAVORO_S1001_1.jpg");
            File other = new File(gallery, "FOTOFINELAVORO_S2001_1.jpg");
            // S1001 is in OP01's list, so its photo must go; S2001 is not, so its photo must stay.
            Files.write(openAgain.toPath(), new byte[]{1});
            Files.write(other.toPath(), new byte[]{1});

            Activity list = run.login(login, "OP01");
            // Of the two ORARIOTAX rows, only the one dated today remains.
            assertEquals(1, run.count("ORARIOTAX", null));
            assertEquals(1, run.count("ORARIOTAX", "dataodierna='" + Utils.getTodayDate() + "'"));
            assertEquals(0, run.count("ORARIOPRECALL", null));
            assertEquals(0, run.count("gps", null));
            assertFalse("photo of a shipment open again", openAgain.exists());
            assertTrue("photo of a shipment not in the list", other.exists());

            // S1002 delivered here (signature summary sent, photo in the gallery), open again on the server
            SpeSummaryManagerFirma.getInstance(c).saveSpeSummaryFirma("S1002", "S1002", "ROSSI", "CONSEGNATA", Utils.getTodayDate(), "BRD-OP01-01", "true");
            File delivered = new File(gallery, "FOTOFINELAVORO_S1002_1.jpg");
            Files.write(delivered.toPath(), new byte[]{1});
            shadowOf(list).clickMenuItem(R.id.settingsReloadSpe);
            // The reload is asynchronous; this waits up to 20 s for the summary table to be
            // emptied.
            assertTrue(AppRun.waitFor(() -> run.count("spesummaryfirma", null) == 0, 20000));
            assertFalse(delivered.exists());
            assertTrue(other.exists());
        }
    }

    /**
     * B12: after the end of day the handshake repeats every 10 s while a row waits (here the end
     * of day itself, first with the server out of reach), then says all is sent and closes.
     */
    @Test
    public void theEndOfDayLoopRepeatsUntilEverythingIsSentThenCloses() throws Exception {
        // Before login, all shipments and the day start are saved and sent, so only the end of day
        // will be waiting.
        try (AppRun run = AppRun.start("START=false", "ABILALLTASS=false", "ABILITAPRECALL=false")) {
            Activity login = run.toLogin();
            Context c = run.app;
            // earlier today: every shipment delivered and the day started, all sent
            for (String spe : OP01) {
                ConfirmManager.getInstance(c).saveConfirm(spe, spe, "CON", "ROSSI", "08:00", "08:10", "CON", "0", "", "SI", "SI", "", "true");
            }
            ConfirmBRDInitManager.getInstance(c).saveConfirmBRDInit("BRD-OP01-01", "AB123CD", "120000", "", "MARIO ROSSI", "08:00", "",
                    "", "", "", "", "", "", "NO", "", "", "", "INIZIO", "", 45.46, 9.19, Utils.getCurrentTimestamp(), "false");
            NetworkManager.getInstance(c).sendDati();
            // Waits until the confirm and confirmbrdinit tables are both empty, meaning the send
            // succeeded.
            assertTrue(AppRun.waitFor(() -> run.count("confirm", null) + run.count("confirmbrdinit", null) == 0, 20000));
            run.gpsFix(45.4642, 9.19);
            BordereauActivity list = (BordereauActivity) run.login(login, "OP01");
            BordereauCardFragment card = AppRun.fragment(list, BordereauCardFragment.class);
            // With everything delivered, the card shows the end-of-day button.
            assertTrue(card.getView().findViewById(R.id.BtnConfirmEndDay).isShown());

            ((EditText) card.getView().findViewById(R.id.txtcard_end_km)).setText("120150");
            ((EditText) card.getView().findViewById(R.id.oraRientroPrimoAutista)).setText(list.getString(R.string.bordereau_card_time_end) + "18:00");
            ((EditText) card.getView().findViewById(R.id.oraDallePausa)).setText(list.getString(R.string.bordereau_card_time_start_pause) + "12:00");
            ((EditText) card.getView().findViewById(R.id.oraAllePausa)).setText(list.getString(R.string.bordereau_card_time_end_pause) + "13:00");
            // Pointing the web service at a port nothing answers on makes the first end-of-day
            // send fail.
            run.setWs("http://127.0.0.1:1");
            card.getView().findViewById(R.id.BtnConfirmEndDay).performClick();
            // message() reads the shown text; the no-connection card message confirms the failure.
            assertTrue(AppRun.waitFor(() -> list.getString(R.string.message_reload_no_connect_card).equals(message()), 10000));
            // The FINE row stays local, waiting for the next try.
            assertEquals(1, run.count("confirmbrdinit", "operationcode='FINE'"));

            // The base URL is restored, and the main looper's clock moves on 10 s to fire the next
            // round of the handshake.
            run.setWs(run.standIn.baseUrl());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // The server's brd row shows dayEnded SI, and the local row is gone.
            assertTrue(AppRun.waitFor(() -> "SI".equals(field(run, "dayEnded")) && run.count("confirmbrdinit", null) == 0, 10000));
            // The round that sends the last row does not yet report that all is sent.
            assertFalse(list.getString(R.string.trasmission_ok_card).equals(message()));
            assertEquals("120150", field(run, "endKm"));

            // A further 10 s round finds nothing waiting, so the transmission-ok message appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(AppRun.waitFor(() -> list.getString(R.string.trasmission_ok_card).equals(message()), 10000));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Accepting the final dialog closes the list.
            assertTrue(AppRun.waitFor(list::isFinishing, 2000));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static String field(AppRun run, String name) {
        // Reads the server's brd row; a missing row gives null, and then field returns null for
        // any name.
        java.util.Map<String, String> brd = run.standIn.state().row("brd", "BRD-OP01-01");
        return brd == null ? null : brd.get(name);
    }

    private static void update(Context c, String table, String column, String value) {
        // Opens its own helper on the app's database and closes it after the update, so no handle
        // stays open.
        SQLiteDatabase db = new HtgDbHelper(c).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        // A null where clause with null arguments changes every row of the table.
        db.update(table, values, null, null);
        db.close();
    }
}
