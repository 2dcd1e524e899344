/*
 * Uploads package status rows that the local database still marks as unsent, and deletes each row
 * once the server confirms it. A thread built from a Context runs run, which loads every packages
 * row whose rete column is "false" into Cursor-built instances. It then queues one Volley request
 * per row to the primary web service and, if that fails, one request to the secondary service. The
 * Context is held in a static field, so the Cursor constructor and all callbacks depend on a
 * Context-built instance having been created first. Requests are only queued here, so their
 * responses can arrive after run has already notified.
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
import it.htg.holosdrivers.request.PackagesRequest;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadPackages extends Thread {

	/**
	 * Shared by every instance; only the Context constructor assigns it, so the most recently
	 * created worker's Context is used everywhere.
	 */
	private static Context context;
	private String idcollo = "";
	private String statocollo = "";
	private String idspe = "";
	private String deviceid = "";
	private String shwdachiamare = "";
	private String rete = "";
	/**
	 * Filled by getListPackages and read by run; each entry only carries one row's column values.
	 */
	private ArrayList<ThreadPackages> listPackagesManager;
	private Resources res;
	private HtgDbHelper helper;
	private static final String TAG = ThreadPackages.class.getSimpleName();
	/**
	 * Stays null unless set from outside; when set, each request shows it and a response or the
	 * final failure dismisses it.
	 */
	protected AlertDialog dialog = null;

	/**
	 * Builds the worker that run and the response handler use; res is set only here, and the
	 * response handler needs it to read the confirmation string.
	 */
	ThreadPackages(Context ctx) {
		context = ctx;
		res = context.getResources();
		helper = new HtgDbHelper(context);
	}

	/**
	 * Copies one packages row; the cursor must be on a row that has all six named columns.
	 */
	ThreadPackages(Cursor c) {
		idcollo = c.getString(c.getColumnIndex("idcollo"));
		statocollo =  c.getString(c.getColumnIndex("statocollo"));
		idspe =  c.getString(c.getColumnIndex("idspe"));
		deviceid = c.getString(c.getColumnIndex("deviceid"));
		shwdachiamare = c.getString(c.getColumnIndex("shwdachiamare"));
		rete = c.getString(c.getColumnIndex("rete"));
	}


	@Override
	public void run() {
		// send every package not yet sent over the network, then notify waiters
		synchronized (this) {
			// Refreshes listPackagesManager; the loop below reads that field rather than the
			// return value.
			getListPackages();
			for (int i = 0; i < listPackagesManager.size(); i++) {
				// Each call only queues a request and returns; with no unsent rows nothing is
				// queued and waiters are woken at once.
				doConfirmPackageRequest(listPackagesManager.get(i).idcollo,listPackagesManager.get(i).statocollo,listPackagesManager.get(i).idspe,listPackagesManager.get(i).deviceid,listPackagesManager.get(i).shwdachiamare);
			}
			// Wakes one thread waiting on this instance's monitor, so a waiter must call wait
			// while synchronized on this same object.
			notify();
		}
	}
	
	public ArrayList<ThreadPackages> getListPackages() {
		listPackagesManager = new ArrayList<>();
		listPackagesManager.clear();
		SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
		// Matches the text "false", so a row is picked up again on every run until a confirmed
		// response deletes it.
		Cursor cursor = db.query("packages", new String[]{"*"}, "rete=?", new String[]{"false"}, null, null, null);
		while (cursor.moveToNext()) {
			ThreadPackages m = new ThreadPackages(cursor);
			listPackagesManager.add(m);
		}
		cursor.close();
		db.close();
		return listPackagesManager;
	}

	/**
	 * Matches on both idcollo and idspe and returns the number of rows removed, which is 0 if the
	 * row is already gone.
	 */
	public int delete(Context context, String idcollo, String idspe) {
		String[] args = {idcollo, idspe};
		SQLiteDatabase database = new HtgDbHelper(context).getWritableDatabase();
		int i = database.delete("packages", "idcollo=? and idspe=?", args);
		database.close();
		return i;
	}
	
	public void doConfirmPackageRequest(final String idcollo, final String statocollo, final String idspe, final String deviceid, final String shwdachiamare) {
		if (dialog != null && !dialog.isShowing())
			dialog.show();

		PackagesRequest request = PackagesRequest.buildRequest(
				context,
				SettingsManager.getInstance(context.getApplicationContext()).getWs(),
				idcollo,
				statocollo,
				idspe,
				shwdachiamare,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						doConfirmPackageResponse(response, idcollo, idspe);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// retry once on the secondary web service
						PackagesRequest request = PackagesRequest.buildRequest(
								context,
								SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
								idcollo,
								statocollo,
								idspe,
								shwdachiamare,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										doConfirmPackageResponse(response, idcollo, idspe);
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// Both services failed, so the row is kept and the next
										// run sends it again.
										if (dialog != null && dialog.isShowing())
											dialog.dismiss();
									}
								});
						// Timeout in milliseconds from settings, zero retries and a backoff
						// multiplier of 1; a setting that is not an integer makes parseInt throw
						// NumberFormatException.
						request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1));
						NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
					}
				});
		// Zero retries means a single timeout or error on the primary service goes straight to the
		// fallback listener above.
		request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1));
		NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
	}

	private void doConfirmPackageResponse(String response, final String idcollo, final String idspe) {
		BaseResponse m = new BaseResponse(response);
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// A row counts as accepted only if the code equals the str_si resource text, ignoring
		// case; any other code logs and keeps the row.
		if (m.getCode().equalsIgnoreCase(res.getString(R.string.str_si)) == true) {
			if (SettingsManager.getInstance(ThreadPackages.context).isChklog()) {
				Utils.appendLog(ThreadPackages.context, "risposta OK ConfirmPackageResponse " + idcollo + "_" + idspe + Utils.getCurrentTimestamp());
			}
			int i = delete(ThreadPackages.context, idcollo, idspe);
			if (SettingsManager.getInstance(ThreadPackages.context).isChklog()) {
				Utils.appendLog(ThreadPackages.context, "cancellazione OK ConfirmPackageResponse " + idcollo + "_" + idspe + ", n record cancellati = " + i + "-" + Utils.getCurrentTimestamp());
			}
		} else {
			if (SettingsManager.getInstance(ThreadPackages.context).isChklog()) {
				Utils.appendLog(ThreadPackages.context, "Server non connesso ConfirmPackageResponse " + idcollo + "_" + idspe + Utils.getCurrentTimestamp());
			}
		}
	}
}
