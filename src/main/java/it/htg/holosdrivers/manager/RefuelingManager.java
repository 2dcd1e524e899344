package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.utils.Utils;

import java.util.Set;

/**
 * Singleton over the "refueling" table, with at most one row per vehiculecode once saveRefueling
 * is used.
 */
public class RefuelingManager {
    private static final String TAG = "RefuelingManager";
    /**
     * Static, so the context from the first getInstance call is kept and later arguments are
     * ignored.
     */
    private static Context context;
    protected AlertDialog dialog = null;
    private static RefuelingManager instance;
    private Set<RefuelingManager> listRefuelingManager;
    private HtgDbHelper helper;
    private String vehiculecode = "";
    private String km = "";
    private String fuel = "";
    private String cost = "";
    private String deviceid = "";
    private String rete = "";


    private RefuelingManager(Context context) {
        RefuelingManager.context = context;
        helper = new HtgDbHelper(context);
    }

    public static synchronized RefuelingManager getInstance(Context context) {
        if (instance == null) {
            instance = new RefuelingManager(context);
        }
        return instance;
    }

    // Metodo IMPOSTA PARAMETRI tabella Refueling.
    private ContentValues getRefuelingValues( String vehiculecode, String km, String fuel,
                                        String cost, String deviceid, String rete) {
        ContentValues values = new ContentValues();
        values.put("vehiculecode", vehiculecode);
        values.put("km", km);
        values.put("fuel", fuel);
        values.put("cost", cost);
        values.put("deviceid", deviceid);
        values.put("rete", rete);
        return values;
    }

    // Avvia il thread di scrittura e attende che segnali il termine
    public void write_Refueling() {
        // Starts the writer thread and waits for it to end. On interrupt, the
        // trace is printed and the call returns early.
        ThreadRefueling threadRefueling = new ThreadRefueling(context);
        threadRefueling.start();
        synchronized(threadRefueling){
            try{
                threadRefueling.join();
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    public long getRecordsCount() {

        SQLiteDatabase db = helper.getReadableDatabase();
        // COUNT(*) on "refueling". The per-row log dump runs only when this is above zero.
        final long count = DatabaseUtils.queryNumEntries(db, "refueling");
        db.close();
        if (count > 0)
            listRowdb();
        return count;
    }

    public void listRowdb() {
        HtgDbHelper dbHelper = new HtgDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "refueling",                     // The table to query
                new String[]{"*"},             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        while (cursor.moveToNext()) {
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()){
                // Columns 1 to 6 are read by position, with column 0 skipped. The trailing number
                // is the total row count, repeated on each line.
                Utils.appendLog(context,"RefuelingEntry: " + Utils.getCurrentTimestamp() + "_" + cursor.getString(1)
                        + "_" + cursor.getString(2) + "_" + cursor.getString(3) + "_" + cursor.getString(4) + "_"
                        + cursor.getString(5) + "_" + cursor.getString(6) + "-" + cursor.getCount());
            }
        }
        cursor.close();
        db.close();
}

    /**
     * Upsert keyed on vehiculecode alone. A new refueling for the same vehicle replaces the stored
     * km, fuel, cost, deviceid and rete instead of adding a row.
     */
    public void saveRefueling(String vehiculecode, String km, String fuel,
                             String cost, String deviceid, String rete) {
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()){
            // Field order in this line: vehiculecode, km, device id from Utils.getDeviceId, fuel,
            // cost, rete.
            Utils.appendLog(context,"saveRefueling: " + Utils.getCurrentTimestamp() + "_" + vehiculecode + "_" + km + "_" + Utils.getDeviceId(context)
                    + "_" + fuel + "_" + cost + "_" + rete);
        }
        //Get the Data Repository in write mode
        SQLiteDatabase WritesqLiteDatabase = helper.getWritableDatabase();

        ContentValues values = getRefuelingValues(vehiculecode, km, fuel,
                cost , deviceid ,rete);

        // Single argument for the "vehiculecode=?" placeholder, shared by the query and the
        // update.
        String[] cols = new String[]{vehiculecode};
        Cursor cursor = WritesqLiteDatabase.query(
                "refueling",                     // The table to query
                new String[]{"*"},             // The array of columns to return (pass null to get all)
                "vehiculecode=?",              // The columns for the WHERE clause
                cols,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        if (cursor.getCount() > 0) {
            WritesqLiteDatabase.update(
                    "refueling",             // The table to update
                    values,            // The new column values
                    "vehiculecode=?",                     // The columns for the WHERE clause
                    cols);
        } else {
            WritesqLiteDatabase.insert("refueling", null, values);
        }
        cursor.close();
        WritesqLiteDatabase.close();
    }

    public String getVehiculecode() {
        return vehiculecode;
    }

    public String getKm() {
        return km;
    }

    public String getFuel() {
        return fuel;
    }

    public String getCost() {
        return cost;
    }

    public String getDeviceid() {
        return deviceid;
    }

}//fine RefuelingManager
