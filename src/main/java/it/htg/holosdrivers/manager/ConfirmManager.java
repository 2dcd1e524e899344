/*
 * Stores confirmation records in the local SQLite table "confirm", keyed by speuniqueid, behind a
 * single shared instance. saveConfirm updates the row with that key or inserts a new one, and the
 * update methods change one or two columns of that row. The column "rete" holds the strings "true"
 * or "false": listRete checks whether any row is "false", updateRete sets a row to "true", and
 * deleteSpeConfirmFalse deletes rows by their rete value. write_confirm runs a ThreadConfirm on
 * the stored context and blocks until it ends.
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

public class ConfirmManager {

    private static final String TAG = ConfirmManager.class.getSimpleName();
    private static ConfirmManager instance;
    /**
     * Static and set by the first getInstance call; later calls to getInstance do not replace it.
     */
    private static Context context;
    private HtgDbHelper helper;
    protected AlertDialog dialog = null;

    private String speid = "";
    private String speuniqueid = "";
    private String rsltcode = "";
    private String note = "";
    private String starttime = "";
    private String endtime = "";
    private String wdtype = "";
    private String numepal = "";
    private String accessori = "";
    private String consegnato = "";
    private String consegnaregolare = "";
    private String nominativofotonoobb="";
    private String rete = "";

    private ConfirmManager(Context context) {
        this.context = context;
        this.helper = new HtgDbHelper(context);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context argument
     * matters only on the first call.
     */
    public static synchronized ConfirmManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfirmManager(context);
        }
        return instance;
    }

    /**
     * Starts a ThreadConfirm and blocks the caller until that thread has ended. If the caller is
     * interrupted, the trace is printed and the method returns.
     */
    public void write_confirm() {

        // The thread receives the static context captured by the first getInstance call.
        ThreadConfirm threadConfirm = new ThreadConfirm(context);
        threadConfirm.start();
        // blocks until the thread ends: its notify may come before a wait starts
        synchronized (threadConfirm) {
            try {
                threadConfirm.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false as soon as a row has rete equal to "false", ignoring case, and true when no
     * row matches or the table is empty. A null rete value throws, because equalsIgnoreCase is
     * called on it.
     */
    public boolean listRete() {

        HtgDbHelper dbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("confirm", new String[]{"*"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                String rete = c.getString(c.getColumnIndex("rete"));
                if (rete.equalsIgnoreCase("false")) return false;
            }
            return true;
        } finally {
            c.close();
            dbHelper.close();
        }
    }


    /**
     * The parameters take speuniqueid before speid, the reverse of the column order below. Both
     * note and consegnaregolare must not be null.
     */
    private ContentValues getConfirmValues(String speuniqueid, String speid,
                                           String rsltcode, String note, String starttime,
                                           String endtime, String wdtype,
                                           String numepal, String accessori,
                                           String consegnato, String consegnaregolare, String nominativo_foto_no_obb,  String rete) {

        ContentValues values = new ContentValues();

        values.put("speid", speid);
        values.put("speuniqueid", speuniqueid);
        values.put("rsltcode", rsltcode);
        values.put("note", note.replace("\"", "'"));
        values.put("starttime", starttime);
        values.put("endtime", endtime);
        values.put("wdtype", wdtype);
        values.put("numepal", numepal);
        values.put("accessori", accessori);
        values.put("consegnato", consegnato);
        // Like the note, consegnaregolare has its double quotes turned into single quotes before
        // storing.
        values.put("consegnaregolare", consegnaregolare.replace("\"", "'"));
        values.put("nominativofotonoobb", nominativo_foto_no_obb);
        values.put("rete", rete);

        return values;
    }

    public void saveConfirm(String speuniqueid, String speid,
                            String rsltcode, String note, String starttime,
                            String endtime, String wdtype,
                            String numepal, String accessori,
                            String consegnato, String consegnaregolare, String nominativo_foto_no_obb, String rete) {
        // The log line holds the timestamp twice, once as its prefix and once as the first field,
        // followed by the device id.
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
            Utils.appendLog(context,Utils.getCurrentTimestamp() + " - Confirmmanager saveConfirm: " +
                Utils.getCurrentTimestamp() + "_" +
                speuniqueid + "_" +
                speid + "_" +
                Utils.getDeviceId(context) + "_" +
                rsltcode + "_" +
                note + "_" +
                starttime + "_" +
                endtime + "_" +
                wdtype + "_" +
                numepal + "_" +
                accessori + "_" +
                consegnato + "_" +
                consegnaregolare + "_" +
                nominativo_foto_no_obb+"_" +
                rete);
        SQLiteDatabase db = helper.getWritableDatabase();
        long row_id;

        ContentValues values = getConfirmValues(speuniqueid, speid, rsltcode, note, starttime, endtime, wdtype, numepal, accessori,
                consegnato, consegnaregolare, nominativo_foto_no_obb, rete);

        String[] projection = {"*"};
        String selection = "speuniqueid=?";
        String[] selectionArgs = {speuniqueid};
        // Counts rows with the same speuniqueid so that saving one id again updates the row
        // instead of adding another. Rows written only through this method therefore stay unique
        // per id.
        Cursor cCount = db.query("confirm", projection, selection, selectionArgs, null, null, null);
        long count = cCount.getCount();
        cCount.close();
        // row_id is the number of rows updated on the update path. On the insert path it is the
        // new row id, or -1 if the insert fails.
        if (count > 0)
            row_id = db.update("confirm", values, selection, selectionArgs);
        else row_id = db.insert("confirm", null, values);

        DLog.d(TAG, "saveConfirmResponse " + row_id);
        db.close();
    }

    /**
     * Overwrites only the accessori column of rows with this id and returns how many rows changed,
     * or 0 when none match.
     */
    public int updateAccessories(String spe_uniqueId, String ACCESSORIES) {

        int result = 0;
        String selection;
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("accessori", ACCESSORIES);

        selection = "speuniqueid=?";
        String[] selectionArgs = {spe_uniqueId};
            result =  db.update("confirm", values, selection, selectionArgs);

        return result;
    }

    /**
     * Writes the signature into the note column as given. Unlike getConfirmValues, it does not
     * replace double quotes in either value.
     */
    public int updateSignature(String spe_uniqueId, String signature, String consegnaregolare) {

        int result = 0;
        String selection;
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("note", signature);
        values.put("consegnaregolare", consegnaregolare);

        selection = "speuniqueid=?";
        String[] selectionArgs = {spe_uniqueId};
            result = db.update("confirm", values, selection, selectionArgs);

        return result;
    }

    /**
     * Returns "" when no row matches. When several rows match, the value from the last row read is
     * returned. A null column value is returned as null.
     */
    public String findConfirmAccessories(String speuniqueid) {

        String result =  "";
        String selection;
        String[] selectionArgs;

        SQLiteDatabase db = helper.getWritableDatabase();

        selection = "speuniqueid=? ";
        selectionArgs = new String[]{ speuniqueid};
        Cursor cursor;
        cursor = db.query("confirm", new String[]{"*"}, selection, selectionArgs, null, null, null);

        while (cursor.moveToNext()) {
            result = cursor.getString(cursor.getColumnIndex("accessori"));
        }
        cursor.close();
        return  result;
    }

    /**
     * Looks up in the same way as findConfirmAccessories, but returns the note column, which
     * updateSignature also writes.
     */
    public String findConfirmNotes(String speuniqueid) {

        String result =  "";
        String selection;
        String[] selectionArgs;

        SQLiteDatabase db = helper.getWritableDatabase();

        selection = "speuniqueid=? ";
        selectionArgs = new String[]{ speuniqueid};
        Cursor cursor;
        cursor = db.query("confirm", new String[]{"*"}, selection, selectionArgs, null, null, null);

        while (cursor.moveToNext()) {
            result = cursor.getString(cursor.getColumnIndex("note"));
        }
        cursor.close();
        return  result;
    }

    /**
     * Sets rete to "true" for this id, so listRete no longer counts the row as "false". Returns
     * the number of rows changed.
     */
    public int updateRete(String spe_uniqueId) {

        int result = 0;
        String selection;
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("rete", "true");

        selection = "speuniqueid=?";
        String[] selectionArgs = {spe_uniqueId};
            result =  db.update("confirm", values, selection, selectionArgs);

        return result;
    }

    /**
     * Counts all rows, and when the count is above zero it calls listRowdb, which can write one
     * log line per row.
     */
    public long getRecordsCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        long recordsCount = DatabaseUtils.queryNumEntries(db, "confirm");
        db.close();
        if (recordsCount > 0) listRowdb();
        return recordsCount;
    }

    /**
     * Reads columns by position from 1 to 13, so column 0 is not logged. The labels depend on the
     * table's column order. Each line ends with the total row count.
     */
    public void listRowdb() {
        HtgDbHelper dbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = db.query("confirm", new String[]{"*"}, null, null, null, null, null);
            while (c.moveToNext()) {
                if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
                    Utils.appendLog(context, Utils.getCurrentTimestamp() + " - Confirmmanager: record presenti a db tabella esiti: " +
                        "speid=" + c.getString(1) + ", " +
                        "speuniqueid=" + c.getString(2) + ", " +
                        "rsltcode=" + c.getString(3) + ", " +
                        "note=" + c.getString(4) + ", " +
                        "starttime=" + c.getString(5) + ", " +
                        "endtime=" + c.getString(6) + ", " +
                        "wdtype=" + c.getString(7) + ", " +
                        "numepal=" + c.getString(8) + ", " +
                        "accessori=" + c.getString(9) + ", " +
                        "consegnato=" + c.getString(10) + ", " +
                        "consegnaregolare=" + c.getString(11) + ", " +
                        "nominativofotonoobb=" + c.getString(12) + ", " +
                        "rete=" + c.getString(13) + "-" + c.getCount());
            }
            c.close();
            dbHelper.close();
        }

    /**
     * Returns how many rows carry this speuniqueid. The result is 0 or 1 when rows are written
     * only through saveConfirm.
     */
    public long findSpeCons(String speuniqueid){
        SQLiteDatabase db = helper.getWritableDatabase();

        String selection = "speuniqueid=?";
        String[] selectionArgs = {speuniqueid};

        Cursor cursor = db.query("confirm", new String[]{"*"}, selection, selectionArgs, null, null, null);
        long count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Uses the context passed in, not the stored one. The SQL "=" match is exact, so "false"
     * deletes rows with "false" but not rows with "FALSE", which listRete would count. Returns the
     * number of rows deleted.
     */
    public int deleteSpeConfirmFalse(Context context, String itemExtra) {
        int row = 0;
        String selection = "rete= ?";
        String[] selectionArgs = {itemExtra};
        HtgDbHelper dbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        row = db.delete("confirm", selection, selectionArgs);
        db.close();
        return row;
    }

    /**
     * Returns the cached field, which no method shown here reads from the database.
     */
    public String getSpeid() {
        return speid;
    }

    public String getRsltcode() {
        return rsltcode;
    }

    public String getNote() {
        return note;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getWdtype() {
        return wdtype;
    }

    public String getNumepal() {
        return numepal;
    }

    public String getAccessori() {
        return accessori;
    }

    public String getConsegnaregolare() {
        return consegnaregolare;
    }

    public String getNominativofotonoobb() {
        return nominativofotonoobb;
    }

    @Override
    public String toString() {
        return "ConfirmManager{" +
                "speid='" + speid + '\'' +
                ", speuniqueid='" + speuniqueid + '\'' +
                ", rsltcode='" + rsltcode + '\'' +
                ", note='" + note + '\'' +
                ", starttime='" + starttime + '\'' +
                ", endtime='" + endtime + '\'' +
                ", wdtype='" + wdtype + '\'' +
                ", numepal='" + numepal + '\'' +
                ", accessori='" + accessori + '\'' +
                ", consegnaregolare='" + consegnaregolare + '\'' +
                ", nominativofotonoobb='" + nominativofotonoobb + '\'' +
                '}';
    }
}
