package it.htg.holosdrivers.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.model.Spe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultibollaJobsTest {

    static final String[] CFG = {"dayStarted=SI", "ABILITAPRECALL=false", "ABILALLTASS=false"};

    /** Lays a scrolling view out on a tall page so its rows exist, as on a device screen. */
    static <T extends View> T laidOut(T v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 2400);
        return v;
    }

    static View listRow(Activity list, String speUnique) throws Exception {
        final ListView[] lv = new ListView[1];
        final int[] pos = {-1};
        AppRun.waitFor(() -> {
            for (ListView l : views(list.getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
                if (l.getAdapter() == null || !l.isShown()) continue;
                for (int i = 0; i < l.getAdapter().getCount(); i++) {
                    if (speUnique.equals(((Spe) l.getAdapter().getItem(i)).getSpe_unique())) {
                        lv[0] = l;
                        pos[0] = i;
                        return true;
                    }
                }
            }
            return false;
        }, 10000);
        assertNotNull("no row for " + speUnique, lv[0]);
        laidOut(lv[0]);
        return lv[0].getChildAt(pos[0] - lv[0].getFirstVisiblePosition());
    }

    static void tapRow(Activity list, String speUnique) throws Exception {
        View row = listRow(list, speUnique);
        ListView lv = (ListView) row.getParent();
        int pos = lv.getPositionForView(row);
        lv.performItemClick(row, pos, pos);
    }

    /** From the start: login as OP01, the load of S1002 declared, then the shipment's detail. */
    static BordereauDetailActivity openDetail(AppRun run, String speUnique) throws Exception {
        Activity list = run.login(run.toLogin(), "OP01");
        listRow(list, "S1002").findViewById(R.id.flagCaricoSi).performClick();
        tapRow(list, speUnique);
        return AppRun.next(list, 5000);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add((T) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), c, out);
        }
        return out;
    }

    static String dump(AppRun run, String table) {
        SQLiteDatabase db = new HtgDbHelper(run.app).getReadableDatabase();
        Cursor c = db.query(table, null, null, null, null, null, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append("\n  ");
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
        }
        c.close();
        return sb.toString();
    }

    /** The shipments of the commitment KAPPA in the stand-in's data (S1007 has two packages). */
    static final String[] KAPPA = {"S1006", "S1007", "S1008"};

    /** Start of work on S1006, delivered, yes to the commitment question: the multibolla screen. */
    static BordereauMultibollaActivity startCommitment(AppRun run) throws Exception {
        run.passiveFix(45.4960, 9.1780);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        BordereauDetailActivity detail = openDetail(run, "S1006");
        detail.findViewById(R.id.Btnsetwork).performClick();
        AlertDialog start = AppRun.waitForDialog(null, 3000);
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        detail.findViewById(R.id.sendResult).performClick();
        AlertDialog outcome = AppRun.waitForDialog(start, 3000);
        shadowOf(outcome).clickOnItem(0);
        AlertDialog together = AppRun.waitForDialog(outcome, 3000);
        assertTrue(AppRun.dialogText(), AppRun.dialogText().contains("KAPPA"));
        together.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BordereauMultibollaActivity multi = AppRun.next(detail, 3000);
        laidOut((RecyclerView) multi.findViewById(R.id.recycler_view_multibolla));
        return multi;
    }

    static Button button(Activity multi) {
        return multi.findViewById(R.id.BtnConfirmMultibolla);
    }

    /** The outcome chosen, an accessory ticked and the receiver's name typed, then confirm. */
    static void confirm(ConfirmMultibollaBordereauActivity conf, String receiver) throws Exception {
        AppRun.waitFor(() -> conf.findViewById(R.id.resultList) != null, 2000);
        ListView results = conf.findViewById(R.id.resultList);
        results.performItemClick(null, 0, 0);
        RecyclerView accs = conf.findViewById(R.id.recycler_view);
        if (accs != null) {
            laidOut(accs).getChildAt(2).findViewById(R.id.acc_checked).performClick();
        }
        EditText name = conf.findViewById(R.id.signatureReceiver);
        if (name != null) name.setText(receiver);
        conf.findViewById(R.id.bordereauSend).performClick();
    }

    static long sent(AppRun run, String command, String speId, String what) {
        return run.standIn.state().requests().stream()
                .filter(r -> r.startsWith(command + " ") && r.contains("\u00a7" + speId + "\u00a7" + what)).count();
    }

    @Test
    public void closingTheCommitmentFromTheStartDeliversEachShipmentAtTheStandIn() throws Exception {
        try (AppRun run = AppRun.start(CFG)) {
            long t0 = System.currentTimeMillis();
            BordereauMultibollaActivity multi = startCommitment(run);
            System.out.println("T multi " + (System.currentTimeMillis() - t0));
            for (String id : KAPPA) assertTrue(id + " not started", sent(run, "WSINIFINECONS", id, "INIZIO") > 0);
            assertEquals("CONFERMA", button(multi).getText().toString().toUpperCase());

            button(multi).performClick();
            ConfirmMultibollaBordereauActivity conf = AppRun.next(multi, 3000);
            confirm(conf, "ANNA VERDI");
            BordereauMultibollaActivity back = AppRun.next(conf, 3000);
            assertEquals(AppRun.dialogText(), "FINE LAVORO", button(back).getText().toString().toUpperCase());

            System.out.println("T back " + (System.currentTimeMillis() - t0));
            button(back).performClick();
            AppRun.waitForDialog(null, 3000).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            boolean ok = AppRun.waitFor(() -> run.standIn.state().table("confirm").keySet().containsAll(java.util.Arrays.asList(KAPPA)), 15000);
            if (!ok) {
                for (java.io.File f : it.htg.holosdrivers.utils.Utils.getFilesFolder(run.app, "logs").listFiles()) {
                    for (String line : java.nio.file.Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
                        if (line.contains("NetworkManager") || line.contains("Thread") || line.contains("MULTIBOLLA")) System.out.println("LOG " + line);
                    }
                }
            }
            assertTrue(ok);
            System.out.println("T sent " + (System.currentTimeMillis() - t0));
            for (String id : KAPPA) {
                java.util.Map<String, String> c = run.standIn.state().row("confirm", id);
                assertEquals(id, "CON", c.get("resultCode"));
                assertEquals(id, "ANNA VERDI", c.get("signer"));
                assertEquals(id, "3", c.get("accessories"));
                assertNotNull(id, run.standIn.state().row("accessory", id + "|3"));
                assertTrue(id + " not ended", sent(run, "WSINIFINECONS", id, "FINE") > 0);
            }
            assertTrue(back.isFinishing());
            for (Spe spe : it.htg.holosdrivers.manager.BordereauManager.getInstance(run.app).getShipmentsList()) {
                if (java.util.Arrays.asList(KAPPA).contains(spe.getSpeditionId())) assertEquals(spe.getSpeditionId(), "SI", spe.getConsegnata());
            }
        }
    }
}
