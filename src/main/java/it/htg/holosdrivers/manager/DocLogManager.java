/*
 * Keeps the documentsLog table through one shared instance. saveDocLog inserts or updates a row
 * per idspe and document progressive, and findDocLogReadSpe and getRecordsCount count rows.
 * listRowdb writes every row to the app log when logging is on, and deleteOldDate purges rows not
 * dated today. All database work goes through the HtgDbHelper built from the context given to the
 * first getInstance call, while the Cursor constructor builds a plain row holder read through the
 * getters.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class DocLogManager {
	private static final String TAG = DocLogManager.class.getSimpleName();
	public static final String TABLE_NAME = "documentsLog";
	private static DocLogManager instance;
	/**
	 * Static, so it holds the context of whichever call created the singleton; the context
	 * argument of later getInstance calls is ignored.
	 */
	private static Context context;
	private HtgDbHelper helper;

	protected AlertDialog dialog = null;
	ArrayList<DocLogManager> listDocLogManager;
	private String idspe = "";
	private String docprog = "";
	private String dataodierna = "";
	private String rete = "";

	// ########## CONSTRUCTOR ##############
	private DocLogManager(Context ctx) {
		context = ctx;
		helper = new HtgDbHelper(context);
	}

	/**
	 * Builds a row holder from the cursor's current row by column name; the cursor must already be
	 * positioned on a row.
	 */
	private DocLogManager(Cursor cursor) {
		idspe = cursor.getString(cursor.getColumnIndex("idspe"));
		docprog = cursor.getString(cursor.getColumnIndex("docprog"));
		dataodierna = cursor.getString(cursor.getColumnIndex("dataodierna"));
		rete = cursor.getString(cursor.getColumnIndex("rete"));

	}

	// ########### SINGLETON ##############

	public static synchronized DocLogManager getInstance(Context context) {
		// Only the first call creates the instance, so the context passed then is the one every
		// later database call and ThreadDocLog uses.
		if (instance == null) {
			instance = new DocLogManager(context);
		}

		return instance;
	}

	/**
	 * Starts a ThreadDocLog and blocks the caller until it has ended. An interrupt only
	 * prints the stack trace and returns.
	 */
	public void write_doclog() {

		ThreadDocLog TDL = new ThreadDocLog(context);
		TDL.start();

		// join(), not wait(): the thread's notify may come before a wait starts.
		synchronized (TDL) {
			try {
				TDL.join();

			} catch (InterruptedException e) {

				e.printStackTrace();
			}

		}

	}

	// ########### DB OPERATIONS
	// ##############
	public long findDocLogReadSpe(String idspe, String rete) {
		// Counts the rows matching both idspe and rete through a full select; zero means that pair
		// was never logged.
		String valiidspe = idspe;
		String valrete = rete;
		SQLiteDatabase db = helper.getWritableDatabase();
		String selection = "idspe=? and rete=?";
		String[] selectionArgs = { valiidspe, valrete };
		Cursor cursor = db.query("documentsLog", new String[] { "*" },
				selection, selectionArgs, null, null, null);
		long count = cursor.getCount();
		cursor.close();

		return count;
	}

	private ContentValues getDocValues(String idspe, String docprog,
			String dataodierna, String rete) {
		ContentValues val = new ContentValues();

		val.put("idspe", idspe);
		val.put("docprog", docprog);
		val.put("dataodierna", dataodierna);
		val.put("rete", rete);

		return val;
	}

	public long getRecordsCount() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// queryNumEntries runs a COUNT over the whole table without loading any rows.
		long counts = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
		db.close();
		return counts;
	}

	public void saveDocLog(String idspe, String docProg, String dataodierna,
			String rete) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// The log line is written only when the chklog setting is on; the save itself happens
		// either way.
		if (SettingsManager.getInstance(context.getApplicationContext())
				.isChklog()) {
			// Logg save
			Utils.appendLog(context, Utils.getCurrentTimestamp()
					+ " - DocLogManager saveDocLog: idspe= " + idspe
					+ "_progressivodoc= " + docProg + "_data= " + dataodierna
					+ "_rete= " + rete);
		}
		ContentValues val = getDocValues(idspe, docProg, dataodierna, rete);

		// Upsert keyed on idspe plus docprog: the check and the update use the same arguments, and
		// SQLite column names ignore case, so docProg and docprog are one column. If rows exist,
		// every match is overwritten; otherwise one row is inserted, and result is either a row
		// count or the new row id (-1 if the insert fails).
		String[] selectionArgs = { idspe, docProg };
		String selection = "idspe=? and docProg=?";

		Cursor cursor = db.query("documentsLog", new String[] { "*" },
				selection, selectionArgs, null, null, null);

		long count = cursor.getCount();
		cursor.close();
		long result;

		if (count > 0) {

			result = db.update("documentsLog", val,
					"idspe=? and docprog=?", selectionArgs);
		} else {
			result = db.insert("documentsLog", null, val);
		}

		DLog.d(TAG, "saveDocLog " + result);
		db.close();
	}

	public void listRowdb() {

		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("documentsLog", new String[] { "*" }, null, null,
				null, null, null);

		// Reads columns by position 1 to 4, so the output depends on the table's column order;
		// each line also carries the total row count.
		while (c.moveToNext()) {

			if (SettingsManager.getInstance(context.getApplicationContext())
					.isChklog()) {

				// Logg save
				Utils.appendLog(
						context,
						Utils.getCurrentTimestamp()
								+ " - Record presenti a db tabella documenti log: "
								+ "idspe=" + c.getString(1)
								+ ", progressivoDocumento=" + c.getString(2)
								+ ", data=" + c.getString(3) + ", rete="
								+ c.getString(4) + "-" + c.getCount());
			}

		}
		c.close();
		dbHelper.close();
	}

	/** CANCELLAZIONE RECORDS TABELLA documentslog */

	public int deleteOldDate(String dataoggi) {
		String dataoggi1 = dataoggi;
		// Keeps only rows whose dataodierna equals the given date, so passing today's date removes
		// earlier days; rows with a NULL dataodierna stay, since NULL != ? is never true in SQL.
		// Returns how many rows were removed.
		String where = "dataodierna!=? ";
		String[] whereArgs = { dataoggi1 };
		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int records = db.delete("documentsLog", where, whereArgs);
		db.close();
		return records;

	}

	/** GETTER E SETTER METHODS */

	public String getIdSpe() {
		return idspe;
	}

	public String getDocprog() {
		return docprog;
	}

	public void setDocprog(String docprog) {
		this.docprog = docprog;
	}

	public String getRete() {
		return rete;
	}

}
