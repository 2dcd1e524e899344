/*
 * Drives the vehicle card tab through the VehicleCard helpers and checks what reaches standIn's
 * brd table, the dialog shown and the ConfirmBRDInitManager queue. Covers a start and end of day
 * that are sent, the home button's navigation intent and its no-navigator dialog, and the refusals
 * of a start without km and of an end before every delivery. A last case queues an end of day
 * while offline and sends it once the network returns. Each test opens an AppRun with QUIET and
 * logs in as an operator whose row standIn keys as BRD-<operator>-01; waitRetrying advances the
 * main looper clock so the card's retry can fire.
 */
package it.htg.holosdrivers.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.ConfirmBRDInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VehicleCardJobsTest {

    /** Login without the start-mode checks; no background message, GPS, tax or pre-call timers. */
    static final String[] QUIET = {"START=false", "TMRMSG=0", "TMRGPS=0", "ABILITAPRECALL=false", "ABILALLTASS=false"};

    /** Waits for the condition, moving the clock on by the card's 10 s retry while it does not hold. */
    static boolean waitRetrying(BooleanSupplier condition) throws InterruptedException {
        // At most six rounds of a real wait of up to 3 s followed by 10 s of looper time, so up to
        // 60 s of simulated retries in total.
        for (int round = 0; round < 6; round++) {
            if (AppRun.waitFor(condition, 3000)) return true;
            // idleFor runs the main-looper tasks that fall due within the next 10 s, so a retry
            // scheduled for that delay gets its turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // One last check after the sixth clock move, so a retry that succeeds on that final idle
        // still counts.
        return condition.getAsBoolean();
    }

    static boolean showing(Activity a, int textId) {
        // Matches by suffix, so any text in front of the resource string is ignored; a null text
        // counts as not showing.
        String text = AppRun.dialogText();
        return text != null && text.endsWith(a.getString(textId));
    }

    @Test
    public void startAndEndOfDayReachTheServiceAndTheDayClosesOnceEverythingIsSent() throws Exception {
        try (AppRun run = AppRun.start(QUIET)) {
            Activity list = run.login(run.toLogin(), "OP05");

            // 45300 km with a 07:05 start, the values the brd row is then checked against.
            VehicleCard.startOfDay(list, "45300");
            assertTrue(AppRun.waitFor(() -> run.standIn.state().row("brd", "BRD-OP05-01") != null, 20000));
            Map<String, String> brd = run.standIn.state().row("brd", "BRD-OP05-01");
            assertEquals("SI", brd.get("dayStarted"));
            assertEquals("45300", brd.get("startKm"));
            // The end-of-day button is visible once the start has been confirmed.
            assertEquals(View.VISIBLE, list.findViewById(R.id.BtnConfirmEndDay).getVisibility());

            // 45420 km, 120 more than the start, with a 17:30 return and a 12:00–13:00 break.
            VehicleCard.endOfDay(list, "45420");
            // The break fields hold the picked times behind their labels, as filled in by the time
            // pickers.
            assertEquals("Inizio pausa - 12:00", ((EditText) list.findViewById(R.id.oraDallePausa)).getText().toString());
            assertEquals("Fine pausa - 13:00", ((EditText) list.findViewById(R.id.oraAllePausa)).getText().toString());
            // waitRetrying rather than a plain wait, because the success dialog may only come
            // after a 10 s retry.
            assertTrue("dialog: " + AppRun.dialogText(), waitRetrying(() -> showing(list, R.string.trasmission_ok_card)));
            brd = run.standIn.state().row("brd", "BRD-OP05-01");
            assertEquals("SI", brd.get("dayEnded"));
            assertEquals("45420", brd.get("endKm"));
            // Once the service has the day, nothing is left in the local ConfirmBRDInitManager
            // queue.
            assertEquals(0, ConfirmBRDInitManager.getInstance(run.app).getRecordsCount());

            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Positive on the success dialog closes the list activity.
            assertTrue(AppRun.waitFor(list::isFinishing, 2000));
        }
    }

    @Test
    public void theHomeButtonNavigatesToTheSheetsCoordinatesOrSaysNoNavigatorIsInstalled() throws Exception {
        try (AppRun run = AppRun.start(QUIET)) {
            Activity list = run.login(run.toLogin(), "OP01");

            // The first click finds an activity for the intent, which carries the sheet's
            // coordinates at four decimals.
            list.findViewById(R.id.card_home).performClick();
            Intent navigation = shadowOf(list).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, navigation.getAction());
            assertEquals("google.navigation:q=45.4642 9.1900", navigation.getDataString());

            // With checkActivities(true), Robolectric throws ActivityNotFoundException for an
            // intent no installed activity resolves, so the second click takes the no-navigator
            // path.
            shadowOf(run.app).checkActivities(true);
            list.findViewById(R.id.card_home).performClick();
            assertNull(shadowOf(list).getNextStartedActivity());
            assertTrue(showing(list, R.string.verificare_instal_google));
        }
    }

    @Test
    public void theStartNeedsTheStartingKmAndTheEndWaitsForEveryDelivery() throws Exception {
        try (AppRun run = AppRun.start(QUIET)) {
            Activity list = run.login(run.toLogin(), "OP01");

            // Only the start time is set, so the starting km field stays empty.
            VehicleCard.time(list, R.id.modOraInizioPrimoAutista, 7, 5);
            list.findViewById(R.id.BtnConfirmStartDay).performClick();
            assertTrue(showing(list, R.string.request_kminiziale_mezzo));
            // The refused start queues nothing and leaves the start button visible.
            assertEquals(0, ConfirmBRDInitManager.getInstance(run.app).getRecordsCount());
            assertEquals(View.VISIBLE, list.findViewById(R.id.BtnConfirmStartDay).getVisibility());

            VehicleCard.startOfDay(list, "120500");
            assertTrue(AppRun.waitFor(() -> run.standIn.state().row("brd", "BRD-OP01-01") != null, 20000));
            // OP01's sheet still has open deliveries, so the end of day is refused and no FINE
            // operation is queued.
            VehicleCard.endOfDay(list, "120650");
            assertTrue(showing(list, R.string.confirm_all_delivery_forendday));
            assertFalse(ConfirmBRDInitManager.getInstance(run.app).getListOperationCode().contains("FINE"));
            assertEquals(View.VISIBLE, list.findViewById(R.id.BtnConfirmEndDay).getVisibility());
        }
    }

    @Test
    public void anEndOfDayOfflineStaysQueuedAndTheLoopRetriesUntilTheNetworkIsBack() throws Exception {
        try (AppRun run = AppRun.start(QUIET)) {
            Activity list = run.login(run.toLogin(), "OP05");
            VehicleCard.startOfDay(list, "45300");
            assertTrue(AppRun.waitFor(() -> run.standIn.state().row("brd", "BRD-OP05-01") != null, 20000));

            // End km equal to the 45300 start km is refused with the request for both readings.
            VehicleCard.endOfDay(list, "45300");
            assertTrue(showing(list, R.string.request_km_iniziali_finali));

            ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Keeps the current network so it can be restored; a null active network makes the app
            // see no connection.
            NetworkInfo network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            VehicleCard.endOfDay(list, "45420");
            assertTrue(AppRun.waitFor(() -> showing(list, R.string.message_reload_no_connect_card), 10000));
            // The end of day waits in the local queue as FINE while standIn's row has no dayEnded.
            assertTrue(ConfirmBRDInitManager.getInstance(run.app).getListOperationCode().contains("FINE"));
            assertNull(run.standIn.state().row("brd", "BRD-OP05-01").get("dayEnded"));

            // With the network back, waitRetrying moves the clock in 10 s steps until the queued
            // FINE is sent.
            shadowOf(cm).setActiveNetworkInfo(network);
            assertTrue("dialog: " + AppRun.dialogText(), waitRetrying(() -> showing(list, R.string.trasmission_ok_card)));
            assertEquals("45420", run.standIn.state().row("brd", "BRD-OP05-01").get("endKm"));
        }
    }
}
