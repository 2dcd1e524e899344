/*
 * Records location readings in the SQLite table "gps": latitude, longitudine, altitudine, speed,
 * accuracy and timestamp, together with deviceid, speid, operatore, finecons and a rete status.
 * One manager from getInstance holds the database helper and a static Context that the other
 * methods read. saveGps adds a row only when no row yet has the same speid and finecons pair.
 * updateRete then marks a speid's rows as "true", and deleteGpsConfirmFalse removes rows by their
 * rete value. write_Gps runs ThreadGps and blocks until it ends.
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

import java.util.Set;

public class GpsManager {

    public static final String TABLE_NAME = "gps";
    private static final String TAG = "GpsManager";
    private static GpsManager instance;
    /**
     * Static and shared by every instance; only the Context constructor sets it.
     */
    private static Context context;
    Set<GpsManager> listGpsManager;
    protected AlertDialog dialog = null;
    private HtgDbHelper helper;
    private String deviceid = "";
    private double latitude;
    private double longitudine;
    private String timestamp;
    private float speed = 0;
    private float accuracy = 0;
    private String speid = "";
    private String operatore = "";
    private double altitudine = 0;
    private String finecons = "";
    private String rete = "";

    private GpsManager(Context ctx) {
        context = ctx;
        helper = new HtgDbHelper(ctx);
    }

    /**
     * The first caller's Context is kept; later calls ignore their argument.
     */
    public static synchronized GpsManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new GpsManager(ctx);
        }
        return instance;
    }

    public long getRecordsCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        long gpsRecords = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        db.close();
        // Logging every row is a side effect of counting whenever the table is not empty.
        if (gpsRecords > 0)
            listRowdb();
        return gpsRecords;
    }

    public void listRowdb(){
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor gps = db.query(TABLE_NAME, new String[]{"*"}, null, null, null, null, null);
        while (gps.moveToNext()) {
            // The log setting is checked per row. Columns are read by position 1 to 11, with
            // latitude, longitudine and altitudine read as double and speed and accuracy as float,
            // and each line ends with the total row count.
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
                Utils.appendLog(context,Utils.getCurrentTimestamp()+ " - GpsManager Record presenti a db tabella gps:" +" , deviceid=" + gps.getString(1) + ", latitude=" + gps.getDouble(2) + ", longitudine=" + gps.getDouble(3) + ", timestamp=" + gps.getString(4) + ", speed=" + gps.getFloat(5) + ", accuracy=" + gps.getFloat(6) + ", speid=" + gps.getString(7) + ", operatore=" + gps.getString(8) + ", altitudine=" + gps.getDouble(9) + ", finecons=" + gps.getString(10) + ", rete=" + gps.getString(11)+"-"+gps.getCount());
        }
        gps.close();
        db.close();
    }

    //update su gps rete=true
    public int updateRete(String speid) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rete", "true");
        // Every row with this speid gets rete "true". The return value is the number of rows
        // changed.
        return db.update(TABLE_NAME, values, "speid=?", new String[]{speid});
    }

    /**
     * Uses the Context passed in. It deletes every row whose rete equals the given text, whatever
     * that text is, and returns the number removed.
     */
    public int deleteGpsConfirmFalse(Context context, String rete) {
        String[] arg = {rete};
        SQLiteDatabase db = new HtgDbHelper(context).getWritableDatabase();
        int delete = db.delete(GpsManager.TABLE_NAME, "rete= ?", arg);
        db.close();
        return delete;
    }

    /**
     * Blocks the caller until the ThreadGps instance has ended. An interrupt ends the
     * wait early.
     */
    public void write_Gps(){
        ThreadGps runnable = new ThreadGps(context);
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
     * speed arrives as a String and is put as text, while accuracy is put as a float. The column's
     * declared type in the table then decides how SQLite stores each value.
     */
    private ContentValues getGpsValues(String deviceid, double latitude, double longitudine,
                                       String timestamp, String speed,float accuracy, String speid,
                                       String operatore, double altitudine, String finecons,
                                       String rete) {
        ContentValues values = new ContentValues();
        values.put("deviceid", deviceid);
        values.put("latitude", latitude);
        values.put("longitudine", longitudine);
        values.put("timestamp", timestamp);
        values.put("speed",speed);
        values.put("accuracy", accuracy);
        values.put("speid", speid);
        values.put("operatore", operatore);
        values.put("altitudine", altitudine);
        values.put("finecons", finecons);
        values.put("rete", rete);
        return values;
    }

    public void saveGps(String deviceid, double latitude, double longitudine, String timestamp,
                        String speed, float accuracy, String speid, String operatore,
                        double altitudine, String finecons, String rete) {

        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
            Utils.appendLog(context,Utils.getCurrentTimestamp()+ " - GpsManager saveGps: " +"speid="+speid+"_deviceid="+Utils.getDeviceId(context)+"_latitude="+latitude+"_longitudine="+longitudine+"_timestamp="+timestamp+"_speed="+speed+"_accuracy="+accuracy+"_operatore="+operatore+"_altitudine="+altitudine+"_operazione="+finecons+"_rete="+rete);

        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues values = getGpsValues(deviceid, latitude, longitudine, timestamp, speed, accuracy, speid, operatore, altitudine, finecons, rete);
        //cerco se esiste un record con stesso speid ed operazione inizio/fine consegna
        Cursor gpscheck_c = db.query(TABLE_NAME, new String[]{"*"}, "speid=? and finecons=?", new String[]{speid, finecons}, null, null, null);
        int gpscheckrecordsCount = gpscheck_c.getCount();
        gpscheck_c.close();
        // Only the first save for each speid and finecons pair is kept. A later call with the same
        // pair, for example speid "S1" again with the same finecons, is dropped even if its
        // coordinates differ, because there is no update path.
        if (gpscheckrecordsCount == 0) {
            //se non esiste lo inserisco con questo speid ed operazione
            db.insert(TABLE_NAME, null, values);
        }
        db.close();
    }

    public String getSpeid() {
        return speid;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitudine() {
        return longitudine;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Float getSpeed() {
        return speed;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public String getOperatore() {
        return operatore;
    }

    public Double getAltitudine() {
        return altitudine;
    }

    public String getFinecons() {
        return finecons;
    }
}
