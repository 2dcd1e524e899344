/*
 * Reads and writes rows of the SQLite "accessories" table through HtgDbHelper, each row tying an
 * accessory id to an idspe with quantity, description, a valoreSINO value and a "rete" flag stored
 * as text. saveAccessories inserts or updates by the (idacc, idspe) pair, and updateRete marks
 * every row of an idspe as "true". listRete reports whether any row is still "false", and
 * deleteAccessoriesConfirmFalse removes rows by rete value. A single shared instance is obtained
 * through getInstance, and write_accessories runs ThreadAccessories while blocking the caller.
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

public class AccessoriesManager extends Thread {

    public final static String TABLE_NAME = "accessories";

    private static final String TAG = AccessoriesManager.class.getSimpleName();

    /**
     * Created lazily by the synchronized getInstance; the static context comes from the first call
     * only.
     */
    private static AccessoriesManager instance = null;
    private static Context context;
    private HtgDbHelper helper;
    private ArrayList<AccessoriesManager> listAccessoriesManager;

    protected AlertDialog dialog = null;

    private String idacc = "";
    private String idspe = "";
    private String deviceid = "";
    private String quantita = "";
    private String descrizione = "";
    private String valoreSINO = "";
    private String rete = "";

    private AccessoriesManager(Context context) {
        AccessoriesManager.context = context;
        helper = new HtgDbHelper(context);
    }

    public static synchronized AccessoriesManager getInstance(Context context) {
        // On later calls the context argument is ignored and the existing instance is returned.
        if (instance == null) {
            instance = new AccessoriesManager(context);
        }
        return instance;
    }

    /**
     * Blocks the caller until threadAccessories has ended.
     */
    public void write_accessories() {
        ThreadAccessories threadAccessories = new ThreadAccessories(context);
        threadAccessories.start();
        synchronized (threadAccessories) {
            try {
                // join blocks until ThreadAccessories ends; if interrupted, the stack trace is
                // printed and the method returns without waiting any longer.
                threadAccessories.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every row and returns false at the first one whose rete equals "false" ignoring case,
     * e.g. rows "true","FALSE" give false; an empty table gives true.
     */
    public boolean listRete() {
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor c = db.query("accessories", new String[]{"*"}, null, null, null, null, null);
        while (c.moveToNext()) {
            if(c.getString(c.getColumnIndex("rete")).equalsIgnoreCase("false")) {
                // The cursor and database are closed before the early return as well as on the
                // normal path.
                c.close();
                db.close();
                return false;
            }
        }
        c.close();
        db.close();
        return true;
    }

    private ContentValues getAccessoriesValues(String idacc, String idspe,
                                               String deviceid,
                                               String quantita,
                                               String descrizione,
                                               String valoreSINO, String rete) {
        ContentValues values = new ContentValues();
        values.put("idacc", idacc);
        values.put("idspe", idspe);
        values.put("deviceid", deviceid);
        values.put("quantita", quantita);
        // Double quotes in the description are stored as single quotes, e.g. 5"x2 becomes 5'x2.
        values.put("descrizione", descrizione.replace("\"", "'"));
        values.put("valoreSINO",valoreSINO);
        values.put("rete",rete);
        return values;
    }

    /**
     * Sets rete to "true" on every row of the given idspe and returns how many rows changed, which
     * is 0 when none match.
     */
    public int updateRete(String idspe) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long numRows = -1;
        ContentValues values = new ContentValues();
        values.put("rete", "true");
        String whereClause = "idspe=?";
        String[] whereArgs = {idspe};
        numRows = db.update(TABLE_NAME, values, whereClause, whereArgs);
        return (int) numRows;
    }

    public void saveAccessories(String idacc, String idspe, String deviceid, String quantita, String descrizione, String valoreSINO, String rete) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Logging happens only when the chklog setting is on.
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - saveAccessories: idacc= " + idacc + "_idspe= " + idspe + "_deviceid= " + deviceid + "_quantita= " + quantita + "_descrizione= " + descrizione + "_valoreSINO= " + valoreSINO + "_rete= " + rete);
        }
        long numRows = -1;
        ContentValues values = getAccessoriesValues(idacc, idspe, deviceid, quantita, descrizione, valoreSINO, rete);
        String whereClause = "idacc=? and idspe=?";
        String[] whereArgs = {idacc, idspe};
        //query params
        String[] columns = {"*"};
        String selection = "idspe=? and idacc=?";
        String[] selectionArgs = {idspe, idacc};
        // An existence query decides between update and insert, so saving the same idacc and idspe
        // twice overwrites one row instead of adding a second.
        Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        long rowNum = c.getCount();
        c.close();
        if (rowNum > 0) {
            //update
            numRows = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } else {
            //insert
            numRows = db.insert(TABLE_NAME, null, values);
        }
        // numRows holds the updated row count, or the new row id (-1 on insert failure); it is
        // only logged.
        DLog.d(TAG, "saveNoteResponse " + numRows);
        db.close();
    }

    /**
     * Returns true when at least one row exists for idspe; the column values, valoreSINO included,
     * are not examined.
     */
    public boolean getAccessoriesSI(String idspe) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] columns = {"*"};
        String selection = "idspe=?";
        String[] selectionArgs = {idspe};
        Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        long rowNum = c.getCount();
        c.close();
        return rowNum > 0 ? true : false;
    }

    /**
     * Counts the table rows and, when there are any, also logs each one through listRowdb.
     */
    public long getRecordsCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        // For debugging:
        if (count > 0) {
            listRowdb();
        }
        db.close();
        return count;
    }

    public void listRowdb() {
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[]{"*"}, null, null, null, null, null);
        while (c.moveToNext()) {
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - Record presenti a db tabella accessori: idacc=" + c.getString(1) + ", idspe=" + c.getString(2) + ", deviceid=" + c.getString(3) + ", quantita=" + c.getString(4) + ", descrizione=" + c.getString(5) + ", valoreSINO=" + c.getString(6) + ", rete=" + c.getString(7) + "-" + c.getCount());
        }
        c.close();
        db.close();
    }

    /**
     * Deletes every row whose rete exactly equals confirm (case-sensitive, unlike listRete) using
     * the context passed in, and returns the number removed.
     */
    public int deleteAccessoriesConfirmFalse(Context context, String confirm) {
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        String where = "rete= ?";
        String[] whereArgs = {confirm};
        int rowsDeleted = db.delete(TABLE_NAME, where, whereArgs);
        db.close();
        return rowsDeleted;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getQuantita() {
        return quantita;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getIdspe() {
        return idspe;
    }

    public String getIdAcc() {
        return idacc;
    }

    public String getValoreSINO() {
        return valoreSINO;
    }

    /**
     * Only changes the in-memory field; nothing is written to the database.
     */
    public void setValoreSINO(String valoreSINO) {
        this.valoreSINO = valoreSINO;
    }
}
