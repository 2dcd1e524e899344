/*
 * Stores, reads and updates per-shipment timing rows in the SQLite table ORARIOTAX, keyed by the
 * speid column, through a single shared instance. getInstance must run before any other call,
 * because it stores the Context that the delete, listing and thread methods use through the static
 * field. Most methods open the database through the shared helper, while the delete and listing
 * methods build a fresh HtgDbHelper from that Context and close it afterwards. The abilitato and
 * rete columns hold the strings "true" and "false", and several methods filter, count or delete
 * rows by those exact strings. saveOrarioTax inserts or overwrites a row, getRecordsCount also
 * writes every row to the log when logging is on, and write_orarioTax runs ThreadOrarioTax and
 * waits for it to finish.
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
import it.htg.holosdrivers.model.OrarioTax;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrarioTaxManager {
    private static final String TAG = "OrarioTaxManager";
    /**
     * Static so the Context from the first getInstance call stays available to every method,
     * including write_orarioTax, which hands it to the writer thread.
     */
    private static Context context;
    protected AlertDialog dialog = null;
    private static OrarioTaxManager instance;
    private HtgDbHelper helper;
    /**
     * These row fields are filled only by the Cursor constructor, from the row the cursor is
     * positioned on; the singleton leaves them at the empty string.
     */
    public String speid = "";
    private String deviceid = "";
    private String orariomod = "";
    private String pulsante = "";
    private String telefono = "";
    private String abilitato = "";
    private String orariosrv = "";
    private String dataodierna = "";
    private String rete = "";

    private OrarioTaxManager(Context context) {
        OrarioTaxManager.context = context;
        helper = new HtgDbHelper(context);
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * onto a row first; each column is found by name, so the column order in the result set does
     * not matter here.
     */
    OrarioTaxManager(Cursor cursor) {
        speid = cursor.getString(cursor.getColumnIndex("speid"));
        deviceid = cursor.getString(cursor.getColumnIndex("deviceid"));
        orariomod = cursor.getString(cursor.getColumnIndex("orariomod"));
        pulsante = cursor.getString(cursor.getColumnIndex("pulsante"));
        telefono = cursor.getString(cursor.getColumnIndex("telefono"));
        abilitato = cursor.getString(cursor.getColumnIndex("abilitato"));
        orariosrv = cursor.getString(cursor.getColumnIndex("orariosrv"));
        dataodierna = cursor.getString(cursor.getColumnIndex("dataodierna"));
        rete = cursor.getString(cursor.getColumnIndex("rete"));
    }

    /**
     * Synchronized, so concurrent first calls create only one instance; the Context passed on
     * later calls is ignored and the first one is kept.
     */
    public static synchronized OrarioTaxManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrarioTaxManager(context);
        }
        return instance;
    }

    // Metodo IMPOSTA PARAMETRI tabella OrarioTax.
    private ContentValues getOrarioTaxValues(String speid, String deviceid, String orariomod, String pulsante,
                                             String telefono, String abilitato, String orariosrv, String dataodierna, String rete) {
        ContentValues values = new ContentValues();
        values.put("speid", speid);
        values.put("deviceid", deviceid);
        values.put("orariomod", orariomod);
        values.put("pulsante", pulsante);
        values.put("telefono", telefono);
        values.put("abilitato", abilitato);
        values.put("orariosrv", orariosrv);
        values.put("dataodierna", dataodierna);
        values.put("rete", rete);
        return values;
    }

    // Avvia il thread di scrittura e attende che segnali il termine
    public void write_orarioTax() {
        // The thread receives the stored static Context, so getInstance must already have been
        // called with a valid one.
        ThreadOrarioTax threadOrarioTax = new ThreadOrarioTax(context);
        threadOrarioTax.start();
        synchronized(threadOrarioTax){
            try{
                // Waits until the thread has ended. If the wait is
                // interrupted, the trace is printed and the method returns while the thread may
                // still be running.
                threadOrarioTax.join();
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }


    public void addOrarioTax(OrarioTax orarioTax) {
        SQLiteDatabase db = helper.getReadableDatabase();

        //Dichiarazione variabili
        ContentValues values = new ContentValues();
        //OrarioTax
        values.put("speid", orarioTax.getSpeId());
        values.put("deviceid", orarioTax.getDeviceId());
        values.put("orariomod", orarioTax.getOrarioMod());
        values.put("pulsante", orarioTax.getPulsante());
        values.put("telefono", orarioTax.getTelefono());
        values.put("abilitato", orarioTax.getAbilitato());
        values.put("orariosrv", orarioTax.getOrariosrv());
        values.put("dataodierna", orarioTax.getDataOdierna());
        values.put("rete", orarioTax.getRete());

        // Inserting Row
        long id = db.insert("ORARIOTAX", null, values);
        DLog.d("addOrarioTax :" + orarioTax.getSpeId() + "-" +orarioTax.getOrarioMod()+"-"+ id);

        db.close(); // Closing database connection


    }//end addOrarioTax

    /**
     * Sorts orariomod descending, so if several rows share the speid the greatest value by column
     * ordering is returned; returns null when no row matches.
     */
    public String getOrarioTaxMod(String speID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("ORARIOTAX",
                new String[]{"orariomod"},
                "speid=?",
                new String[]{speID},
                null,
                null,
                "orariomod DESC");


        String orarioMod = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                orarioMod = cursor.getString(cursor.getColumnIndex("orariomod"));
            }
            cursor.close();
        }

        return orarioMod;
    }

    /**
     * Parses both times as minutes:seconds and formats their difference the same way. For example,
     * an original deadline of 10:30 and a start of 02:15 give 495000 ms, which formats as "08:15".
     * A parse failure prints the trace and returns the empty string.
     */
    public String modTime(String startTime, Spe spe) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
        String tempo = "";

        try {
            Date TassativaAlle = format.parse(spe.getTassativa_alle_originale()); //Original
            Date StartTime = format.parse(startTime);
            if (TassativaAlle != null && StartTime != null) {
                long nuovoMills = TassativaAlle.getTime() - StartTime.getTime();
                tempo = format.format(new Date(nuovoMills));
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tempo;
    }

    /**
     * No sort order is given, so if several rows share the speid, the one returned is whichever
     * the query yields first; returns null when none match.
     */
    public String getPulsanteTax(String speID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("ORARIOTAX",
                new String[]{"pulsante"},
                "speid=?",
                new String[]{speID},
                null,
                null,
                null);


        String pulsanteTax = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                pulsanteTax = cursor.getString(cursor.getColumnIndex("pulsante"));
            }
            cursor.close();
        }
        return pulsanteTax;
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has this speid; the connection is
     * left open.
     */
    public int updateOrarioMod(String speID, String mod){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("orariomod", mod);
        return db.update("ORARIOTAX", values, "speid=?", new String[]{speID});
    }
    /**
     * Sets rete to "true" for the speid; the other flag, abilitato, is left as it is.
     */
    public int updateOrarioTaxRete(String speID) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rete", "true");
        return db.update("ORARIOTAX", values, "speid=?", new String[]{speID});
    }

    /**
     * Returns null when the table is empty or no row has this speid. The getRecordsCount call also
     * writes all rows to the log when logging is enabled.
     */
    public String findOrarioTaxAbilitato(String speID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("ORARIOTAX",
                new String[]{"abilitato"},
                "speid=?",
                new String[]{speID},
                null,
                null,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        String abilitato = null;
        if (getRecordsCount() > 0 && cursor.getCount() > 0) {
            abilitato = cursor.getString(cursor.getColumnIndex("abilitato"));
        }
        cursor.close();
        return abilitato;
    }

    /**
     * Sets only abilitato to "false"; rete keeps its current value.
     */
    public int updateAbilitatoOrarioTax(String speID) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("abilitato", "false");
        return db.update("ORARIOTAX", values, "speid=?", new String[]{speID});
    }

    /**
     * Sets abilitato to "true" and rete to "false" in a single update, so both change together for
     * every row with this speid.
     */
    public int updateAbilitatoOrarioTaxExit(String speID) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("abilitato", "true");
        values.put("rete", "false");
        return db.update("ORARIOTAX", values, "speid=?", new String[]{speID});
    }

    /**
     * Sets both flags to "false", which makes the rows match findTaxAbilitatoFalse("false",
     * "false") and deleteSpeTaxAbilitatoRete("false", "false").
     */
    public int updateAbilitatoOrarioTaxAbilitato_Rete_False(String speID) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("abilitato", "false");
        values.put("rete", "false");
        return db.update("ORARIOTAX", values, "speid=?", new String[]{speID});
    }


    /**
     * Matches rows by the object's own speid and rewrites every column, so speid is written back
     * with the same value and the rest are replaced wholesale.
     */
    public int updateOrarioTax(OrarioTax orarioTax) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("speid", orarioTax.getSpeId());
        values.put("deviceid", orarioTax.getDeviceId());
        values.put("orariomod", orarioTax.getOrarioMod());
        values.put("pulsante", orarioTax.getPulsante());
        values.put("telefono", orarioTax.getTelefono());
        values.put("abilitato", orarioTax.getAbilitato());
        values.put("orariosrv", orarioTax.getOrariosrv());
        values.put("dataodierna", orarioTax.getDataOdierna());
        values.put("rete", orarioTax.getRete());

        // updating row
        return db.update("ORARIOTAX", values, "speid=?", new String[]{orarioTax.getSpeId()});
    }


    /**
     * Returns how many rows were removed, 0 if the speid is absent.
     */
    public int deleteSpeTax(String speID) {
        String [] arg = new String[]{speID};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        int NumRowsAffected = db.delete("ORARIOTAX", "speid= ?", arg);
        db.close();
        return NumRowsAffected;
    }


    //cancella tutte le spedizioni  con data differente da quella odierna
    public int deleteOldDate(String dataOdierna) {
        String [] arg = new String[]{dataOdierna};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        int NumRowsAffected = db.delete("ORARIOTAX", "dataodierna!=? ", arg);
        db.close();
        return NumRowsAffected;
    }


    /**
     * Removes only the rows where both flag columns equal the given strings exactly.
     */
    public int deleteSpeTaxAbilitatoRete(String abilitato, String rete) {
        String [] arg = new String[]{abilitato, rete};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        int NumRowsAffected = db.delete("ORARIOTAX", "abilitato=? and rete=?", arg);
        db.close();
        return NumRowsAffected;
    }


    /**
     * Returns the speid of each row whose abilitato and rete equal the arguments, in the order the
     * query yields them; the list is empty when nothing matches.
     */
    public ArrayList<String> findTaxAbilitatoFalse(String flagTax , String rete) {

        ArrayList<String> temporaryListForTheCursorOutPutOnLyNotDublicatedID = new ArrayList<>();
        temporaryListForTheCursorOutPutOnLyNotDublicatedID.clear();
        SQLiteDatabase taxDb = helper.getReadableDatabase();
        SQLiteQueryBuilder taxQueryBilder = new SQLiteQueryBuilder();
        taxQueryBilder.setTables("ORARIOTAX");
        taxQueryBilder.setDistinct(true);
        // The query is built by hand with bound arguments, so the builder configured above has no
        // effect on it.
        Cursor taxCursor = taxDb.rawQuery("SELECT * FROM ORARIOTAX WHERE abilitato = ?  AND rete = ? ", new String[]{flagTax, rete});

        while (taxCursor.moveToNext()) {
            int indexOfSpeID = taxCursor.getColumnIndex("speid");
            String ID = taxCursor.getString(indexOfSpeID);
            temporaryListForTheCursorOutPutOnLyNotDublicatedID.add(ID);
        }
        taxCursor.close();
        // Closes the connection obtained from the shared helper, so later calls on the helper
        // reopen it.
        taxDb.close();
        return temporaryListForTheCursorOutPutOnLyNotDublicatedID;
    }


    /**
     * Counts by loading every row into a cursor rather than with COUNT, so the result is the full
     * number of rows in the table.
     */
    public int getCount() {
        String countQuery = "SELECT * FROM ORARIOTAX";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns how many rows carry this speid, logging the same number first; 0 means the shipment
     * has no row yet.
     */
    public long findOrarioTaxSpeID(final String speID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM ORARIOTAX WHERE speid = ?", new String[]{speID});
        DLog.i("findOrarioTaxSpeID", "getCount() =" + cursor.getCount());
        long count = cursor.getCount();
        cursor.close();
        return count;
    }

    public long getRecordsCount() {

        SQLiteDatabase db = helper.getReadableDatabase();
        // Uses a COUNT query, so no rows are loaded; rows are only read afterwards, by listRowdb,
        // when the count is positive.
        final long count = DatabaseUtils.queryNumEntries(db, "ORARIOTAX");
        db.close();
        if (count > 0) {
            listRowdb();
        }
        return count;
    }


    /**
     * Writes one log line per row, and only when the logging setting is on; the setting is checked
     * again for every row.
     */
    public void listRowdb() {
        HtgDbHelper dbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "ORARIOTAX",                     // The table to query
                new String[]{"*"},             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        while (cursor.moveToNext()) {
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()){
                // Columns are read by position: index 0 is skipped and indexes 1 to 9 are taken as
                // speid through rete, so this depends on the table's column order.
                Utils.appendLog(context,Utils.getCurrentTimestamp() + " - OrarioTaxManager: record presenti a db tabella OrarioTax: "
                        +"speid="+cursor.getString(1)
                        +", deviceid="+cursor.getString(2)
                        +", orariomod="+cursor.getString(3)
                        +", pulsante="+cursor.getString(4)
                        +", telefono="+cursor.getString(5)
                        +", abilitato="+cursor.getString(6)
                        +", orariosrv="+cursor.getString(7)
                        +", dataodierna="+cursor.getString(8)
                        +", rete="+cursor.getString(9)
                        + "-" + cursor.getCount());
            }
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * Returns false as soon as any row has rete equal to "true", ignoring case, and true
     * otherwise, including for an empty table.
     */
    public boolean listRete() {

        HtgDbHelper dbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "ORARIOTAX",                     // The table to query
                new String[]{"*"},             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        try {
            while (cursor.moveToNext()) {
                String logrete = cursor.getString(cursor.getColumnIndex("rete"));
                if (logrete.equalsIgnoreCase("true"))
                    return false;
            }
            return true;
        } finally {
            cursor.close();
            dbHelper.close();
        }
    }

    /**
     * Counts rows whose rete is exactly the string "false"; rows holding other text or NULL are
     * not counted.
     */
    public long getListFlagTaxFalse() {
        SQLiteDatabase ReadsqLiteDatabase = helper.getWritableDatabase();
        Cursor cursor = ReadsqLiteDatabase.query(
                "ORARIOTAX",             // The table to query
                new String[]{"*"},            // The array of columns to return (pass null to get all)
                "rete=?",                     // The columns for the WHERE clause
                new String[]{"false"},     // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                    // The sort order
        );
        long count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Inserts a row for speid, or overwrites every row already stored under that speid, so
     * repeated saves for one shipment do not add rows.
     */
    public void saveOrarioTax(String speid, String deviceid,
                              String orarioMod, String pulsante, String telefono, String abilitato,
                              String orariosrv, String dataOdierna, String rete) {
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()){
            Utils.appendLog(context,Utils.getCurrentTimestamp() + " - saveOrarioTax: "
                +"speid= "+speid
                +"_deviceid= "+deviceid
                +"_orarioMod= "+orarioMod
                +"_pulsante= "+pulsante
                +"_telefono= "+telefono
                +"_abilitato= "+abilitato
                +"_orariosrv= "+orariosrv
                +"_dataodierna= "+dataOdierna
                +"_rete= "+rete);
        }
        //Get the Data Repository in write mode
        SQLiteDatabase WritesqLiteDatabase = helper.getWritableDatabase();

        ContentValues values = getOrarioTaxValues(speid, deviceid,
                orarioMod, pulsante, telefono, abilitato, orariosrv, dataOdierna, rete);


        // The same single-value argument array serves both the existence query and the update, so
        // both match on the same speid.
        String[] cols = new String[]{speid};
        Cursor cursor = WritesqLiteDatabase.query(
                "ORARIOTAX",                     // The table to query
                new String[]{"*"},             // The array of columns to return (pass null to get all)
                "speid=?",              // The columns for the WHERE clause
                cols,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        // After the branch, insertid holds the number of rows updated when a row existed, or the
        // new row id (-1 if the insert failed) when it did not; the log line below shows whichever
        // applies.
        long insertid = 0;
        if (cursor.getCount() > 0) {
            insertid = WritesqLiteDatabase.update(
                    "ORARIOTAX",             // The table to update
                    values,            // The new column values
                    "speid=?",                     // The columns for the WHERE clause
                    cols);
        } else {
            insertid = WritesqLiteDatabase.insert("ORARIOTAX", null, values);
        }
        cursor.close();
        DLog.d(TAG, "saveOrarioTax " + insertid);
        WritesqLiteDatabase.close();
    }
}//fine OrarioTaxManager
