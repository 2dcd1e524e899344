/*
 * Stores and queries accessory summary rows in the spesummaryaccessories SQLite table through
 * HtgDbHelper. The class has two roles. It is a process-wide singleton, created once by
 * getInstance, that runs the queries and writes. It is also a plain row record whose public fields
 * the package-private cursor constructor fills. Reads return lists of such records filtered by
 * speuniqueid and rete. Writes insert rows, set rete to "true" per speuniqueid, and delete by
 * codicebrd, by rete, by speuniqueid plus rete, or by a date other than the one passed. The find,
 * save, count and updateRete methods use the singleton's helper; the rest open and close a handle
 * from a fresh helper.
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

public class SpeSummaryManagerAccessories {

    /**
     * Static and set only by the singleton constructor, so it keeps the Context from the first
     * getInstance call and is shared by the row objects too.
     */
    private static Context context;
    /**
     * Null in row objects built from a cursor, so the methods that use it work only on the
     * instance returned by getInstance.
     */
    private HtgDbHelper helper;
    private static SpeSummaryManagerAccessories instance;

    protected AlertDialog dialog = null;
    public static final String TABLE_NAME = "spesummaryaccessories";
    private static final String TAG = "SpeSummaryManagerAccessories";

    /**
     * Public row fields, filled only by the cursor constructor; on the singleton they stay empty
     * strings. Values are kept as stored text, including rete, which updateRete sets to the text
     * "true".
     */
    public String speuniqueid = "";
    public String speid = "";
    public String idacc = "";
    public String descrizioneaccessorio = "";
    public String valoreaccessorio = "";
    public String valoreqtaaccessorio = "";
    public String valorenotaaccessorio = "";
    public String data = "";
    public String codicebrd = "";
    public String rete = "";


    private ArrayList<String> listIdAccAccessoriesSpeSummary;
    /**
     * Replaced by a new list on each getListSpeSummaryAccessories call, so a list returned earlier
     * is not altered by a later call.
     */
    private ArrayList<SpeSummaryManagerAccessories> listSpeSummaryManagerAccessories;



    private SpeSummaryManagerAccessories(Context context) {
        SpeSummaryManagerAccessories.context = context;
        helper = new HtgDbHelper(context);

    }

    // Builds a row object from the current cursor position
    SpeSummaryManagerAccessories(Cursor cursor) {

        // Each column is looked up by name, so the order of columns in the result does not matter.
        // Every name must be present in the cursor, because getColumnIndex returns -1 for a name
        // it does not find.
        int cursor1 = cursor.getColumnIndex("speuniqueid");
        speuniqueid = cursor.getString(cursor1);
        int cursor2 = cursor.getColumnIndex("speid");
        speid = cursor.getString(cursor2);
        int cursor3 = cursor.getColumnIndex("idacc");
        idacc = cursor.getString(cursor3);
        int cursor4 = cursor.getColumnIndex("descrizioneaccessorio");
        descrizioneaccessorio = cursor.getString(cursor4);
        int cursor5 = cursor.getColumnIndex("valoreaccessorio");
        valoreaccessorio = cursor.getString(cursor5);
        int cursor6 = cursor.getColumnIndex("valoreqtaaccessorio");
        valoreqtaaccessorio = cursor.getString(cursor6);
        int cursor7 = cursor.getColumnIndex("valorenotaaccessorio");
        valorenotaaccessorio = cursor.getString(cursor7);
        int cursor9 = cursor.getColumnIndex("data");
        data = cursor.getString(cursor9);
        int cursor10 = cursor.getColumnIndex("codicebrd");
        codicebrd = cursor.getString(cursor10);
        int cursor8 = cursor.getColumnIndex("rete");
        rete = cursor.getString(cursor8);
    }



    /**
     * Creates the single manager lazily under the class lock, so concurrent first calls build only
     * one. A context passed after the first call is not used.
     */
    public static synchronized SpeSummaryManagerAccessories getInstance(Context context) {
        if (instance == null) {
            instance = new SpeSummaryManagerAccessories(context);

        }

        return instance;
    }

    /**
     * Returns every row matching both speuniqueid and rete as record objects, in whatever order
     * SQLite yields them, since no sort is set. The list is empty when nothing matches. Example:
     * two accessories saved for "A" with rete "false" give a two-element list for ("A", "false")
     * until updateRete("A") changes their rete to "true".
     */
    public ArrayList<SpeSummaryManagerAccessories> getListSpeSummaryAccessories(String speuniqueid, String rete) {
        listSpeSummaryManagerAccessories = new ArrayList<SpeSummaryManagerAccessories>();
        listSpeSummaryManagerAccessories.clear();
        // The rows are copied into records before the handle is closed, because the cursor cannot
        // be read after that.
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor cursorSpeSummaryAccessories = db.query(
                TABLE_NAME,
                new String[]{"*"},         // The array of columns to return (pass null to get all)
                "speuniqueid=? and rete=? ",
                new String[]{speuniqueid, rete},            // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        while (cursorSpeSummaryAccessories.moveToNext()) {
            listSpeSummaryManagerAccessories.add(new SpeSummaryManagerAccessories(cursorSpeSummaryAccessories));
        }
        cursorSpeSummaryAccessories.close();
        db.close();

        return listSpeSummaryManagerAccessories;
    }

    /**
     * Counts matches by loading them into a cursor and reading getCount; the int count widens to
     * the long return type.
     */
    public long findSpeSummaryAccessories(String speuniqueid, String rete) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursorSpeSummaryAccessories = db.query(
                TABLE_NAME,
                new String[]{"*"},     //  array of columns to return
                "speuniqueid=? and rete=?",
                new String[]{speuniqueid, rete},       //  checks for equality with speuniqueid and rete
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                  // The sort order
        );

        int count = cursorSpeSummaryAccessories.getCount();
        cursorSpeSummaryAccessories.close();

        return count;
    }



    /**
     * Maps each argument to its column; the parameter valorenoteaccessorio goes into the column
     * valorenotaaccessorio.
     */
    private ContentValues getSpeSummaryAccessoriesValues(String speuniqueid, String speid, String idacc, String descrizioneaccessorio, String valoreaccessorio, String valoreqtaaccessorio,
                                                         String valorenoteaccessorio, String data, String codicebrd, String rete) {
        ContentValues createSpeSummaryAccessoriescontentValues = new ContentValues();
        createSpeSummaryAccessoriescontentValues.put("speuniqueid", speuniqueid);
        createSpeSummaryAccessoriescontentValues.put("speid", speid);
        createSpeSummaryAccessoriescontentValues.put("idacc", idacc);
        createSpeSummaryAccessoriescontentValues.put("descrizioneaccessorio", descrizioneaccessorio);
        createSpeSummaryAccessoriescontentValues.put("valoreaccessorio", valoreaccessorio);
        createSpeSummaryAccessoriescontentValues.put("valoreqtaaccessorio", valoreqtaaccessorio);
        createSpeSummaryAccessoriescontentValues.put("valorenotaaccessorio", valorenoteaccessorio);
        createSpeSummaryAccessoriescontentValues.put("data", data);
        createSpeSummaryAccessoriescontentValues.put("codicebrd", codicebrd);
        createSpeSummaryAccessoriescontentValues.put("rete", rete);

        return createSpeSummaryAccessoriescontentValues;
    }

    public void saveSpeSummaryAccessories(String speuniqueid, String speid, String idacc, String descrizioneaccessorio, String valoreaccessorio, String valoreqtaaccessorio,
                                          String valorenoteaccessorio, String data, String codicebrd, String rete) {

        // Always inserts a new row without first looking for an existing one, so two calls with
        // the same values store two rows as far as this method is concerned.
        SQLiteDatabase db_saveSpeSummaryAccessories = helper.getWritableDatabase();

        // The log line is written only when the settings flag is on, and it is written before the
        // insert.
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
            String messageAdd1 = Utils.getCurrentTimestamp() + " - " + "saveSpeSummary ACCESSORI: "
                    + "speuniqueid =" + speuniqueid + "_" + "speid =" + speid + "_"
                    + "idacc=" + idacc + "_"
                    + "descrizioneaccessorio =" + descrizioneaccessorio + "_"
                    + "valoreaccessorio =" + valoreaccessorio + "_"
                    + "valoreqtaaccessorio =" + valoreqtaaccessorio + "_"
                    + "valorenoteaccessorio =" + valorenoteaccessorio + "_"
                    + "data =" + data + "_"
                    + "codicebrd =" + codicebrd + "_"
                    + "rete =" + rete;
            Utils.appendLog(context, messageAdd1);
        }
        ContentValues contentValuesSpeSummaryAccessories = getSpeSummaryAccessoriesValues(speuniqueid, speid, idacc, descrizioneaccessorio, valoreaccessorio,
                valoreqtaaccessorio, valorenoteaccessorio, data, codicebrd, rete);

        db_saveSpeSummaryAccessories.insert(
                TABLE_NAME,
                null,
                contentValuesSpeSummaryAccessories);
        db_saveSpeSummaryAccessories.close();
    }

    // Returns the last distinct codicebrd value found in the table, or "" if none
    public String getValueCodBrd()
    {
        // Starts as "", so an empty table yields an empty string.
        String returnValue ="";
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        // Distinct selection collapses repeated codicebrd values. With several different values,
        // the loop below keeps whichever row comes last, since no order is given.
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


    public int deleteTable(Context context, String codbrd)
    {
        // Removes every row with this codicebrd, whatever its speuniqueid or rete, and returns how
        // many were deleted. The Context argument, not the stored one, opens the database.
        String selection = "codicebrd=? ";
        String selectionArgs[] = { codbrd };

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
        // The shared helper's handle is closed only when at least one row was counted. With an
        // empty table, 0 is returned and the handle stays open.
        if (rows > 0)
            db.close();

        return rows;
    }

    /**
     * Writes one log line per row when logging is enabled. The flag is checked inside the loop, so
     * with logging off every row is still walked but nothing is written.
     */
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

        while (cursor.moveToNext()) {
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
                // Columns are read by position 1 to 10, skipping position 0. The labels in the
                // message match only if the table's columns after the first follow that order.
                String field1 = cursor.getString(1);
                String field2 = cursor.getString(2);
                String field3 = cursor.getString(3);
                String field4 = cursor.getString(4);
                String field5 = cursor.getString(5);
                String field6 = cursor.getString(6);
                String field7 = cursor.getString(7);
                String field8 = cursor.getString(8);
                String field9 = cursor.getString(9);
                String field10 = cursor.getString(10);
                // getCount is the total number of rows, so every line ends with the same number
                // after the final dash.
                int count = cursor.getCount();
                String messageAdd1 = Utils.getCurrentTimestamp() + " - " + "Record presenti a db tabella riepilogo ACCESSORI: " + "speuniqueid=" + field1 + ", speid=" + field2 + ", idacc=" + field3 +
                        ", descrizioneaccessorio=" + field4 + ", valoreaccessorio=" + field5 + ", valoreqtaaccessorio=" + field6 + ", valorenotaaccessorio =" + field7 +
                        ", data=" + field8 + ", codicebrd=" + field9 + ", rete=" + field10 + "-" + count;
                Utils.appendLog(context, messageAdd1);
            }


        }
        cursor.close();
        db.close();

    }

    /**
     * Marks every row with this speuniqueid as rete "true" and returns how many rows changed, or 0
     * when none match. Rows that were already "true" are counted too, because the condition does
     * not test rete.
     */
    public int updateRete(String speuniqueid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rete", "true");
        int updatedRows = db.update(TABLE_NAME, values, "speuniqueid=?", new String[]{speuniqueid});

        return updatedRows;


    }

    /**
     * Deletes rows whose data text differs from dataoggi, so only rows with exactly that text
     * remain. The comparison is on exact text, so the same day written in another format counts as
     * different. Rows with NULL data are kept, because a comparison with NULL is never true in
     * SQL.
     */
    public int deleteSummaryAccessoriesOldDate(String dataoggi) {
        String selection = "data!=? ";
        String selectionArgs[] = {dataoggi};

        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        int deletedrow = db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();
        return deletedrow;
    }



    /**
     * Deletes every row whose rete equals the given text exactly. For example, "false" drops the
     * rows that updateRete has not yet marked.
     */
    public int deleteSpeSummaryAccessoriesConfirmFalse(Context context, String rete) {

        String selection = "rete= ?";
        String selectionArgs[] = {rete};


        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        int deleteRows = db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();

        return deleteRows;


    }

    /**
     * Deletes only the rows that match both values. Rows with the same speuniqueid but a different
     * rete stay.
     */
    public int deleteSpeSummaryAccessories(Context context, String speuniqueid, String rete) {

        String selection = "speuniqueid=? and rete=?";
        String selectionArgs[] = {speuniqueid, rete};


        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        int deleteRows = db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();

        return deleteRows;


    }


}
