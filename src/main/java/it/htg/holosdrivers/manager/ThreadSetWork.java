/*
 * Resends locally queued rows from the SQLite table InitFineCons to a web service and removes each
 * row once the service accepts it. run() calls getListSetWork(), which reads every row whose rete
 * column is "true" into lightweight instances built by the Cursor constructor, then queues one
 * Volley request per row. If a request fails, one more request goes to the secondary service
 * address. An OK response deletes the matching row, and any other response leaves it for a later
 * run. The Context constructor must be used first, because context is static and shared with the
 * row instances, which never set it.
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
import it.htg.holosdrivers.request.ConfermaInitConsRequest;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ThreadSetWork extends Thread  {

	/**
	 * Static, so it is shared by every instance: the Context constructor assigns it, and
	 * getListSetWork, the requests and the response handler all read it.
	 */
	private static Context context;

    private Resources res;

    /**
     * Replaced with a new list on each getListSetWork call, so an earlier returned list is not
     * changed by a later call.
     */
    private ArrayList<ThreadSetWork> listSetWorkManager;

    /**
     * Dismissed by doSetWorkResponse when it is set and showing; nothing in this class assigns it.
     */
    protected AlertDialog dialog = null;

    private HtgDbHelper m_helper;

	/**
	 * Row values copied from one cursor row; rete is read but is not sent with the request.
	 */
	private String data_ora = "";
	private String speid;
	private String initfinecons = "";
	private double latitude;
	private double longitudine;
	private String rete = "";

	private static final String TAG = ThreadSetWork.class.getSimpleName();

	/**
	 * Only instances made this way have res, which run() needs for the string lookup, so they are
	 * the ones to start as threads.
	 */
	ThreadSetWork(Context con){
		context = con;
		res = context.getResources();
        m_helper = new HtgDbHelper(context);
	}

	/**
	 * Copies the cursor's current row by column name; context, res and m_helper stay unset, so
	 * these instances only carry data.
	 */
	ThreadSetWork(Cursor cursor){
		super();

		data_ora = cursor.getString(cursor.getColumnIndex("data_ora"));
		speid = cursor.getString(cursor.getColumnIndex("speid"));
		initfinecons = cursor.getString(cursor.getColumnIndex("initfinecons"));
		latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		longitudine = cursor.getDouble(cursor.getColumnIndex("longitudine"));
		rete = cursor.getString(cursor.getColumnIndex("rete"));

	}

    @Override
    public void run() {
        // The lock on this pairs with the notify() at the end, so a caller waiting on this
        // thread's monitor wakes once every request is queued; Volley answers arrive later, on its
        // own delivery thread.
        synchronized( this ) {
            ArrayList<ThreadSetWork> listSetWork = getListSetWork();

            String sInitFineCons;
            for (int i = 0; i < listSetWork.size(); i++) {
                // A value containing the upper-cased str_annulla text is sent whole; any other
                // value is cut at the first space, so "ABC DEF" is sent as "ABC".
                if(listSetWork.get(i).initfinecons.contains(res.getString(R.string.str_annulla).toUpperCase())) {
                    sInitFineCons = listSetWork.get(i).initfinecons;
                }else {
                    sInitFineCons =listSetWork.get(i).initfinecons.split(" ")[0];
                }
                doSetWorkRequest(listSetWork.get(i).speid, sInitFineCons, listSetWork.get(i).data_ora, listSetWork.get(i).latitude, listSetWork.get(i).longitudine);
            }
            notify();
        }
    }

	/**
	 * Opens its own helper on the static context; returns an empty list when no row matches.
	 */
	public  ArrayList<ThreadSetWork> getListSetWork(){
		listSetWorkManager = new ArrayList<ThreadSetWork>();
		listSetWorkManager.clear();

		Cursor cGet = null;
		SQLiteDatabase db = new HtgDbHelper(context)
				.getReadableDatabase();
		// The selection compares the rete column with the text "true", so rows holding any other
		// value are never resent.
		cGet = db.query("InitFineCons", new String[] { "*" }, "rete=?",
              new String[]{"true"}, null, null, null);

		while (cGet.moveToNext()) {

			listSetWorkManager.add(new ThreadSetWork(cGet));
		}

		// The cursor and database are closed before returning; the list still works because each
		// element has already copied its values.
		cGet.close();
		db.close();

		return listSetWorkManager;
	}

	/**
	 * Deletes only rows matching both speid and initfinecons exactly, and returns how many were
	 * removed, 0 when none match.
	 */
	public static int delete(Context c, String idspe, String initfinecons) {
		String[] params = new String[]{idspe,initfinecons};
		SQLiteDatabase db = new HtgDbHelper(c).getWritableDatabase();
		int result = db.delete("InitFineCons",
				"speid=? and initfinecons=?", params);
		db.close();
		return result;
	}

	/**
	 * Each address is tried once. The first request goes to getWs(); its error listener builds the
	 * same request for getWs2(), whose own error is only logged. Both use the same success
	 * handler.
	 */
	private void doSetWorkRequest(final String idspe, final String initfinecons, final String dataora, final double latitude, final double longitudine){
        Context con = context;

		ConfermaInitConsRequest request = ConfermaInitConsRequest.buildRequest(con,
	            SettingsManager.getInstance(context.getApplicationContext()).getWs(),
	            idspe,
	            initfinecons,
	            dataora,
	            latitude,
	            longitudine,
	            new Response.Listener<String>() {
	                @Override
	                public void onResponse(String responseStr) {
					    doSetWorkResponse(responseStr, idspe, initfinecons);
	                }

	            }, new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
                        ConfermaInitConsRequest request = ConfermaInitConsRequest.buildRequest(context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                idspe,
                                initfinecons,
                                dataora,
                                latitude,
                                longitudine,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String responseStr) {
                                        doSetWorkResponse(responseStr, idspe, initfinecons);
                                    }

                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                DLog.e(TAG, "doSetWorkRequest onErrorResponse error " + error);
                            }
                        });
                        // Retry count 0 means one attempt per address. Integer.parseInt throws if
                        // the timeout setting is not a whole number.
                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1f));
                        DLog.e(TAG, "doSetWorkRequest onErrorResponse error " + error);
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);}
	        });
			
        // Same single-attempt policy as the fallback, with the socket timeout in milliseconds read
        // from the settings.
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1f));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
	}


	/**
	 * Only an isOk() response deletes the row. Any other result leaves it in InitFineCons, so the
	 * next run sends it again. The log lines are written only when isChklog() is on.
	 */
	private void doSetWorkResponse(String response, String idspe, String initfinecons){
		BaseResponseRelease r = new BaseResponseRelease(response);
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

    	if(r.isOk()) {
            if (SettingsManager.getInstance(context).isChklog()) {
           	 	Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadSetWork risposta OK SetWorkResponse " + idspe + "_" + URLEncoder.encode(initfinecons));
            }
			int result = delete(context, idspe, initfinecons);
            if (SettingsManager.getInstance(context).isChklog()) {
				Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadSetWork cancellazione OK SetWorkResponse " + idspe + "_" + URLEncoder.encode(initfinecons)
						+ ", n record cancellati = "+result);
            }
        }else{
            if (SettingsManager.getInstance(context).isChklog()) {
           	 	Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadSetWork Server non connesso SetWorkResponse " + idspe + "_" + URLEncoder.encode(initfinecons));
            }
        }
	}

}
