package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.utils.Utils;

/**
 * Singleton over the "packages" table. A row is identified by the pair idcollo and idspe.
 */
public class PackagesManager {
    private static final String TAG = "PackagesManager";
    /**
     * Static, so the first caller's context is kept for the life of the process.
     */
    private static Context context;
    protected AlertDialog dialog = null;
    private static PackagesManager instance;
    private HtgDbHelper helper;
    private String idcollo = "";
    private String statocollo = "";
    private String idspe = "";
    private String deviceid = "";
    private String shwdachiamare = "";
    private String rete = "";


    private PackagesManager(Context context) {
        PackagesManager.context = context;
        helper = new HtgDbHelper(context);
    }

    public static synchronized PackagesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PackagesManager(context);
        }
        return instance;
    }

    // Metodo IMPOSTA PARAMETRI tabella Packages.
    private ContentValues getPackagesValues(String idcollo, String statocollo, String idspe,
                                            String deviceid, String shwdachiamare, String rete) {
        ContentValues values = new ContentValues();
        values.put("idcollo", idcollo);
        values.put("statocollo", statocollo);
        values.put("idspe", idspe);
        values.put("deviceid", deviceid);
        values.put("shwdachiamare", shwdachiamare);
        values.put("rete", rete);
        return values;
    }

    // Avvia il thread di scrittura e attende che segnali il termine
    public void write_packages() {
        // Blocks the caller until the thread has ended. If the wait is
        // interrupted, the method returns without waiting for the write.
        ThreadPackages threadPackages = new ThreadPackages(context);
        threadPackages.start();
        synchronized(threadPackages){
            try{
                threadPackages.join();
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * COUNT(*) on "packages". A non-empty table is also dumped to the log.
     */
    public long getRecordsCount() {

        SQLiteDatabase db = helper.getReadableDatabase();
        final long count = DatabaseUtils.queryNumEntries(db, "packages");
        db.close();
        if (count > 0)
            listRowdb();
        return count;
    }

    public void listRowdb() {
        HtgDbHelper dbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "packages",                     // The table to query
                new String[]{"*"},             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        while (cursor.moveToNext()) {
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()){
                // Reads columns 1 to 6 by position, so a change in column order changes what is
                // logged.
                Utils.appendLog(context,"PackagesEntry: " + Utils.getCurrentTimestamp() + "_" + cursor.getString(1)
                        + "_" + cursor.getString(2) + "_" + cursor.getString(3) + "_" + cursor.getString(4) + "_"
                        + cursor.getString(5) + "_" + cursor.getString(6) + "-" + cursor.getCount());
            }
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * Upsert keyed on the pair (idcollo, idspe). The same idcollo under another idspe gets its own
     * row.
     */
    public void savePackages(String idcollo, String statocollo, String idspe,
                             String deviceid, String shwdachiamare, String rete) {
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()){
            // The device id in this log line comes from Utils.getDeviceId, while the stored row
            // uses the deviceid argument, so the two can differ.
            Utils.appendLog(context,"savePackages: " + Utils.getCurrentTimestamp() + "_" + idcollo + "_" + statocollo + "_" + Utils.getDeviceId(context)
                    + "_" + idspe + "_" + shwdachiamare + "_" + rete);
        }
        //Get the Data Repository in write mode
        SQLiteDatabase WritesqLiteDatabase = helper.getWritableDatabase();

        ContentValues values = getPackagesValues(idcollo, statocollo, idspe,
                deviceid ,shwdachiamare ,rete);

        // Same values, in the same order, as the query's selection arguments. Both must follow the
        // placeholders in "idcollo=? and idspe=?".
        String[] cols = new String[]{idcollo, idspe};
        Cursor cursor = WritesqLiteDatabase.query(
                "packages",                     // The table to query
                new String[]{"*"},             // The array of columns to return (pass null to get all)
                "idcollo=? and idspe=?",              // The columns for the WHERE clause
                new String[]{idcollo, idspe},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        // When matching rows exist, all of them are overwritten with the new values.
        if (cursor.getCount() > 0) {
            WritesqLiteDatabase.update(
                    "packages",             // The table to update
                    values,            // The new column values
                    "idcollo=? and idspe=?",                     // The columns for the WHERE clause
                    cols);
        } else {
            WritesqLiteDatabase.insert("packages", null, values);
        }
        cursor.close();
        WritesqLiteDatabase.close();
    }

    public String getIdcollo() {
        return idcollo;
    }

    public String getStatocollo() {
        return statocollo;
    }

    public String getIdspe() {
        return idspe;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getShwdachiamare() {
        return shwdachiamare;
    }

}//fine PackagesManager
