/*
 * Background thread that sends pending accessory confirmations to a web service and deletes each
 * row locally once the server accepts it. run reads every row of the accessories table whose rete
 * is "true", wraps each in a ThreadAccessories built from the cursor, and queues one request per
 * row through NetworkManager. A failed request is retried once against the secondary address from
 * getWs2. A response that parses as OK deletes the row by idacc and idspe and drops it from the
 * in-memory list. Replies arrive asynchronously, so run returns after queuing the requests, not
 * after they complete.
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
import it.htg.holosdrivers.request.ConfirmSpeAccRequest;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class ThreadAccessories extends Thread {

	private static final String TAG = ThreadAccessories.class.getSimpleName();
	/**
	 * Static so row objects built from a cursor share the context set by the context constructor;
	 * that constructor must run first.
	 */
	private static Context context;
    protected AlertDialog dialog = null;
    private String idacc = "";
    private String idspe = "";
    private String deviceid = "";
    private String quantita = "";
    private String descrizione = "";
    private String valoreSINO = "";
    private String rete = "";
    
	ThreadAccessories(Context context){
		ThreadAccessories.context = context;
		helper = new HtgDbHelper(context);
	}
	
	/**
	 * Row holder only: helper stays null and just the seven fields are filled.
	 */
	ThreadAccessories(Cursor st){
		this.idacc = st.getString(st.getColumnIndex("idacc"));
		this.idspe = st.getString(st.getColumnIndex("idspe"));
		this.deviceid = st.getString(st.getColumnIndex("deviceid"));
		this.quantita = st.getString(st.getColumnIndex("quantita"));
		this.descrizione = st.getString(st.getColumnIndex("descrizione"));
		this.valoreSINO = st.getString(st.getColumnIndex("valoreSINO"));
        this.rete = st.getString(st.getColumnIndex("rete"));
	}
	
	private HtgDbHelper helper;
	private ArrayList<ThreadAccessories> listAccessoriesManager;

    public void run() {
        // Holding the lock and calling notify at the end wakes a thread waiting on this object
        // once every request has been queued.
        synchronized(this) {
        	ArrayList<ThreadAccessories> list = getListAccessories();
        	for(int i=0; i< list.size(); i++){
        		doConfirmSpeAccRequest(
            			list.get(i).idacc, 
            			list.get(i).idspe, 
            			list.get(i).deviceid,
            			list.get(i).quantita,
            			list.get(i).descrizione,
            			list.get(i).valoreSINO
            		);
        	}
            notify();
        }
    }

    // get Accessories che hanno come valore rete = true
		public ArrayList<ThreadAccessories> getListAccessories(){
			// Kept in a field so doConfirmSpeAccResponse can remove confirmed entries from it.
			listAccessoriesManager = new ArrayList<ThreadAccessories>();
			listAccessoriesManager.clear();
			HtgDbHelper hDB = new HtgDbHelper(context);
			SQLiteDatabase db = hDB.getReadableDatabase();
			String [] columns = {"*"};		
			String selection = "rete=?";	 
			// rete is stored as the text "true", not as a boolean.
			String[] selectionArgs = { "true" };	
			Cursor cursor = db.query(
					"accessories", 	// TABELLA
					columns, 		// COLUMNS 
					selection,    	// COLUMNS PER WHERE
					selectionArgs,  // VALORI PER WHERE
					null,        	// don't group the rows
					null,         	// don't filter by row groups
					null         	// The sort order
			);	
			while(cursor.moveToNext()) {
				listAccessoriesManager.add(new ThreadAccessories(cursor));	
			}
			cursor.close();
			db.close();
			return listAccessoriesManager;
		}
		
	public void doConfirmSpeAccRequest(final String idacc, final String idspe, final String deviceid, final String quantita, final String descrizione, final String valoreSINO) {
		if (null != dialog){ if (!dialog.isShowing()) { dialog.show(); } }
		
		// First attempt goes to the primary address; the final parameters let each listener know
		// which row it answers for.
		ConfirmSpeAccRequest request = ConfirmSpeAccRequest.buildRequest(context, SettingsManager.getInstance(context.getApplicationContext()).getWs(), idspe, idacc, quantita, descrizione, valoreSINO, 
	        	new Response.Listener<String>() {
	                @Override
	                public void onResponse(String response) {
	                    doConfirmSpeAccResponse(response, idacc, idspe);
	                }
	            }, new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	// nuovo tentativo sul server secondario
	                	ConfirmSpeAccRequest request = ConfirmSpeAccRequest.buildRequest(context, SettingsManager.getInstance(context.getApplicationContext()).getWs2(), idspe, idacc, quantita, descrizione, valoreSINO, 
	    	            		 
	            	new Response.Listener<String>() {
	    	                @Override
	    	                public void onResponse(String response) {
	    	                	doConfirmSpeAccResponse(response, idacc, idspe);
	    	                }
	    	            }, new Response.ErrorListener() {
	    	                @Override
	    	                public void onErrorResponse(VolleyError error) {
	    	                	// Both addresses failed. The row keeps rete "true" in the table,
	    	                	// so a later run sends it again.
	    	                	if (null != dialog){ if (null != dialog){ if (dialog.isShowing()) { dialog.dismiss(); } } }
	    	                }
	    	            });
	    	            // The timeout setting is parsed as milliseconds, with 0 retries, so a
	    	            // timeout goes straight to the error listener. A non-numeric setting
	    	            // throws NumberFormatException.
	    	            request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1f));
	    	            NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
	                }
	    });
	    // Same policy for the primary request: one try each, then the secondary, then give up.
	    request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, 1f));
	    NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
	}
	
	// response per la conferma accessori postazioni
	private void doConfirmSpeAccResponse(String response, String idacc, String idspe) {
		int count;
		// isOk on the parsed reply decides whether the row is deleted or kept.
		BaseResponseRelease responseconfirm = new BaseResponseRelease(response);
		if (null != dialog){ if (dialog.isShowing()) { dialog.dismiss(); } }
		if (responseconfirm.isOk()) {
			if(SettingsManager.getInstance(context).isChklog()){
			   Utils.appendLog(context,Utils.getCurrentTimestamp()+" - "+"ThreadAcessories risposta OK AccResponse "+idacc+"_"+idspe);
			}
			// Deletes by both ids, so other rows for the same accessory under another spe are
			// kept.
			count = delete(context, idacc, idspe);
			if(SettingsManager.getInstance(context).isChklog()){
				Utils.appendLog(context,Utils.getCurrentTimestamp()+" - "+"ThreadAcessories cancellazione OK AccResponse "+idacc+"_"+idspe+", n record cancellati = "+count);
			}				
			
			if (listAccessoriesManager.stream().anyMatch(o -> o.idacc.equals(idacc))) {
				for(int i=0; i< listAccessoriesManager.size(); i++){
					// After a removal, i is decremented so the element that shifts into slot i is
					// checked too. With [A/1, A/1, B/2], removing index 0 moves i back to -1 and
					// then 0, which catches the second A/1.
					if(listAccessoriesManager.get(i).idacc.equalsIgnoreCase(idacc) && listAccessoriesManager.get(i).idspe.equals(idspe)){
						listAccessoriesManager.remove(i);
						i--;
					}
				}
			}
		} else {
			// On a non-OK reply the row stays in the table for the next run.
			if(SettingsManager.getInstance(context).isChklog()){
		 	   Utils.appendLog(context,Utils.getCurrentTimestamp()+" - "+"ThreadAcessories Server non connesso AccResponse "+idacc+"_"+idspe);
			}
		}	
	}
		
	public int delete(Context context, String idacc, String idspe)
	{
		String whereArgs[] = {
				idacc, idspe
			};		
		// Opens a new helper from the context argument rather than using the field, which is null
		// in row objects.
		SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
		int count = db.delete(
				"accessories", 
				"idacc= ? and idspe=?", 
				whereArgs
				);
		db.close();
		return count;
	}      

}
