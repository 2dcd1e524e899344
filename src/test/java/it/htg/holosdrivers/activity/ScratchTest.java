package it.htg.holosdrivers.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void explore() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity list = run.login(run.toLogin(), "OP01");
            System.out.println("TAB " + list.getActionBar().getSelectedNavigationIndex() + " of " + list.getActionBar().getNavigationItemCount());
            View start = list.findViewById(R.id.BtnConfirmStartDay);
            System.out.println("start " + (start == null ? null : start.isShown()));
            AppRun.waitFor(() -> BordereauManager.getInstance(run.app).getMessagesList().size() > 0, 10000);
            System.out.println("msgs " + BordereauManager.getInstance(run.app).getMessagesList().size());
            System.out.println("dialog " + AppRun.dialogText());
            System.out.println("requests " + run.standIn.state().requests());
            System.out.println("newMessage " + list.findViewById(R.id.newMessage).getVisibility());
            System.out.println("pei " + BordereauManager.getInstance(run.app).getSmstxtPeiList().size());
            try { list.findViewById(R.id.modcard_KmIniziali).performClick(); System.out.println("km click ok"); } catch (Throwable t) { t.printStackTrace(System.out); }
            ((android.widget.EditText) list.findViewById(R.id.txtcard_start_km)).setText("120500");
            try { list.findViewById(R.id.modOraInizioPrimoAutista).performClick(); System.out.println("time click ok " + org.robolectric.shadows.ShadowDialog.getLatestDialog()); } catch (Throwable t) { t.printStackTrace(System.out); }
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (d instanceof android.app.TimePickerDialog) { ((android.app.TimePickerDialog) d).updateTime(7, 5); ((android.app.TimePickerDialog) d).onClick(d, android.content.DialogInterface.BUTTON_POSITIVE); }
            System.out.println("time " + ((android.widget.EditText) list.findViewById(R.id.oraInizioPrimoAutista)).getText());
            try { list.findViewById(R.id.BtnConfirmStartDay).performClick(); System.out.println("start click ok"); } catch (Throwable t) { t.printStackTrace(System.out); }
            AppRun.waitFor(() -> run.standIn.state().row("brd", "BRD-OP01-01") != null, 5000);
            System.out.println("brd " + run.standIn.state().row("brd", "BRD-OP01-01"));
            System.out.println("requests " + run.standIn.state().requests());
            android.database.Cursor c = new it.htg.holosdrivers.db.HtgDbHelper(run.app).getReadableDatabase().rawQuery("select * from confirmbrdinit", null);
            while (c.moveToNext()) { StringBuilder b = new StringBuilder("ROW "); for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' '); System.out.println(b); }
            System.out.println("dialog " + AppRun.dialogText());
            System.out.println("TAB " + list.getActionBar().getSelectedNavigationIndex());
            for (java.io.File f : it.htg.holosdrivers.utils.Utils.getFilesFolder(run.app, "logs").listFiles()) for (String l : java.nio.file.Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) System.out.println("LOG " + l);
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey().getName() + " " + e.getKey().getState()); for (StackTraceElement el : e.getValue()) if (el.getClassName().startsWith("it.htg")) System.out.println("THREAD   " + el); }
        }
    }
}
