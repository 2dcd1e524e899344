/*
 * Robolectric tests of leaving the shipment list at the end of the journey, each running the app
 * through AppRun with its own settings inside try-with-resources. The first test logs in with a
 * vehicle, ends the day on EndActivity with km checks and waits until the end of day reaches the
 * service before the list closes. The second shows that back on the second tab asks for the end of
 * day instead of leaving. The third shows that the confirmed exit waits for a GPS fix, then stops
 * both services and stores the exit position. The helpers below chain login, abandoning a job and
 * confirming dialogs.
 */
package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.service.BordereauService;
import it.htg.holosdrivers.service.TaxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EndOfJourneyJobsTest {

    /** Start-mode login: operator, the proposed plate, then the starting km. */
    static Activity loginWithVehicle(Activity login, String operator, String km) throws Exception {
        // The plate and the km fields fill asynchronously after each IME_ACTION_NEXT, so each is
        // polled for up to 10 seconds before the next step; the given km then replaces the
        // proposed one.
        EditText code = login.findViewById(R.id.loginOperatorCode);
        code.setText(operator);
        code.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        EditText vehicle = login.findViewById(R.id.loginVehicleCode);
        assertTrue(AppRun.waitFor(() -> vehicle.getText().length() > 0, 10000));
        vehicle.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        EditText kmField = login.findViewById(R.id.loginKm);
        assertTrue(AppRun.waitFor(() -> kmField.getText().length() > 0, 10000));
        kmField.setText(km);
        login.findViewById(R.id.loginButton).performClick();
        // The screen the login starts is awaited for up to 30 seconds, since the login button
        // first has to reach the service.
        return AppRun.next(login, 30000);
    }

    /** Work started on the shipment and abandoned, which leaves its shipment number held. */
    static void abandonedJob(Activity list, String spe) throws Exception {
        BordereauDetailActivity detail = DeliverySteps.startWork(list, spe);
        // Back on the detail asks whether to abandon the work, and the positive button confirms
        // it.
        detail.onBackPressed();
        DeliverySteps.press(DialogInterface.BUTTON_POSITIVE);
    }

    static void back(Activity list) throws InterruptedException {
        list.onBackPressed();
        // The same zero-timeout waitFor that DeliverySteps.press runs after its click follows
        // every action here before the test reads the state.
        AppRun.waitFor(() -> true, 0);
    }

    static void ok(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> true, 0);
    }

    @Test
    public void endActivityTakesKmNotBelowStartOrRefuellingAndTheEndOfDayReachesTheServiceBeforeTheListCloses() throws Exception {
        // the list itself sends the queued end of day (no background send: TMRMSG=0)
        try (AppRun run = AppRun.start("TABBRD=false", "TMRMSG=0", "TMRGPS=0", "ABILITAPRECALL=false", "ABILALLTASS=false")) {
            Activity login = run.toLogin();
            // The day starts at 120100 km, the lower bound the end km is later checked against.
            Activity list = loginWithVehicle(login, "OP01", "120100");
            abandonedJob(list, "S1001");

            // a refuelling at 120300 km, stored as RefuelingActivity stores it
            run.app.getSharedPreferences("MyPrefsFiles", 0).edit().putString("mysharedkmrif", "120300").commit();

            // Back from the list with the queued job opens EndActivity rather than a dialog.
            back(list);
            Activity end = AppRun.next(list, 5000);
            assertEquals(EndActivity.class, end.getClass());
            EditText km = end.findViewById(R.id.endKm);
            // The refuelling at 120300 is above the start of 120100, so it is the km proposed.
            assertEquals("120300", km.getText().toString());
            ((EditText) end.findViewById(R.id.endCost)).setText("45.5");
            // 120050 is below the start and 120200 is below the refuelling, so both keep the
            // button disabled; 120350 is above both and enables it.
            km.setText("120050");
            assertFalse("below the start", end.findViewById(R.id.endButton).isEnabled());
            km.setText("120200");
            assertFalse("below the refuelling", end.findViewById(R.id.endButton).isEnabled());
            km.setText("120350");
            assertTrue(end.findViewById(R.id.endButton).isEnabled());
            end.findViewById(R.id.endButton).performClick();
            assertTrue(end.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(end).getResultCode());
            // Robolectric does not pass the finished screen's result back by itself, so the list
            // receives RESULT_OK by hand.
            shadowOf(list).receiveResult(new Intent(list, EndActivity.class), Activity.RESULT_OK, null);

            // The endApp row is keyed with the km entered, 120350, and carries the cost typed,
            // 45.5.
            assertTrue(AppRun.waitFor(() -> run.standIn.state().row("endApp", "a1b2c3d4e5f60718|120350") != null, 15000));
            assertEquals("45.5", run.standIn.state().row("endApp", "a1b2c3d4e5f60718|120350").get("cost"));
            // the list checks again every 5 seconds and closes once nothing is left to send
            assertTrue(AppRun.waitFor(() -> {
                // Each poll moves the main looper on 5 seconds, so the list's periodic check runs
                // without real waiting; the 10 seconds bound only real time.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
                return list.isFinishing();
            }, 10000));
            back(login);
            // Back on the login screen asks for confirmation, and OK finishes it.
            ok((AlertDialog) ShadowDialog.getLatestDialog());
            assertTrue(login.isFinishing());
        }
    }

    @Test
    public void withTheVehicleCardBackAsksForTheEndOfDayOnceEverythingIsDelivered() throws Exception {
        try (AppRun run = AppRun.start("START=false", "END=false", "TMRMSG=0", "TMRGPS=0", "ABILITAPRECALL=false", "ABILALLTASS=false")) {
            Activity list = run.login(run.toLogin(), "OP05");
            // Selecting tab 1 before back checks that the question also switches the list back to
            // tab 0.
            list.getActionBar().setSelectedNavigationItem(1);
            back(list);
            assertEquals(list.getString(R.string.end_day_brd), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
            assertEquals("card tab", 0, list.getActionBar().getSelectedNavigationIndex());
            assertFalse(list.isFinishing());
        }
    }

    @Test
    public void otherwiseTheConfirmedExitStopsGpsAndServicesOnceThereIsAFix() throws Exception {
        try (AppRun run = AppRun.start("START=false", "END=false", "TMRMSG=0", "TMRGPS=0", "ABILITAPRECALL=false", "ABILALLTASS=false")) {
            Activity list = run.login(run.toLogin(), "OP01");
            abandonedJob(list, "S1001");

            back(list);
            AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(list.getString(R.string.bordereau_exit), shadowOf(exit).getMessage());
            // Without a location the confirmed exit leaves the list open.
            ok(exit);
            assertFalse("no GPS fix yet", list.isFinishing());

            run.gpsFix(45.4642, 9.19);
            // The wait's result is not asserted; the later isFinishing check is what fails if no
            // fix arrived.
            AppRun.waitFor(() -> ((BordereauActivity) list).getGpsHandler().getCurrentLocation() != null, 5000);
            back(list);
            ok((AlertDialog) ShadowDialog.getLatestDialog());
            assertTrue(list.isFinishing());

            boolean bordereau = false, tax = false;
            // Every stopped service is drained, and the flags use |=, so their order and any
            // repeats do not matter.
            for (Intent stopped; (stopped = shadowOf(run.app).getNextStoppedService()) != null; ) {
                bordereau |= stopped.getComponent().getClassName().equals(BordereauService.class.getName());
                tax |= stopped.getComponent().getClassName().equals(TaxService.class.getName());
            }
            assertTrue(bordereau && tax);
            SQLiteDatabase db = new HtgDbHelper(run.app).getReadableDatabase();
            // The exit writes a gps row marked USCITA BRD, whose latitude must match the fix
            // exactly (delta 0).
            try (Cursor c = db.query("gps", new String[]{"latitude"}, "finecons=?", new String[]{"USCITA BRD"}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(45.4642, c.getDouble(0), 0);
            }
        }
    }
}
