/*
 * Reads the rows of the "notes" table whose rete column holds the text "true" and sends each one
 * to the primary web service as a confirm request through the shared Volley queue. If that request
 * fails, it tries the secondary service once. The Context constructor builds the object that runs
 * the thread, and the Cursor constructor builds one plain holder per row, whose fields run only
 * reads. When BaseResponseRelease reports a reply as ok, the matching row is deleted by codNota
 * and idspe, so a later run does not send it again. A reply that is not ok, or a failure on both
 * services, leaves the row for the next run.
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
import it.htg.holosdrivers.request.ConfirmSpeNotRequest;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadNote extends Thread{
	/**
	 * Every queued request carries this tag, so the queue can address this class's requests as one
	 * group.
	 */
	private static final String TAG					= ThreadNote.class.getSimpleName();
	private ArrayList<ThreadNote> listNotesManager;
	/**
	 * The field is static, so holders built from a Cursor, which never set it, still use the
	 * Context from the latest Context constructor; that constructor must run before any query or
	 * request here.
	 */
	private static Context context;

	/**
	 * Every use checks for null first, so while the dialog is unset, showing and dismissing are
	 * simply skipped.
	 */
	protected AlertDialog dialog = null;

	private HtgDbHelper helper;
	private String idSpe = "";
	private String deviceid = "";
	private String description = "";
	private String obbligatorio;
	private String codNota;
	private String rete = "";

	ThreadNote(Context co){
		context = co;
		helper = new HtgDbHelper(context);
	}

	/**
	 * Copies one notes row by column name. The holder's helper stays null and its list stays
	 * unset.
	 */
	ThreadNote(Cursor c){
		codNota = c.getString(c.getColumnIndex("codNota"));
		idSpe = c.getString(c.getColumnIndex("idspe"));
		deviceid = c.getString(c.getColumnIndex("deviceid"));
		obbligatorio = c.getString(c.getColumnIndex("obbligatorio"));
		description = c.getString(c.getColumnIndex("description"));
		rete = c.getString(c.getColumnIndex("rete"));
	}

	@Override
	public void run() {
		// The loop only enqueues requests, so notify wakes a thread waiting on this object once
		// all are queued, not once replies arrive.
		synchronized (this) {
			listNotesManager = getListNotes();
			// Each matching row gives one primary request; for example, three rows with rete
			// "true" queue three requests.
			for (int i = 0; i < listNotesManager.size(); i++) {
				doConfirmSpeNotRequest(listNotesManager.get(i).idSpe, listNotesManager.get(i).codNota, 
						listNotesManager.get(i).deviceid, listNotesManager.get(i).obbligatorio, listNotesManager.get(i).description);
			}
			notify();
		}
	}

	/**
	 * Replaces the list field on each call and fills it from the query. It returns an empty list
	 * when no row matches.
	 */
	public ArrayList<ThreadNote> getListNotes(){
		listNotesManager = new ArrayList<ThreadNote>();
		listNotesManager.clear();
		HtgDbHelper helper = new HtgDbHelper(context);

		SQLiteDatabase db = helper.getReadableDatabase();
		// The value "true" is compared as text, so only rows that store exactly that string are
		// picked.
		Cursor c = db.query("notes", new String[] { "*" }, "rete=?", new String[] { "true" }, null, null, null); 

		while(c.moveToNext()){
			listNotesManager.add(new ThreadNote(c));
		}
		c.close();
		db.close();
		return listNotesManager;		
	}

	/**
	 * Returns the number of rows removed, which is zero if no row has both this codNota and this
	 * idspe.
	 */
	public int delete(Context context, String cod, String idspe){
		String args[] = {cod, idspe};
		HtgDbHelper helper = new HtgDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int nRecords = db.delete("notes", "codNota=? and idspe=?", args);        
		db.close();
		return nRecords;
	}


	/**
	 * The arguments are captured by the listeners, so a late reply still acts on the right row.
	 */
	public void doConfirmSpeNotRequest(String idspe, String cod, String deviceid, String obligatorio, String description) {	
		if(dialog != null && !dialog.isShowing()){
			dialog.show();
		}

		final ConfirmSpeNotRequest req = ConfirmSpeNotRequest.buildRequest(context,
				SettingsManager.getInstance(context.getApplicationContext()).getWs(), idspe, cod, obligatorio,
				description, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						doConfirmSpeNotResponse(response, cod, idspe);
					}
				}, new Response.ErrorListener() {
					// The fallback request has the same fields and goes to getWs2; its own error
					// only dismisses the dialog, leaving the row in the table.
					@Override
					public void onErrorResponse(VolleyError error) {
						// retry once on the secondary web service
						ConfirmSpeNotRequest req2 = ConfirmSpeNotRequest.buildRequest(context, 
								SettingsManager.getInstance(context.getApplicationContext()).getWs2(), 
								idspe, cod, obligatorio, description, new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								doConfirmSpeNotResponse(response, cod, idspe);

							}
						}, new Response.ErrorListener(){

							@Override
							public void onErrorResponse(VolleyError error) {
								if(dialog != null && dialog.isShowing()){
									dialog.dismiss();  
								}
							}

						});


						req2.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1.0F));

						NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(req2, TAG);		
					}
				});		

		// The timeout setting is parsed as milliseconds and throws NumberFormatException if it is
		// not numeric; zero retries means one attempt per service.
		req.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1.0F));

		NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(req, TAG);		
	}


	/**
	 * Both listeners call this method, so a reply from either service is handled the same way.
	 */
	private void doConfirmSpeNotResponse(String response, String cod, String idspe) {

		BaseResponseRelease reqResp = new BaseResponseRelease(response);
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();  
		}
		if (reqResp.isOk()) {
			if(SettingsManager.getInstance(context).isChklog())
				Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadNote risposta OK ConfirmSpeNotResponse " + cod + "_" + idspe);

			// Runs only after an ok reply, so a failed send keeps the note queued.
			int nrighe = delete(context, cod, idspe);
			if(SettingsManager.getInstance(context).isChklog())
				Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadNote cancellazione OK ConfirmSpeNotResponse " + cod + "_" + idspe + ", n recpr cancellati = " + nrighe);


		}else{
			if(SettingsManager.getInstance(context).isChklog())
				Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadNote Server non connesso ConfirmSpeNotResponse " + cod + "_" + idspe);

		}
	}
}
