/*
 * Uploads the locally queued BRD confirmation rows to the web service and deletes each row once
 * the server accepts it. An instance built from a Context runs as the thread. Its run method reads
 * every confirmbrdinit row whose rete column is "false", turns each row into a lightweight
 * instance through the Cursor constructor, and sends one request per row. Each request goes to the
 * primary URL first and, after a network error, once to the secondary URL. A response that parses
 * as OK deletes the row by its BRD code and operation code.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.request.ConfirmModifyBRDRequest;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadBRDInit extends Thread {
    private HtgDbHelper helper;

    private static final String TAG = ThreadBRDInit.class.getSimpleName();

    /**
     * Optional progress dialog, shown when a request starts and dismissed when a response arrives
     * or the fallback request fails. It stays null unless a caller or subclass assigns it, and
     * while it is null every dialog check is skipped.
     */
    protected AlertDialog dialog = null;

    /**
     * Static so that row instances built by the Cursor constructor, which never receive a Context,
     * can still reach the database, settings and network queue. Each new Context-based instance
     * overwrites it for every instance.
     */
    private static Context context;

    private Resources res;
    /**
     * Holds the rows read by the latest getListConfirmDRDINIT call. Each call replaces it with a
     * fresh list.
     */
    private ArrayList<ThreadBRDInit> listConfirmBRDInitManager;

    /**
     * Per-row values copied from one confirmbrdinit record. Only the Cursor constructor fills
     * them, so they stay empty on the thread instance itself.
     */
    private String
            codicebrd = "",
            targamezzo = "",
            kminiziali = "",
            kmfinali = "",
            namefirstdriver = "",
            starttimefirstdriver = "",
            endtimefirstdriver = "",
            nameseconddriver = "",
            starttimeseconddriver = "",
            endtimeseconddriver = "",
            namethirddriver = "",
            starttimethirddriver = "",
            endtimethirddriver = "",
            iscontinuated = "",
            timecontinuedauthorizeby = "",
            starttimebreak = "",
            endtimebreak = "",
            operationcode = "",
            note = "",
            orarioreale = "";

    /**
     * Row coordinates. latitude is read from the latitudine column.
     */
    private double
            latitude,
            longitudine;

    /**
     * versionP is set only by the Context constructor. run sends the thread's own value with every
     * row, not a per-row one.
     */
    private String
            rete = "",
            versionP = "";


    /**
     * Thread instance: records the shared Context and formats the version string once from the
     * version_number resource, so every request in a run carries the same version.
     */
    ThreadBRDInit(Context context) {
        ThreadBRDInit.context = context;
        helper = new HtgDbHelper(context);
        res = context.getResources();
        versionP = res.getString(R.string.version_number, Utils.VersionName(context));
    }

    /**
     * Row instance: copies the record at the cursor's current position into the fields. It neither
     * moves the cursor nor sets the Context, so a Context-based instance must already exist.
     */
    ThreadBRDInit(Cursor cursor) {
        codicebrd = cursor.getString(cursor.getColumnIndex("codicebrd"));
        targamezzo = cursor.getString(cursor.getColumnIndex("targamezzo"));
        kminiziali = cursor.getString(cursor.getColumnIndex("kminiziali"));
        kmfinali = cursor.getString(cursor.getColumnIndex("kmfinali"));
        namefirstdriver = cursor.getString(cursor.getColumnIndex("namefirstdriver"));
        starttimefirstdriver = cursor.getString(cursor.getColumnIndex("starttimefirstdriver"));
        endtimefirstdriver = cursor.getString(cursor.getColumnIndex("endtimefirstdriver"));
        nameseconddriver = cursor.getString(cursor.getColumnIndex("nameseconddriver"));
        starttimeseconddriver = cursor.getString(cursor.getColumnIndex("starttimeseconddriver"));
        endtimeseconddriver = cursor.getString(cursor.getColumnIndex("endtimeseconddriver"));
        namethirddriver = cursor.getString(cursor.getColumnIndex("namethirddriver"));
        starttimethirddriver = cursor.getString(cursor.getColumnIndex("starttimethirdDriver"));
        endtimethirddriver = cursor.getString(cursor.getColumnIndex("endtimethirddriver"));
        iscontinuated = cursor.getString(cursor.getColumnIndex("iscontinuated"));
        timecontinuedauthorizeby = cursor.getString(cursor.getColumnIndex("timecontinuedauthorizeby"));
        starttimebreak = cursor.getString(cursor.getColumnIndex("starttimebreak"));
        endtimebreak = cursor.getString(cursor.getColumnIndex("endtimebreak"));
        operationcode = cursor.getString(cursor.getColumnIndex("operationcode"));
        note = cursor.getString(cursor.getColumnIndex("note"));
        latitude = cursor.getDouble(cursor.getColumnIndex("latitudine"));
        longitudine = cursor.getDouble(cursor.getColumnIndex("longitudine"));
        orarioreale = cursor.getString(cursor.getColumnIndex("orarioreale"));

        rete = cursor.getString(cursor.getColumnIndex("rete"));
    }


    @Override
    public void run() {

        // Holds this instance's monitor so that the final notify can wake a thread waiting on it.
        // That wake-up comes once all requests are queued, not after their responses arrive,
        // because sending is asynchronous.
        synchronized (this) {
            // An empty table yields an empty list, so no request is sent and only notify runs.
            ArrayList<ThreadBRDInit> listConfirmDRDINIT = getListConfirmDRDINIT();

            for (int i = 0; i < listConfirmDRDINIT.size(); i++) {
                // Called on the thread instance, so the responses use its dialog and the shared
                // Context. Every other argument comes from the row, except versionP.
                doConfirmModifyBRDRequest(listConfirmDRDINIT.get(i).codicebrd,
                        listConfirmDRDINIT.get(i).targamezzo,
                        listConfirmDRDINIT.get(i).kminiziali,
                        listConfirmDRDINIT.get(i).kmfinali,
                        listConfirmDRDINIT.get(i).namefirstdriver,
                        listConfirmDRDINIT.get(i).starttimefirstdriver,
                        listConfirmDRDINIT.get(i).endtimefirstdriver,
                        listConfirmDRDINIT.get(i).nameseconddriver,
                        listConfirmDRDINIT.get(i).starttimeseconddriver,
                        listConfirmDRDINIT.get(i).endtimeseconddriver,
                        listConfirmDRDINIT.get(i).namethirddriver,
                        listConfirmDRDINIT.get(i).starttimethirddriver,
                        listConfirmDRDINIT.get(i).endtimethirddriver,
                        listConfirmDRDINIT.get(i).iscontinuated,
                        listConfirmDRDINIT.get(i).timecontinuedauthorizeby,
                        listConfirmDRDINIT.get(i).starttimebreak,
                        listConfirmDRDINIT.get(i).endtimebreak,
                        listConfirmDRDINIT.get(i).operationcode,
                        listConfirmDRDINIT.get(i).note,
                        versionP,
                        listConfirmDRDINIT.get(i).latitude,
                        listConfirmDRDINIT.get(i).longitudine,
                        listConfirmDRDINIT.get(i).orarioreale);
            }


            notify();

        }

    }


    /**
     * Loads every row whose rete column equals the string "false" into new instances, then closes
     * the cursor and the database. The returned objects therefore no longer depend on the cursor.
     */
    public ArrayList<ThreadBRDInit> getListConfirmDRDINIT() {
        listConfirmBRDInitManager = new ArrayList<ThreadBRDInit>();
        listConfirmBRDInitManager.clear();
        HtgDbHelper htgDbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = htgDbHelper.getReadableDatabase();
        Cursor cursor = db.query("confirmbrdinit", new String[]{"*"}, "rete=?", new String[]{"false"}, null, null, null);
        while (cursor.moveToNext())
            listConfirmBRDInitManager.add(new ThreadBRDInit(cursor));


        cursor.close();
        db.close();
        return listConfirmBRDInitManager;
    }


    /**
     * Deletes the rows matching both the BRD code and the operation code and returns the count. A
     * result of 0 means nothing matched, for example when an earlier response already removed the
     * row.
     */
    public int delete(Context c, String _pCodiceBrd, String _pOperationcode) {

        String[] selectionArgs = {_pCodiceBrd, _pOperationcode};
        HtgDbHelper htgDbHelper = new HtgDbHelper(c);
        SQLiteDatabase db = htgDbHelper.getWritableDatabase();
        int b = db.delete("confirmbrdinit", " codicebrd=? and operationcode=?", selectionArgs);
        db.close();
        return b;
    }


    /**
     * Sends one row by building the request against the primary URL, with the fallback request in
     * its error listener. The method returns right after queueing, and results arrive later
     * through the listeners.
     */
    public void doConfirmModifyBRDRequest(final String codiceBrd, final String targaMezzo, final String KmIniziali, final String KmFinali, final String nameFirstDriver, final String startTimeFirstDriver, final String endTimeFirstDriver, final String nameSecondDriver, final String startTimeSecondDriver, final String endTimeSecondDriver, final String nameThirdDriver, final String startTimeThirdDriver, final String endTimeThirdDriver, final String isContinuated, final String timeContinuedAuthorizeBY, final String startTimeBreak, final String endTimeBreak, final String OperationCode, final String note, final String VersionP, final double latitude, final double longitudine, final String orarioreale) {

        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

        String ws = SettingsManager.getInstance(context.getApplicationContext()).getWs();

        final ConfirmModifyBRDRequest request = ConfirmModifyBRDRequest.buildRequest(context, ws, codiceBrd, targaMezzo, KmIniziali, KmFinali, nameFirstDriver, startTimeFirstDriver, endTimeFirstDriver, nameSecondDriver, startTimeSecondDriver, endTimeSecondDriver, nameThirdDriver, startTimeThirdDriver, endTimeThirdDriver, isContinuated, timeContinuedAuthorizeBY, startTimeBreak, endTimeBreak, OperationCode, note, VersionP, latitude, longitudine, orarioreale, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                doConfirmModifyBRDResponse(response, codiceBrd, OperationCode);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Retry once against the secondary web service
                String ws2 = SettingsManager.getInstance(context.getApplicationContext()).getWs2();
                // Second and last attempt: the same payload goes to the secondary URL. Its success
                // path is identical, and its failure only dismisses the dialog, so the row stays
                // in the table for the next run.
                final ConfirmModifyBRDRequest request = ConfirmModifyBRDRequest.buildRequest(context, ws2,
                        codiceBrd,
                        targaMezzo,
                        KmIniziali,
                        KmFinali,
                        nameFirstDriver,
                        startTimeFirstDriver,
                        endTimeFirstDriver,
                        nameSecondDriver,
                        startTimeSecondDriver,
                        endTimeSecondDriver,
                        nameThirdDriver,
                        startTimeThirdDriver,
                        endTimeThirdDriver,
                        isContinuated,
                        timeContinuedAuthorizeBY,
                        startTimeBreak,
                        endTimeBreak,
                        OperationCode,
                        note,
                        VersionP,
                        latitude,
                        longitudine,
                        orarioreale,

                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                doConfirmModifyBRDResponse(response, codiceBrd, OperationCode);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
                // Uses the same settings as the first request. The timeout setting must parse as
                // an integer, or parseInt throws before this request is queued.
                request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
            }
        });
        // The timeout in milliseconds comes from the settings string, with zero retries, so each
        // URL gets exactly one attempt. For example, "30000" gives one 30-second try on ws and,
        // only if that fails, one on ws2.
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
    }


    /**
     * Handles a response from either URL by dismissing the dialog first. The row is deleted only
     * when the parsed response reports success; otherwise it stays and a later run sends it again.
     * Log lines are written only while the chklog setting is on.
     */
    private void doConfirmModifyBRDResponse(String response, final String codiceBrd, final String OperationCode) {

        BaseResponseRelease baseResponseRelease = new BaseResponseRelease(response);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (baseResponseRelease.isOk()) {

            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadBrdInit risposta OK BRDResponse " + codiceBrd + "_" + OperationCode);
            }
            // Uses both codes passed through from the request, so only the row that was just sent
            // is removed.
            int n = delete(context, codiceBrd, OperationCode);
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadBrdInit cancellazione OK BRDResponse " + codiceBrd + "_" + OperationCode + ", n record cancellati: " + n);
            }
        } else {
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadBrdInit Server non connesso BRDResponse " + codiceBrd + "_" + OperationCode);
            }
        }
    }

}
