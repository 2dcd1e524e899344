/*
 * Sends each pending row of the local documentsLog table to the web service and deletes the row
 * once the server confirms it. A ThreadDocLog built with a Context runs run(), which loads the
 * rows whose rete column is the string "true" into ThreadDocLog row holders and queues one
 * confirmation request per row. Each request goes to the primary service first and, on a Volley
 * error, is sent once more to the secondary service. Only an OK reply leads to delete(), so a row
 * that fails on both services stays in the table for a later run.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.request.DocumentsLogReadRequest;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadDocLog extends Thread {
    /**
     * Static, so row holders built from a Cursor can use the Context stored by the most recent
     * Context constructor, since they never set it themselves.
     */
    private static Context context;
    private HtgDbHelper helper;
    private ArrayList<ThreadDocLog> listDocLogManager;

    /**
     * Null unless assigned from outside; every show and dismiss checks for null first.
     */
    protected AlertDialog dialog = null;
    private String idSpe = "";
    private String docprog = "";
    private String dataodierna = "";
    private String rete = "";
    private static final String TAG = ThreadDocLog.class.getSimpleName();

    ThreadDocLog(Context context) {
        this.context = context;
        this.helper = new HtgDbHelper(context);
    }

    /**
     * Builds a row holder that only copies one documentsLog row's key columns; helper and dialog
     * stay unset, and getListDocLog uses these holders as plain values.
     */
    ThreadDocLog(Cursor c) {
        this.idSpe = c.getString(c.getColumnIndex("idspe"));
        this.docprog = c.getString(c.getColumnIndex("docprog"));
        this.dataodierna = c.getString(c.getColumnIndex("dataodierna"));
        this.rete = c.getString(c.getColumnIndex("rete"));
    }

    @Override
    public void run() {
        synchronized (this) {
            int i;
            ArrayList<ThreadDocLog> listDocLog = getListDocLog();
            for (i = 0; i < listDocLog.size(); i++) {
                this.doConfirmDocLogRequest(listDocLog.get(i).idSpe,listDocLog.get(i).docprog);
            }
            // Runs once every request has been queued; the replies are handled later by the
            // listeners, not before this call.
            notify();
        }
    }

    /**
     * Assigns a fresh list on each call, so holders from an earlier query are never kept; an empty
     * table gives an empty list and run() sends nothing.
     */
    public ArrayList<ThreadDocLog> getListDocLog() {
        listDocLogManager = new ArrayList<ThreadDocLog>();
        listDocLogManager.clear();
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        // Selects only rows whose rete value is exactly "true"; for example, rows (A,1,true) and
        // (B,2,false) yield a one-item list.
        Cursor c = db.query("documentsLog", new String[]{"*"}, "rete=?", new String[]{"true"}, null, null, null);
        while (c.moveToNext()) {
            listDocLogManager.add(new ThreadDocLog(c));
        }
        c.close();
        db.close();
        return listDocLogManager;
    }

    /**
     * Deletes every row that matches both keys and returns the count, which is 0 when nothing
     * matches; it opens and closes its own database handle.
     */
    public int delete(Context context, String idspe, String docprog) {
        String whereClause = "idspe=? and docprog=?";
        String[] whereArgs = {idspe,docprog};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        int numRowAffected = db.delete("documentsLog", whereClause, whereArgs);
        db.close();
        return numRowAffected;
    }

    /**
     * run() calls this once per row without waiting, so many requests can be in flight at once;
     * they share one dialog, which the first reply or final failure dismisses.
     */
    public void doConfirmDocLogRequest(final String idSpe, final String docProg) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        DocumentsLogReadRequest falseReadRequest = DocumentsLogReadRequest.buildRequest(context,
                SettingsManager.getInstance(context.getApplicationContext()).getWs(),
                idSpe,
                docProg,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        doConfirmDocLogResponse(response, idSpe, docProg);
                    }
                }, new Response.ErrorListener() {
                    // The request is rebuilt against getWs2() with the same keys; no third attempt
                    // is made.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // retry on the secondary web service
                        DocumentsLogReadRequest falseReadRequest = DocumentsLogReadRequest.buildRequest(context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                idSpe,
                                docProg,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        doConfirmDocLogResponse(response, idSpe, docProg);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Both services failed, so the row is kept for the next
                                        // run.
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                        falseReadRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1f));
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(falseReadRequest, TAG);
                    }
                });

        // The timeout comes from the settings string in milliseconds, with zero Volley retries and
        // a backoff multiplier of 1, so the fallback above is the only retry; a non-numeric
        // setting makes parseInt throw before anything is queued.
        falseReadRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1f));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(falseReadRequest, TAG);
    }

    /**
     * Both services share this reply handler; a confirmed pair such as (A,1) removes that row and
     * logs the deleted count, usually 1.
     */
    private void doConfirmDocLogResponse(String response, String idspe, String docProg) {
        BaseResponseRelease baseResponseRelease = new BaseResponseRelease(response);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        int i = 0;
        if (baseResponseRelease.isOk()) {
            // These log lines are written only when chklog is on and never change whether the
            // delete happens.
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadDocLog: " + "risposta OK doConfirmDocLogResponse " + idspe+"_"+docProg);
            }
            i = delete(context, idspe, docProg);
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadDocLog: " + "cancellazione OK doConfirmDocLogResponse " + idspe + "_docProg= " + docProg + ", n record cancellati " + i);
            }
        } else {
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() +" - ThreadDocLog: "+ "Server non connesso doConfirmDocLogResponse " + idspe + "_docProg= " + docProg);
            }
        }
    }
}
