/*
 * Keeps a local SQLite table, ORARIOPRECALL, whose rows are looked up by speid and hold ten text
 * columns, including the flags abilitato and rete stored as "true" or "false". Callers get the
 * shared object through getInstance, whose private constructor stores the static context and the
 * HtgDbHelper that most queries use; a few methods open their own HtgDbHelper from that static
 * context instead. saveOrarioPreCall updates or inserts one shipment's row. The update methods
 * switch the flags, the delete methods prune rows, and getRecordsCount and listRowdb write the
 * table's contents to the app log when logging is on.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.model.OrarioPreCall;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class OrarioPreCallManager {
	
	private static OrarioPreCallManager instance;
	private static final String TAG = "OrarioPreCallManager";
	private HtgDbHelper helper;
	
	/**
	 * Set only when the private constructor runs, which happens once, so later getInstance calls
	 * with another context don't replace it; the thread start, the separate helpers and the log
	 * calls all depend on it.
	 */
	private static Context context;

	protected AlertDialog dialog = null;

	/**
	 * These ten fields are filled only by the Cursor constructor; the singleton keeps them at
	 * their empty defaults.
	 */
	public String speid = "";
	private String deviceid = "";
	private String orariomod = "";
	private String pulsante = "";
	private String telefono = "";
	private String abilitato = "";
	private String orariosrv = "";
	private String dataodierna = "";
	private String nvoltealert="";
	private String rete="";

	private OrarioPreCallManager(Context context) {
		OrarioPreCallManager.context = context;
		helper = new HtgDbHelper(context);
	}

	/**
	 * Copies the cursor's current row by column name, so the cursor must already sit on a row and
	 * must contain all ten columns. A missing column gives index -1 and getString then fails. This
	 * constructor leaves helper null, so the database methods need the object from getInstance.
	 */
	OrarioPreCallManager(Cursor cur) {
        
        speid = cur.getString(cur.getColumnIndex("speid"));
        deviceid = cur.getString(cur.getColumnIndex("deviceid"));
        orariomod = cur.getString(cur.getColumnIndex("orariomod"));
        pulsante = cur.getString(cur.getColumnIndex("pulsante"));
        telefono = cur.getString(cur.getColumnIndex("telefono"));
        abilitato = cur.getString(cur.getColumnIndex("abilitato"));
        orariosrv= cur.getString(cur.getColumnIndex("orariosrv"));
        dataodierna= cur.getString(cur.getColumnIndex("dataodierna"));
        nvoltealert= cur.getString(cur.getColumnIndex("nvoltealert"));
        rete= cur.getString(cur.getColumnIndex("rete"));

	}

	/**
	 * Synchronized so two threads can't both see instance as null and build two objects; ctx is
	 * used only on the first call.
	 */
	public static synchronized OrarioPreCallManager getInstance(Context ctx) {

		if (instance == null) {
			instance = new OrarioPreCallManager(ctx);
		}

		return instance;
	}
	
	/**
	 * Builds the same ten-column set that addOrarioPreCall and updateOrarioPreCall build from an
	 * OrarioPreCall object, here from plain strings for saveOrarioPreCall.
	 */
	private ContentValues getOrarioPreCallValues(String _speid, String _deviceid, String _orariomod, String _pulsante, String _telefono , String _abilitato,  String _orariosrv,String _dataodierna, String _nvoltealert,String _rete) {

		ContentValues initialValues = new ContentValues();

		initialValues.put("speid", _speid);
		initialValues.put("deviceid", _deviceid);
		initialValues.put("orariomod", _orariomod);
		initialValues.put("pulsante", _pulsante);
		initialValues.put("telefono", _telefono);
		initialValues.put("abilitato", _abilitato);
		initialValues.put("orariosrv", _orariosrv);
		initialValues.put("dataodierna", _dataodierna);
		initialValues.put("nvoltealert", _nvoltealert);
		initialValues.put("rete", _rete);

		return initialValues;
	}
	
	/**
	 * Blocks the caller until the thread ends. An interrupt only prints the stack trace and then returns.
	 */
	public void write_orarioPreCall(){
		// Because join follows start directly, the thread's work runs synchronously for the
		// caller; called from the main thread, the UI waits for the whole run.
		ThreadOrarioPreCall tOrariModifica = new ThreadOrarioPreCall(context);
		tOrariModifica.start();

		synchronized (tOrariModifica) {
			try {
				tOrariModifica.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Inserts without first looking for the speid, so calling it twice for one shipment leaves two
	 * rows; saveOrarioPreCall is the variant that updates an existing row. insert returns -1 on
	 * failure, and that value is what gets logged.
	 */
	public void addOrarioPreCall(OrarioPreCall orarioPreCall) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("speid", orarioPreCall.getSpeId() );
		values.put("deviceid", orarioPreCall.getDeviceId());
		values.put("orariomod", orarioPreCall.getOrarioMod());
		values.put("pulsante", orarioPreCall.getPulsante());
		values.put("telefono", orarioPreCall.getTelefono());
		values.put("abilitato", orarioPreCall.getAbilitato());
		values.put("orariosrv", orarioPreCall.getOrariosrv());
		values.put("dataodierna", orarioPreCall.getDataOdierna());
		values.put("nvoltealert", orarioPreCall.getNvoltealert());
		values.put("rete", orarioPreCall.getRete());
		long id = db.insert("ORARIOPRECALL", null, values);
		DLog.d("addOrarioPreCall :" + orarioPreCall.getSpeId()+"-" + orarioPreCall.getOrarioMod()+"-"+id);
		db.close();
	}
	
	/**
	 * Gives "" when speid has no row. The DESC order makes the first row the one with the
	 * greatest orariomod. Because the column holds strings, the comparison is textual.
	 */
	public String getOrarioPreCallMod(String speid) {
		String orariomod = "";
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] columns = new String[] { "orariomod" };
		String selection = "speid=?";
		String[] selectionArgs = new String[] { speid };
		Cursor c = db.query("ORARIOPRECALL", columns, selection, selectionArgs,
				null, null, "orariomod DESC");
		if (c.moveToFirst()) {
			orariomod = c.getString(c.getColumnIndex("orariomod"));
		}
		c.close();
		return orariomod;
	}
	
	/**
	 * No ORDER BY here, so when a speid has several rows the value comes from whichever row SQLite
	 * returns first; "" when none match.
	 */
	public String getPulsantePreCall(String speid) {
		String pulsante = "";
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] columns = new String[] { "pulsante" };
		String selection = "speid=?";
		String[] selectionArgs = new String[] { speid };
		Cursor c = db.query("ORARIOPRECALL", columns, selection, selectionArgs,
				null, null, null);
		if (c.moveToFirst()) {
			pulsante = c.getString(c.getColumnIndex("pulsante"));
		}
		c.close();
		return pulsante;
	}
	
	
	/**
	 * Sets rete to "true" on every row of the speid and returns how many rows changed, 0 when none
	 * match; after this listRete returns false.
	 */
	public int updateOrarioPreCallRete(String speid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues(); 
		values.put("rete", "true");
		String where = "speid=?";
		return db.update("ORARIOPRECALL", values, where ,
				new String[] { speid } );
	}
	
	/**
	 * Returns null, not "", when the table is empty or the speid has no row.
	 */
	public String findOrarioPreCallAbilitato(String speid) {
		String abilitato = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] columns = new String[] { "abilitato" };
		String selection = "speid=?";
		String[] selectionArgs = new String[] { speid };
		Cursor c = db.query("ORARIOPRECALL", columns, selection, selectionArgs,
				null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		// The getCount() check guarantees that moveToFirst left the cursor on a row before the
		// read. getRecordsCount also opens and closes the database and, when rows exist, logs
		// every row through listRowdb.
		if (getRecordsCount() > 0 && c.getCount() > 0) {
			abilitato = c.getString(c.getColumnIndex("abilitato"));
		}
		c.close();
		return abilitato;
	}
	//imposta abilitato a false per la spedizione
	public int updateAbilitatoOrarioPreCall(String speid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("abilitato", "false");
		return db.update("ORARIOPRECALL", values, "speid=?", new String[] { speid });
	}
	/**
	 * Undoes updateAbilitatoOrarioPreCall for all rows of the speid: abilitato back to "true",
	 * rete reset to "false", and orariomod replaced; returns rows changed.
	 */
	public int updateAbilitatoOrarioPreCallExit(String speid, String orariomod) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues(); 
		values.put("abilitato", "true");
		values.put("rete", "false");
		values.put("orariomod", orariomod);
		return db.update("ORARIOPRECALL", values, "speid=?", new String[] { speid });
	}

	
	/**
	 * Overwrites all ten columns on the rows matching the object's speid; a missing speid inserts
	 * nothing and returns 0.
	 */
	public int updateOrarioPreCall(OrarioPreCall orarioPreCall) {
		SQLiteDatabase db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("speid", orarioPreCall.getSpeId());
		values.put("deviceid", orarioPreCall.getDeviceId());
		values.put("orariomod", orarioPreCall.getOrarioMod());
		values.put("pulsante", orarioPreCall.getPulsante());
		values.put("telefono", orarioPreCall.getTelefono());
		values.put("abilitato", orarioPreCall.getAbilitato());
		values.put("orariosrv", orarioPreCall.getOrariosrv());
		values.put("dataodierna", orarioPreCall.getDataOdierna());
		values.put("nvoltealert", orarioPreCall.getNvoltealert());
		values.put("rete", orarioPreCall.getRete());

		return db.update("ORARIOPRECALL", values, "speid=?", new String[] { orarioPreCall.getSpeId()});
	}
	
	/**
	 * Uses a new helper built from the static context rather than the shared one, and closes its
	 * database before returning the deleted count.
	 */
	public int deleteSpePreCall(String speid) {

		String[] params = new String[] { speid };
		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int delCount =db.delete("ORARIOPRECALL", "speid= ?", params);
		db.close();
		return delCount;
	}
	
	/**
	 * Keeps only the rows whose dataodierna equals dateToDel and deletes the rest. Rows with a
	 * NULL dataodierna survive too, because NULL != ? is not true in SQL.
	 */
	public int deleteOldDate(String dateToDel) {
		String[] params = new String[] { dateToDel };
		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int delCount =db.delete("ORARIOPRECALL", "dataodierna!=? ", params);
		db.close();
		return delCount;
	}
	
	/**
	 * setDistinct turns the query into SELECT DISTINCT, so each stored dataodierna value appears
	 * once, in no set order; a NULL value would be added as null.
	 */
	public ArrayList<String> getDateOrarioPreCall() {

		ArrayList<String> dateList = new ArrayList<String>();
		dateList.clear();
		SQLiteDatabase db = helper.getReadableDatabase();

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		Cursor distinctQuery = null;
		builder.setTables("ORARIOPRECALL");
		builder.setDistinct(true);
		distinctQuery = builder
				.query(db, new String[] { "dataodierna" }, null, null, null, null, null);
		Cursor cur = distinctQuery;

		// Loop through all rows and add to list.
		while (cur.moveToNext()) {
			String date = cur.getString(cur.getColumnIndex("dataodierna"));
			dateList.add(date);
		}
		cur.close();

		db.close();
		return dateList;
	}
	
	/**
	 * Counts all rows by loading them into a cursor; unlike getRecordsCount it has no logging side
	 * effect.
	 */
	public int getCount() {
		String sqlQuery = "SELECT * FROM ORARIOPRECALL";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sqlQuery, null);
		int count = c.getCount();
		c.close();
		return count;

	}
	
	/**
	 * Despite the long return type this is a count of rows with the speid, not a row id; 0 means
	 * the shipment has no row.
	 */
	public long findOrarioPreCallSpeID(String speid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sqlQuery = "SELECT * FROM ORARIOPRECALL WHERE " + "speid = ?";
		Cursor c = db.rawQuery(sqlQuery, new String[] { speid });
		DLog.i("findOrarioPreCallSpeID", "getCount() =" + c.getCount());
		long count = c.getCount();
		c.close();
		return count;

	}
	
	/**
	 * queryNumEntries runs a COUNT(*). A nonzero count also triggers listRowdb, so every caller of
	 * this method may write the whole table to the log.
	 */
	public long getRecordsCount() {
		SQLiteDatabase db = helper.getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, "ORARIOPRECALL");
		db.close();
		if(count >0)
		{
			listRowdb();
		}
		return count;
	}

	public void listRowdb()
	{

		HtgDbHelper db = new HtgDbHelper(context);
		String[] param = new String[] { "*" };
		SQLiteDatabase sqldb = db.getReadableDatabase();
		// Columns are read by position 1 to 10, so the log labels match only when the table puts
		// these ten columns, in this order, after column 0. Rows are still walked when logging is
		// off; the isChklog check only skips the write.
		Cursor data = sqldb.query("ORARIOPRECALL", param, null, null,
				null, null, null);
		while (data.moveToNext())
		{
			if(SettingsManager.getInstance(context.getApplicationContext()).isChklog())
			{
				Utils.appendLog(context, Utils.getCurrentTimestamp()
						+ " - Record presenti a db tabella OrarioPreCall: "
						+"speid=" + data.getString(1)
						+ ", deviceid=" + data.getString(2)
						+ ", orariomod=" + data.getString(3)
						+ ", pulsante=" + data.getString(4)
						+ ", telefono=" + data.getString(5)
						+ ", abilitato=" + data.getString(6)
						+ ", orariosrv=" + data.getString(7)
						+ ", dataodierna=" +data.getString(8) 
						+ ", nvoltealert=" +data.getString(9) 
						+ ", rete=" +data.getString(10) 
						+ "-" +data.getCount());
			}
		}
		data.close();
		db.close();
	}
	// ritorna FALSE se esiste almeno un record con rete == true, altrimenti TRUE
	public boolean listRete()
	{
		HtgDbHelper db = new HtgDbHelper(context);
		String[] param = new String[] { "*" };
		SQLiteDatabase sqldb = db.getReadableDatabase();
		Cursor data = sqldb.query("ORARIOPRECALL", param, null, null,null, null, null);
		while (data.moveToNext())
		{
			// equalsIgnoreCase makes "TRUE" count as well. A row whose rete is null makes this
			// call throw, so every row needs a non-null rete. The early return closes the cursor
			// and database before leaving.
			String rete = data.getString(data.getColumnIndex("rete"));
			if (rete.equalsIgnoreCase("true")) 
			{
				data.close();
				db.close();
				return false;
				
			}
		}
		data.close();
		db.close();
		return true;
	}
	// ritorna il numero di record presenti per la spedizione
	public int countPreCallNVolteAlert(String _speid) {
			
		// Only the number of matching rows is used; the nvoltealert values themselves are never
		// read.
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] columns = new String[] { "nvoltealert" };
		String selection = "speid=?";
		String[] selectionArgs = new String[] { _speid };
		Cursor c = db.query("ORARIOPRECALL", columns, selection, selectionArgs,
				null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	// ritorna il valore nvoltealert della spedizione, "0" se non presente
	public String findPreCallNVolteAlert(String _speid) {
		String nVolteAlert = "0";
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] columns = new String[] { "nvoltealert" };
		String selection = "speid=? ";
		String[] selectionArgs = new String[] { _speid };
		Cursor c = db.query("ORARIOPRECALL", columns, selection, selectionArgs,
				null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		// With several rows for the speid the first returned row supplies the value; a stored NULL
		// is returned as null, not "0".
		if (c.getCount() > 0) {
			nVolteAlert = c.getString(c.getColumnIndex("nvoltealert"));
		}
		c.close();
		return nVolteAlert;
	}
	
	/**
	 * Logs the arguments when logging is on, then stores them as the one row of _speid, updating
	 * it when present and inserting it otherwise.
	 */
	public void saveOrarioPreCall(String _speid,String _deviceid, String _orariomod, String _pulsante, String _telefono , String _abilitato, String _orariosrv,String _dataodierna, String _nvoltealert, String _rete)
	{
		
		if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
		{
			Utils.appendLog(context, Utils.getCurrentTimestamp()
					+ " - saveOrarioPreCall: "
					+"speid= "+_speid
					+ "_deviceid= " + _deviceid
					+ "_orarioMod= " + _orariomod
					+ "_pulsante= " + _pulsante
					+ "_telefono= " + _telefono
					+ "_abilitato= " + _abilitato
					+ "_orariosrv= " + _orariosrv
					+ "_dataodierna= " +_dataodierna
					+ "_nvoltealert= " +_nvoltealert
					+ "_rete= " +_rete);
		}

		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues values = getOrarioPreCallValues(_speid,_deviceid,_orariomod,_pulsante,_telefono,_abilitato,_orariosrv,_dataodierna,_nvoltealert,_rete);
		
		// aggiorna il record se esiste, altrimenti lo inserisce
		long id = 0;
		Cursor query = null;

		String[] params = new String[] { _speid };

		query = db.query("ORARIOPRECALL", 
				new String[] { "*" } ,
				"speid=?",
				params, 
				null, 
				null, 
				null);

		// When rows exist, every row with this speid gets all ten values, so duplicates made by
		// addOrarioPreCall end up identical. id then holds the number of rows updated, while on
		// insert it holds the new row id or -1, so the logged number means different things in the
		// two branches.
		if (query.getCount() > 0) 
		{
			id = db.update("ORARIOPRECALL", values,"speid=?",params);
		}
		else 
		{
			id = db.insert("ORARIOPRECALL", null, values);
		}
		query.close();

		DLog.d(TAG, "saveOrarioPreCall " + id);
		db.close();

	}
	
}
