/*
 * Keeps note rows for SPE entries in the local SQLite table spesummarynotes, each keyed by an
 * speid and a rete text value. One shared instance, made by getInstance, holds the context and a
 * db helper. The same class also acts as the row object: the cursor constructor fills its seven
 * string fields from one row. Callers insert notes with saveSpeSummaryNotes, read or count them by
 * speid and rete, set rete to "true" with updateRete, and purge rows by brd code, by date or by
 * rete value. Each query or write opens a database handle for that call.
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
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class SpeSummaryManagerNotes {
	
	private final static String TAG = "SpeSummaryManagerNotes";
	/**
	 * Static so the row objects built from a cursor, which never receive a context, share the one
	 * stored by the private constructor. getInstance must run before any method here that reads
	 * this field.
	 */
	private static Context context;
	private static SpeSummaryManagerNotes instance = null;
    protected AlertDialog dialog = null;
  
    // classe che rappresenta la tabella del db 'spesummarynotes'
    public static final String TABLE_NAME = "spesummarynotes";
    /**
     * Column values of one row; in the singleton they stay empty strings and are never used.
     */
    public String speid = "";
    public String descrizionenota = ""; 
    public String valoresinonota = ""; 
    public String motivazionenota = ""; 
    public String data = ""; 
    public String codicebrd = "";
    public String rete = "";
    
    /**
     * Replaced with a fresh list on every getListSpeSummaryNotes call.
     */
    private ArrayList<SpeSummaryManagerNotes> listSpeSummaryManagerNotes;
    private HtgDbHelper helper;
        
	/**
	 * Private, so the shared instance can only come from getInstance; row objects use the cursor
	 * constructor instead.
	 */
	private SpeSummaryManagerNotes(Context context){
	   	SpeSummaryManagerNotes.context = context;
	   	helper = new HtgDbHelper(context);
	}
	
    // Constructor to read a record
    /*
     * Costruito per leggere tutti i campi dell'archivio indicato e valorizzare la
     * struttura dati che ha lo stesso nome della tabella.
     */
    SpeSummaryManagerNotes(Cursor st) {
        // The cursor must sit on a row that has all seven named columns, since getColumnIndex
        // gives -1 for a name it cannot find.
        this.speid = st.getString(st.getColumnIndex("speid"));
        this.descrizionenota = st.getString(st.getColumnIndex("descrizionenota"));
        this.valoresinonota = st.getString(st.getColumnIndex("valoresinonota"));
        this.motivazionenota = st.getString(st.getColumnIndex("motivazionenota"));
        this.data = st.getString(st.getColumnIndex("data"));
        this.codicebrd = st.getString(st.getColumnIndex("codicebrd"));
        this.rete = st.getString(st.getColumnIndex("rete"));
    }
	
	/** istanzia un nuovo oggetto spesummarymanagernote */
	public static synchronized SpeSummaryManagerNotes getInstance(Context ctx)
	{		
		// Synchronized so two threads cannot both build an instance; the context passed on later
		// calls is ignored and the first one is kept.
		if(instance == null){
			instance = new SpeSummaryManagerNotes(ctx);
        }
		return instance;
	}
	
	// trova un elemento della table spesummarynotes per speid e rete
	public ArrayList<SpeSummaryManagerNotes> getListSpeSummaryNotes(String speid, String rete){
		int i = 0;
		// A new list each call, so a list returned earlier is not changed by later reads.
		listSpeSummaryManagerNotes = new ArrayList<SpeSummaryManagerNotes>();
		listSpeSummaryManagerNotes.clear();
		HtgDbHelper hDB = new HtgDbHelper(context);
		SQLiteDatabase db = hDB.getReadableDatabase();
		String selection = "speid=? and rete=? ";
		String[] selectionArgs = { speid, rete };
		String[] columns = {"*"};
		Cursor cursor = db.query(TABLE_NAME, columns ,                        
                  selection, 
                  selectionArgs,               
                  null, 
                  null, 
                  null);
		while(cursor.moveToNext()){
			// i always equals the current size, so each row is appended in cursor order.
			listSpeSummaryManagerNotes.add(i, new SpeSummaryManagerNotes(cursor));			
			i++;
		}
		cursor.close();
		db.close();
		return listSpeSummaryManagerNotes;
	}
	
	/**
	 * Returns how many rows match the speid and rete pair, not a row id. For example, two saved
	 * notes for speid "A" with rete "false" give 2, and no match gives 0.
	 */
	public long findSpeSummaryNotes(String speid, String rete) {

		 SQLiteDatabase db = helper.getWritableDatabase();
		 String[] columns = {"*"};

		 String selection = "speid=? and rete=?";
		 String[] selectionArgs = { speid, rete };

		 Cursor cursor = db.query(
			 TABLE_NAME, 
			 columns, 
			 selection,              
             selectionArgs,        
			 null,             
		     null,             
			 null              
		 );


		 long id = cursor.getCount();
		 cursor.close();
		 return id;
	}
	
	/**
	 * Keys must match the column names that the cursor constructor reads back.
	 */
	private ContentValues getSpeSummaryNotesValues (String speid, String descrizionenota, String valoresinonota, String motivazionenota, String data, String codicebrd, String rete){
		ContentValues values = new ContentValues();
		values.put("speid", speid); 
		values.put("descrizionenota", descrizionenota); 
		values.put("valoresinonota", valoresinonota); 
		values.put("motivazionenota", motivazionenota); 
		values.put("data", data);
		values.put("codicebrd", codicebrd);
		values.put("rete", rete);
		return values;
	}
	
	public void saveSpeSummaryNotes(String speid, String descrizionenota, String valoresinonota, String motivazionenota, String data, String codicebrd, String rete){
		SQLiteDatabase db = helper.getWritableDatabase();
		// The log line is written only when chklog is enabled, and it is written before the insert
		// runs.
		if(SettingsManager.getInstance(context.getApplicationContext()).isChklog()){
			Utils.appendLog(context,Utils.getCurrentTimestamp()+" - saveSpeSummary NOTE: "+Utils.getCurrentTimestamp()+"_speid ="+speid+"_descrizionenota ="+descrizionenota+"_valoresinonota ="+valoresinonota+"_motivazionenota ="+motivazionenota+"_data ="+data+"_codicebrd ="+codicebrd+"_rete ="+rete);
		}
		db.insert(TABLE_NAME , null, getSpeSummaryNotesValues(speid, descrizionenota, valoresinonota, motivazionenota, data, codicebrd, rete));
		db.close();
	}
	
// recupera il codice Brd
	public String getValueCodBrd(){
		String colValue = "";
        HtgDbHelper hDB = new HtgDbHelper(context);
		SQLiteDatabase db = hDB.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        // Distinct reads each brd code once, but the loop keeps overwriting colValue. With codes X
        // and Y the result is whichever comes last; an empty table returns "".
        qb.setDistinct(true);        
        Cursor c = qb.query(
        		db,            
                new String[] { "codicebrd" }, 
                null,
                null, 
                null, 
                null, 
                null
        	);        
        // loop through returned values to get values of column
        while (c.moveToNext()) {
        	colValue = c.getString(c.getColumnIndex("codicebrd"));
        }
        c.close();
        db.close();
		return colValue;
	}
	
	/* elimina le righe della tabella spesummarynotes con il codice brd indicato */
	public int deleteTable(Context context, String codbrd)
	{
		String whereArgs[] = {codbrd};
		HtgDbHelper hDB = new HtgDbHelper(context);

		SQLiteDatabase db = hDB.getWritableDatabase();
	
		int count = db.delete(TABLE_NAME,"codicebrd=? ", whereArgs);
		db.close();
		return count;
	}
	
	public long getRecordsCount () {
	    SQLiteDatabase db = helper.getReadableDatabase();
	    // Counts every row of the table, whatever its speid or rete.
	    long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
	    if (count > 0) db.close();
	    return count;
	}
	
	public void listRowdb(){
		HtgDbHelper hDB = new HtgDbHelper(context);
		SQLiteDatabase db = hDB.getReadableDatabase();
		String[] columns = {"*"};
		Cursor c = db.query(
		TABLE_NAME, 
		columns ,                        
		null, 
		null,               
		null, 
		null, 
		null);
		// Reads columns by position 1 to 7, so it relies on the seven fields sitting in those
		// positions in the table. The description has escaped characters restored before it is
		// logged, and each line ends with the total row count.
		while(c.moveToNext())
		{
			if(SettingsManager.getInstance(context.getApplicationContext()).isChklog()){
				Utils.appendLog(context,Utils.getCurrentTimestamp()+" - Record presenti a db tabella riepilogo NOTE: "+  "speid="+ c.getString(1)+", descrizionenota="+ c.getString(2).replace("%22", "\"").replace("%f2", "ò").replace("%f9", "ù")+", valoresinonota="+ c.getString(3)+", motivazionenota="+  c.getString(4)+", data="+  c.getString(5)+", codicebrd="+ c.getString(6) +", rete="+ c.getString(7)+"-"+c.getCount());
			}
		}
		c.close();
		db.close();
	}

	// aggiorna il valore della colonna rete = true
	public int updateRete(String speid) {
			
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// Sets rete to the text "true" for every row with this speid, whatever its rete was, and
		// returns how many rows changed.
		values.put("rete", "true");
		
		String where = "speid=?";
		
		String whereArgs[] = {speid};
		
		int affectedRows = db.update(TABLE_NAME, values, where, whereArgs);
		return affectedRows;
	}

	// delete elementi con data differente da oggi
	public int deleteSummaryNotesOldDate(String dataoggi){
		HtgDbHelper hDB = new HtgDbHelper(context);
		String whereArgs[] = {dataoggi};
		SQLiteDatabase db = hDB.getWritableDatabase();
		// An exact text comparison, so dataoggi must use the same format as the saved data values.
		// Rows whose data is NULL are kept, because in SQL NULL != ? is not true.
		int count = db.delete(TABLE_NAME,"data!=? ", whereArgs);
		db.close();
		return count;
	}
	
	// delete elementi per valore di rete
	public int deleteSpeSummaryNotesConfirmFalse(Context context, String rete) {
			
		HtgDbHelper hDB = new HtgDbHelper(context);
		
		String whereArgs[] = {
				rete
			};
		
		SQLiteDatabase db = hDB.getWritableDatabase();
		
		// Removes every row whose rete text equals the argument, for example all rows with rete
		// "false".
		int count = db.delete(
			TABLE_NAME, 
			"rete= ?", 
			whereArgs
			);
		db.close();
		return count;
	}

	// delete elementi per speid e rete
	public int deleteSpeSummaryNotes(Context context, String speid, String rete) {
			
		HtgDbHelper hDB = new HtgDbHelper(context);
		
		String whereArgs[] = {
				speid, rete
			};
		
		SQLiteDatabase db = hDB.getWritableDatabase();
		
		// Deletes only rows matching both speid and rete; the count is 0 when none match.
		int counts = db.delete(
			TABLE_NAME, 
			"speid=? and rete=?", 
			whereArgs
			);
		db.close();
		return counts;
	}
}
