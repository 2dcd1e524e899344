/*
 * Keeps accessory check-alert records in the checkalertentryaccessories SQLite table, where a row
 * is identified by speuniqueid together with its rete value. The class plays two roles. The
 * singleton from getInstance holds a HtgDbHelper and does the reads and writes. The
 * package-private Cursor constructor builds a plain row object from a cursor's current row.
 * saveCheckAlertAccessories inserts or updates, updateRete sets rete to "true", and the delete
 * methods prune rows by date, by rete value or by the id and rete pair.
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

import java.util.ArrayList;

public class CheckAlertManagerAccessories {

    /**
     * Table name shared by every query, update and delete in this class.
     */
    public static final String TABLE_NAME = "checkalertentryaccessories";

    private static final String TAG = "CheckAlertManagerAccessories";

    private static CheckAlertManagerAccessories instance = null;
    /**
     * Static and set by the private constructor, so it holds the context from the first
     * getInstance call.
     */
    private static Context context;
    protected AlertDialog dialog = null;

    /**
     * Row fields filled only by the Cursor constructor. On the singleton they keep their empty
     * defaults.
     */
    public String speuniqueid = "";
    public String speid = "";
    public String spetype = "";
    public String data = "";
    public String rete = "";

    private ArrayList<CheckAlertManagerAccessories> listCheckAlertManagerAccessories;
    private HtgDbHelper helper;

    private CheckAlertManagerAccessories(Context context) {
        this.context = context;
        this.helper = new HtgDbHelper(context);
    }

    /**
     * Reads the row that the cursor is currently on, looking columns up by name. The caller must
     * already have moved the cursor onto a row.
     */
    CheckAlertManagerAccessories(Cursor cursor) {
        this.speuniqueid = cursor.getString(cursor.getColumnIndex("speuniqueid"));
        this.speid = cursor.getString(cursor.getColumnIndex("speid"));
        this.spetype = cursor.getString(cursor.getColumnIndex("spetype"));
        this.data = cursor.getString(cursor.getColumnIndex("data"));
        this.rete = cursor.getString(cursor.getColumnIndex("rete"));
    }

    public static synchronized CheckAlertManagerAccessories getInstance(Context context) {
        if (instance == null) {
            instance = new CheckAlertManagerAccessories(context);
        }
        return instance;
    }

    /**
     * Maps each argument to its column of the same name, for both insert and update.
     */
    private ContentValues getCheckAlertAccessoriesValues(String speuniqueid, String speid, String spetype, String data, String rete) {
        ContentValues v = new ContentValues();
        v.put("speuniqueid", speuniqueid);
        v.put("speid", speid);
        v.put("spetype", spetype);
        v.put("data", data);
        v.put("rete", rete);

        return v;
    }
    /**
     * Upsert keyed on the speuniqueid and rete pair. Saving ("A1", ..., "false") twice leaves one
     * row holding the latest values, but saving ("A1", ..., "true") afterwards adds a second row,
     * because the rete value differs.
     */
    public void saveCheckAlertAccessories(String speuniqueid, String speid, String spetype, String data, String rete) {
        SQLiteDatabase db = this.helper.getWritableDatabase();

        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
            Utils.appendLog(context, "saveCheckAlert ACCESSORI: " + Utils.getCurrentTimestamp() + "_" + "speuniqueid =" + speuniqueid + "_" + "speid =" + speid + "_" + "spetype =" + spetype + "_" + "data =" + data + "_" + "rete =" + rete);
        }
        ContentValues v = getCheckAlertAccessoriesValues(speuniqueid, speid, spetype, data, rete);
        String whereClausolaCheckAlert = "speuniqueid=? and rete=?";
        String[] whereClausolaCheckAlertParam = {speuniqueid, rete};

        // Any existing row with the same pair sends the save down the update path. Every matching
        // row is updated, not only the first.
        Cursor cursor = db.query(CheckAlertManagerAccessories.TABLE_NAME, new String[]{"*"}, whereClausolaCheckAlert, new String[]{speuniqueid, rete}, null, null, null);
        if (cursor.getCount() > 0) {
            db.update(CheckAlertManagerAccessories.TABLE_NAME, v, whereClausolaCheckAlert, whereClausolaCheckAlertParam);
        } else {
            db.insert(CheckAlertManagerAccessories.TABLE_NAME, null, v);
        }
        cursor.close();

        db.close();
    }

    public long getRecordsCount(){
        SQLiteDatabase db = helper.getReadableDatabase();
        // Counts every row in the table, whatever its rete or data value.
        long records = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        db.close();
        return records;
    }

    /**
     * Returns the spetype column, despite the local variable's name. The loop keeps overwriting
     * it, so with several matching rows the last one read wins, and with none the result is the
     * empty string.
     */
    public String getTypeSpeCheckAlert(String speuniqueid, String validity) {
        String speid="";
        HtgDbHelper helper = new HtgDbHelper(context);
        String whereClausule = "speuniqueid=? and rete=? ";
        String[] whereArgs = {speuniqueid,validity};
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, whereClausule, whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            speid =  cursor.getString(cursor.getColumnIndex("spetype"));
        }
        cursor.close();
        db.close();
        return speid;
    }

    /**
     * Walks every row, but it logs only when chklog is on. Columns are read by position 1 to 5, so
     * the log output depends on the table's column order.
     */
    public void listRowdb() {
        HtgDbHelper helper = new HtgDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(CheckAlertManagerAccessories.TABLE_NAME, new String[]{"*"}, null, null, null, null, null);

        while(cursor.moveToNext()) {

            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
                Utils.appendLog(context, "Record presenti a db tabella check alert ACCESSORI: " + Utils.getCurrentTimestamp() +", speuniqueid=" + cursor.getString(1) + ", speid=" + cursor.getString(2) + ", spetype" + cursor.getString(3) + ", data=" + cursor.getString(4) + ", rete=" + cursor.getString(5) + "-" + cursor.getCount());

        }
        cursor.close();
        db.close();
    }
    /**
     * Sets rete to "true" on every row with this speuniqueid and returns the number of rows
     * changed. If a "false" row and a "true" row both exist for one id, both end up as "true".
     */
    public int updateRete(String speuniqueid) {
        SQLiteDatabase db = this.helper.getWritableDatabase();

        ContentValues valori = new ContentValues();
        valori.put("rete", "true");
        return db.update(CheckAlertManagerAccessories.TABLE_NAME, valori, "speuniqueid=?", new String[]{speuniqueid});

    }

    /**
     * Deletes every row whose data differs from the argument, so only rows holding exactly that
     * string survive. Under SQL comparison rules, rows whose data is NULL do not match != and are
     * kept.
     */
    public int deleteCheckAlertAccessoriesOldDate(String data) {
        String whereClausole = "data!=? ";
        String[] whereParam = {data};

        HtgDbHelper helper = new HtgDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        int result = db.delete(CheckAlertManagerAccessories.TABLE_NAME, whereClausole, whereParam);
        db.close();

        return result;
    }

    /**
     * Deletes every row with the given rete value. It opens its own helper on the context argument
     * rather than on the stored context.
     */
    public int deleteCheckAlertAccessoriesConfirmFalse(Context context, String rete) {
        String whereClausole = "rete= ?";
        String[] whereParam = {rete};
        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();
        int result = db.delete(CheckAlertManagerAccessories.TABLE_NAME, whereClausole, whereParam);
        db.close();
        return result;
    }
    /**
     * Deletes only the row or rows that match both speuniqueid and rete, and returns how many were
     * removed.
     */
    public int deleteCheckAlertAccessories(Context context, String speuniqueid, String rete) {
        String whereClausole = "speuniqueid=? and rete=?";
        String[] whereParam = {speuniqueid, rete};
        HtgDbHelper helper = new HtgDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();
        int result = db.delete(CheckAlertManagerAccessories.TABLE_NAME, whereClausole, whereParam);
        db.close();
        return result;
    }

}
