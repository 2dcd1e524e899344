/*
 * Robolectric test of the load flag on the shipment rows: hidden before the start of day, shown
 * afterwards only on S1002, and gating the shipment's work button. Refusing asks for a reason,
 * demands a note for the chosen one and sends the refusal to the service; accepting is stored at
 * once in the local flagloading table. The helpers find the shipments tab, build a row as the
 * adapter shows it now, open the detail to read the work button and read the stored flag.
 */
package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.BordereauAdapter;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.fragment.BordereauFragment;
import it.htg.holosdrivers.fragment.VehicleCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoadFlagJobsTest {

    /**
     * The same settings as the end-of-journey tests, but with END left unset.
     */
    static final String[] QUIET = {"START=false", "TMRMSG=0", "TMRGPS=0", "ABILITAPRECALL=false", "ABILALLTASS=false"};

    /** The shipments tab's list (the tab whose fragment has arguments). */
    static ListView shipments(Activity list) {
        // Only the BordereauFragment that has arguments is the shipments tab; the first such
        // fragment is returned.
        for (Fragment f : ((FragmentActivity) list).getSupportFragmentManager().getFragments()) {
            if (f instanceof BordereauFragment && f.getArguments() != null) {
                return f.getView().findViewById(R.id.bordereauList);
            }
        }
        throw new AssertionError("no shipments tab");
    }

    /** The row of the shipment as the list shows it now. */
    static View row(ListView listView, String speUnique) {
        BordereauAdapter adapter = (BordereauAdapter) listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getSpe_unique().equals(speUnique)) {
                // getView with a null convertView builds a new row from the adapter's current
                // data, and its position is kept in a tag so workButtonShown can click it.
                View row = adapter.getView(i, null, listView);
                row.setTag(R.id.bordereauList, i);
                return row;
            }
        }
        throw new AssertionError("no row for " + speUnique);
    }

    /** Opens the shipment's detail from its row and says whether its work button shows. */
    static boolean workButtonShown(Activity list, String speUnique) throws Exception {
        ListView listView = shipments(list);
        View row = row(listView, speUnique);
        int position = (Integer) row.getTag(R.id.bordereauList);
        listView.performItemClick(row, position, position);
        Activity detail = AppRun.next(list, 5000);
        boolean shown = detail.findViewById(R.id.Btnsetwork).getVisibility() == View.VISIBLE;
        // The detail is finished after the button is read, so each call opens a new detail from
        // the list.
        detail.finish();
        return shown;
    }

    static String[] flag(AppRun run, String speUnique) {
        SQLiteDatabase db = new HtgDbHelper(run.app).getReadableDatabase();
        // The first flagloading row of the shipment: index 0 is pulsante, 3 is rete; null when no
        // flag has been saved.
        try (Cursor c = db.query("flagloading", new String[]{"pulsante", "valoreno", "motivazione", "rete"}, "speuniqueid=?", new String[]{speUnique}, null, null, null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
        }
    }

    @Test
    public void aLoadRefusedWithAReasonReachesTheServiceAndWorkWaitsForTheLoad() throws Exception {
        try (AppRun run = AppRun.start(QUIET)) {
            Activity list = run.login(run.toLogin(), "OP01");
            assertEquals(View.GONE, row(shipments(list), "S1002").findViewById(R.id.linearLayoutFlagCarico).getVisibility());
            VehicleCard.startOfDay(list, "120500");
            // After the start of day at 120500 the flag shows on S1002 within 5 seconds, while
            // S1001 stays without it.
            assertTrue(AppRun.waitFor(() -> row(shipments(list), "S1002").findViewById(R.id.linearLayoutFlagCarico).getVisibility() == View.VISIBLE, 5000));
            assertEquals(View.GONE, row(shipments(list), "S1001").findViewById(R.id.linearLayoutFlagCarico).getVisibility());
            // While the load is undecided the detail hides the work button.
            assertTrue(!workButtonShown(list, "S1002"));

            // NO: a reason of the service's list that asks for a note
            row(shipments(list), "S1002").findViewById(R.id.flagCaricoNo).performClick();
            AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
            Spinner spinner = reasons.findViewById(R.id.flagCaricoDescMotivation);
            // Reason 1 is one that asks for a note, so the note field becomes visible.
            spinner.setSelection(1);
            AppRun.waitFor(() -> true, 0);
            EditText note = reasons.findViewById(R.id.textflagCaricoMotivation);
            assertEquals(View.VISIBLE, note.getVisibility());
            // Confirming with an empty note shows message_nota_Empty, and nothing is saved yet.
            reasons.findViewById(R.id.confirmButtonFlagCaricoNo).performClick();
            assertEquals(list.getString(R.string.message_nota_Empty), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
            assertNull(flag(run, "S1002"));
            // The note " imballo "rotto" " reaches the service trimmed, upper-cased and with its
            // double quotes turned to single: IMBALLO 'ROTTO'.
            note.setText(" imballo \"rotto\" ");
            reasons.findViewById(R.id.confirmButtonFlagCaricoNo).performClick();

            assertTrue(AppRun.waitFor(() -> run.standIn.state().row("load", "S1002") != null, 20000));
            Map<String, String> load = run.standIn.state().row("load", "S1002");
            assertEquals("NO", load.get("loaded"));
            assertEquals("MERCE DANNEGGIATA", load.get("reason"));
            assertEquals("IMBALLO 'ROTTO'", load.get("note"));
            // A refused load still keeps the work button hidden.
            assertTrue(!workButtonShown(list, "S1002"));

            // SI: saved at once; it stays queued (rete false) until the work on the shipment ends
            row(shipments(list), "S1002").findViewById(R.id.flagCaricoSi).performClick();
            // SI is saved at once with rete "false", and the work button now shows.
            assertEquals("SI", flag(run, "S1002")[0]);
            assertEquals("false", flag(run, "S1002")[3]);
            assertTrue(workButtonShown(list, "S1002"));
        }
    }
}
