/*
 * Sends each row of the local confirm table whose rete column is "true" to the web service and
 * deletes it once the server answers with a success response. An instance built from a Context
 * runs as the thread: run loads the rows through the Cursor constructor and issues one request per
 * row. Each request goes first to the primary URL and, after a network error, once to the
 * secondary URL. Deletion is keyed by the row's speuniqueid, which is not part of the request
 * payload.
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
import it.htg.holosdrivers.request.ConfirmRequest;
import it.htg.holosdrivers.response.ConfirmResponse;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadConfirm extends Thread {
    private HtgDbHelper helper;

    private static final String TAG = ThreadConfirm.class.getSimpleName();

    /**
     * Optional progress dialog, shown for each request and dismissed on any response or on the
     * final failure. While it is null no dialog call is made.
     */
    protected AlertDialog dialog = null;

    /**
     * Static so that row instances from the Cursor constructor, which get no Context, share the
     * one set by the thread constructor.
     */
    private static Context context;
    ArrayList<ThreadConfirm> listConfirmManager;

    /**
     * Values from one confirm record, filled only by the Cursor constructor.
     */
    private String
            speid = "",
            speuniqueid = "",
            rsltcode = "",
            note = "",
            starttime = "",
            endtime = "",
            wdtype = "",
            numepal = "",
            accessori = "",
            consegnato = "",
            consegnaregolare = "",
            nominativofotonoobb = "";

    private String
            rete = "";


    ThreadConfirm(Context context) {
        ThreadConfirm.context = context;
        helper = new HtgDbHelper(context);
    }

    /**
     * Copies the record at the cursor's current position without moving the cursor.
     */
    ThreadConfirm(Cursor cursor) {
        speid = cursor.getString(cursor.getColumnIndex("speid"));
        speuniqueid = cursor.getString(cursor.getColumnIndex("speuniqueid"));
        rsltcode = cursor.getString(cursor.getColumnIndex("rsltcode"));
        note = cursor.getString(cursor.getColumnIndex("note"));
        starttime = cursor.getString(cursor.getColumnIndex("starttime"));
        endtime = cursor.getString(cursor.getColumnIndex("endtime"));
        wdtype = cursor.getString(cursor.getColumnIndex("wdtype"));
        numepal = cursor.getString(cursor.getColumnIndex("numepal"));
        accessori = cursor.getString(cursor.getColumnIndex("accessori"));
        consegnato = cursor.getString(cursor.getColumnIndex("consegnato"));
        consegnaregolare = cursor.getString(cursor.getColumnIndex("consegnaregolare"));
        nominativofotonoobb = cursor.getString(cursor.getColumnIndex("nominativofotonoobb"));

        rete = cursor.getString(cursor.getColumnIndex("rete"));
    }


    @Override
    public void run() {

        // The notify at the end wakes a thread waiting on this instance once every request is
        // queued, while the responses may still be pending.
        synchronized (this) {
            ArrayList<ThreadConfirm> listConfirm = getListConfirm();

            for (int i = 0; i < listConfirm.size(); i++) {
                // The unique id goes first because it serves only as the deletion key. The
                // remaining values form the request payload.
                doConfirmRequest(listConfirm.get(i).speuniqueid,
                        listConfirm.get(i).speid,
                        listConfirm.get(i).rsltcode,
                        listConfirm.get(i).note,
                        listConfirm.get(i).starttime,
                        listConfirm.get(i).endtime,
                        listConfirm.get(i).wdtype,
                        listConfirm.get(i).numepal,
                        listConfirm.get(i).accessori,
                        listConfirm.get(i).consegnaregolare,
                        listConfirm.get(i).nominativofotonoobb);

            }


            notify();

        }

    }


    /**
     * Reads all rows whose rete is "true" into detached instances and closes the cursor and the
     * database before returning. When no rows match, it returns an empty list.
     */
    public ArrayList<ThreadConfirm> getListConfirm() {
        listConfirmManager = new ArrayList<ThreadConfirm>();
        listConfirmManager.clear();
        HtgDbHelper htgDbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = htgDbHelper.getReadableDatabase();
        Cursor cursor = db.query("confirm", new String[]{"*"}, "rete=?", new String[]{"true"}, null, null, null);
        while (cursor.moveToNext())
            listConfirmManager.add(new ThreadConfirm(cursor));


        cursor.close();
        db.close();
        return listConfirmManager;
    }


    /**
     * Removes the rows with the given unique id and returns how many went. The result is 0 when an
     * earlier response already deleted the row.
     */
    public int delete(Context c, String _pSupeunqueueid) {

        String[] selectionArgs = {_pSupeunqueueid};
        HtgDbHelper htgDbHelper = new HtgDbHelper(c);
        SQLiteDatabase db = htgDbHelper.getWritableDatabase();
        int b = db.delete("confirm", " speuniqueid= ?", selectionArgs);
        db.close();
        return b;
    }


    /**
     * Queues one request to the primary URL. Its error listener builds an identical request to the
     * secondary URL, and the method returns before any answer arrives.
     */
    public void doConfirmRequest(final String speUniqueId, final String speditionId, final String resultCode, final String note, final String startTime, final String endTime, final String withdrawalType, final String numEpal, final String accessories, final String consegnaregolare, final String nominativofotonoobb) {

        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

        final ConfirmRequest request = ConfirmRequest.buildRequest(context,
                SettingsManager.getInstance(context.getApplicationContext()).getWs(),
                speditionId, resultCode, note, startTime, endTime, withdrawalType, numEpal, accessories, consegnaregolare, nominativofotonoobb, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        doConfirmResponse(response, speUniqueId);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Retry once against the secondary web service
                        final ConfirmRequest request = ConfirmRequest.buildRequest(context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                speditionId, resultCode, note, startTime, endTime, withdrawalType, numEpal, accessories, consegnaregolare, nominativofotonoobb, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {


                                        doConfirmResponse(response, speUniqueId);
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Both URLs failed, so only the dialog is closed and the row stays
                                // for a later run.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        // The timeout in milliseconds comes from settings, with zero retries, so a
                        // row gets one try per URL per run. A non-numeric setting makes parseInt
                        // throw.
                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);


                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Dismisses the dialog, then deletes the row only if the parsed response is OK. A non-OK
     * answer only writes a log line when chklog is enabled and keeps the row for a retry.
     */
    private void doConfirmResponse(String response, final String speUniqueId) {
        ConfirmResponse confirmResponse = new ConfirmResponse(response);


        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (confirmResponse.isOk()) {

            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadConfirm risposta OK ConfirmResponse " + speUniqueId);
            }
            int n = delete(context, speUniqueId);
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadConfirm cancellazione OK ConfirmResponse " + speUniqueId + "_, n recprd cancellati " + n);
            }
        } else {
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadConfirm Server non connesso ConfirmResponse " + speUniqueId);
            }
        }
    }

}
