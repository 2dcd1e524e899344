/*
 * Sends each end-of-day record held in the local endapp table (km, fuel, cost) to the web service
 * and deletes it once the server confirms it. A ThreadEndApp built with a Context runs run(),
 * which loads the rows whose rete column is the string "false" into ThreadEndApp row holders and
 * queues one request per row. Each request tries the primary service, then the secondary service
 * once on a Volley error. Only an OK reply deletes rows, and the delete matches on km alone;
 * unconfirmed rows stay for a later run.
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
import it.htg.holosdrivers.request.EndAppRequest;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadEndApp extends Thread {
    /**
     * Static, so holders built from a Cursor, which never set it, can use the Context stored by
     * the Context constructor.
     */
    private static Context context;
    private HtgDbHelper helper;
    private ArrayList<ThreadEndApp> listEndAppManager;

    /**
     * Null unless assigned from outside; each use is guarded by a null check.
     */
    protected AlertDialog dialog = null;
    private String km = "";
    private String fuel = "";
    private String cost = "";
    private String deviceid = "";
    private String rete = "";
    private static final String TAG = ThreadEndApp.class.getSimpleName();

    ThreadEndApp(Context context) {
        this.context = context;
        this.helper = new HtgDbHelper(context);
    }

    /**
     * Builds a row holder that only copies one endapp row; deviceid and rete are read but never
     * sent by run().
     */
    ThreadEndApp(Cursor c) {
        this.km = c.getString(c.getColumnIndex("km"));
        this.fuel = c.getString(c.getColumnIndex("fuel"));
        this.cost = c.getString(c.getColumnIndex("cost"));
        this.deviceid = c.getString(c.getColumnIndex("deviceid"));
        this.rete = c.getString(c.getColumnIndex("rete"));
    }

    @Override
    public void run() {
        synchronized (this) {
            int i;
            ArrayList<ThreadEndApp> listEndApp = getListEndApp();
            for (i = 0; i < listEndApp.size(); i++) {
                // Reads from listEndAppManager, which is the same list getListEndApp just
                // returned, so the index and size refer to the same items.
                this.doEndAppRequest(listEndAppManager.get(i).km,
                        listEndAppManager.get(i).fuel,
                        listEndAppManager.get(i).cost,
                        listEndAppManager.get(i).deviceid);
            }
            // Wakes a thread waiting on this object once all requests have been queued, before any
            // reply arrives.
            notify();
        }
    }

    /**
     * Unlike the other tables, this query keeps rows whose rete value is exactly "false"; for
     * example, rows (km=100,false) and (km=200,true) yield one holder.
     */
    public ArrayList<ThreadEndApp> getListEndApp() {
        listEndAppManager = new ArrayList<ThreadEndApp>();
        listEndAppManager.clear();
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor c = db.query("endapp", new String[]{"*"}, "rete=?", new String[]{"false"}, null, null, null);
        while (c.moveToNext()) {
            listEndAppManager.add(new ThreadEndApp(c));
        }
        c.close();
        db.close();
        return listEndAppManager;
    }

    /**
     * Deletes every endapp row whose km equals kmEnd and returns the count; for example, two
     * stored rows both with km "100" are both removed by one confirmation.
     */
    public int delete(Context context, String kmEnd) {
        String whereClause = "km= ?";
        String[] whereArgs = {kmEnd};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        int numRowAffected = db.delete("endapp", whereClause, whereArgs);
        db.close();
        return numRowAffected;
    }

    /**
     * The deviceid parameter is not passed to EndAppRequest; only km, fuel and cost go to the
     * server.
     */
    public void doEndAppRequest(final String km, final String fuel, final String cost, final String deviceid) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        EndAppRequest endAppRequest = EndAppRequest.buildRequest(context,
                SettingsManager.getInstance(context.getApplicationContext()).getWs(),
                km,
                fuel,
                cost,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        doConfirmEndAppResponse(response,km);
                    }
                }, new Response.ErrorListener() {
                    // On any Volley error the same km, fuel and cost are rebuilt into a request to
                    // getWs2(); a failure there only dismisses the dialog and keeps the row.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // retry on the secondary web service
                        EndAppRequest endAppRequest = EndAppRequest.buildRequest(context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                km,
                                fuel,
                                cost,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        doConfirmEndAppResponse(response, km);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                        endAppRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1f));
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(endAppRequest, TAG);
                    }
                });

        // The settings timeout in milliseconds, zero Volley retries and a multiplier of 1 make the
        // secondary service the only retry; parseInt throws if the setting is not numeric.
        endAppRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1f));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(endAppRequest, TAG);
    }

    /**
     * Both services share this reply handler; km is the only key it gets, and it is the key used
     * to delete.
     */
    private void doConfirmEndAppResponse(String response, String km) {
        BaseResponse baseResponse = new BaseResponse(response);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        int i = 0;
        if (baseResponse.isOk()) {
            if (SettingsManager.getInstance(context).isChklog()) {
                // Unlike the other threads, the timestamp is appended at the end of these log
                // lines rather than placed at the start.
                Utils.appendLog(context, "risposta OK ConfirmEndAppResponse " + km + Utils.getCurrentTimestamp());
            }
            i = delete(this.context, km);
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, "cancellazione OK ConfirmEndAppResponse " + km + ", n record cancellati " + i + "-" + Utils.getCurrentTimestamp());
            }
        } else {
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, "Server non connesso ConfirmEndAppResponse " + km + Utils.getCurrentTimestamp());
            }
        }
    }
}
