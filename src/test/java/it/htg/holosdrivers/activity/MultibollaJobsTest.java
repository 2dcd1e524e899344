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

    @Test
    public void explore() throws Exception {
        try (AppRun run = AppRun.start(CFG)) {
            run.passiveFix(45.4960, 9.1780);
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            BordereauDetailActivity detail = openDetail(run, "S1006");
            detail.findViewById(R.id.Btnsetwork).performClick();
            AlertDialog d = AppRun.waitForDialog(null, 3000);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            detail.findViewById(R.id.sendResult).performClick();
            AlertDialog r = AppRun.waitForDialog(d, 3000);
            shadowOf(r).clickOnItem(0);
            AlertDialog c = AppRun.waitForDialog(r, 3000);
            c.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            BordereauMultibollaActivity multi = AppRun.next(detail, 3000);
            laidOut((RecyclerView) multi.findViewById(R.id.recycler_view_multibolla));
            Button b = multi.findViewById(R.id.BtnConfirmMultibolla);
            System.out.println("BTN " + b.getText());
            b.performClick();
            ConfirmMultibollaBordereauActivity conf = AppRun.next(multi, 3000);
            AppRun.waitFor(() -> false, 200);
            ListView results = conf.findViewById(R.id.resultList);
            results.performItemClick(null, 0, 0);
            RecyclerView accs = laidOut((RecyclerView) conf.findViewById(R.id.recycler_view));
            accs.getChildAt(2).findViewById(R.id.acc_checked).performClick();
            ((EditText) conf.findViewById(R.id.signatureReceiver)).setText("ANNA VERDI");
            conf.findViewById(R.id.bordereauSend).performClick();
            System.out.println("CONFIRM " + dump(run, "confirm"));
            System.out.println("ACC " + dump(run, "accessories"));
            BordereauMultibollaActivity back = AppRun.next(conf, 3000);
            b = back.findViewById(R.id.BtnConfirmMultibolla);
            System.out.println("BTN " + b.getText() + " shown " + b.isShown());
            b.performClick();
            AlertDialog end = AppRun.waitForDialog(null, 3000);
            System.out.println("DIALOG " + AppRun.dialogText());
            end.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            AppRun.waitFor(() -> run.standIn.state().table("confirm").size() >= 3, 15000);
            System.out.println("REQ " + run.standIn.state().requests());
            System.out.println("SI confirm " + run.standIn.state().table("confirm"));
            System.out.println("CONFIRM " + dump(run, "confirm"));
            System.out.println("finishing " + back.isFinishing());
            System.out.println("MB " + dump(run, "multibolla"));
            System.out.println("SPE " + it.htg.holosdrivers.manager.BordereauManager.getInstance(run.app).getShipmentsList().stream().map(x -> x.getSpe_unique() + ":" + x.getConsegnata()).collect(java.util.stream.Collectors.toList()));
        }
    }
}
