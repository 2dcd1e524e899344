/*
 * Drives the app as a correspondent (ISCORRISPONDENTE=true) under Robolectric, from the app's
 * start through both ways of adding a shipment. The first way types a shipment code on the
 * assignment screen, then assigns it and ends there, which leads to login. The second way opens
 * the same screen from the list's menu and feeds a scanned code back as a scanner app's result.
 * After each lookup and assignment the test checks the screen, the requests recorded in
 * run.standIn and the shipments held by BordereauManager. The static helpers poll with
 * AppRun.waitFor because every answer from the service arrives asynchronously.
 */
package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.Spe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CorrispondentiJobsTest {

    /**
     * Read on every poll rather than once, because the details text changes only when the lookup's
     * answer arrives.
     */
    static String details(Activity ins) {
        return ((TextView) ins.findViewById(R.id.spe_details)).getText().toString();
    }

    /** Assigns the shipment shown and waits for the service's answer. */
    static void assign(AppRun run, Activity ins, String speId) throws InterruptedException {
        // The assign button shows only once a lookup has found a shipment, and the end button
        // shows only after the assignment's answer, so the two waits bracket the round trip. Only
        // then is the assignment row in run.standIn, keyed by speId, checked for the
        // CORRISPONDENTE operator.
        assertTrue(AppRun.waitFor(() -> ins.findViewById(R.id.BtnAssegnaCorrispondenti).getVisibility() == View.VISIBLE, 10000));
        ins.findViewById(R.id.BtnAssegnaCorrispondenti).performClick();
        assertTrue(AppRun.waitFor(() -> ins.findViewById(R.id.BtnFineInserimentoCorrispondenti).getVisibility() == View.VISIBLE, 10000));
        assertEquals("CORRISPONDENTE", run.standIn.state().row("assignment", speId).get("operator"));
    }

    /**
     * Collects getSpe_unique of each shipment currently in BordereauManager, so assertions compare
     * ids rather than Spe objects; each call reads the list afresh, which lets a later call see a
     * reload.
     */
    static List<String> shipments(AppRun run) {
        List<String> ids = new ArrayList<>();
        for (Spe spe : BordereauManager.getInstance(run.app).getShipmentsList()) ids.add(spe.getSpe_unique());
        return ids;
    }

    @Test
    public void typedAndScannedShipmentsAreLookedUpAssignedAndTheListReloaded() throws Exception {
        // try-with-resources closes the run even when an assertion fails; START=false and the
        // other options are handed to AppRun.start as KEY=value strings.
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0", "TMRGPS=0", "ABILITAPRECALL=false", "ABILALLTASS=false", "ISCORRISPONDENTE=true")) {
            // no shipment yet: the start opens the assignment screen, whose "end" leads to login
            Activity ins = run.toLogin();
            assertEquals(InsSpeCorrispondentiActivity.class, ins.getClass());
            EditText code = ins.findViewById(R.id.speInsCodeCorrispondenti);
            code.setText("9999999");
            code.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // An unknown code leaves the text in red and keeps the assign button GONE, so no
            // assignment can follow a failed lookup.
            assertTrue(AppRun.waitFor(() -> details(ins).equals("SPEDIZIONE 9999999 NON TROVATA"), 10000));
            assertEquals(Color.RED, ((TextView) ins.findViewById(R.id.spe_details)).getCurrentTextColor());
            assertEquals(View.GONE, ins.findViewById(R.id.BtnAssegnaCorrispondenti).getVisibility());
            // The padded code is trimmed before the request: the logged request carries 8002001
            // without the spaces.
            code.setText(" 8002001 ");
            code.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertTrue(AppRun.waitFor(() -> details(ins).startsWith("SPEDIZIONE TO 2001\nFERRAMENTA OMICRON\n"), 10000));
            // The whole request string is compared, including its §-separated fields; the typed
            // lookup ends in NO, whereas the scanned one checked at the end ends in SI.
            assertTrue(run.standIn.state().requests().contains("WSINSBRDCORRISPONDENTE a1b2c3d4e5f60718§CORRISPONDENTE§8002001§NO"));
            assign(run, ins, "S2001");
            ins.findViewById(R.id.BtnFineInserimentoCorrispondenti).performClick();
            Activity login = AppRun.next(ins, 5000);
            assertEquals(LoginActivity.class, login.getClass());

            // Login with an empty operator; the list then holds exactly the one shipment assigned
            // before, S2001.
            Activity list = run.login(login, "");
            assertEquals(java.util.Collections.singletonList("S2001"), shipments(run));

            // from the menu: a scanned code, then "end" reloads the list
            shadowOf(list).clickMenuItem(R.id.settingsInsSpeCorrispondenti);
            Activity fromMenu = AppRun.next(list, 5000);
            fromMenu.findViewById(R.id.speInsBarcodeCorrispondenti).performClick();
            // A one-element array carries the intent out of the lambda; each poll pops started
            // activities until one has the scanner's SCAN action.
            Intent[] scan = new Intent[1];
            assertTrue(AppRun.waitFor(() -> (scan[0] = shadowOf(fromMenu).getNextStartedActivity()) != null
                    && "com.google.zxing.client.android.SCAN".equals(scan[0].getAction()), 15000));
            Intent result = new Intent().putExtra("SCAN_RESULT", "8001001").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
            // The scan result goes back as RESULT_OK with SCAN_RESULT and SCAN_RESULT_FORMAT
            // extras, the way a scanner app answers.
            shadowOf(fromMenu).receiveResult(scan[0], Activity.RESULT_OK, result);
            assertTrue(AppRun.waitFor(() -> details(fromMenu).startsWith("SPEDIZIONE MI 1001\n"), 10000));
            assign(run, fromMenu, "S1001");
            fromMenu.findViewById(R.id.BtnFineInserimentoCorrispondenti).performClick();
            // Opened from the menu, the end button finishes the screen instead of starting login,
            // and the reloaded list then holds both shipments.
            assertTrue(AppRun.waitFor(fromMenu::isFinishing, 10000));
            assertTrue(shipments(run).contains("S1001"));
            assertTrue(shipments(run).contains("S2001"));
            // WSELENNOTE must be logged after the scanned assignment's request (last occurrence
            // later than the first of the other), which shows the list reload follows the
            // assignment.
            assertTrue(AppRun.waitFor(() -> run.standIn.state().requests().contains("WSELENNOTE a1b2c3d4e5f60718§CORRISPONDENTE")
                    && run.standIn.state().requests().lastIndexOf("WSELENNOTE a1b2c3d4e5f60718§CORRISPONDENTE")
                    > run.standIn.state().requests().indexOf("WSINSBRDCORRISPONDENTE a1b2c3d4e5f60718§CORRISPONDENTE§8001001§SI"), 10000));
        }
    }
}
