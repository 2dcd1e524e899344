/*
 * Sends loading flags recorded on the device to the web service, then updates each flag's local
 * state based on the result. run loads every flagloading row whose rete column is "true" into
 * Cursor-built instances. For each row it queues one Volley request to the primary service, with a
 * single fallback to the secondary service. When the server accepts a flag, the row is marked
 * through FlagLoadingManager according to whether the flag said SI. The Context is static, so a
 * Context-built instance must exist before run or any callback.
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
import it.htg.holosdrivers.request.FlagLoadingRequest;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadSetFlagLoading extends Thread {

	/**
	 * Shared across all instances and assigned only by the Context constructor.
	 */
	private static Context context;
	private String speuniqueid = "";
	private String speid = "";
	private String pulsante = "";
	private String valoreno = "";
	private String motivazione = "";
	private String data = "";
	private String consegna = "";
	private String rete = "";
	private HtgDbHelper helper;
	private static final String TAG = ThreadSetFlagLoading.class.getSimpleName();
	/**
	 * Never shown by this class; if set from outside, it is only dismissed when a response
	 * arrives.
	 */
	protected AlertDialog dialog = null;
	private ArrayList<ThreadSetFlagLoading> listSetFlagLoading;

	ThreadSetFlagLoading(Context ctx) {
		context = ctx;
		helper = new HtgDbHelper(context);
	}

	/**
	 * Copies one flagloading row; the cursor must be on a row that has all eight named columns.
	 */
	ThreadSetFlagLoading(Cursor c) {
		speuniqueid = c.getString(c.getColumnIndex("speuniqueid"));
		speid = c.getString(c.getColumnIndex("speid"));
		pulsante = c.getString(c.getColumnIndex("pulsante"));
		valoreno = c.getString(c.getColumnIndex("valoreno"));
		motivazione = c.getString(c.getColumnIndex("motivazione"));
		data = c.getString(c.getColumnIndex("data"));
		consegna = c.getString(c.getColumnIndex("consegna"));
		rete = c.getString(c.getColumnIndex("rete"));
	}

	@Override
	public void run() {
		// send every pending loading flag, then notify waiters
		synchronized (this) {
			// Fills listSetFlagLoading, which the loop below iterates.
			getListFlagLoading();
			for (int i = 0; i < listSetFlagLoading.size(); i++) {
				// Passes speuniqueid, speid, pulsante, valoreno and motivazione, in that order, as
				// the request's speuniqueid, speid, specaricata, nota and notaAggiuntiva.
				doSetFlagLoadingRequest(listSetFlagLoading.get(i).speuniqueid,listSetFlagLoading.get(i).speid,listSetFlagLoading.get(i).pulsante,listSetFlagLoading.get(i).valoreno,listSetFlagLoading.get(i).motivazione);
			}
			// Wakes one waiter once all requests are queued; their responses can arrive later.
			notify();
		}
	}
	
	public ArrayList<ThreadSetFlagLoading> getListFlagLoading() {
		listSetFlagLoading = new ArrayList<>();
		listSetFlagLoading.clear();
		SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
		// Unlike packages and refueling, the pending filter matches the text "true", so a row is
		// resent until an accepted response updates its rete value.
		Cursor cursor = db.query("flagloading", new String[]{"*"}, "rete=?", new String[]{"true"}, null, null, null);
		while (cursor.moveToNext()) {
			ThreadSetFlagLoading m = new ThreadSetFlagLoading(cursor);
			listSetFlagLoading.add(m);
		}
		cursor.close();
		db.close();
		return listSetFlagLoading;
	}

	/**
	 * Removes every flagloading row with that speuniqueid; unlike the other workers, it returns no
	 * count.
	 */
	public void delete(Context context, String speuniqueid) {
		String[] args = {speuniqueid};
		SQLiteDatabase database = new HtgDbHelper(context).getWritableDatabase();
		database.delete("flagloading", "speuniqueid=?", args);
		database.close();
	}

	/**
	 * speuniqueid is not sent to the server; it is carried through the callbacks only to find the
	 * local row when the response comes back.
	 */
	private void doSetFlagLoadingRequest(final String speuniqueid, final String speid, final String specaricata, final String nota, final String notaAggiuntiva) {
		FlagLoadingRequest por = FlagLoadingRequest.buildRequest(
			context,
			SettingsManager.getInstance(context.getApplicationContext()).getWs(),
			speid,
			specaricata,
			nota,
			notaAggiuntiva,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					doSetFlagLoadingResponse(response, speuniqueid, specaricata);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// retry once on the secondary web service
					FlagLoadingRequest request = FlagLoadingRequest.buildRequest(
							context,
							SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
							speid,
							specaricata,
							nota,
							notaAggiuntiva,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									doSetFlagLoadingResponse(response, speuniqueid, specaricata);
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// Both services failed; the error is only logged, and the row
									// keeps rete "true" for the next run.
									DLog.e(TAG, "doSetWorkRequest onErrorResponse error " + error);
								}
							});
					// Fallback request: timeout in milliseconds from settings, zero retries,
					// backoff multiplier of 1.
					request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1));
					DLog.e(TAG, "doSetWorkRequest onErrorResponse error " + error);
					NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
				}
			});
		// Zero retries, so any failure on the primary service moves straight to the secondary
		// service.
		por.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1));
		NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(por, TAG);
	}

	/**
	 * consegnate receives the specaricata value that was sent, which is the row's pulsante column.
	 */
	private void doSetFlagLoadingResponse(String response, final String speuniqueid, final String consegnate) {
		BaseResponseRelease r = new BaseResponseRelease(response);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Acceptance is decided by BaseResponseRelease.isOk; on failure nothing changes locally
		// and the flag is resent on the next run.
		if (r.isOk()) {
			if (SettingsManager.getInstance(context).isChklog()) {
				Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadSetLoadingRequest: risposta OK doSetFlagLoadingResponse " + speuniqueid);
			}
			// For example, pulsante "si" or "SI" takes the delivered branch, while "NO" or any
			// other text sets rete to false instead.
			if (consegnate.equalsIgnoreCase("SI")) {
				int i = FlagLoadingManager.getInstance(context).updateReteConsegnata(speuniqueid);
				if (SettingsManager.getInstance(context).isChklog()) {
					Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadSetLoadingRequest: update rete con valore consegnata doSetFlagLoadingResponse. " + speuniqueid + " n record modificati in rete consegnata (caricato SI) = " + i);
				}
			} else {
				int i = FlagLoadingManager.getInstance(context).updateReteFalse(speuniqueid);
				if (SettingsManager.getInstance(context).isChklog()) {
					Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadSetLoadingRequest: update con valore false doSetFlagLoadingResponse." + speuniqueid + " n record modificati in rete false (caricato NO) = " + i);
				}
			}
		} else {
			if (SettingsManager.getInstance(context).isChklog()) {
				Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadSetLoadingRequest: Server non connesso doSetFlagLoadingResponse " + speuniqueid);
			}
		}
	}
}
