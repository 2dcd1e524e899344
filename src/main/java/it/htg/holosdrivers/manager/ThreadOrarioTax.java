/*
 * Sends pending ORARIOTAX rows, those whose rete column holds the text "false", through
 * ConfirmSpeTaxRequest, using the str_operationTax resource text as the note. A failure on the
 * primary service gets one fallback to the secondary service. Rows are read into holder objects
 * built by the Cursor constructor. The runner object, built by the Context constructor, queues one
 * request per holder. An ok reply sets rete to "true" for that speid instead of deleting the row,
 * so later queries skip it. Replies arrive through Volley listeners after run has queued the
 * requests.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.request.ConfirmSpeTaxRequest;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadOrarioTax extends Thread{
	private static final String TAG					= ThreadOrarioTax.class.getSimpleName();
	private ArrayList<ThreadOrarioTax> listorarioTaxManager;
	/**
	 * The field is static, so Cursor-built holders use the Context of the latest Context
	 * constructor, which must run first.
	 */
	private static Context context;

	protected AlertDialog dialog = null;

	private HtgDbHelper helper;
	private String speid = "";
	private String deviceid = "";
	private String orariomod = "";
	private String pulsante = "";
	private String telefono = "";
	private String abilitato = "";
	private String orariosrv = "";
	private String dataodierna = "";
	private String rete = "";
	/**
	 * Assigned only by the Context constructor, so run, which reads the note text through it,
	 * needs that object.
	 */
	private Resources res;

	ThreadOrarioTax(Context co){
		context = co;
		res = context.getResources();
		helper = new HtgDbHelper(context);
	}

	/**
	 * Fills one holder from the current cursor row by column name. helper and res are left null.
	 */
	ThreadOrarioTax(Cursor c){
		speid = c.getString(c.getColumnIndex("speid"));
		deviceid = c.getString(c.getColumnIndex("deviceid"));
		orariomod = c.getString(c.getColumnIndex("orariomod"));
		pulsante = c.getString(c.getColumnIndex("pulsante"));
		telefono = c.getString(c.getColumnIndex("telefono"));
		abilitato = c.getString(c.getColumnIndex("abilitato"));
		orariosrv = c.getString(c.getColumnIndex("orariosrv"));
		dataodierna = c.getString(c.getColumnIndex("dataodierna"));
		rete = c.getString(c.getColumnIndex("rete"));
	}

	@Override
	public void run() {
		// The monitor is held only while requests are queued; notify signals that all are queued,
		// not that replies have come in.
		synchronized (this) {
			listorarioTaxManager = getListOrariotax();
			for (int i = 0; i < listorarioTaxManager.size(); i++) {
				// Passes speid, orariomod, pulsante, telefono and the note text to the builder;
				// the other row values stay unused in the request.
				doSpeTaxRequest(listorarioTaxManager.get(i).speid, listorarioTaxManager.get(i).orariomod, 
						listorarioTaxManager.get(i).pulsante, listorarioTaxManager.get(i).telefono, 
						listorarioTaxManager.get(i).abilitato, listorarioTaxManager.get(i).orariosrv, res.getString(R.string.str_operationTax));
			}
			notify();
		}
	}

	/**
	 * Each call builds a new list from the query. No match gives an empty list, and run then sends
	 * nothing.
	 */
	public ArrayList<ThreadOrarioTax> getListOrariotax(){
		listorarioTaxManager = new ArrayList<ThreadOrarioTax>();
		listorarioTaxManager.clear();
		HtgDbHelper helper = new HtgDbHelper(context);

		SQLiteDatabase db = helper.getReadableDatabase();
		// The rete filter matches the stored text "false" exactly.
		Cursor c = db.query("ORARIOTAX", new String[] { "*" }, "rete=?", new String[] { "false" }, null, null, null); 

		while(c.moveToNext()){
			listorarioTaxManager.add(new ThreadOrarioTax(c));
		}
		c.close();
		db.close();
		return listorarioTaxManager;		
	}

	/**
	 * Deletes all ORARIOTAX rows with this speid; the count of removed rows is discarded.
	 */
	public void delete(String speid){
		String args[] = { speid };
		HtgDbHelper helper = new HtgDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("ORARIOTAX", "speid= ?", args);        
		db.close();
	} 

	/**
	 * Needs the helper set by the Context constructor. Only the runner has it, and the response
	 * listeners call this method on the runner.
	 */
	public int updateOrarioTaxRete(String spe) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("rete", "true");

		// Changes every row matching speid and returns how many changed; zero means the row was
		// already gone.
		int nRecords = db.update("ORARIOTAX", cv, "speid=?", new String[] { spe  });
		db.close();
		return nRecords;
	}


	public void doSpeTaxRequest(String spe, String ora, String pulsante, String tel, String abilitato, String orasrv, String note) {	

		final ConfirmSpeTaxRequest req = ConfirmSpeTaxRequest.buildRequest(context, 
						SettingsManager.getInstance(context.getApplicationContext()).getWs(), 
						spe , ora, pulsante, tel, note, new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								doConfirmSpeTaxResponse(response, spe);   
							}
						}, new Response.ErrorListener() {
							// Logs the error, then retries once on getWs2. A second error is only
							// logged, so the row stays pending.
							@Override
							public void onErrorResponse(VolleyError error) {
								DLog.e(TAG, "doSpeTaxRequest onErrorResponse error " + error );

								// retry once on the secondary web service
								ConfirmSpeTaxRequest req2 = ConfirmSpeTaxRequest.buildRequest(context, 
												SettingsManager.getInstance(context.getApplicationContext()).getWs2(), 
												spe , ora, pulsante, tel, note, new Response.Listener<String>() {
													@Override
													public void onResponse(String response) {
														doConfirmSpeTaxResponse(response, spe );   
													}
												}, new Response.ErrorListener() {

													@Override
													public void  onErrorResponse(VolleyError error) {
														DLog.e(TAG, "doSpeTaxRequest onErrorResponse error " + error );
													}
												});


								req2.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1.0F));

								NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(req2, TAG);								
							} });		


			// The timeout setting is read as milliseconds and must parse as an int. Zero retries
			// with a backoff of 1.0 gives each service exactly one try.
			req.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1.0F));

			NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(req, TAG);		
		}


		/**
		 * Handles replies from both the primary and the fallback service the same way, keyed by
		 * speid.
		 */
		public void doConfirmSpeTaxResponse(String response, String idspe) {

			BaseResponseRelease reqResp = new BaseResponseRelease(response);
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();  
			}
			// Any reply that is not ok leaves rete "false", so the row is resent on the next run.
			if (reqResp.isOk()) {
				if(SettingsManager.getInstance(context).isChklog())
					Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadOrarioTax risposta OK ConfirmSpeTaxResponse " + idspe);
				// Marking the row rather than deleting it keeps its data in ORARIOTAX while
				// excluding it from later sends.
				int nrighe = updateOrarioTaxRete(idspe);
				if(SettingsManager.getInstance(context).isChklog())
					Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadOrarioTax impostazione OK rete a true ConfirmSpeTaxResponse " + idspe + ", n record modificati con rete true = " + nrighe);

			}else{
				if(SettingsManager.getInstance(context).isChklog())
					Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ThreadOrarioTax Server non connesso ConfirmSpeTaxResponse " + idspe);
			}
		}
	}
