/*
 * Stores per-shipment state in the multibolla table of the local SQLite database, with rows keyed
 * by speuniqueid and speid and text columns rispostaAcc, checkspe, resultDeliver, dataodierna and
 * foto. Callers save, flag, count, list and delete these rows through one shared instance from
 * getInstance, whose Context, Resources and HtgDbHelper back the queries. The first Context passed
 * in is kept in a static field. The private Cursor constructor builds row objects for
 * getListAccConfirm that hold one row's columns and no helper or resources. Each count method has
 * a matching list method with the same filter, so a count equals the size of the list built from
 * the same data.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class MultibollaManager {

	public static final String TABLE_NAME = "multibolla";

	private static final String TAG = "MultibollaManager";

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MultibollaManager instance;

	/**
	 * Static, so the singleton and every row object share it. It is set only when the singleton is
	 * built, and later getInstance calls ignore their Context.
	 */
	private static Context context;

	/**
	 * Each getListSpeMultibolla call replaces it with a new list and returns that same reference.
	 */
	ArrayList<String> listSpeMultibollaManager;

	/**
	 * On row objects this holds the speuniqueid column; on the singleton it stays empty.
	 */
	public String speuniqueid = "";

    private String speid = "";

	private String rispostaAcc = "";

	private String checkspe = "";

	private String resultDeliver = "";

	private String dataodierna = "";

	private String foto = "";

	private HtgDbHelper helper;
	private Resources res;

	protected AlertDialog dialog = null;

	private MultibollaManager(Context ctx){
		context = ctx;
		this.res = context.getResources();
		helper = new HtgDbHelper(ctx);

	}

	/**
	 * Copies one row's seven columns by name from the cursor's current position. helper and res
	 * stay null here, so row objects hold values only and must not run methods that use helper or
	 * res.
	 */
	private MultibollaManager(Cursor c) {
		this.speuniqueid= c.getString(c.getColumnIndex("speuniqueid"));
		this.speid= c.getString(c.getColumnIndex("speid"));
		this.rispostaAcc = c.getString(c.getColumnIndex("rispostaAcc"));
		this.checkspe = c.getString(c.getColumnIndex("checkspe"));
		this.resultDeliver = c.getString(c.getColumnIndex("resultDeliver"));
		this.dataodierna = c.getString(c.getColumnIndex("dataodierna"));
		this.foto = c.getString(c.getColumnIndex("foto"));
	}


	/**
	 * The synchronized lock makes concurrent first calls build a single instance.
	 */
	public static synchronized MultibollaManager getInstance(Context ctx){
		if (instance == null)
			instance = new MultibollaManager(ctx);

		return instance;
	}
    //preparazione
	//l'oggetto cv sarà pronto per fare un update o un insert
	private ContentValues getSetSpeMultibollaValues(String speKey, String speUniq, String rispostaAcc, String checkspe, String resultDeliver, String dataora, String fotoTrue){
		ContentValues cv = new ContentValues();
		// speKey fills speuniqueid and speUniq fills speid. saveSpeMultibolla passes its arguments
		// in this same order, so the key pair is written and queried the same way.
		cv.put("speuniqueid", speKey);
		cv.put("speid", speUniq);
		cv.put("rispostaAcc", rispostaAcc);
		cv.put("checkspe", checkspe);
		cv.put("resultDeliver", resultDeliver);
		cv.put("dataodierna", dataora);
		cv.put("foto", fotoTrue);
		return cv;
	}


	/**
	 * Sets foto to the text "true" on every row with this speid, whatever its speuniqueid, and
	 * returns how many rows changed. It returns 0 when no row has that speid.
	 */
	public int updateFoto(String speId){

		String whereClause = "speid=?";
		String[] whereArgs = new String[] {speId};
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("foto", "true");
		return db.update(TABLE_NAME, cv, whereClause, whereArgs);
	}


	/**
	 * Returns speuniqueid from every row in cursor order. A speuniqueid saved with several speid
	 * values appears once per row, so the list can hold duplicates. An empty table gives an empty
	 * list.
	 */
	public ArrayList<String> getListSpeMultibolla() {
		 listSpeMultibollaManager = new ArrayList< String >();
	listSpeMultibollaManager.clear();
	String tableMultibolla = "multibolla";
	   HtgDbHelper helperDbRead = new HtgDbHelper(context);
		SQLiteDatabase db = helperDbRead.getReadableDatabase();
		Cursor cursorSpe = db.query(tableMultibolla, new String[] { "*" },
				null, null, null, null, null);
		while(cursorSpe.moveToNext()){
			// The local named speid holds the speuniqueid column, not speid.
			String speid = cursorSpe.getString(cursorSpe.getColumnIndex("speuniqueid"));
			listSpeMultibollaManager.add(speid);
		}
		cursorSpe.close();
		db.close();
		return listSpeMultibollaManager;
	}


	/**
	 * Upsert on the pair speuniqueid and speid. A new speid under a known speuniqueid inserts an
	 * extra row.
	 */
	public void saveSpeMultibolla(String speKey, String speUniq, String rispostaAcc, String checkspe, String resultDeliver, String dataora, String fotoTrue){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = getSetSpeMultibollaValues(speKey, speUniq, rispostaAcc, checkspe,resultDeliver,dataora,fotoTrue);
		String speTrue = "speuniqueid=? and speid=? ";
		String[] whereArgsTrue = new String[]{speKey,speUniq};
		// Only the number of rows matching both key columns is used, to choose between insert and
		// update.
		Cursor cursorSpe = db.query(TABLE_NAME, new String[] { "*" },speTrue,whereArgsTrue, null, null, null);
		long numRecord = cursorSpe.getCount();
		cursorSpe.close();
  		if(numRecord==0){
  			db.insert(TABLE_NAME, null, cv);
		}else{
			// Overwrites all seven columns of the matching row with the new values.
			db.update(TABLE_NAME, cv, speTrue, whereArgsTrue);
		}
		db.close();
	}

	/**
	 * Writes the str_si resource text into rispostaAcc and the str_no text into checkspe on every
	 * row of the shipment, and returns the row count. The stored values come from resources, so
	 * later filters on these columns match only if they pass the same resource strings.
	 */
	public int updateRispostaAccMultibolla(String speUniqueId){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("rispostaAcc", res.getString(R.string.str_si));
		cv.put("checkspe", res.getString(R.string.str_no));
		String whereClause = "speuniqueid=?";
		String[] whereArgs = new String[] {speUniqueId};
		return db.update(TABLE_NAME, cv, whereClause, whereArgs);
		
	} 
	
	/**
	 * Counts the rows under this speuniqueid, which is the number of speid values saved for it. It
	 * returns 0 for an unknown key.
	 */
	public long findSpeMultibolla(String speUniqueId){
		SQLiteDatabase db = helper.getWritableDatabase();
		String selection = "speuniqueid=? ";
		String[] selectionArgs = new String[] {speUniqueId};
		Cursor cr = db.query(TABLE_NAME, new String[] { "*" },selection,selectionArgs,null,null,null);
		long count = cr.getCount();
		cr.close();
		return count;
	}

	/**
	 * Reads resultDeliver as an int from each matching row and keeps only the last one in cursor
	 * order. For example, rows holding 1 and then 2 give 2. It returns 0 when no row matches.
	 */
	public int findSpeMultibollaDeliver(String speUniqueId){
		SQLiteDatabase db = helper.getWritableDatabase();
		String checkAppDeliver = "speuniqueid=? ";
		String[] appDeliverArgs = new String[] {speUniqueId};
		Cursor cr = db.query(TABLE_NAME, new String[] { "*" },checkAppDeliver,appDeliverArgs, null, null, null);
		int resutlTypeCheck = 0;
		// dal database prendo il valore della consegna.
		while(cr.moveToNext()) {
			int resultDeliver = cr.getInt(cr.getColumnIndex("resultDeliver"));
			resutlTypeCheck = resultDeliver;	
		}
		
		cr.close();
		return resutlTypeCheck;
	} 	
	
	
	/**
	 * Counts matches across the whole table, not per shipment.
	 */
	public long findSpeCheck(String type){
		SQLiteDatabase db = helper.getWritableDatabase();
		String checkSpe = "checkspe=? ";
		String[] appCheckSpe = new String[] {type};
		Cursor cr = db.query(TABLE_NAME, new String[] { "*" }, checkSpe, appCheckSpe, null, null, null);
		long count = cr.getCount();
		cr.close();
		return count;
	}
	
	public long findSpeCheckBySpeUnique(String uniqueID,String type){
		SQLiteDatabase db = helper.getWritableDatabase();
		String TrovaSpe = "speuniqueid=? and checkspe=? ";
		String[] appTrovaSpe = new String[]{uniqueID,type};
		Cursor cr = db.query(TABLE_NAME, new String[] { "*" }, TrovaSpe, appTrovaSpe, null, null, null);
		long count = cr.getCount();
		cr.close();
		return count;
	}
	
	/**
	 * Counts rows where all four columns equal the given texts exactly.
	 */
	public long findSpeMultibollaCheck(String speUniq, String rispostaAcc, String checkspe, String resultDeliver){
		SQLiteDatabase db = helper.getWritableDatabase();
		String privCham = "speuniqueid=? and rispostaAcc=? and checkspe=? and resultDeliver=?";
		String[] privChamArgs = new String[] {speUniq,rispostaAcc,checkspe,resultDeliver};
		Cursor cr = db.query(TABLE_NAME, new String[] { "*" }, privCham, privChamArgs, null, null, null);
		long count = cr.getCount();
		cr.close();
		return count;
	}	

	public long findSpeMultibollaFoto(String speUniq, String foto, String resultDeliver){
		SQLiteDatabase db = helper.getWritableDatabase();
		String privCham = "speuniqueid=? and foto=? and resultDeliver=?";
		String[] privChamArgs = new String[] {speUniq,foto,resultDeliver};
		Cursor cr = db.query(TABLE_NAME, new String[] { "*" }, privCham, privChamArgs, null, null, null);
		long count = cr.getCount();
		cr.close();
		return count;
	}

	/**
	 * Uses the same filter as getListAccConfirm, so the result equals that list's size over the
	 * same data.
	 */
	public long findNotAccConfirm(String rispostaAcc, String checkType){
		SQLiteDatabase db = helper.getWritableDatabase();
		String accSpeConfirm = "rispostaAcc=? and checkspe=? ";
		String[] accSpeConfirmArgs = new String[] {rispostaAcc,checkType};
		Cursor cr = db.query(TABLE_NAME, new String[] { "*" },accSpeConfirm, accSpeConfirmArgs,
				       null, null, null);
		long count = cr.getCount();
		cr.close();
		return count;
	}

    //funzione che fa il riempimento dei dati in questa lista
	public ArrayList<MultibollaManager> getListAccConfirm(String rispostaAcc, String checkType){
		ArrayList<MultibollaManager> listSpe = new ArrayList<MultibollaManager>();
		listSpe.clear();
		// This local helper shadows the field. Its database is closed after reading, and the
		// shared helper is left untouched.
		HtgDbHelper helper = new HtgDbHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String selection = "rispostaAcc=? and checkspe=? ";
		String[] selectionArgs = new String[] {rispostaAcc,checkType};
		Cursor cTracks = db.query(TABLE_NAME, new String[] { "*" },selection,selectionArgs,null,null,null);

		while(cTracks.moveToNext()) {
			// Each row object copies the row's columns. Callers read speid through getSpeid and
			// speuniqueid through the public field.
			MultibollaManager track = new MultibollaManager(cTracks);
			listSpe.add(track);
		}
		cTracks.close();
		db.close();
		return listSpe;
	}


	/**
	 * Uses the same filter as findMultibollaFotoIsTrueList, so the count equals that list's size.
	 */
	public long findMultibollaFotoIsTrue(String fotoTrue, String dataAttuale, String resultDeliver){

		SQLiteDatabase db = helper.getWritableDatabase();
		String risposta = "foto=? and dataodierna=? and resultDeliver=?";
		String[] rispostaArgs = new String[] {fotoTrue, dataAttuale, resultDeliver};
		Cursor cr = db.query(TABLE_NAME, new String[] { "*" },risposta, rispostaArgs, null, null, null);
		long count = cr.getCount();
		cr.close();
		return count;
	}


	//funzione che fa il riempimento dei dati in questa lista
	public ArrayList<String> findMultibollaFotoIsTrueList(String fotoTrue, String dataAttuale, String resultDeliver){

		ArrayList<String> listSpe = new ArrayList<String>();
		listSpe.clear();
		HtgDbHelper helper = new HtgDbHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String selection = "foto=? and dataodierna=? and resultDeliver=?";
		String[] selectionArgs = new String[] {fotoTrue, dataAttuale, resultDeliver};
		Cursor cTracks = db.query(TABLE_NAME, new String[] { "*" },selection,selectionArgs,null,null,null);

		while(cTracks.moveToNext()) {
			// Collects speid values, unlike getListSpeMultibolla, which collects speuniqueid.
			String speid = cTracks.getString(cTracks.getColumnIndex("speid"));
			listSpe.add(speid);
		}
		cTracks.close();
		db.close();
		return listSpe;
	}


	public long getRecordsCount() {
		HtgDbHelper helper = new HtgDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Counts every row, with no filter.
		long numRecords = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
		db.close();
		return numRecords;
	}

	/**
	 * Uses the ctx argument instead of the stored context. It removes every speid row of the
	 * shipment and returns how many were deleted.
	 */
	public int delete(Context ctx, String speuniqueid) {
		String whereClause = "speuniqueid=? ";
		String[] whereArgs = new String[] {speuniqueid};
		HtgDbHelper helper = new HtgDbHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		int n = db.delete(TABLE_NAME, whereClause, whereArgs);
		db.close();
		return n;
		
	}

	/**
	 * Keeps only rows whose dataodierna equals dataAttuale. Under SQL rules, a row with NULL
	 * dataodierna does not match != and so stays.
	 */
	public int deleteOldDate(String dataAttuale) {
		String whereClause = "dataodierna!=? ";
		String[] whereArgs = new String[] {dataAttuale};
		HtgDbHelper helper = new HtgDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int n = db.delete(TABLE_NAME, whereClause, whereArgs);
		db.close();
		return n;
	}

	/**
	 * Deletes rows whose foto equals the argument text exactly and returns the count.
	 */
	public int deleteSpeFotoFalse(String foto) {
		String whereClause = "foto=? ";
		String[] whereArgs = new String[] {foto};
		HtgDbHelper helper = new HtgDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int n = db.delete(TABLE_NAME, whereClause, whereArgs);
		db.close();
		return n;
	}


	/**
	 * Writes each row to the app log when the chklog setting is on; otherwise it only walks the
	 * cursor.
	 */
	public void listRowdb(){
		HtgDbHelper helperDbRead = new HtgDbHelper(context);
		SQLiteDatabase db = helperDbRead.getReadableDatabase();
		Cursor cursorSpe = db.query(TABLE_NAME, new String[] { "*" },null,null,null,null,null);
		while(cursorSpe.moveToNext()) {
   			     // Reads by column position 1 to 7, which relies on the table's column order
   			     // matching these seven fields. Position 0 is not read.
   			     String speuniqueid=cursorSpe.getString(1);
   			     String speid=cursorSpe.getString(2);
			     String rispostaAcc=cursorSpe.getString(3);
                 String checkspe=cursorSpe.getString(4);
			     String resultDeliver=cursorSpe.getString(5);
			     String dataodierna=cursorSpe.getString(6);
			     String foto=cursorSpe.getString(7);
			     SettingsManager settingsManager= SettingsManager.getInstance(context.getApplicationContext());
                 if(settingsManager.isChklog()){
                         // Each log line ends with the total row count of the table.
                         Utils.appendLog(context,Utils.getCurrentTimestamp() + " - MultibollaManager: Record presenti a db tabella multibolla: speuniqueid="+speuniqueid+", speid="+speid+", rispostaAcc="+rispostaAcc+", checkspe="
                                                     +checkspe+", resultDeliver="+resultDeliver+", data="+dataodierna+", foto="+foto+"-"+cursorSpe.getCount());}
		  }
		cursorSpe.close();
		db.close();

	}	
	
	/**
	 * On the singleton this returns the empty initial value; on row objects it returns the row's
	 * speid.
	 */
	public String getSpeid() {
		return speid;
	}


}
