/*
 * Replays GPS fixes stored in the local gps table to the web service and deletes each one once the
 * server accepts it. A ThreadGps built with a Context runs run(), which loads the rows whose rete
 * column is the string "true" into ThreadGps row holders carrying position, speed, accuracy,
 * altitude and shipment fields. It then queues one recovery request per row. Each request goes to
 * the primary service and, on a Volley error, once to the secondary service. An OK reply deletes
 * the rows matching its speid and finecons pair; anything else leaves them for a later run.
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
import it.htg.holosdrivers.request.GpsRequestRecovery;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadGps extends Thread {
    /**
     * Static, so holders built from a Cursor, which never set it, can reach the Context stored by
     * the Context constructor; getListGps and the request code depend on it.
     */
    private static Context context;
    private HtgDbHelper helper;
    private ArrayList<ThreadGps> listGpsManager;

    /**
     * Null unless assigned from outside; doGPSRequest never shows it, and doGpsResponse dismisses
     * it only when it is non-null and showing.
     */
    protected AlertDialog dialog = null;
    private String deviceid = "";
    /**
     * Stays null in Context-built instances and is filled only in Cursor-built holders.
     */
    private String timestamp;
    private double latitude;
    private double longitudine;
    private float speed = 0.0F;
    private float accuracy = 0.0F;
    private String speid = "";
    private String operatore = "";
    private double altitudine = 0;
    private String finecons = "";
    private String rete = "";
    private static final String TAG = ThreadGps.class.getSimpleName();

    ThreadGps(Context context) {
        this.context = context;
        this.helper = new HtgDbHelper(context);
    }

    /**
     * Builds a row holder that copies every gps column the request needs; numeric columns are read
     * with getDouble or getFloat, and rete is copied but never sent.
     */
    ThreadGps(Cursor c) {
        this.deviceid = c.getString(c.getColumnIndex("deviceid"));
        this.latitude = c.getDouble(c.getColumnIndex("latitude"));
        this.longitudine = c.getDouble(c.getColumnIndex("longitudine"));
        this.timestamp = c.getString(c.getColumnIndex("timestamp"));
        this.speed = c.getFloat(c.getColumnIndex("speed"));
        this.accuracy = c.getFloat(c.getColumnIndex("accuracy"));
        this.speid = c.getString(c.getColumnIndex("speid"));
        this.operatore = c.getString(c.getColumnIndex("operatore"));
        this.altitudine = c.getDouble(c.getColumnIndex("altitudine"));
        this.finecons = c.getString(c.getColumnIndex("finecons"));
        this.rete = c.getString(c.getColumnIndex("rete"));
    }

    @Override
    public void run() {
        synchronized (this) {
            int i;
            ArrayList<ThreadGps> listGps = getListGps();
            // Sends one request per holder, passing its fields in the parameter order doGPSRequest
            // expects; the sends do not wait for each other.
            for (i = 0; i < listGps.size(); i++) {
                doGPSRequest(listGps.get(i).deviceid,
                        listGps.get(i).latitude,
                        listGps.get(i).longitudine,
                        listGps.get(i).timestamp,
                        listGps.get(i).speed,
                        listGps.get(i).accuracy,
                        listGps.get(i).speid,
                        listGps.get(i).operatore,
                        listGps.get(i).altitudine,
                        listGps.get(i).finecons);
            }
            // Called once all requests are queued, so a thread waiting on this object resumes
            // before any reply has been processed.
            notify();
        }
    }

    /**
     * Assigns a new list on each call and returns it; a table with no rows whose rete is "true"
     * gives an empty list, and run() then sends nothing.
     */
    public ArrayList<ThreadGps> getListGps() {
        listGpsManager = new ArrayList<ThreadGps>();
        listGpsManager.clear();
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        // Only rows whose rete value is exactly "true" are selected; for example, three fixes with
        // rete true, true and false give a two-item list.
        Cursor c = db.query("gps", new String[]{"*"}, "rete=?", new String[]{"true"}, null, null, null);
        while (c.moveToNext()) {
            listGpsManager.add(new ThreadGps(c));
        }
        c.close();
        db.close();
        return listGpsManager;
    }

    /**
     * Deletes every gps row that has this speid and finecons pair and returns the count; several
     * fixes sharing the same pair are removed by one confirmation.
     */
    public int delete(Context context, String speid, String finecons) {
        String whereClause = "speid=? and finecons=?";
        String[] whereArgs = {speid, finecons};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        int numRowAffected = db.delete("gps", whereClause, whereArgs);
        db.close();
        return numRowAffected;
    }

    /**
     * The finecon parameter feeds both the request body and the delete key in doGpsResponse, so a
     * confirmed fix removes every row sharing its speid and finecon.
     */
    private void doGPSRequest(final String deviceid, final double latitude, final double longitudine, final String timestamp, final float speed, final float accuracy, final String speid, final String operatore, final double altitudine, final String finecon) {
        GpsRequestRecovery gpsRequest = GpsRequestRecovery.buildRequest(context,
                SettingsManager.getInstance(context.getApplicationContext()).getWs(),
                deviceid,
                latitude,
                longitudine,
                timestamp,
                speed,
                accuracy,
                speid,
                operatore,
                altitudine,
                finecon,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        doGpsResponse(response,speid,finecon);
                    }
                }, new Response.ErrorListener() {
                    // On any Volley error all ten fields are rebuilt into a request to getWs2();
                    // there is no third attempt.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // retry on the secondary web service
                        GpsRequestRecovery gpsRequest = GpsRequestRecovery.buildRequest(context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                deviceid,
                                latitude,
                                longitudine,
                                timestamp,
                                speed,
                                accuracy,
                                speid,
                                operatore,
                                altitudine,
                                finecon,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        doGpsResponse(response,speid,finecon);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Both services failed: only a log line is written, the
                                        // row stays in the table, and no dialog is dismissed here.
                                        DLog.e(TAG, "doGPSRequest onErrorResponse error " + error);
                                    }
                                });
                        // The settings timeout in milliseconds, zero Volley retries and a
                        // multiplier of 1 leave the secondary service as the only retry; a
                        // non-numeric timeout makes parseInt throw before queuing.
                        gpsRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context).getTimeoutsock()), 0, 1f));
                        DLog.e(TAG, "doGPSRequest onErrorResponse error " + error);
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(gpsRequest, TAG);
                    }
                });
        // Unlike the other threads, this uses the stored Context directly for SettingsManager
        // instead of its application context.
        gpsRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context).getTimeoutsock()), 0, 1f));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(gpsRequest, TAG);
    }

    /**
     * Both services share this reply handler; initfinecon is the finecon value passed from
     * doGPSRequest. For example, an OK reply for speid S1 and finecons F removes the matching rows
     * and logs the count, such as 1.
     */
    private void doGpsResponse(String response, String speid, String initfinecon) {
        BaseResponse baseResponse = new BaseResponse(response);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        int i = 0;
        if (baseResponse.isOk()) {
            // These log lines appear only when chklog is on, and all three start with the current
            // timestamp.
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() +" - ThreadGps: risposta OK GpsResponse " + speid + "_" + initfinecon);
            }
            i = delete(context, speid, initfinecon);
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() +" - ThreadGps: cancellazione OK GpsResponse " + speid + "_" + initfinecon + ", n record cancellati =" + i);
            }
        } else {
            // A reply that is not OK keeps the row, so the next run sends it again.
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context,Utils.getCurrentTimestamp() +" - ThreadGps: Server non connesso GpsResponse " + speid + "_" + initfinecon);
            }
        }
    }
}
