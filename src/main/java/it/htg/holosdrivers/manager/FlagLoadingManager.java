/*
 * Keeps rows in the SQLite table "flagloading" with codicebrd, speuniqueid, speid, pulsante,
 * valoreno, motivazione, data, consegna and rete columns, and answers counts and lists over them.
 * One manager made by getInstance owns the database helper and the static Context that the other
 * methods read, so getInstance must run first. saveSetFlagLoading inserts or overwrites by
 * speuniqueid. The update methods then set rete to "true", "false" or "consegnata" and set
 * consegna, and the count and list methods filter on those same text values, so writers and
 * readers must agree on exact strings. Rows are pruned by date, codicebrd or speuniqueid, and
 * write_setflagloading runs ThreadSetFlagLoading and waits for it.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class FlagLoadingManager {

    public static final String TABLE_NAME = "flagloading";
    private static final String TAG = "FlagLoadingManager";
    private static FlagLoadingManager instance;
    /**
     * Static and shared by every instance; only the Context constructor assigns it.
     */
    private static Context context;
    protected AlertDialog dialog = null;
    private HtgDbHelper helper;
    /**
     * Taken from the first Context; updateConsegna reads its str_si text from here.
     */
    private Resources res;
    private ArrayList<String> listSpeUniqueFlagLoading;
    private String codicebrd = "";
    private String speuniqueid = "";
    private String speid = "";
    private String pulsante = "";
    private String valoreno = "";
    private String motivazione = "";
    private String data = "";
    private String consegna = "";
    private String rete = "";

    /**
     * Copies nine columns from the cursor's current row; res and helper stay null, so such objects
     * only serve the getters and setters.
     */
    FlagLoadingManager(Cursor cursor) {
        this.codicebrd = cursor.getString(cursor.getColumnIndex("codicebrd"));
        this.speuniqueid = cursor.getString(cursor.getColumnIndex("speuniqueid"));
        this.speid = cursor.getString(cursor.getColumnIndex("speid"));
        this.pulsante = cursor.getString(cursor.getColumnIndex("pulsante"));
        this.valoreno = cursor.getString(cursor.getColumnIndex("valoreno"));
        this.motivazione = cursor.getString(cursor.getColumnIndex("motivazione"));
        this.data = cursor.getString(cursor.getColumnIndex("data"));
        this.consegna = cursor.getString(cursor.getColumnIndex("consegna"));
        this.rete = cursor.getString(cursor.getColumnIndex("rete"));
    }

    private FlagLoadingManager(Context ctx) {
        context = ctx;
        res = context.getResources();
        helper = new HtgDbHelper(ctx);
    }

    /**
     * The first caller's Context is kept; later calls ignore their argument.
     */
    public static synchronized FlagLoadingManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new FlagLoadingManager(ctx);
        }
        return instance;
    }

    /**
     * Blocks the caller until the ThreadSetFlagLoading instance has ended. An interrupt
     * ends the wait early.
     */
    public void write_setflagloading() {
        ThreadSetFlagLoading runnable = new ThreadSetFlagLoading(context);
        runnable.start();
        synchronized (runnable) {
            try {
                runnable.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sets rete to "true", the value getListFlagLoadingTrue counts, on every row with this
     * speuniqueid, and returns how many rows changed (0 when none match).
     */
    public int updateRete(String speuniqueid) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rete", "true");
        return db.update(TABLE_NAME, values, "speuniqueid=?", new String[]{speuniqueid});
    }

    public int updateConsegna(String speuniqueid) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The stored text comes from the str_si string resource rather than a literal, while
        // getListFlagLoadingNoConsegna matches the literal "NO".
        values.put("consegna", res.getString(R.string.str_si));
        return db.update(TABLE_NAME, values, "speuniqueid=?", new String[]{speuniqueid});
    }

    //update rete su flagloading con scritta "consegnata"
    public int updateReteConsegnata(String speuniqueid) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // "consegnata" is the value getListFlagLoadingConsegnate selects on.
        values.put("rete", "consegnata");
        return db.update(TABLE_NAME, values, "speuniqueid=?", new String[]{speuniqueid});
    }

    //update rete su false
    public int updateReteFalse(String speuniqueid) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Any row left at "false" makes listRete return false.
        values.put("rete", "false");
        return db.update(TABLE_NAME, values, "speuniqueid=?", new String[]{speuniqueid});
    }

    /**
     * Maps each argument to the column of the same name; a null argument is stored as SQL NULL.
     */
    private ContentValues getSetFlagLoadingValues(String codicebrd, String speuniqueid,
                                                  String speid, String pulsante, String valoreno,
                                                  String motivazione, String data, String consegna,
                                                  String rete) {
        ContentValues values = new ContentValues();
        values.put("codicebrd", codicebrd);
        values.put("speuniqueid", speuniqueid);
        values.put("speid", speid);
        values.put("pulsante", pulsante);
        values.put("valoreno", valoreno);
        values.put("motivazione", motivazione);
        values.put("data", data);
        values.put("consegna", consegna);
        values.put("rete", rete);
        return values;
    }

    public void saveSetFlagLoading(String codicebrd, String speuniqueid, String speid,
                                   String pulsante, String valoreno, String motivazione,
                                   String data, String consegna, String rete) {
        SQLiteDatabase db = this.helper.getWritableDatabase();

        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - saveSetFlagLoading: codicebrd=" + codicebrd + "_speuniqueid=" + speuniqueid + "_speid=" + speid + "_pulsante=" + pulsante + "_valoreno=" + valoreno + "_motivazione=" + motivazione + "_data=" + data + "_consegna=" + consegna + "_rete=" + rete);

        ContentValues values = getSetFlagLoadingValues(codicebrd, speuniqueid, speid, pulsante,
                valoreno, motivazione, data, consegna, rete);
        String[] speunquieidarg = {speuniqueid};

        // Upsert keyed on speuniqueid. If any row already has it, all such rows take the nine new
        // values; otherwise one row is inserted. For example, saving "S1" with rete "false" and
        // then with rete "true" leaves one S1 row with "true".
        Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "speuniqueid=?", speunquieidarg, null, null, null);
        int recordsCount = cursor.getCount();
        cursor.close();
        if (recordsCount > 0) {
            db.update(TABLE_NAME, values, "speuniqueid=? ", speunquieidarg);
        } else {
            db.insert(TABLE_NAME, null, values);
        }
        db.close();
    }

    /**
     * The loop keeps the pulsante of the last matching row, and "" is returned when no row
     * matches.
     */
    public String getValuePulsante(String speuniqueid) {
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[]{"*"}, "speuniqueid=?", new String[]{speuniqueid}, null, null, null);
        String value = "";
        while (c.moveToNext()) {
            value = c.getString(c.getColumnIndex("pulsante"));
        }
        c.close();
        db.close();
        return value;
    }

    /**
     * Counts rows matching both speuniqueid and pulsante, so 0 means that pair has never been
     * saved.
     */
    public long findSpeFlagLoading(String speuniqueid, String pulsante) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[]{"*"}, "speuniqueid=? and pulsante=?", new String[]{speuniqueid, pulsante}, null, null, null);
        long count = c.getCount();
        c.close();
        return count;
    }

    public ArrayList<String> getListSpeUniqueFlagLoading() {
        listSpeUniqueFlagLoading = new ArrayList<String>();
        listSpeUniqueFlagLoading.clear();
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        SQLiteQueryBuilder distinctCursor = new SQLiteQueryBuilder();
        distinctCursor.setTables(TABLE_NAME);
        // DISTINCT applies to all selected columns ("*"), not to speuniqueid alone, so an id
        // appears once for each differing row that carries it.
        distinctCursor.setDistinct(true);
        Cursor result = distinctCursor.query(db, new String[]{"*"}, null, null, null, null, null);
        while (result.moveToNext()) {
            listSpeUniqueFlagLoading.add(result.getString(result.getColumnIndex("speuniqueid")));
        }
        result.close();
        db.close();
        return listSpeUniqueFlagLoading;
    }

    public String getValueCodBrd() {
        String arg = "";
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        SQLiteQueryBuilder distinctCursor = new SQLiteQueryBuilder();
        distinctCursor.setTables(TABLE_NAME);
        distinctCursor.setDistinct(true);
        // Selects distinct codicebrd values and keeps the last one the cursor returns. With more
        // than one code, the result depends on row order; an empty table gives "".
        Cursor result = distinctCursor.query(db, new String[]{"codicebrd"}, null, null, null, null, null);
        while (result.moveToNext()) {
            arg = result.getString(result.getColumnIndex("codicebrd"));
        }
        result.close();
        db.close();
        return arg;
    }

    /**
     * Overload counting rows by speuniqueid alone, whatever their pulsante.
     */
    public long findSpeFlagLoading(String speuniqueid) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[]{"*"}, "speuniqueid=?", new String[]{speuniqueid}, null, null, null);
        long count = c.getCount();
        c.close();
        return count;
    }

    public long getRecordsCount() {

        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        long flagloadingRecords = DatabaseUtils.queryNumEntries(db, TABLE_NAME);

        db.close();
        // Logging every row is a side effect of counting whenever the table is not empty.
        if (flagloadingRecords > 0)
            listRowdb();

        return flagloadingRecords;
    }

    //conta quanti flag loading sono stati confermati cioe' rete=true
    public long getListFlagLoadingTrue() {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        // SQLite compares with = case-sensitively by default, so only the exact text "true" is
        // counted.
        Cursor flagloadingTrue = db.query(TABLE_NAME, new String[]{"*"}, "rete=?", new String[]{"true"}, null, null, null);
        long count = flagloadingTrue.getCount();
        flagloadingTrue.close();
        return count;
    }

    //conta quanti flag loading hanno "consegna"="NO"
    public long getListFlagLoadingNoConsegna() {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor flagloadingTrue = db.query(TABLE_NAME, new String[]{"*"}, "consegna=?", new String[]{"NO"}, null, null, null);
        long count = flagloadingTrue.getCount();
        flagloadingTrue.close();
        return count;
    }

    //elenca gli speuniqueid dei flag loading con rete="consegnata"
    public ArrayList<String> getListFlagLoadingConsegnate() {
        ArrayList<String> listSpeUniqueConsegnate = new ArrayList<String>();
        listSpeUniqueConsegnate.clear();
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor result = db.query(TABLE_NAME, new String[]{"*"}, "rete=?", new String[]{"consegnata"}, null, null, null);
        while (result.moveToNext()) {
            listSpeUniqueConsegnate.add(result.getString(result.getColumnIndex("speuniqueid")));
        }
        result.close();
        db.close();
        return listSpeUniqueConsegnate;
    }

    /**
     * Returns false at the first row whose rete is "false", and true otherwise, including for an
     * empty table. The cursor and database are closed on both exits.
     */
    public boolean listRete() {
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor flagloading = db.query(TABLE_NAME, new String[]{"*"}, null, null, null, null, null);
        while (flagloading.moveToNext()) {
            // equalsIgnoreCase also matches "False" or "FALSE", unlike the SQL filters elsewhere
            // in the class, which match exact text.
            if (flagloading.getString(flagloading.getColumnIndex("rete")).equalsIgnoreCase("false")) {
                flagloading.close();
                db.close();
                return false;
            }
        }
        flagloading.close();
        db.close();
        return true;

    }

    public void listRowdb() {
        //reading all from db
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor flagloading = db.query(TABLE_NAME, new String[]{"*"}, null, null, null, null, null);
        while (flagloading.moveToNext()) {
            // The log setting is checked per row. Columns are read by position 1 to 9, so the
            // labels are right only while the table keeps that column order, and each line ends
            // with the total row count.
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - Record presenti a db tabella flag carico/scarico: " + "codicebrd=" + flagloading.getString(1) + ", speuniqueid=" + flagloading.getString(2) + ", speid=" + flagloading.getString(3) + ", pulsante=" + flagloading.getString(4) + ", valoreno= " + flagloading.getString(5) + ", motivazione= " + flagloading.getString(6) + ", data= " + flagloading.getString(7) + ", consegna=" + flagloading.getString(8) + ", rete=" + flagloading.getString(9) + "-" + flagloading.getCount());
        }
        flagloading.close();
        db.close();
    }

    /**
     * Uses the Context passed in rather than the stored one, deletes every row with that codicebrd
     * and returns how many were removed.
     */
    public int deleteTable(Context context, String codbrd) {
        String[] arg = {codbrd};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        int delete = db.delete(TABLE_NAME, "codicebrd=? ", arg);
        db.close();
        return delete;
    }

    /**
     * Same as deleteTable, but matches speuniqueid.
     */
    public int delete(Context context, String speunique) {
        String[] arg = {speunique};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        int delete = db.delete(TABLE_NAME, "speuniqueid=? ", arg);
        db.close();
        return delete;
    }

    public int deleteFlagLoadingOldDate(String data) {
        String[] arg = {data};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        // Keeps only rows whose data equals the argument exactly. For example, passing "X" removes
        // rows holding "Y" or "Z". Rows with NULL data survive, because NULL != ? is never true in
        // SQL.
        int delete = db.delete(TABLE_NAME, "data!=? ", arg);
        db.close();
        return delete;
    }

    public String getSpeuniqueid() {
        return speuniqueid;
    }

    public String getValoreno() {
        return valoreno;
    }

    public void setValoreno(String valoreno) {
        this.valoreno = valoreno;
    }

    public String getPulsante() {
        return pulsante;
    }

    public void setPulsante(String pulsante) {
        this.pulsante = pulsante;
    }
}
