/*
 * Stores rows of km, fuel, cost, deviceid and rete text in the SQLite table "endapp" and reads
 * them back. The class has two roles. It is one shared manager made by getInstance, which keeps
 * the Context in a static field and owns a database helper. It is also a plain row object built
 * from a cursor by getListEndApp, carrying only the five column values. getInstance must have run
 * once before getListEndApp, listRowdb, saveEndApp or write_EndApp, because they read the static
 * context.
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

import java.util.HashSet;
import java.util.Set;

public class EndAppManager {

    private static final String TAG = "EndAppManager";
    private static EndAppManager instance;
    /**
     * Static, so it is shared by every instance, but only the Context constructor sets it; row
     * objects therefore rely on the manager's Context.
     */
    private static Context context;
    private HtgDbHelper helper;
    protected AlertDialog dialog = null;
    private Set<EndAppManager> listEndAppManager;
    private String km = "";
    private String fuel = "";
    private String cost = "";
    private String deviceid = "";
    private String rete = "";

    private EndAppManager(Context ctx) {
        context = ctx;
        helper = new HtgDbHelper(ctx);
    }

    /**
     * Copies the cursor's current row into a new object whose helper stays null, so such objects
     * only serve the getters.
     */
    private EndAppManager(Cursor cursor) {
        this.km = cursor.getString(cursor.getColumnIndex("km"));
        this.fuel= cursor.getString(cursor.getColumnIndex("fuel"));
        this.cost = cursor.getString(cursor.getColumnIndex("cost"));
        this.deviceid = cursor.getString(cursor.getColumnIndex("deviceid"));
        this.rete= cursor.getString(cursor.getColumnIndex("rete"));

    }

    /**
     * The first caller's Context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized EndAppManager getInstance(Context ctx) {
        if(instance == null) {
            instance = new EndAppManager(ctx);
        }
        return instance;
    }

    /**
     * Returns only rows whose rete column is exactly the text "false", in a new set on each call,
     * and an empty set for an empty table. The class does not override equals or hashCode, so each
     * row becomes its own element even when two rows hold identical values.
     */
    public Set<EndAppManager> getListEndApp(){

        listEndAppManager = new HashSet<EndAppManager>();
        listEndAppManager.clear();
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor cursorendapp = db.query("endapp", new String[]{"*"},"rete=?",new String[]{"false"}, null, null, null);
        while (cursorendapp.moveToNext()) {
            listEndAppManager.add(new EndAppManager(cursorendapp));
        }
        cursorendapp.close();
        db.close();
        return listEndAppManager;
    }

    /**
     * Blocks the calling thread until the ThreadEndApp instance has ended. An
     * interrupt ends the wait early, and the stack trace is printed.
     */
    public void write_EndApp(){
        ThreadEndApp runnable = new ThreadEndApp(context);
        runnable.start();
        synchronized (runnable) {
            try {
                runnable.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public long getRecordsCount(){
        SQLiteDatabase routingdb = helper.getReadableDatabase();
        long endappRecords = DatabaseUtils.queryNumEntries(routingdb, "endapp");
        routingdb.close();
        // Logging every row is a side effect of counting whenever the table is not empty.
        if (endappRecords > 0)
            listRowdb();
        return endappRecords;
    }

    public void listRowdb(){
        SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
        Cursor cursorendapp = db.query("endapp", new String[]{"*"}, null, null, null, null, null);
        while (cursorendapp.moveToNext()) {
            // The log setting is checked once per row. Columns are read by position 1 to 5, so the
            // output depends on the table's column order, and each line ends with the total row
            // count.
            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
                Utils.appendLog(context,"EndAppEntry: "+Utils.getCurrentTimestamp()+"_"+ cursorendapp.getString(1)+"_"+ cursorendapp.getString(2)+"_"+ cursorendapp.getString(3)+"_"+ cursorendapp.getString(4)+"_"+ cursorendapp.getString(5)+"-"+cursorendapp.getCount());
        }
        cursorendapp.close();
        db.close();
    }

    private ContentValues getEndAppValues(String km, String fuel, String cost, String deviceid,String rete) {
        ContentValues values = new ContentValues();
        values.put("km", km);
        values.put("fuel", fuel);
        values.put("cost", cost);
        values.put("deviceid", deviceid);
        values.put("rete", rete);
        return values;
    }


    public void saveEndApp(String km, String fuel, String cost, String deviceid,String rete) {

        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog())
            Utils.appendLog(context,"saveEndApp: "+Utils.getCurrentTimestamp()+"_"+deviceid+"_"+km+"_"+Utils.getDeviceId(context)+"_"+fuel+"_"+cost+"_"+rete);

        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues values = getEndAppValues(km,fuel,cost,deviceid,rete);
        String[] kmarg = {km};

        // Upsert keyed on km. For example, saving km "120" twice leaves one row holding the second
        // call's fuel, cost, deviceid and rete. If several rows already share that km, all of them
        // are overwritten.
        Cursor cursorendapp = db.query("endapp", new String[]{"*"}, "km=?", kmarg, null, null, null);
        int recordsCount = cursorendapp.getCount();
        cursorendapp.close();
        if(recordsCount > 0) {
            db.update("endapp", values, "km=?",kmarg);
        } else {
            db.insert("endapp", null, values);
        }

        db.close();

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
}
