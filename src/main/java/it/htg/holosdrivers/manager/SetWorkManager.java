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

/**
 * Singleton access to the InitFineCons table. saveSetWork keeps rows unique per speid and
 * initfinecons pair, while updateRete and the delete methods act on every matching row.
 */
public class SetWorkManager {

    private static Context context;
    private HtgDbHelper helper;
    private static SetWorkManager instance;
    protected AlertDialog dialog = null;
    public static final String TABLE_NAME = "InitFineCons";
    private static final String TAG = "SetWorkManager";
    private Resources res;
    private String data_ora = "";
    private String speid;
    private String initfinecons = "";
    private double latitude;
    private double longitudine;
    private String rete = "";


    public String getData_ora() {
        return data_ora;
    }

    public String getSpeid() {
        return speid;
    }

    public String getInitfinecons() {
        return initfinecons;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitudine() {
        return longitudine;
    }

    private SetWorkManager(Context context) {
        SetWorkManager.context = context;
        res = context.getResources();
        helper = new HtgDbHelper(context);
    }

    /**
     * The first Context passed is kept for the life of the process. Later calls ignore their
     * argument and return the same instance.
     */
    public static synchronized SetWorkManager getInstance(Context context) {
        if (instance == null) {
            instance = new SetWorkManager(context);

        }

        return instance;
    }

    // Starts the worker thread and blocks until it has ended
    public void write_setwork() {
        ThreadSetWork tSetWork = new ThreadSetWork(context);
        tSetWork.start();
        // An InterruptedException is only printed, and
        // the method then returns without knowing whether the worker finished.
        synchronized (tSetWork) {
            try {
                tSetWork.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets rete to the text "true" on every row for this speid, whatever its initfinecons value.
     * Returns the number of rows changed.
     */
    public int updateRete(String speid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rete", "true");
        return db.update(TABLE_NAME, values, "speid=?", new String[]{speid});


    }

    /**
     * The keys must match the InitFineCons column names. The same map serves both insert and
     * update, so an update overwrites every column, rete included.
     */
    private ContentValues getSetWorkValues(String speid, String data_ora, String initfinecons, double latitude, double longitudine, String rete) {
        ContentValues createSetWorkcontentValues = new ContentValues();
        createSetWorkcontentValues.put("speid", speid);
        createSetWorkcontentValues.put("data_ora", data_ora);
        createSetWorkcontentValues.put("initfinecons", initfinecons);
        createSetWorkcontentValues.put("latitude", latitude);
        createSetWorkcontentValues.put("longitudine", longitudine);
        createSetWorkcontentValues.put("rete", rete);

        return createSetWorkcontentValues;
    }

    /**
     * Upsert keyed on the speid and initfinecons pair. Saving the same pair again replaces
     * data_ora, the coordinates and rete instead of adding a row. Logging happens only when the
     * chklog setting is on.
     */
    public void saveSetWork(String speid, String data_ora, String initfinecons, double latitude, double longitudine, String rete) {
        SQLiteDatabase db_saveSetWork = helper.getWritableDatabase();
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
            String messageAdd1 = Utils.getCurrentTimestamp() + " - " + "saveSetWork: " + "speid= " + speid + "_data_ora= " + data_ora +
                    "_initfinecons= " + initfinecons + "_latitude= " + latitude + "_longitudine= " + longitudine + "_rete= " + rete;
            Utils.appendLog(context, messageAdd1);
        }

        ContentValues contentValuesSetWork = getSetWorkValues(speid, data_ora, initfinecons, latitude, longitudine, rete);
        Cursor cursorSetWork;

        String selectionArgsSetWork[] = {speid, initfinecons};
        String lastSelection = "speid=? and initfinecons=?";

        cursorSetWork = db_saveSetWork.query(
                TABLE_NAME,
                new String[]{"*"},         // The array of columns to return (pass null to get all)
                lastSelection,              // The columns for the WHERE clause
                selectionArgsSetWork,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        // Update the existing row for this speid/initfinecons pair, otherwise insert a new one
        if (cursorSetWork.getCount() > 0) {

            db_saveSetWork.update(
                    TABLE_NAME,
                    contentValuesSetWork,
                    lastSelection,
                    selectionArgsSetWork);
        } else {
            db_saveSetWork.insert(
                    TABLE_NAME,
                    null,
                    contentValuesSetWork);
        }
        cursorSetWork.close();
        db_saveSetWork.close();
    }

    /**
     * Returns data_ora of the matching row, or null when none matches. If several rows match, the
     * last one read wins.
     */
    public String findDataOra(String speid, String initfinecons) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursorSetWork = db.query(
                TABLE_NAME,
                new String[]{"*"},     //  array of columns to return
                "speid=? and initfinecons=? ",
                new String[]{speid, initfinecons},       //  checks for equality with speid and initfinecons
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                  // The sort order
        );
        String dataapp = null;
        while (cursorSetWork.moveToNext()) {
            int index = cursorSetWork.getColumnIndex("data_ora");
            dataapp = cursorSetWork.getString(index);
        }
        cursorSetWork.close();
        return dataapp;
    }

    /**
     * Returns how many rows match the pair. saveSetWork never inserts a second row for a pair
     * already present, so rows written through it give 0 or 1.
     */
    public long findSpeInit(String speid, String initfinecons) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursorSetWork = db.query(
                TABLE_NAME,
                new String[]{"*"},     //  array of columns to return
                "speid=? and initfinecons=? ",
                new String[]{speid, initfinecons},       //  checks for equality
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                  // The sort order
        );

        long count = cursorSetWork.getCount();
        cursorSetWork.close();
        return count;
    }


    public long getRecordsCount() {
        long rows = 0;
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        rows = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        db.close();
        return rows;
    }


    /**
     * True when the table is empty or no row holds rete "false" in any letter case; returns false
     * at the first such row. Any other rete text counts as not false.
     */
    public boolean listRete() {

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
            int indexRete = cursor.getColumnIndex("rete");
            String isRete = cursor.getString(indexRete);
            if (isRete.equalsIgnoreCase("false")) {
                cursor.close();
                db.close();
                return false;
            }

        }
        cursor.close();
        db.close();
        return true;
    }

    /**
     * False as soon as any initfinecons contains the str_fine resource text. This is a substring
     * test, so longer values that include that text also match. True on an empty table.
     */
    public boolean listFine() {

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
            int indexRete = cursor.getColumnIndex("initfinecons");
            String isRete = cursor.getString(indexRete);
            if (isRete.contains(res.getString(R.string.str_fine))) {
                cursor.close();
                db.close();
                return false;
            }

        }
        cursor.close();
        db.close();
        return true;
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
        // Columns 1 to 6 are read by position and must stay in the order speid, data_ora,
        // initfinecons, latitude, longitudine, rete; column 0 is not logged. count is the total
        // row count, repeated on every line.
        while (cursor.moveToNext()) {
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
                String field1 = cursor.getString(1);
                String field2 = cursor.getString(2);
                String field3 = cursor.getString(3);
                String field4 = cursor.getString(4);
                String field5 = cursor.getString(5);
                String field6 = cursor.getString(6);
                int count = cursor.getCount();
                String messageAdd1 = Utils.getCurrentTimestamp() + " - " + "Record presenti a db tabella inizio/fine lavoro: " + ", speid=" + field1 +
                        ", dataora=" + field2 + ", initfinecons=" + field3 + ", latitude= " + field4 + ", longitudine=" + field5
                        + ", rete=" + field6 + "-" + count;
                Utils.appendLog(context, messageAdd1);
            }


        }
        cursor.close();
        db.close();

    }

    /**
     * Deletes rows whose rete equals the given text exactly; SQLite's default text comparison is
     * case-sensitive. Returns the number of rows removed.
     */
    public int deleteSetWorkConfirmFalse(Context context, String rete) {

        String selection = "rete= ?";
        String selectionArgs[] = {rete};


        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        int deleteRows = db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();

        return deleteRows;


    }

    /**
     * Removes every row for the speid and initfinecons pair and returns how many were removed.
     */
    public int delete(Context context, String speid, String initfinecons) {
        String selection = "speid=? and initfinecons=?";
        String selectionArgs[] = {speid, initfinecons};


        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        int deleteRows = db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();
        return deleteRows;


    }


}
