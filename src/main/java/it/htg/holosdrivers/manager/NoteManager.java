/*
 * Manages the notes table: it upserts notes keyed by codNota and idspe, sets rete to "true" for a
 * shipment's notes, checks whether any note still has rete "false", logs the rows and deletes
 * notes by rete value. One shared instance from getInstance keeps the first Context in a static
 * field along with an HtgDbHelper. Several methods open a separate helper of their own instead.
 * write_notes runs a ThreadNote and waits for it to finish.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.utils.Utils;

public class NoteManager {

	public static final String TABLE_NAME = "notes";	
	
	private static final String TAG = "NoteManager";

	private static NoteManager instance;
	/**
	 * Static and set only when the singleton is built, so later getInstance calls ignore their
	 * Context.
	 */
	private static Context context;
    private String codNota;
    private String obbligatorio;
    protected AlertDialog dialog = null;

	private String idSpe = "";
	private String deviceid = "";
	private String description = "";
	private String rete = "";
	
	private HtgDbHelper helper;
	
	private NoteManager(Context ctx){
		context = ctx;     
		helper = new HtgDbHelper(ctx);
	}
	
	public static synchronized NoteManager getInstance(Context ctx){
		if(instance == null)
			instance = new NoteManager(ctx);

		return instance;
	}

	/**
	 * Starts ThreadNote on a new thread and then waits for it, so the caller gains no concurrency
	 * and resumes only after that thread ends.
	 */
	public void write_notes(){

		ThreadNote wNotes = new ThreadNote(context);
		wNotes.start();
		// Blocks the caller until wNotes has ended. An interrupt only prints the trace and returns.
		synchronized(wNotes){
			try{
				wNotes.join();
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
		}

	}	
	
	
	/**
	 * Returns false as soon as a row's rete equals "false" in any letter case, and true otherwise,
	 * including for an empty table. count_1 takes the cursor's total row count, which is above
	 * zero whenever a row is read, so the test comes down to the rete match.
	 */
	public boolean listRete(){
		HtgDbHelper helperDb = new HtgDbHelper(context);
		SQLiteDatabase db = helperDb.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, new String[] { "*" },null,null,null,null,null);
		while(cursor.moveToNext()){
			int count_1;
			String rete = cursor.getString(cursor.getColumnIndex("rete"));
			count_1 = (rete.equalsIgnoreCase("false") ? cursor.getCount() : 0);
			if(count_1 > 0){
				cursor.close();
				helperDb.close();
				return false;
			}


		}
		cursor.close();
		helperDb.close();
		return  true;
	}
	
	/**
	 * id_driver fills the deviceid column, and double quotes in description are turned into single
	 * quotes before storage.
	 */
	private ContentValues getNoteValues(String codNota, String idSpe, String id_driver, String obbligatorio, String description, String rete) {
		ContentValues cv = new ContentValues();
		cv.put("codNota", codNota);
		cv.put("idspe", idSpe);
		cv.put("deviceid", id_driver);
		cv.put("obbligatorio", obbligatorio);
		cv.put("description", description.replace("\"" , "'"));
		cv.put("rete", rete);		
		return cv;
	}

	/**
	 * Despite the parameter name, this matches the idspe column. It sets rete to "true" on every
	 * note of that shipment and returns the rows changed.
	 */
	public int updateRete(String speUniqueId){
		String whereClause = "idspe=?";
		String[] whereArgs = new String[] {speUniqueId};
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("rete", "true");		
		return db.update(TABLE_NAME, cv, whereClause, whereArgs);
	}	
	
	/**
	 * Counts all rows and, when there are any, also logs them through listRowdb.
	 */
	public long getRecordsCount() {
		SQLiteDatabase db = helper.getReadableDatabase();
		long numRecords = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
		db.close();
		if(numRecords>0){
			listRowdb();			
		}		
		return numRecords;
	}
	
	public void listRowdb(){

		HtgDbHelper helperDb = new HtgDbHelper(context);
		SQLiteDatabase db = helperDb.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, new String[] { "*" },null,null,null,null,null);
        while(cursor.moveToNext()) {
   			     // Reads by column position 1 to 6, which relies on the table's column order
   			     // matching these six fields.
   			     String codNota=cursor.getString(1);
   			     String id_Spe=cursor.getString(2);
   			     String deviceID=cursor.getString(3);
			     String obblogatorio=cursor.getString(4);
			     String descrizione=cursor.getString(5);
			     String rete=cursor.getString(6);
			     SettingsManager settingsManager= SettingsManager.getInstance(context.getApplicationContext());
                if(settingsManager.isChklog()){
                    Utils.appendLog(context,Utils.getCurrentTimestamp() + " - Record presenti a db tabella note: codNota="+codNota+", idspe="+id_Spe+", deviceid="+deviceID+", obbligatorio="+obblogatorio+", description="+descrizione+", rete="+rete+"-"+cursor.getCount());}

		}
		cursor.close();
		helperDb.close();
			
	}	
	
	/**
	 * Logs the call when chklog is on, then upserts on the pair codNota and idspe.
	 */
	public void saveNote(String codNota, String idSpe, String id_driver, String obbligatorio, String description, String rete){
		SettingsManager settingsManager= SettingsManager.getInstance(context.getApplicationContext());
		if(settingsManager.isChklog()){
			Utils.appendLog(context,Utils.getCurrentTimestamp() + " - saveNote: codNota= " +codNota + "_idSpe= "+idSpe + "_deviceid= "+id_driver+"_obbligatorio= "+obbligatorio + "_descrizione= "+description + "_rete= "+rete);}
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = getNoteValues(codNota, idSpe, id_driver, obbligatorio, description, rete);
		String clause = "codNota=? and idspe=?";	
		String[] whereArgs = new String[]{codNota,idSpe};
		String whereRete = "idspe=? and codNota=?";
		String[] whereReteArgs = new String[] { idSpe, codNota };
		// Checks the same key pair as clause, with the two conditions in the opposite order, so
		// the lookup and the update match the same rows.
		Cursor cNotes = db.query(TABLE_NAME, new String[] { "*" }, whereRete, whereReteArgs, null, null, null);
		long numRecord = cNotes.getCount();
		cNotes.close();
		if(numRecord>0){
			// Replaces all six columns, including rete, so re-saving a note can set its rete back
			// to the value passed in.
			db.update(TABLE_NAME, cv, clause, whereArgs);
		}else{
			db.insert(TABLE_NAME, null, cv);
		}			
		db.close();
	}
	
	/**
	 * Uses the ctx argument instead of the stored context. It deletes every note whose rete equals
	 * the given text and returns the count.
	 */
	public int deleteNotesConfirmFalse(Context ctx, String rete) {
		String whereClause = "rete= ?";		
		String[] whereArgs = new String[] {rete};
		HtgDbHelper helper = new HtgDbHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		int n = db.delete(TABLE_NAME, whereClause, whereArgs);
		db.close();
		return n;
		
	}	
	
	public String getDeviceid() {
		return deviceid;
	}

	public String getIdSpe() {
		return idSpe;
	}
	
	public String getCodNota() {
		return codNota;
	}
	
	public String getObbligatorio() {
		return obbligatorio;
	}
	
	public String getDescription() {
		return description;
	}
}
