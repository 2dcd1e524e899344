/*
 * Sends pending rows of the ORARIOPRECALL table, those whose rete column holds the text "false",
 * through ConfirmSpeTaxRequest, using the str_operationPreCall resource text as the note. If the
 * primary web service fails, the same request goes once to the secondary one. The Context
 * constructor builds the runner, and the Cursor constructor builds one holder per row for run to
 * read. On a reply that BaseResponseRelease reports as ok, the rows for that speid are not
 * deleted; their rete is set to "true", so the next query skips them. A reply that is not ok, or a
 * failure on both services, changes nothing and the row is sent again on a later run.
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

public class ThreadOrarioPreCall extends Thread{
	private static final String TAG					= ThreadOrarioPreCall.class.getSimpleName();
	private ArrayList<ThreadOrarioPreCall> listorarioPreCallManager;
	/**
	 * The field is static, so holders built from a Cursor share the Context from the latest
	 * Context constructor, which must run before any query or request.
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
	private String nvoltealert = "";
	private String rete = "";
	/**
	 * Set only by the Context constructor. run reads the note text through it, so run must be
	 * called on that object.
	 */
	private Resources res;

	ThreadOrarioPreCall(Context co){
		context = co;
		res = context.getResources();
		helper = new HtgDbHelper(context);
	}

	/**
	 * Reads every column by name into one holder. Its helper and res stay null, so it only carries
	 * values.
	 */
	ThreadOrarioPreCall(Cursor c){
		speid = c.getString(c.getColumnIndex("speid"));
		deviceid = c.getString(c.getColumnIndex("deviceid"));
		orariomod = c.getString(c.getColumnIndex("orariomod"));
		pulsante = c.getString(c.getColumnIndex("pulsante"));
		telefono = c.getString(c.getColumnIndex("telefono"));
		abilitato = c.getString(c.getColumnIndex("abilitato"));
		orariosrv = c.getString(c.getColumnIndex("orariosrv"));
		dataodierna = c.getString(c.getColumnIndex("dataodierna"));
		nvoltealert = c.getString(c.getColumnIndex("nvoltealert"));
		rete = c.getString(c.getColumnIndex("rete"));

	}

	@Override
	public void run() {
		// notify wakes waiters on this object after all requests are queued; replies may still be
		// pending.
		synchronized (this) {
			listorarioPreCallManager = getListOrarioPreCall();
			for (int i = 0; i < listorarioPreCallManager.size(); i++) {
				// Only speid, orariomod, pulsante and telefono from the row, plus the note text,
				// reach the request builder.
				doSpePreCallRequest(listorarioPreCallManager.get(i).speid, listorarioPreCallManager.get(i).orariomod, 
						listorarioPreCallManager.get(i).pulsante, listorarioPreCallManager.get(i).telefono, 
						listorarioPreCallManager.get(i).abilitato, listorarioPreCallManager.get(i).orariosrv, res.getString(R.string.str_operationPreCall));
			}
			notify();
		}
	}

	/**
	 * Rebuilds the list on each call and returns it empty when no row has rete "false".
	 */
	public ArrayList<ThreadOrarioPreCall> getListOrarioPreCall(){
		listorarioPreCallManager = new ArrayList<ThreadOrarioPreCall>();
		listorarioPreCallManager.clear();
		HtgDbHelper helper = new HtgDbHelper(context);

		SQLiteDatabase db = helper.getReadableDatabase();
		// rete is stored as text, so "false" is matched as a string and not as a boolean.
		Cursor c = db.query("ORARIOPRECALL", new String[] { "*" }, "rete=?", new String[] { "false" }, null, null, null); 

		while(c.moveToNext()){
			listorarioPreCallManager.add(new ThreadOrarioPreCall(c));
		}
		c.close();
		db.close();
		return listorarioPreCallManager;		
	}

	/**
	 * Removes every ORARIOPRECALL row with this speid and discards the count of removed rows.
	 */
	public void delete(String speid){
		String args[] = { speid };
		HtgDbHelper helper = new HtgDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("ORARIOPRECALL", "speid= ?", args);        
		db.close();
	} 

	/**
	 * Uses the helper from the Context constructor, so it works only on the runner object; the
	 * response listeners call it on that object. It returns the count of rows updated for this
	 * speid.
	 */
	public int updateOrarioPreCallRete(String spe) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("rete", "true");

		// The update touches every row with this speid; for example, two pending rows for one
		// speid both become "true" after one ok reply.
		int nRecords = db.update("ORARIOPRECALL", cv, "speid=?", new String[] { spe  });
		db.close();
		return nRecords;
	}


	public void doSpePreCallRequest(String spe, String ora, String pulsante, String tel, String abilitato, String orasrv, String note) {	

		final ConfirmSpeTaxRequest req = ConfirmSpeTaxRequest.buildRequest(context, 
					SettingsManager.getInstance(context.getApplicationContext()).getWs(), 
					spe , ora, pulsante, tel, note, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							doConfirmSpePreCallResponse(response, spe);   
						}
					}, new Response.ErrorListener() {
						// The error is logged and a single fallback to getWs2 is made. A failure
						// there is only logged, so the row keeps rete "false".
						@Override
						public void onErrorResponse(VolleyError error) {
							DLog.e(TAG, "doSpePreCallRequest onErrorResponse error " + error );

							// retry once on the secondary web service
							ConfirmSpeTaxRequest req2 = ConfirmSpeTaxRequest.buildRequest(context, 
									SettingsManager.getInstance(context.getApplicationContext()).getWs2(), 
									spe , ora, pulsante, tel, note, new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											doConfirmSpePreCallResponse(response, spe);   
										}
									}, new Response.ErrorListener() {

										@Override
										public void  onErrorResponse(VolleyError error) {
											DLog.e(TAG, "doSpePreCallRequest onErrorResponse error " + error );
										}
									});


							req2.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1.0F));

							NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(req2, TAG);								
						} });		


		// The timeout setting is parsed as milliseconds, which throws if the value is not numeric.
		// With zero retries and a backoff of 1.0, each service gets one attempt.
		req.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1.0F));

		NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(req, TAG);		
	}


	/**
	 * The dialog is dismissed before the reply is checked, so it closes whether or not the reply
	 * is ok.
	 */
	public void doConfirmSpePreCallResponse(String response, String idspe) {
		BaseResponseRelease reqResp = new BaseResponseRelease(response);
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();  
		}
		// Only an ok reply marks the row as sent; any other reply leaves rete "false" for a later
		// run.
		if (reqResp.isOk()) {
			if (SettingsManager.getInstance(context).isChklog())
				Utils.appendLog(context,"risposta OK doConfirmSpePreCallResponse " + idspe +"-"+Utils.getCurrentTimestamp());
			// The log line records the count, so zero shows that no row had this speid when the
			// reply arrived.
			int nrighe = updateOrarioPreCallRete(idspe);
			if (SettingsManager.getInstance(context).isChklog())
				Utils.appendLog(context,"impostazione OK rete a true doConfirmSpePreCallResponse " + idspe + ", n record modificati con rete true = " + nrighe +"-"+Utils.getCurrentTimestamp());

		}else{
			if (SettingsManager.getInstance(context).isChklog())
				Utils.appendLog(context,"Server non connesso doConfirmSpePreCallResponse " + idspe +"-"+Utils.getCurrentTimestamp());

		}
	}
}
