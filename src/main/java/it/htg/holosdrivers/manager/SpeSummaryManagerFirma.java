/*
 * Saves signature summaries keyed by speuniqueid in the spesummaryfirma SQLite table through
 * HtgDbHelper, holding signature, outcome, date, codicebrd and rete as text. The class is both a
 * singleton manager obtained from getInstance and a row record whose public fields a cursor fills.
 * A save updates the rows for a speuniqueid or inserts one, and updateRete then marks them "true".
 * Reads filter by speuniqueid and rete. Deletes remove rows by codicebrd, rete, speuniqueid plus
 * rete, or a date other than the one passed.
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

public class SpeSummaryManagerFirma {
    /**
     * Static and set only by the singleton constructor, so it keeps the Context of the first
     * getInstance call.
     */
    private static Context context;
    /**
     * Null in row objects made from a cursor; only the singleton's methods can use it.
     */
    private HtgDbHelper helper;
    private static SpeSummaryManagerFirma instance;

    protected AlertDialog dialog = null;
    public static final String TABLE_NAME = "spesummaryfirma";
    private static final String TAG = "SpeSummaryManagerFirma";

    /**
     * Public row fields, filled only by the cursor constructor and left as empty strings on the
     * singleton.
     */
    public String speuniqueid = "";
    public String speid = "";
    public String firma = "";
    public String esito = "";
    public String data = "";
    public String codicebrd = "";
    public String rete = "";

    /**
     * Replaced by a new list on each getListSpeSummaryFirma call, so a list returned earlier does
     * not change.
     */
    private ArrayList<SpeSummaryManagerFirma> listSpeSummaryManagerFirma;



    private SpeSummaryManagerFirma(Context context) {
        SpeSummaryManagerFirma.context = context;
        helper = new HtgDbHelper(context);

    }

    // Builds a row object from the current cursor position
    SpeSummaryManagerFirma(Cursor cursor) {

        // Columns are found by name; each name must be present in the cursor, because
        // getColumnIndex returns -1 for a missing one.
        int cursor1 = cursor.getColumnIndex("speuniqueid");
        speuniqueid = cursor.getString(cursor1);
        int cursor2 = cursor.getColumnIndex("speid");
        speid = cursor.getString(cursor2);
        int cursor3 = cursor.getColumnIndex("firma");
        firma = cursor.getString(cursor3);
        int cursor4 = cursor.getColumnIndex("esito");
        esito = cursor.getString(cursor4);
        int cursor5 = cursor.getColumnIndex("data");
        data = cursor.getString(cursor5);
        int cursor6 = cursor.getColumnIndex("codicebrd");
        codicebrd = cursor.getString(cursor6);
        int cursor7 = cursor.getColumnIndex("rete");
        rete = cursor.getString(cursor7);

    }



    /**
     * Lazily creates the single manager under the class lock; a context passed on a later call is
     * ignored.
     */
    public static synchronized SpeSummaryManagerFirma getInstance(Context context) {
        if (instance == null) {
            instance = new SpeSummaryManagerFirma(context);

        }

        return instance;
    }
    


    /**
     * Returns every row matching both speuniqueid and rete as records, in unspecified order, or an
     * empty list. Because save matches on speuniqueid alone, this usually yields at most one row.
     */
    public ArrayList<SpeSummaryManagerFirma> getListSpeSummaryFirma(String speuniqueid, String rete) {

        listSpeSummaryManagerFirma = new ArrayList<SpeSummaryManagerFirma>();
        listSpeSummaryManagerFirma.clear();
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();

        Cursor cursorSpeSummaryFirma = db.query(
                TABLE_NAME,
                new String[]{"*"},         // The array of columns to return (pass null to get all)
                "speuniqueid=? and rete=? ",
                new String[]{speuniqueid, rete},            // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        while (cursorSpeSummaryFirma.moveToNext()) {

            listSpeSummaryManagerFirma.add(new SpeSummaryManagerFirma(cursorSpeSummaryFirma));
        }
        cursorSpeSummaryFirma.close();
        db.close();
        return listSpeSummaryManagerFirma;
    }

    /**
     * Counts matches through the cursor's getCount; the count is 0 when the pair is absent.
     */
    public long findSpeSummaryFirma(String speuniqueid, String rete) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursorSpeSummaryFirma = db.query(
                TABLE_NAME,
                new String[]{"*"},     //  array of columns to return
                "speuniqueid=? and rete=?",
                new String[]{speuniqueid, rete},       //  checks for equality with speuniqueid and rete
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                  // The sort order
        );

        long count = cursorSpeSummaryFirma.getCount();
        cursorSpeSummaryFirma.close();
        return count;
    }


    /**
     * Maps each argument to the column of the same name; the signature goes in unchanged as text.
     */
    private ContentValues getSpeSummaryFirmaValues(String speuniqueid, String speid, String firma, String esito, String data, String codicebrd, String rete) {
        ContentValues createSpeSummaryFirmacontentValues = new ContentValues();
        createSpeSummaryFirmacontentValues.put("speuniqueid", speuniqueid);
        createSpeSummaryFirmacontentValues.put("speid", speid);
        createSpeSummaryFirmacontentValues.put("firma", firma);
        createSpeSummaryFirmacontentValues.put("esito", esito);
        createSpeSummaryFirmacontentValues.put("data", data);
        createSpeSummaryFirmacontentValues.put("codicebrd", codicebrd);
        createSpeSummaryFirmacontentValues.put("rete", rete);

        return createSpeSummaryFirmacontentValues;
    }

    public void saveSpeSummaryFirma(String speuniqueid, String speid, String firma, String esito, String data, String codicebrd, String rete) {

        // Looks for existing rows by speuniqueid alone. If any exist, all of them are overwritten
        // with every new value, rete included; otherwise one row is inserted. Example: saving "A"
        // with rete "false" after updateRete("A") resets that row to "false".
        SQLiteDatabase db_saveSpeSummaryFirma = helper.getWritableDatabase();
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
            // The log writes a fixed note in place of the signature text and leaves out codicebrd.
            String messageAdd1 = Utils.getCurrentTimestamp() + " - " + TAG + " " + "saveSpeSummary FIRMA: " + "speuniqueid =" + speuniqueid + "_" + "speid =" + speid + "_"
                    + "firma != null, " + "_" + "esito =" + esito + "_" + "data =" + data + "_"
                    + "rete =" + rete;
            Utils.appendLog(context, messageAdd1);
        }
        ContentValues contentValuesSpeSummaryFirma = getSpeSummaryFirmaValues(speuniqueid, speid, firma, esito, data, codicebrd, rete);

        Cursor cursorSpeSummaryFirma;

        String column1Selection = "speuniqueid=?";

        String selectionArgsSpeSummaryFirma[] = {speuniqueid};

        cursorSpeSummaryFirma = db_saveSpeSummaryFirma.query(
                TABLE_NAME,
                new String[]{"*"},         // The array of columns to return (pass null to get all)
                column1Selection,              // The columns for the WHERE clause
                selectionArgsSpeSummaryFirma,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );


        // Update the existing row for this speuniqueid, otherwise insert a new one
        if (cursorSpeSummaryFirma.getCount() > 0) {
            db_saveSpeSummaryFirma.update(
                    TABLE_NAME,
                    contentValuesSpeSummaryFirma,
                    column1Selection,
                    selectionArgsSpeSummaryFirma);
        } else {
            db_saveSpeSummaryFirma.insert(
                    TABLE_NAME,
                    null,
                    contentValuesSpeSummaryFirma);
        }
        // The cursor served only the existence check and is closed after the write, together with
        // the handle.
        cursorSpeSummaryFirma.close();
        db_saveSpeSummaryFirma.close();
    }

    // Returns the last distinct codicebrd value found in the table, or "" if none
    public String getValueCodBrd() {
        // Starts as "", so an empty table returns an empty string. With several distinct codicebrd
        // values, the last row read wins.
        String returnValue = "";
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        qb.setDistinct(true);

        Cursor c = qb.query(
                db,        // db instance
                new String[]{"codicebrd"},         //  array with the column we want to select
                null,
                null,
                null,
                null,
                null
        );
        while (c.moveToNext()) {
            int cursor2 = c.getColumnIndex("codicebrd");
            returnValue = c.getString(cursor2);


        }
        c.close();
        db.close();

        return returnValue;


    }


    /**
     * Removes every row with this codicebrd, whatever its rete, using the Context passed in. It
     * returns the number of rows deleted.
     */
    public int deleteTable(Context context, String codbrd) {
        String selection = "codicebrd=? ";
        String selectionArgs[] = {codbrd};

        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        int deleteRows = db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();

        return deleteRows;


    }


    public long getRecordsCount() {
        long rows = 0;
        SQLiteDatabase db = helper.getReadableDatabase();
        rows = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        // The handle is closed only when at least one row was counted; an empty table returns 0
        // and leaves it open.
        if (rows > 0)
            db.close();

        return rows;
    }

    public void listRowdb() {
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{"*"},         // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        // The logging flag is checked inside the loop, so every row is walked even when logging is
        // off.
        while (cursor.moveToNext()) {
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
                // Position 3 is never read, and the message prints a fixed marker in its place.
                // Positions 1, 2 and 4 to 7 are labelled speuniqueid, speid, esito, data,
                // codicebrd and rete, which holds only if the columns are in that order.
                String field1 = cursor.getString(1);
                String field2 = cursor.getString(2);
                String field4 = cursor.getString(4);
                String field5 = cursor.getString(5);
                String field6 = cursor.getString(6);
                String field7 = cursor.getString(7);
                int count = cursor.getCount();
                String messageAdd1 = Utils.getCurrentTimestamp() + " - " + TAG + ": Record presenti a db tabella riepilogo FIRMA: " + "speuniqueid=" + field1 + ", speid=" + field2 + ", firma!=vuoto" +
                        ", esito=" + field4 + ", data=" + field5 + ", codicebrd=" + field6 + ", rete=" + field7 + "-" + count;
                Utils.appendLog(context, messageAdd1);
            }


        }
        cursor.close();
        db.close();

    }

    /**
     * Sets rete to "true" on every row with this speuniqueid and returns how many rows were
     * updated, including rows already "true".
     */
    public int updateRete(String speuniqueid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rete", "true");
        int updatedRows = db.update(TABLE_NAME, values, "speuniqueid=?", new String[]{speuniqueid});

        return updatedRows;


    }

    /**
     * Keeps only rows whose data text equals dataoggi exactly. Rows with NULL data also survive,
     * because a comparison with NULL is never true in SQL.
     */
    public int deleteSummaryFirmaOldDate(String dataoggi) {
        String selection = "data!=? ";
        String selectionArgs[] = {dataoggi};

        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        int deletedrow = db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();
        return deletedrow;
    }


    /**
     * Deletes all rows whose rete equals the given text exactly, such as "false" for summaries not
     * yet marked.
     */
    public int deleteSpeSummaryFirmaConfirmFalse(Context context, String rete) {

        String selection = "rete= ?";
        String selectionArgs[] = {rete};


        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        int deleteRows = db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();

        return deleteRows;


    }

    /**
     * Deletes rows only when both speuniqueid and rete match, and returns how many were removed.
     */
    public int deleteSpeSummaryFirma(Context context, String speuniqueid, String rete) {

        String selection = "speuniqueid=? and rete=?";
        String selectionArgs[] = {speuniqueid, rete};


        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        int deleteRows = db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();

        return deleteRows;


    }


}
