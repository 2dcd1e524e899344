/*
 * Uploads refueling records that the local database still marks as unsent, and deletes each record
 * once the server accepts it. run loads every refueling row whose rete column is "false" into
 * Cursor-built instances. It then queues one Volley request per row to the primary web service,
 * and falls back once to the secondary service on error. The static Context set by the Context
 * constructor is shared by every instance and callback, so a worker must be built that way before
 * run. Responses arrive through Volley callbacks, possibly after run has notified.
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
import it.htg.holosdrivers.request.RefuelingRequest;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadRefueling  extends Thread {


	/**
	 * Static and shared; assigned only by the Context constructor, and the Cursor-built instances
	 * read it indirectly through the worker.
	 */
	private static Context context;
	private String vehiculecode = "";
	private String km = "";
	private String fuel = "";
	private String cost = "";
	private String deviceid = "";
	private String rete = "";
	/**
	 * Set by getListRefueling and iterated by run.
	 */
	private ArrayList<ThreadRefueling> listRefuelingManager;
	private HtgDbHelper helper;
	private static final String TAG = ThreadRefueling.class.getSimpleName();
	protected AlertDialog dialog = null;

	/**
	 * Creates the worker thread; unlike the package worker, it needs no Resources because
	 * acceptance is judged by isOk.
	 */
	ThreadRefueling(Context ctx) {
		context = ctx;
		helper = new HtgDbHelper(context);
	}

	/**
	 * Copies one refueling row; the cursor must be positioned on a row containing all six named
	 * columns.
	 */
	ThreadRefueling(Cursor c) {
		vehiculecode = c.getString(c.getColumnIndex("vehiculecode"));
		km =  c.getString(c.getColumnIndex("km"));
		fuel =  c.getString(c.getColumnIndex("fuel"));
		cost = c.getString(c.getColumnIndex("cost"));
		deviceid = c.getString(c.getColumnIndex("deviceid"));
		rete = c.getString(c.getColumnIndex("rete"));
	}

	@Override
	public void run() {
		// send every refueling not yet sent over the network, then notify waiters
		synchronized (this) {
			// Reloads the pending rows into listRefuelingManager, which the loop reads directly.
			getListRefueling();
			for (int i = 0; i < listRefuelingManager.size(); i++) {
				// Only the first four values reach the request and later the delete, so those four
				// identify which row is removed.
				doRefuelingRequest(listRefuelingManager.get(i).vehiculecode,listRefuelingManager.get(i).km,listRefuelingManager.get(i).fuel,listRefuelingManager.get(i).cost,listRefuelingManager.get(i).deviceid);
			}
			// Called once every request has been queued, not once responses have returned; a
			// waiter must be synchronized on this instance.
			notify();
		}
	}
	
	public ArrayList<ThreadRefueling> getListRefueling() {
		listRefuelingManager = new ArrayList<>();
		listRefuelingManager.clear();
		SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
		// Same pending filter as for packages: rows whose rete column equals the text "false" are
		// resent on every run until deleted.
		Cursor cursor = db.query("refueling", new String[]{"*"}, "rete=?", new String[]{"false"}, null, null, null);
		while (cursor.moveToNext()) {
			ThreadRefueling m = new ThreadRefueling(cursor);
			listRefuelingManager.add(m);
		}
		cursor.close();
		db.close();
		return listRefuelingManager;
	}
	
	/**
	 * Removes the refueling row of that code only while it still holds the values that were sent,
	 * so one saved meanwhile stays for the next run; returns how many rows went.
	 */
	public int delete(Context context, String vehiculecode, String km, String fuel, String cost) {
		String[] args = {vehiculecode, km, fuel, cost};
		SQLiteDatabase database = new HtgDbHelper(context).getWritableDatabase();
		int i = database.delete("refueling", "vehiculecode=? AND km=? AND fuel=? AND cost=?", args);
		database.close();
		return i;
	}

	public void doRefuelingRequest(final String vehiculecode, final String km, final String fuel,final String cost,final String deviceid) {

		// The dialog shows only if something outside this class has assigned it.
		if (dialog != null && !dialog.isShowing())
			dialog.show();

		RefuelingRequest request = RefuelingRequest.buildRequest(
			context,
			SettingsManager.getInstance(context.getApplicationContext()).getWs(),
			vehiculecode,
			km,
			fuel,
			cost,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					doRefuelingResponse(response, vehiculecode, km, fuel, cost);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// retry once on the secondary web service
					RefuelingRequest request = RefuelingRequest.buildRequest(
						context,
						SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
						vehiculecode,
						km,
						fuel,
						cost,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								doRefuelingResponse(response, vehiculecode, km, fuel, cost);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Both web services failed, so the row stays in the table for a
								// later run.
								if (dialog != null && dialog.isShowing())
									dialog.dismiss();
							}
						});
					// Fallback request with zero retries; a non-numeric timeout setting throws
					// NumberFormatException here, on the callback thread.
					request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1));
					NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
				}
			});
		// Zero retries, so the first failure moves straight to the secondary service.
		request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1));
		NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
	}

	private void doRefuelingResponse(String response, final String vehiculecode, final String km, final String fuel, final String cost) {
	BaseResponse m = new BaseResponse(response);
	if (dialog != null && dialog.isShowing())
		dialog.dismiss();
	// Acceptance is decided by BaseResponse.isOk; on anything else only a log line is written and
	// the row is retried later.
	if (m.isOk()) {
		if (SettingsManager.getInstance(ThreadRefueling.context).isChklog()) {
			Utils.appendLog(ThreadRefueling.context, "risposta OK RefuelingResponse " + vehiculecode + Utils.getCurrentTimestamp());
		}
		// For example, a row sent as code X, km 100, fuel 40 and cost 60 is deleted only if all
		// four values still match.
		int i = delete(ThreadRefueling.context, vehiculecode, km, fuel, cost);
		if (SettingsManager.getInstance(ThreadRefueling.context).isChklog()) {
			Utils.appendLog(ThreadRefueling.context, "cancellazione OK RefuelingResponse " + vehiculecode + ", n record cancellati= " + i + "-" + Utils.getCurrentTimestamp());
		}
	} else {
		if (SettingsManager.getInstance(ThreadRefueling.context).isChklog()) {
			Utils.appendLog(ThreadRefueling.context, "Server non connesso RefuelingResponse " + vehiculecode + Utils.getCurrentTimestamp());
		}
	}
}
}
