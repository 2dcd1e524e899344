/*
 * Keeps a local SQLite record of confirmation rows in the table "confirmbrdinit", one per BRD code
 * and operation code, behind a single shared instance. saveConfirmBRDInit logs its arguments when
 * logging is on, builds the column values through getConfirmBRDINITValues, and inserts only when
 * no matching row exists. getListOperationCode, getRecordsCount and listRowdb read the table back,
 * and getRecordsCount calls listRowdb to log every row. write_confirmBRDINIT runs a ThreadBRDInit
 * on the stored context and waits for it to end. The context is static and is set only when the
 * first instance is built.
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
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;
import java.util.Set;

public class ConfirmBRDInitManager {

    private static final String TAG = ConfirmBRDInitManager.class.getSimpleName();
    /**
     * Lazily created by getInstance and then kept for the life of the process.
     */
    private static ConfirmBRDInitManager instance;
    /**
     * Static, so every method, including the thread started in write_confirmBRDINIT, uses the
     * context passed on the first getInstance call.
     */
    private static Context context;
    /**
     * Built once in the constructor; saveConfirmBRDInit and getRecordsCount open their databases
     * through it.
     */
    private HtgDbHelper helper;
    Set<ConfirmBRDInitManager> listConfirmBRDInitManager;
    protected AlertDialog dialog = null;

    /**
     * Cached values read by the getters and toString; each starts as an empty string, and the
     * coordinates start at 0.0.
     */
    private String codicebrd = "";
    private String targamezzo = "";
    private String kminiziali = "";
    private String kmfinali = "";
    private String namefirstdriver = "";
    private String starttimefirstdriver = "";
    private String endtimefirstdriver = "";
    private String nameseconddriver = "";
    private String starttimeseconddriver = "";
    private String endtimeseconddriver = "";
    private String namethirddriver = "";
    private String starttimethirddriver = "";
    private String endtimethirddriver = "";
    private String iscontinuated = "";
    private String timecontinuedauthorizeby = "";
    private String starttimebreak = "";
    private String endtimebreak = "";
    private String operationcode = "";
    private String orarioreale = "";
    private String note = "";
    private String rete = "";
    private double latitudine;
    private double longitudine;


    /**
     * Private, so instances come only from getInstance.
     */
    private ConfirmBRDInitManager(Context context) {
        this.context = context;
        this.helper = new HtgDbHelper(context);
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances. The context argument is used only on the first call and ignored after that.
     */
    public static synchronized ConfirmBRDInitManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfirmBRDInitManager(context);
        }
        return instance;
    }

    /**
     * Starts a ThreadBRDInit on the stored context and parks the caller until that thread has ended.
     * If the caller is interrupted, the trace is printed and the method returns at once.
     */
    public void write_confirmBRDINIT() {

        // The thread gets the static context, not a context from the caller.
        ThreadBRDInit threadBRDInit = new ThreadBRDInit(context);
        threadBRDInit.start();
        // blocks until the thread ends: its notify may come before a wait starts
        synchronized (threadBRDInit) {
            try {
                threadBRDInit.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Maps each argument to the column of the same name. The note must not be null, because
     * replace is called on it.
     */
    private ContentValues getConfirmBRDINITValues(String codicebrd, String targamezzo, String kminiziali, String kmfinali,
                                                  String namefirstdriver, String starttimefirstdriver, String endtimefirstdriver,
                                                  String nameseconddriver, String starttimeseconddriver, String endtimeseconddriver,
                                                  String namethirddriver, String starttimethirdDriver, String endtimethirddriver,
                                                  String iscontinuated, String timecontinuedauthorizeby, String starttimebreak,
                                                  String endtimebreak, String operationcode, String note, double latitudine, double longitudine,
                                                  String orarioreale, String rete) {

        ContentValues values = new ContentValues();

        values.put("codicebrd", codicebrd);
        values.put("targamezzo", targamezzo);
        values.put("kminiziali", kminiziali);
        values.put("kmfinali", kmfinali);

        values.put("namefirstdriver", namefirstdriver);
        values.put("starttimefirstdriver", starttimefirstdriver);
        values.put("endtimefirstdriver", endtimefirstdriver);

        values.put("nameseconddriver", nameseconddriver);
        values.put("starttimeseconddriver", starttimeseconddriver);
        values.put("endtimeseconddriver", endtimeseconddriver);

        values.put("namethirddriver", namethirddriver);
        values.put("starttimethirdDriver", starttimethirdDriver);
        values.put("endtimethirddriver", endtimethirddriver);

        values.put("iscontinuated", iscontinuated);
        values.put("timecontinuedauthorizeby", timecontinuedauthorizeby);

        values.put("starttimebreak", starttimebreak);
        values.put("endtimebreak", endtimebreak);

        values.put("operationcode", operationcode);
        // Double quotes in the note become single quotes, so a note reading say "ok" is stored as
        // say 'ok'.
        values.put("note", note.replace("\"", "'"));

        // The coordinates are stored as doubles, not as strings.
        values.put("latitudine", latitudine);
        values.put("longitudine", longitudine);
        values.put("orarioreale", orarioreale);
        values.put("rete", rete);

        return values;
    }

    /**
     * Returns the operationcode of every row, in the order the query returns them, or an empty
     * list when the table is empty.
     */
    public ArrayList<String> getListOperationCode() {
        ArrayList<String> listoperationCode = new ArrayList<>();
        listoperationCode.clear();
        // Opens a separate helper rather than the shared one and closes its own database at the
        // end.
        HtgDbHelper dbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String contactsTableName = "confirmbrdinit";
        String columnName = "operationcode";

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(contactsTableName);
        // DISTINCT applies to all selected columns because the selection is "*". Only rows that
        // are fully identical are merged. For example, two rows with operation "X" but BRD codes
        // "A" and "B" still give "X" twice.
        qb.setDistinct(true);

        String[] colsToSelect = {"*"};

        Cursor cur = qb.query(db, colsToSelect, null, null, null, null, null);
        while (cur.moveToNext()) {
            listoperationCode.add(cur.getString(cur.getColumnIndex(columnName)));
        }
        cur.close();
        db.close();
        return listoperationCode;
    }

    /**
     * Counts every row in the table. When the count is above zero, it also calls listRowdb, so a
     * single call can write one log line per row.
     */
    public long getRecordsCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        long recordsCount = DatabaseUtils.queryNumEntries(db, "confirmbrdinit");
        db.close();
        // listRowdb runs after the count database is closed and opens its own connection.
        if (recordsCount > 0) listRowdb();
        return recordsCount;
    }

    /**
     * Writes one log line per row, and only while the logging setting is on. The setting is
     * checked again for each row.
     */
    public void listRowdb() {
        HtgDbHelper dbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Columns are read by position from 1 to 23, so column 0 is left out. Adding or
            // reordering columns in the table moves these labels to the wrong values.
            Cursor c = db.query("confirmbrdinit", new String[]{"*"}, null, null, null, null, null);
            while (c.moveToNext()) {
                if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
                    Utils.appendLog(context,Utils.getCurrentTimestamp()+" - ConfirmBRDINITEntry: " +
                        "codiceBrd= "+c.getString(1) + ", " +
                        "targa= "+c.getString(2) + ", " +
                        "km iniziali= "+c.getString(3) + ", " +
                        "km finali= "+c.getString(4) + ", " +
                        "primo autista= "+c.getString(5) + ", " +
                        "ora inizio= "+c.getString(6) + ", " +
                        "ora rientro= "+c.getString(7) + ", " +
                        "secondo autista= "+c.getString(8) + ", " +
                        "ora inizio= "+c.getString(9) + ", " +
                        "ora rientro= "+c.getString(10) + ", " +
                        "terzo autista= "+c.getString(11) + ", " +
                        "ora inizio= "+c.getString(12) + ", " +
                        "ora rientro= "+c.getString(13) + ", " +
                        "continuato= "+c.getString(14) + ", " +
                        "autorizzato= "+c.getString(15) + ", " +
                        "ora inizio pausa= "+c.getString(16) + ", " +
                        "ora fine pausa= "+c.getString(17) + ", " +
                        "operazione= "+c.getString(18) + ", " +
                        "note= "+c.getString(19) + ", " +
                        "latitudine= "+c.getString(20) + ", " +
                        "longitudine= "+c.getString(21) + ", " +
                        "orario reale= "+c.getString(22) + ", " +
                        "rete= "+c.getString(23) + "-" + c.getCount());
        }
        c.close();
        db.close();

    }

    /**
     * The log string is built from the raw arguments before any change, so a quoted note appears
     * in the log with its double quotes. The note must not be null.
     */
    public void saveConfirmBRDInit(String codicebrd, String targa, String kminiziali, String kmfinali,
                                   String nameaut1, String timestart1, String timeend1,
                                   String nameaut2, String timestart2, String timeend2,
                                   String nameaut3, String timestart3, String timeend3,
                                   String continuato, String autocontinuato, String startpause, String endpause,
                                   String operazione, String note, double latitudine, double longitudine,
                                   String orarioreale, String rete) {


        SQLiteDatabase db = helper.getWritableDatabase();

        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
            Utils.appendLog(context,Utils.getCurrentTimestamp()+" - ConfirmBrdInitmanager saveConfirmBRDInit: " +
                "codiceBrd= "+codicebrd + "_" +
                "targa= "+targa + "_" +
                "kminiziali= "+kminiziali + "_" +
                "kmfinali= "+kmfinali + "_" +
                "primoautista= "+nameaut1 + "_" +
                "orainizio= "+timestart1 + "_" +
                "orarientro= "+timeend1 + "_" +
                "secondoautista= "+nameaut2 + "_" +
                "orainizio= "+timestart2 + "_" +
                "orarientro= "+timeend2 + "_" +
                "terzoautista= "+nameaut3 + "_" +
                "orainizio= "+timestart3 + "_" +
                "orarientro= "+timeend3 + "_" +
                "continuato="+continuato + "_" +
                "autorizzato= "+autocontinuato + "_" +
                "orainiziopausa= "+startpause + "_" +
                "orafinepausa= "+endpause + "_" +
                "operazione="+operazione + "_" +
                "note= "+note + "_" +
                "latitudine="+latitudine + "_" +
                "longitudine= "+longitudine + "_" +
                "orarioreale= "+orarioreale + "_" +
                "rete= "+rete);


        // Holds the count of matching rows first and, after an insert, the new row id. db.insert
        // returns -1 if the insert fails.
        long row_id = 0;

        ContentValues values = getConfirmBRDINITValues(codicebrd, targa, kminiziali, kmfinali,
                nameaut1, timestart1, timeend1,
                nameaut2, timestart2, timeend2,
                nameaut3, timestart3, timeend3,
                continuato, autocontinuato, startpause, endpause, operazione, note, latitudine, longitudine,
                orarioreale, rete);

        // Matches only on codicebrd and operationcode. The other 21 values do not decide whether a
        // row counts as a duplicate.
        String[] projection = {"*"};
        String selection = "codicebrd=? and operationcode=?";
        String[] selectionArgs = {codicebrd, operazione};
        Cursor cCount = db.query("confirmbrdinit", projection, selection, selectionArgs, null, null, null);
        row_id = cCount.getCount();
        cCount.close();

        // insert only if no row exists yet for this brd code and operation
        if (row_id == 0) row_id = db.insert("confirmbrdinit", null, values);

        DLog.d(TAG, "saveConfirmBRDInit " + row_id);
        db.close();
    }

    /**
     * Returns the cached field, not a value read from the database.
     */
    public String getCodicebrd() {
        return codicebrd;
    }

    public String getTargamezzo() {
        return targamezzo;
    }

    public String getKminiziali() {
        return kminiziali;
    }

    public String getKmfinali() {
        return kmfinali;
    }

    public String getNamefirstdriver() {
        return namefirstdriver;
    }

    public String getStarttimefirstdriver() {
        return starttimefirstdriver;
    }

    public String getEndtimefirstdriver() {
        return endtimefirstdriver;
    }

    public String getNameseconddriver() {
        return nameseconddriver;
    }

    public String getStarttimeseconddriver() {
        return starttimeseconddriver;
    }

    public String getEndtimeseconddriver() {
        return endtimeseconddriver;
    }

    public String getNamethirddriver() {
        return namethirddriver;
    }

    public String getStarttimethirddriver() {
        return starttimethirddriver;
    }

    public String getEndtimethirddriver() {
        return endtimethirddriver;
    }

    public String getIscontinuated() {
        return iscontinuated;
    }

    public String getTimecontinuedauthorizeby() {
        return timecontinuedauthorizeby;
    }

    public String getStarttimebreak() {
        return starttimebreak;
    }

    public String getEndtimebreak() {
        return endtimebreak;
    }

    public String getOperationcode() {
        return operationcode;
    }

    public double getLatitudine() {
        return latitudine;
    }

    public double getLongitudine() {
        return longitudine;
    }

    public String getOrarioreale() {
        return orarioreale;
    }

    public String getNote() {
        return note;
    }

    public String getRete() {
        return rete;
    }

    /**
     * Prints the cached fields, not any stored row.
     */
    @Override
    public String toString() {
        return "ConfirmBRDINITManager{" +
                "codicebrd='" + codicebrd + '\'' +
                ", targamezzo='" + targamezzo + '\'' +
                ", kminiziali='" + kminiziali + '\'' +
                ", kmfinali='" + kmfinali + '\'' +
                ", namefirstdriver='" + namefirstdriver + '\'' +
                ", starttimefirstdriver='" + starttimefirstdriver + '\'' +
                ", endtimefirstdriver='" + endtimefirstdriver + '\'' +
                ", nameseconddriver='" + nameseconddriver + '\'' +
                ", starttimeseconddriver='" + starttimeseconddriver + '\'' +
                ", endtimeseconddriver='" + endtimeseconddriver + '\'' +
                ", namethirddriver='" + namethirddriver + '\'' +
                ", starttimethirddriver='" + starttimethirddriver + '\'' +
                ", endtimethirddriver='" + endtimethirddriver + '\'' +
                ", iscontinuated='" + iscontinuated + '\'' +
                ", timecontinuedauthorizeby='" + timecontinuedauthorizeby + '\'' +
                ", starttimebreak='" + starttimebreak + '\'' +
                ", endtimebreak='" + endtimebreak + '\'' +
                ", operationcode='" + operationcode + '\'' +
                ", note='" + note + '\'' +
                ", latitudine=\'" + latitudine + '\'' +
                ", longitudine=\'" + longitudine + '\'' +
                ", orarioreale=\'" + orarioreale + '\'' +
                '}';
    }
}
