/*
 * Keeps the app's configuration as one in-memory snapshot backed by a single row of the SQLite
 * table "settings". Callers get the process-wide instance from getInstance and must call init
 * before relying on any getter, since every field starts as an empty string, false, or 21 for the
 * port. On first run init fills the row from the bundled raw properties file; on later runs it
 * reads the first row back into the fields. saveSettings writes a full new set of values through
 * getSettingsValues, the column mapping it shares with init, and updates the fields only when the
 * database reports a changed row.
 */
package it.htg.holosdrivers.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.utils.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * One instance per process. The getters read only the cached fields and never touch the database,
 * so a value changes only through init or a successful saveSettings.
 */
public class SettingsManager {

    /**
     * Prefix for every DLog call in this class, taken from the simple class name so it follows a
     * rename.
     */
    private static final String TAG = SettingsManager.class.getSimpleName();
    /**
     * Keys looked up in the raw properties file on first run. Each key is a column name of the
     * settings table in upper case, apart from WSCONFACC, whose value is written to and read from
     * the column wsconacc.
     */
    private static final String DB = "DB";
    private static final String SPE = "SPE";
    private static final String ACC = "ACC";
    private static final String SMSTXT = "SMSTXT";
    private static final String ENDAPP = "ENDAPP";
    private static final String SPSRIT = "SPSRIT";
    private static final String SPSCON = "SPSCON";
    private static final String CONFERMA = "CONFERMA";
    private static final String PEIMSG = "PEIMSG";
    private static final String PEIRSP = "PEIRSP";
    private static final String PLMGPS = "PLMGPS";
    private static final String FTPPORT = "FTPPORT";
    private static final String FTPIP = "FTPIP";
    private static final String FTPLOGIN = "FTPLOGIN";
    private static final String FTPPWD = "FTPPWD";
    private static final String FTPMODE = "FTPMODE";
    private static final String FTPREMOTEDIR = "FTPREMOTEDIR";
    private static final String WS = "WS";
    private static final String WS2 = "WS2";
    private static final String CALL = "CALL";
    private static final String SMS = "SMS";
    private static final String START = "START";
    private static final String END = "END";
    private static final String FOTOOBB = "FOTOOBB";
    private static final String FIRMA = "FIRMA";
    private static final String TABFIRMART = "TABFIRMART";
    private static final String TIMBRO = "TIMBRO";
    private static final String ACCOBB = "ACCOBB";
    private static final String COLSCAN = "COLSCAN";
    private static final String FOTANOBB = "FOTANOBB";
    private static final String SCANCOLOBB = "SCANCOLOBB";
    private static final String MENUENAB = "MENUENAB";
    private static final String PMTCHK = "PMTCHK";
    private static final String TMRGPS = "TMRGPS";
    private static final String TMRMSG = "TMRMSG";
    private static final String MTRRIF = "MTRRIF";
    private static final String WSSTART = "WSSTART";
    private static final String SPESEMVIS = "SPESEMVIS";
    private static final String FOTOESTADESI = "FOTOESTADESI";
    private static final String WSELENTDC = "WSELENTDC";
    private static final String WSINIFINECONS = "WSINIFINECONS";
    private static final String RCHINIFINECONS = "RCHINIFINECONS";
    private static final String WSELENNOTE = "WSELENNOTE";
    private static final String WSELENDOC = "WSELENDOC";
    private static final String WSELENCONT = "WSELENCONT";
    private static final String GESTABNOTE= "GESTABNOTE";
    private static final String GESTABDOC= "GESTABDOC";
    private static final String GESTABCONT= "GESTABCONT";
    private static final String ABILALLTASS= "ABILALLTASS";
    private static final String WSCONFTASS="WSCONFTASS";
    private static final String WSCONFNOTE="WSCONFNOTE";
    private static final String WSCONFACC="WSCONFACC";
    private static final String FTPS = "FTPS";
    private static final String TMRTAX = "TMRTAX";
    private static final String NOTERTV = "NOTERTV";
    private static final String ACCRT = "ACCRT";
    private static final String TABBRD = "TABBRD";
    private static final String WSDATIBRD = "WSDATIBRD";
    private static final String WSMODIFYBRD = "WSMODIFYBRD";
    /**
     * Declared public, as are TIMEOUTSOCK and DEVICEAUTHORIZED, so code outside this class can use
     * the property name; the rest of the keys are private.
     */
    public static final String REQUESTPANEDOCTYPE = "REQUESTPANEDOCTYPE";
    private static final String CHKMULTIBOLLA = "CHKMULTIBOLLA";
    private static final String CHKLOG = "CHKLOG";
    private static final String ISCORRISPONDENTE = "ISCORRISPONDENTE";
    private static final String WSINSBRDCORRISPONDENTE = "WSINSBRDCORRISPONDENTE";
    private static final String CHKCONSREG = "CHKCONSREG";
    private static final String ATTIVASCANNER = "ATTIVASCANNER";
    private static final String WSELENCONOTECARICO = "WSELENCONOTECARICO";
    private static final String SCRIVINOTACARICO = "SCRIVINOTACARICO";
    private static final String TITOLOAPP = "TITOLOAPP";
    private static final String CHIAVELICENZASCANNER = "CHIAVELICENZASCANNER";
    public static final String TIMEOUTSOCK = "TIMEOUTSOCK";
    public static final String DEVICEAUTHORIZED = "DEVICEAUTHORIZED";
    private static final String ABILITAPRECALL = "ABILITAPRECALL";
    private static final String TMRPRECALL = "TMRPRECALL";
    private static final String CHKARRDEST = "CHKARRDEST";
    private static final String ARRDEST = "ARRDEST";
    private static final String CHKGPS = "CHKGPS";

    /**
     * Created lazily by getInstance and kept for the rest of the process; nothing here resets it.
     */
    private static SettingsManager instance;
    /**
     * Static, but set through the constructor, so it holds the Context from the first getInstance
     * call. init uses it to open the raw properties resource.
     */
    private static Context context;

    /**
     * Resources of that same Context; on first run init reads the fallback port and timer strings
     * from it.
     */
    private Resources res;
    /**
     * Opens the database that holds the settings table. init and saveSettings both obtain their
     * SQLiteDatabase from it, so they work on the same table.
     */
    private HtgDbHelper helper;


    /**
     * Private, so getInstance is the only way to build one. It does no database or file work;
     * loading the settings is left to init, which the caller must invoke.
     */
    private SettingsManager(Context context) {
        this.context = context;
        this.res = context.getResources();
        helper = new HtgDbHelper(context);
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each build an instance.
     * Only the first call's context is kept; a later call with a different context gets the
     * existing instance unchanged.
     */
    public static synchronized SettingsManager getInstance(Context context){
        if (null == instance){
            instance = new SettingsManager(context);
        }
        return instance;
    }


    /**
     * File name built once by concatenation. It is neither read from the properties file nor
     * stored in the settings table, so init and saveSettings never change it.
     */
    private String cfg = "@PLM.CFG"+".E01";
    /**
     * Cached copies of the settings row. Text starts empty and flags start false, and the getters
     * return those starting values until init has run.
     */
    private String deviceauthorized = "";
    private String db ="";
    private String spe ="";
    private String acc ="";
    private String smstxt ="";
    private String endapp ="";
    private String spsrit ="";
    private String spscon ="";
    private String conferma ="";
    private String peimsg ="";
    private String peirsp ="";
    private String plmgps ="";
    /**
     * Starts at 21. On first run it keeps 21 when the FTPPORT property, or its resource fallback,
     * cannot be parsed as an int.
     */
    private int ftpport=21;
    private String ftpip ="";
    private String ftplogin ="";
    private String ftppwd ="";
    private String ftpmode ="";
    private String ftpremotedir ="";
    private String ws ="";
    private String ws2 ="";
    /**
     * Flags are kept as primitive booleans here and stored in the table as 1 or 0.
     */
    private boolean call = false;
    private boolean sms = false;
    private boolean start = false;
    private boolean end = false;
    private boolean fotoobb = false;
    private boolean firma = false;
    private boolean tabfirmart = false;
    private boolean timbro = false;
    private boolean accobb = false;
    private boolean colscan = false;
    private boolean fotanobb = false;
    private boolean scancolobb = false;
    private boolean menuenab = false;
    private String pmtchk = "";
    /**
     * Timer and timeout values are held as text, exactly as read from the properties file or the
     * table; nothing in this class checks that they are numeric.
     */
    private String tmrgps = "";
    private String tmrmsg = "";
    private String mtrrif = "";
    private String wsstart = "";
    private boolean spesemvis = false;
    private boolean fotoestadesi = false;
    private String wselentdc ="";
    private String wsinifinecons ="";
    private boolean rchinifinecons = false;
    private String wselennote ="";
    private String wselendoc ="";
    private String wselencont ="";
    private boolean gestabnote = false;
    private boolean gestabdoc = false;
    private boolean gestabcont = false;
    private boolean abilalltass = false;
    private String wsconftass = "";
    private String wsconfnote = "";
    private String wsconfacc = "";
    private boolean ftps = false;
    private String tmrtax = "";
    private String timeoutsock = "";
    private boolean notertv = false;
    private String accrt = "";
    private boolean tabbrd = false;
    private String wsdatibrd = "";
    private String wsmodifybrd = "";
    private boolean requestpanedoctype = false;
    private boolean chkmultibolla = false;
    private boolean chklog = false;
    private boolean iscorrispondente= false;
    private String wsinsbrdcorrispondente="";
    private boolean chkconsreg = false;
    private boolean attivascanner = false;
    private String wselenconotecarico = "";
    private String scrivinotacarico = "";
    private String titoloapp = "";
    private String chiavelicenzascanner = "";
    private boolean abilitaprecall = false;
    private String tmrprecall="";
    private boolean chkarrdest = false;
    private String arrdest = "";
    private boolean chkgps = false;


    /**
     * Fills the fields from the settings table, creating the row first if the table is empty. Call
     * it before using the getters and before saveSettings, because saveSettings only updates an
     * existing row and never inserts one.
     */
    public void init(){
        SQLiteDatabase db = helper.getWritableDatabase();

        // Selects every column with a limit of "1", so count is 0 or 1 even if the table held more
        // rows, and only the first row is ever read.
        Cursor cursor = db.query("settings", new String[] {"*"}, null, null, null, null, null, "1");
        int count = cursor.getCount();
        DLog.v(TAG,"init count "+count);
        if (count == 0){
            // no stored settings yet: load the defaults bundled in the raw properties file
            Resources resources = context.getResources();
            // The stream is closed in the finally block whether load succeeds or throws.
            InputStream inputStream = resources.openRawResource(R.raw.htg);
            Properties properties = new Properties();
            // If load throws IOException, none of the assignments below run and every field keeps
            // its starting value; the row is still inserted afterwards with those values.
            try {
                properties.load(inputStream);
                // A key missing from the file falls back to an empty string for text and to
                // "false" for flags, so a file without that key gives the same value as a fresh
                // instance.
                deviceauthorized = properties.getProperty(DEVICEAUTHORIZED,"");
                this.db = properties.getProperty(DB,"");
                spe = properties.getProperty(SPE,"");
                acc = properties.getProperty(ACC,"");
                smstxt = properties.getProperty(SMSTXT,"");
                endapp = properties.getProperty(ENDAPP,"");
                spsrit = properties.getProperty(SPSRIT,"");
                spscon = properties.getProperty(SPSCON,"");
                conferma = properties.getProperty(CONFERMA,"");
                peimsg = properties.getProperty(PEIMSG,"");
                peirsp = properties.getProperty(PEIRSP,"");
                plmgps = properties.getProperty(PLMGPS,"");
                try {
                    // A missing FTPPORT falls back to the str_defaultPort string resource. A value
                    // that is not a whole number, for example FTPPORT=abc, throws
                    // NumberFormatException, which is caught here, so ftpport stays 21 and the
                    // rest of the file still loads.
                    ftpport = Integer.parseInt(properties.getProperty(FTPPORT, res.getString(R.string.str_defaultPort)));
                }catch (NumberFormatException ex){
                    DLog.e(TAG, "init NumberFormatException "+ex.getMessage());
                }
                ftpip = properties.getProperty(FTPIP,"");
                ftplogin = properties.getProperty(FTPLOGIN,"");
                ftppwd = properties.getProperty(FTPPWD,"");
                ftpmode = properties.getProperty(FTPMODE,"");
                ftpremotedir = properties.getProperty(FTPREMOTEDIR,"");
                ws = properties.getProperty(WS,"");
                ws2 = properties.getProperty(WS2,"");
                // Boolean.parseBoolean gives true only for "true" in any case: "TRUE" gives true,
                // while "1" or "yes" give false.
                call = Boolean.parseBoolean(properties.getProperty(CALL,"false"));
                sms = Boolean.parseBoolean(properties.getProperty(SMS,"false"));
                start = Boolean.parseBoolean(properties.getProperty(START,"false"));
                end = Boolean.parseBoolean(properties.getProperty(END,"false"));
                fotoobb = Boolean.parseBoolean(properties.getProperty(FOTOOBB,"false"));
                firma = Boolean.parseBoolean(properties.getProperty(FIRMA,"false"));
                tabfirmart = Boolean.parseBoolean(properties.getProperty(TABFIRMART,"false"));
                timbro = Boolean.parseBoolean(properties.getProperty(TIMBRO,"false"));
                accobb = Boolean.parseBoolean(properties.getProperty(ACCOBB,"false"));
                colscan = Boolean.parseBoolean(properties.getProperty(COLSCAN,"false"));
                fotanobb = Boolean.parseBoolean(properties.getProperty(FOTANOBB,"false"));
                scancolobb = Boolean.parseBoolean(properties.getProperty(SCANCOLOBB,"false"));
                menuenab = Boolean.parseBoolean(properties.getProperty(MENUENAB,"false"));
                pmtchk = properties.getProperty(PMTCHK,"");
                // Timer values missing from the file fall back to string resources rather than to
                // an empty string. TMRMSG, TMRTAX, TIMEOUTSOCK and TMRPRECALL do the same.
                tmrgps = properties.getProperty(TMRGPS,res.getString(R.string.str_defaultTimer300000));
                tmrmsg = properties.getProperty(TMRMSG,res.getString(R.string.str_defaultTimer300000));
                mtrrif = properties.getProperty(MTRRIF,"");
                wsstart = properties.getProperty(WSSTART,"");
                wselentdc = properties.getProperty(WSELENTDC,"");
                wsinifinecons = properties.getProperty(WSINIFINECONS,"");
                wselennote = properties.getProperty(WSELENNOTE,"");
                wselendoc = properties.getProperty(WSELENDOC,"");
                wselencont = properties.getProperty(WSELENCONT,"");
                wsconftass = properties.getProperty(WSCONFTASS,"");
                wsconfnote = properties.getProperty(WSCONFNOTE,"");
                wsconfacc = properties.getProperty(WSCONFACC,"");
                wsinsbrdcorrispondente = properties.getProperty(WSINSBRDCORRISPONDENTE,"");
                attivascanner = Boolean.parseBoolean(properties.getProperty(ATTIVASCANNER,"false"));
                wselenconotecarico = properties.getProperty(WSELENCONOTECARICO,"");
                scrivinotacarico = properties.getProperty(SCRIVINOTACARICO,"");
                spesemvis = Boolean.parseBoolean(properties.getProperty(SPESEMVIS,"false"));
                fotoestadesi = Boolean.parseBoolean(properties.getProperty(FOTOESTADESI,"false"));
                rchinifinecons = Boolean.parseBoolean(properties.getProperty(RCHINIFINECONS,"false"));
                gestabnote = Boolean.parseBoolean(properties.getProperty(GESTABNOTE,"false"));
                gestabdoc = Boolean.parseBoolean(properties.getProperty(GESTABDOC,"false"));
                gestabcont = Boolean.parseBoolean(properties.getProperty(GESTABCONT,"false"));
                abilalltass = Boolean.parseBoolean(properties.getProperty(ABILALLTASS,"false"));
                ftps = Boolean.parseBoolean(properties.getProperty(FTPS,"false"));
                tmrtax = properties.getProperty(TMRTAX,res.getString(R.string.str_defaultTimer60000));
                timeoutsock = properties.getProperty(TIMEOUTSOCK,res.getString(R.string.str_defaultTimer300000));
                notertv = Boolean.parseBoolean(properties.getProperty(NOTERTV,"false"));
                accrt = properties.getProperty(ACCRT,"");
                tabbrd = Boolean.parseBoolean(properties.getProperty(TABBRD,"false"));
                wsdatibrd = properties.getProperty(WSDATIBRD,"");
                wsmodifybrd = properties.getProperty(WSMODIFYBRD,"");
                requestpanedoctype = Boolean.parseBoolean(properties.getProperty(REQUESTPANEDOCTYPE,"false"));
                chkmultibolla = Boolean.parseBoolean(properties.getProperty(CHKMULTIBOLLA,"false"));
                chklog = Boolean.parseBoolean(properties.getProperty(CHKLOG,"false"));
                iscorrispondente = Boolean.parseBoolean(properties.getProperty(ISCORRISPONDENTE,"false"));
                chkconsreg = Boolean.parseBoolean(properties.getProperty(CHKCONSREG,"false"));
                titoloapp = properties.getProperty(TITOLOAPP,"");
                chiavelicenzascanner = properties.getProperty(CHIAVELICENZASCANNER,"");
                abilitaprecall = Boolean.parseBoolean(properties.getProperty(ABILITAPRECALL,"false"));
                tmrprecall = properties.getProperty(TMRPRECALL,res.getString(R.string.str_defaultTimer300000));
                chkarrdest = Boolean.parseBoolean(properties.getProperty(CHKARRDEST,"false"));
                arrdest = properties.getProperty(ARRDEST,"");
                chkgps = Boolean.parseBoolean(properties.getProperty(CHKGPS,"false"));
            } catch (IOException e) {
                DLog.e(TAG, "init IOException "+e.getMessage());
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DLog.e(TAG, "init IOException "+e.getMessage());
                }
            }

            // The loaded values go through the same mapping that saveSettings uses, so the new row
            // uses exactly the column names that the read branch below expects on later runs.
            ContentValues values = getSettingsValues(deviceauthorized,this.db,spe,acc,smstxt,endapp,spsrit,
            spscon,conferma,peimsg,peirsp,plmgps,ftpport,ftpip,ftplogin,ftppwd,ftpmode,ftpremotedir,ws,
                    ws2,call,sms,start,end,fotoobb,firma,tabfirmart,timbro,menuenab,pmtchk,tmrgps,
                    tmrmsg,mtrrif,wsstart,accobb,colscan,fotanobb,scancolobb,spesemvis,fotoestadesi,
                    wselentdc,wsinifinecons,rchinifinecons,wselennote,wselendoc,wselencont,gestabnote,
                    gestabdoc,gestabcont,abilalltass,wsconftass,wsconfnote,wsconfacc,ftps,tmrtax,
                    timeoutsock,notertv,accrt,tabbrd,wsdatibrd,wsmodifybrd,requestpanedoctype,
                    chkmultibolla,chklog,iscorrispondente,wsinsbrdcorrispondente, chkconsreg, attivascanner, wselenconotecarico,
                    scrivinotacarico,titoloapp,chiavelicenzascanner, abilitaprecall, tmrprecall, chkarrdest, arrdest,
                    chkgps);
            // The fields already hold the loaded values, whatever this insert returns. If no row
            // is written, the next init finds the table empty and loads the bundled values again.
            db.insert("settings", null, values);

        } else {
            // count is non-zero in this branch, so this moves onto the single selected row before
            // any column is read.
            cursor.moveToFirst();
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException for a column the table
                // does not have. The catch below then ends the loading: fields read before that
                // column hold stored values, and the rest keep what they had.
                deviceauthorized = cursor.getString(cursor.getColumnIndexOrThrow("deviceauthorized"));
                this.db = cursor.getString(cursor.getColumnIndexOrThrow("db"));
                spe = cursor.getString(cursor.getColumnIndexOrThrow("spe"));
                acc = cursor.getString(cursor.getColumnIndexOrThrow("acc"));
                smstxt = cursor.getString(cursor.getColumnIndexOrThrow("smstxt"));
                endapp = cursor.getString(cursor.getColumnIndexOrThrow("endapp"));
                spsrit = cursor.getString(cursor.getColumnIndexOrThrow("spsrit"));
                spscon = cursor.getString(cursor.getColumnIndexOrThrow("spscon"));
                conferma = cursor.getString(cursor.getColumnIndexOrThrow("conferma"));
                peimsg = cursor.getString(cursor.getColumnIndexOrThrow("peimsg"));
                peirsp = cursor.getString(cursor.getColumnIndexOrThrow("peirsp"));
                plmgps = cursor.getString(cursor.getColumnIndexOrThrow("plmgps"));
                // The port is read as an int, matching the int that getSettingsValues puts into
                // this column.
                ftpport = cursor.getInt(cursor.getColumnIndexOrThrow("ftpport"));
                ftpip = cursor.getString(cursor.getColumnIndexOrThrow("ftpip"));
                ftplogin = cursor.getString(cursor.getColumnIndexOrThrow("ftplogin"));
                ftppwd = cursor.getString(cursor.getColumnIndexOrThrow("ftppwd"));
                ftpmode = cursor.getString(cursor.getColumnIndexOrThrow("ftpmode"));
                ftpremotedir = cursor.getString(cursor.getColumnIndexOrThrow("ftpremotedir"));
                ws = cursor.getString(cursor.getColumnIndexOrThrow("ws"));
                ws2 = cursor.getString(cursor.getColumnIndexOrThrow("ws2"));
                // Flags are stored as integers, and only exactly 1 reads as true. Any other stored
                // value, such as 0 or 2, reads as false.
                call = (cursor.getInt(cursor.getColumnIndexOrThrow("call")) == 1);
                sms = (cursor.getInt(cursor.getColumnIndexOrThrow("sms")) == 1);
                start = (cursor.getInt(cursor.getColumnIndexOrThrow("start")) == 1);
                end = (cursor.getInt(cursor.getColumnIndexOrThrow("end")) == 1);
                fotoobb = (cursor.getInt(cursor.getColumnIndexOrThrow("fotoobb")) == 1);
                firma = (cursor.getInt(cursor.getColumnIndexOrThrow("firma")) == 1);
                tabfirmart = (cursor.getInt(cursor.getColumnIndexOrThrow("tabfirmart")) == 1);
                timbro = (cursor.getInt(cursor.getColumnIndexOrThrow("timbro")) == 1);
                menuenab = (cursor.getInt(cursor.getColumnIndexOrThrow("menuenab")) == 1);
                pmtchk = cursor.getString(cursor.getColumnIndexOrThrow("pmtchk"));
                tmrgps = cursor.getString(cursor.getColumnIndexOrThrow("tmrgps"));
                tmrmsg = cursor.getString(cursor.getColumnIndexOrThrow("tmrmsg"));
                mtrrif = cursor.getString(cursor.getColumnIndexOrThrow("mtrrif"));
                wsstart = cursor.getString(cursor.getColumnIndexOrThrow("wsstart"));
                accobb = (cursor.getInt(cursor.getColumnIndexOrThrow("accobb")) == 1);
                colscan = (cursor.getInt(cursor.getColumnIndexOrThrow("colscan")) == 1);
                fotanobb = (cursor.getInt(cursor.getColumnIndexOrThrow("fotanobb")) == 1);
                scancolobb = (cursor.getInt(cursor.getColumnIndexOrThrow("scancolobb")) == 1);
                spesemvis = (cursor.getInt(cursor.getColumnIndexOrThrow("spesemvis")) == 1);
                fotoestadesi = (cursor.getInt(cursor.getColumnIndexOrThrow("fotoestadesi")) == 1);
                wselentdc = cursor.getString(cursor.getColumnIndexOrThrow("wselentdc"));
                wsinifinecons = cursor.getString(cursor.getColumnIndexOrThrow("wsinifinecons"));
                rchinifinecons = (cursor.getInt(cursor.getColumnIndexOrThrow("rchinifinecons")) == 1);
                wselennote = cursor.getString(cursor.getColumnIndexOrThrow("wselennote"));
                wselendoc = cursor.getString(cursor.getColumnIndexOrThrow("wselendoc"));
                wselencont = cursor.getString(cursor.getColumnIndexOrThrow("wselencont"));
                gestabnote = (cursor.getInt(cursor.getColumnIndexOrThrow("gestabnote")) == 1);
                gestabdoc = (cursor.getInt(cursor.getColumnIndexOrThrow("gestabdoc")) == 1);
                gestabcont = (cursor.getInt(cursor.getColumnIndexOrThrow("gestabcont")) == 1);
                abilalltass = (cursor.getInt(cursor.getColumnIndexOrThrow("abilalltass")) == 1);
                wsconftass = cursor.getString(cursor.getColumnIndexOrThrow("wsconftass"));
                wsconfnote = cursor.getString(cursor.getColumnIndexOrThrow("wsconfnote"));
                // Read from the column wsconacc, the same name under which getSettingsValues
                // writes this value.
                wsconfacc = cursor.getString(cursor.getColumnIndexOrThrow("wsconacc"));
                ftps = (cursor.getInt(cursor.getColumnIndexOrThrow("ftps")) == 1);
                tmrtax = cursor.getString(cursor.getColumnIndexOrThrow("tmrtax"));
                timeoutsock = cursor.getString(cursor.getColumnIndexOrThrow("timeoutsock"));
                notertv = (cursor.getInt(cursor.getColumnIndexOrThrow("notertv")) == 1);
                accrt = cursor.getString(cursor.getColumnIndexOrThrow("accrt"));
                tabbrd = (cursor.getInt(cursor.getColumnIndexOrThrow("tabbrd")) == 1);
                wsdatibrd = cursor.getString(cursor.getColumnIndexOrThrow("wsdatibrd"));
                wsmodifybrd = cursor.getString(cursor.getColumnIndexOrThrow("wsmodifybrd"));
                requestpanedoctype = (cursor.getInt(cursor.getColumnIndexOrThrow("requestpanedoctype")) == 1);
                chkmultibolla = (cursor.getInt(cursor.getColumnIndexOrThrow("chkmultibolla")) == 1);
                chklog = (cursor.getInt(cursor.getColumnIndexOrThrow("chklog")) == 1);
                iscorrispondente = (cursor.getInt(cursor.getColumnIndexOrThrow("iscorrispondente")) == 1);
                wsinsbrdcorrispondente = cursor.getString(cursor.getColumnIndexOrThrow("wsinsbrdcorrispondente"));
                chkconsreg = (cursor.getInt(cursor.getColumnIndexOrThrow("chkconsreg")) == 1);
                attivascanner = (cursor.getInt(cursor.getColumnIndexOrThrow("attivascanner")) == 1);
                wselenconotecarico = cursor.getString(cursor.getColumnIndexOrThrow("wselenconotecarico"));
                scrivinotacarico = cursor.getString(cursor.getColumnIndexOrThrow("scrivinotacarico"));
                titoloapp = cursor.getString(cursor.getColumnIndexOrThrow("titoloapp"));
                chiavelicenzascanner = cursor.getString(cursor.getColumnIndexOrThrow("chiavelicenzascanner"));
                abilitaprecall = (cursor.getInt(cursor.getColumnIndexOrThrow("abilitaprecall")) == 1);
                tmrprecall = cursor.getString(cursor.getColumnIndexOrThrow("tmrprecall"));
                chkarrdest = (cursor.getInt(cursor.getColumnIndexOrThrow("chkarrdest")) == 1);
                arrdest = cursor.getString(cursor.getColumnIndexOrThrow("arrdest"));
                chkgps = (cursor.getInt(cursor.getColumnIndexOrThrow("chkgps")) == 1);
            } catch (IllegalArgumentException ex){
                DLog.e(TAG, "init IllegalArgumentException "+ex.getMessage());
            }
        }
        // Both are reached after either branch, because the exceptions each branch handles are
        // caught inside it.
        cursor.close();
        db.close();
    }

    /**
     * Maps one full set of settings to ContentValues keyed by column name. The first-run insert
     * and saveSettings both use it. Text and the port go in unchanged; each flag becomes 1 for
     * true and 0 for false, which is the encoding init's read branch decodes. Many parameters
     * share a type, so two swapped arguments still compile; callers must follow this order
     * exactly.
     */
    private ContentValues getSettingsValues(String deviceauthorized,String db,String spe,String acc,
                                            String smstxt,String endapp,String spsrit,
                                            String spscon,String conferma,String peimsg,String peirsp,
                                            String plmgps,int ftpport,String ftpip,String ftplogin,
                                            String ftppwd,String ftpmode,String ftpremotedir,
                                            String ws,String ws2,boolean call,boolean sms,
                                            boolean start,boolean end,boolean fotoobb,boolean firma,
                                            boolean tabfirmart,boolean timbro, boolean menuenab,
                                            String pmtchk, String tmrgps, String tmrmsg, String mtrrif,
                                            String wsstart, boolean accobb, boolean colscan,boolean fotanobb,boolean scancolobb,
                                            boolean spesemvis, boolean fotoestadesi, String wselentdc,
                                            String wsinifinecons,
                                            boolean rchinifinecons,
                                            String wselennote,
                                            String wselendoc,
                                            String wselencont,
                                            boolean gestabnote,
                                            boolean gestabdoc,
                                            boolean gestabcont,
                                            boolean abilalltass,
                                            String wsconftass,
                                            String wsconfnote,
                                            String wsconfacc,
                                            boolean ftps,
                                            String tmrtax,
                                            String timeoutsock,
                                            boolean notertv,
                                            String accrt,
                                            boolean tabbrd,
                                            String wsdatibrd,String wsmodifybrd,
                                            boolean requestPaneDocType,boolean chkMultiBolla,boolean chklog,
                                            boolean iscorrispondente, String wsinsbrdcorrispondente,
                                            boolean chkconsreg, boolean attivascanner,String wselenconotecarico,
                                            String scrivinotacarico,String titoloapp,String chiavelicenzascanner,
                                            boolean abilitaprecall, String tmrprecall, boolean chkarrdest, String arrdest,
                                            boolean chkgps){
        ContentValues values = new ContentValues();
        values.put("deviceauthorized", deviceauthorized);
        values.put("db", db);
        values.put("spe", spe);
        values.put("acc", acc);
        values.put("smstxt", smstxt);
        values.put("endapp", endapp);
        values.put("spsrit", spsrit);
        values.put("spscon", spscon);
        values.put("conferma", conferma);
        values.put("peimsg", peimsg);
        values.put("peirsp", peirsp);
        values.put("plmgps", plmgps);
        values.put("ftpport", ftpport);
        values.put("ftpip", ftpip);
        values.put("ftplogin", ftplogin);
        values.put("ftppwd", ftppwd);
        values.put("ftpmode", ftpmode);
        values.put("ftpremotedir", ftpremotedir);
        values.put("ws", ws);
        values.put("ws2", ws2);
        // For example call = true is stored as 1 and false as 0, and the read branch turns 1 back
        // into true.
        values.put("call", (call)?1:0);
        values.put("sms", (sms)?1:0);
        values.put("start", (start)?1:0);
        values.put("end", (end)?1:0);
        values.put("fotoobb", (fotoobb)?1:0);
        values.put("firma", (firma)?1:0);
        values.put("tabfirmart", (tabfirmart)?1:0);
        values.put("timbro", (timbro)?1:0);
        values.put("menuenab", (menuenab)?1:0);
        values.put("pmtchk", pmtchk);
        values.put("tmrgps", tmrgps);
        values.put("tmrmsg", tmrmsg);
        values.put("mtrrif", mtrrif);
        values.put("wsstart", wsstart);
        values.put("accobb", (accobb)?1:0);
        values.put("colscan", (colscan)?1:0);
        values.put("fotanobb", (fotanobb)?1:0);
        values.put("scancolobb", (scancolobb)?1:0);
        values.put("spesemvis", (spesemvis)?1:0);
        values.put("fotoestadesi", (fotoestadesi)?1:0);
        values.put("wselentdc", wselentdc);
        values.put("wsinifinecons", wsinifinecons);
        values.put("rchinifinecons", (rchinifinecons?1:0));
        values.put("wselennote", wselennote);
        values.put("wselendoc", wselendoc);
        values.put("wselencont", wselencont);
        values.put("gestabnote", gestabnote?1:0);
        values.put("gestabdoc", gestabdoc?1:0);
        values.put("gestabcont", gestabcont?1:0);
        values.put("abilalltass", abilalltass?1:0);
        values.put("wsconftass", wsconftass);
        values.put("wsconfnote", wsconfnote);
        // This column name differs from the parameter name; init reads the value back from the
        // same column.
        values.put("wsconacc", wsconfacc);
        values.put("ftps",ftps?1:0);
        values.put("tmrtax",tmrtax);
        values.put("timeoutsock",timeoutsock);
        values.put("notertv",notertv?1:0);
        values.put("accrt",accrt);
        values.put("tabbrd",tabbrd?1:0);
        values.put("wsdatibrd",wsdatibrd);
        values.put("wsmodifybrd",wsmodifybrd);
        values.put("requestpanedoctype",(requestPaneDocType)?1:0);
        values.put("chkmultibolla",(chkMultiBolla)?1:0);
        values.put("chklog",(chklog)?1:0);
        values.put("iscorrispondente",(iscorrispondente)?1:0);
        values.put("wsinsbrdcorrispondente",wsinsbrdcorrispondente);
        values.put("chkconsreg",(chkconsreg)?1:0);
        values.put("attivascanner",(attivascanner)?1:0);
        values.put("wselenconotecarico",wselenconotecarico);
        values.put("scrivinotacarico",scrivinotacarico);
        values.put("titoloapp",titoloapp);
        values.put("chiavelicenzascanner",chiavelicenzascanner);
        values.put("abilitaprecall",(abilitaprecall)?1:0);
        values.put("tmrprecall",tmrprecall);
        values.put("chkarrdest",(chkarrdest)?1:0);
        values.put("arrdest",arrdest);
        values.put("chkgps",(chkgps)?1:0);
        return values;
    }

    /**
     * Replaces all stored settings with the set passed in and, if the database accepts them,
     * copies them into the fields. There is no partial update, so every argument must carry the
     * value wanted. The flag parameters are boxed Booleans that are unboxed for getSettingsValues,
     * so a null flag throws NullPointerException before anything is written.
     */
    public boolean saveSettings(String deviceauthorized,String db,String spe,String acc,
                                 String smstxt,String endapp,String spsrit,
                                 String spscon,String conferma,String peimsg,String peirsp,
                                 String plmgps,int ftpport,String ftpip,String ftplogin,
                                 String ftppwd,String ftpmode,String ftpremotedir,
                                 String ws,String ws2,Boolean call,Boolean sms,
                                 Boolean start,Boolean end,Boolean fotoobb,Boolean firma,
                                 Boolean tabfirmart,Boolean timbro, Boolean menuenab,
                                 String pmtchk, String tmrgps, String tmrmsg,
                                 String mtrrif,String wsstart, Boolean accobb, Boolean colscan,Boolean fotanobb,Boolean scancolobb,
                                 Boolean spesemvis, Boolean fotoestadesi, String wselentdc,
                                 String wsinifinecons,
                            Boolean rchinifinecons,
                             String wselennote,
                             String wselendoc,
                             String wselencont,
                             Boolean gestabnote,
                             Boolean gestabdoc,
                             Boolean gestabcont,
                             Boolean abilalltass,
                             String wsconftass,
                             String wsconfnote,
                             String wsconfacc,
                             Boolean ftps,
                             String tmrtax,
                             String timeoutsock,
                             Boolean notertv,
                             String accrt,
                             Boolean tabbrd,
                             String wsdatibrd,String wsmodifybrd,
                             Boolean requestPaneDocType,Boolean chkMultiBolla,Boolean chklog,
                             Boolean iscorrispondente,String wsinsbrdcorrispondente,
                             Boolean chkconsreg, Boolean attivascanner, String wselenconotecarico,
                             String scrivinotacarico,String titoloapp,String chiavelicenzascanner,
                             Boolean abilitaprecall, String tmrprecall, Boolean chkarrdest, String arrdest,
                             Boolean chkgps){

        // Only four of the flags are logged, for tracing.
        DLog.d(TAG, "saveSettings call "+call+" sms "+sms+" start "+start+" end "+end);
        // The database comes from the same helper that init uses, so the update below targets the
        // row init created.
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        ContentValues values = getSettingsValues(deviceauthorized,db,spe,acc,smstxt,endapp,spsrit,
                spscon,conferma,peimsg,peirsp,plmgps,ftpport,ftpip,ftplogin,ftppwd,ftpmode,
                ftpremotedir,ws,ws2,call,sms,start,end,fotoobb,firma,tabfirmart,timbro,menuenab,
                pmtchk,tmrgps,tmrmsg,mtrrif,wsstart,accobb,colscan,fotanobb,scancolobb,spesemvis,
                fotoestadesi,wselentdc,wsinifinecons,rchinifinecons,wselennote,wselendoc,wselencont,
                gestabnote,gestabdoc,gestabcont,abilalltass,wsconftass,wsconfnote,wsconfacc,ftps,
                tmrtax,timeoutsock,notertv,accrt,tabbrd,wsdatibrd,wsmodifybrd,requestPaneDocType,
                chkMultiBolla,chklog,iscorrispondente,wsinsbrdcorrispondente, chkconsreg,attivascanner,
                wselenconotecarico,scrivinotacarico,titoloapp,chiavelicenzascanner,abilitaprecall,
                tmrprecall, chkarrdest, arrdest,
                chkgps);

        // There is no where clause, so every row in the table is updated; with the single row init
        // creates, count is 1. If the table is empty because init never ran, count is 0, nothing
        // is stored and the method returns false.
        int count = sqLiteDatabase.update("settings",
                values,null,null);
        DLog.v(TAG, "saveSettings count "+count);
        // The fields change only after the database reports an updated row, so a failed save
        // leaves the previous snapshot in place.
        if (count > 0) {
            this.deviceauthorized= deviceauthorized;
            this.db= db;
            this.spe= spe;
            this.acc= acc;
            this.smstxt= smstxt;
            this.endapp= endapp;
            this.spsrit= spsrit;
            this.spscon= spscon;
            this.conferma= conferma;
            this.peimsg= peimsg;
            this.peirsp= peirsp;
            this.plmgps= plmgps;
            this.ftpport= ftpport;
            this.ftpip= ftpip;
            this.ftplogin= ftplogin;
            this.ftppwd= ftppwd;
            this.ftpmode= ftpmode;
            this.ftpremotedir = ftpremotedir;
            this.ws= ws;
            this.ws2= ws2;
            // The boxed Boolean arguments are unboxed into the primitive fields; they cannot be
            // null here, because getSettingsValues has already unboxed them.
            this.call= call;
            this.sms= sms;
            this.start= start;
            this.end= end;
            this.fotoobb= fotoobb;
            this.firma= firma;
            this.tabfirmart= tabfirmart;
            this.timbro= timbro;
            this.menuenab = menuenab;
            this.pmtchk = pmtchk;
            this.tmrgps = tmrgps;
            this.tmrmsg = tmrmsg;
            this.mtrrif = mtrrif;
            this.wsstart = wsstart;
            this.accobb = accobb;
            this.colscan = colscan;
            this.fotanobb = fotanobb;
            this.scancolobb = scancolobb;
            this.spesemvis = spesemvis;
            this.fotoestadesi = fotoestadesi;
            this.wselentdc = wselentdc;
            this.wsinifinecons = wsinifinecons;
            this.rchinifinecons = rchinifinecons;
            this.wselennote = wselennote;
            this.wselendoc = wselendoc;
            this.wselencont = wselencont;
            this.gestabnote = gestabnote;
            this.gestabdoc= gestabdoc;
            this.gestabcont= gestabcont;
            this.abilalltass= abilalltass;
            this.wsconftass = wsconftass;
            this.wsconfnote = wsconfnote;
            this.wsconfacc = wsconfacc;
            this.ftps = ftps;
            this.tmrtax = tmrtax;
            this.timeoutsock= timeoutsock;
            this.notertv = notertv;
            this.accrt = accrt;
            this.tabbrd = tabbrd;
            this.wsdatibrd = wsdatibrd;
            this.wsmodifybrd = wsmodifybrd;
            this.requestpanedoctype= requestPaneDocType;
            this.chkmultibolla= chkMultiBolla;
            this.chklog = chklog;
            this.iscorrispondente= iscorrispondente;
            this.wsinsbrdcorrispondente= wsinsbrdcorrispondente;
            this.chkconsreg= chkconsreg;
            this.attivascanner= attivascanner;
            this.wselenconotecarico= wselenconotecarico;
            this.scrivinotacarico= scrivinotacarico;
            this.titoloapp= titoloapp;
            this.chiavelicenzascanner= chiavelicenzascanner;
            this.abilitaprecall= abilitaprecall;
            this.tmrprecall= tmrprecall;
            this.chkarrdest = chkarrdest;
            this.arrdest = arrdest;
            this.chkgps = chkgps;
        }
        // True exactly when at least one row was updated, which also means the fields now match
        // the arguments.
        return count > 0;
    }


    /**
     * Always returns the fixed value set when the instance was built.
     */
    public String getCfg() {
        return cfg;
    }

    /**
     * Returns the value cached by init or the last successful saveSettings, or an empty string
     * before init.
     */
    public String getDeviceauthorized() {
        return deviceauthorized;
    }

    public String getDb() {
        return db;
    }

    public String getSpe() {
        return spe;
    }

    public String getAcc() {
        return acc;
    }

    public String getSmstxt() {
        return smstxt;
    }

    public String getEndapp() {
        return endapp;
    }

    public String getSpsrit() {
        return spsrit;
    }

    public String getSpscon() {
        return spscon;
    }

    public String getConferma() {
        return conferma;
    }

    public String getPeimsg() {
        return peimsg;
    }

    public String getPeirsp() {
        return peirsp;
    }

    public String getPlmgps() {
        return plmgps;
    }

    /**
     * The stored port, or 21 when init has not run or when the first-run FTPPORT value could not
     * be parsed.
     */
    public int getFtpport() {
        return ftpport;
    }

    public String getFtpip() {
        return ftpip;
    }

    public String getFtplogin() {
        return ftplogin;
    }

    public String getFtppwd() {
        return ftppwd;
    }

    public String getFtpmode() {
        return ftpmode;
    }

    public String getFtpremotedir() {
        return ftpremotedir;
    }

    public String getWs() {
        return ws;
    }

    public String getWs2() {
        return ws2;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getCall() {
        return call;
    }

    public Boolean getSms() {
        return sms;
    }

    public Boolean getStart() {
        return start;
    }

    public Boolean getEnd() {
        return end;
    }

    public Boolean getFotoobb() {
        return fotoobb;
    }

    public Boolean getFirma() {
        return firma;
    }

    public Boolean getTabfirmart() {
        return tabfirmart;
    }

    public Boolean getTimbro() {
        return timbro;
    }

    public Boolean getAccobb() {
        return accobb;
    }

    public Boolean getMenuenab() {
        return menuenab;
    }

    public String getPmtchk() {
        return pmtchk;
    }

    /**
     * Returned as text. On first run it is the resource default when the key is absent, and a
     * caller that needs a number must parse it.
     */
    public String getTmrgps() {
        return tmrgps;
    }

    public String getTmrmsg() {
        return tmrmsg;
    }

    /**
     * Falls back to a different timer resource than the other timers when TMRTAX is absent from
     * the file.
     */
    public String getTmrtax() {
        return tmrtax;
    }

    public String getMtrrif() {
        return mtrrif;
    }

    public String getWsstart() {
        return wsstart;
    }

    public Boolean getColscan() {
        return colscan;
    }

    public Boolean getFotanobb() {
        return fotanobb;
    }

    public Boolean getScanColobb() {
        return scancolobb;
    }

    /**
     * Unlike the flag getters above, this one returns a primitive boolean.
     */
    public boolean getSpesemvis() {
        return spesemvis;
    }

    public boolean getFotoestadesi() {
        return fotoestadesi;
    }

    public String getWselentdc() {
        return wselentdc;
    }

    public String getWsinifinecons() {
        return wsinifinecons;
    }

    public boolean getRchinifinecons() {
        return rchinifinecons;
    }

    public String getWselennote() {
        return wselennote;
    }

    public String getWselendoc() {
        return wselendoc;
    }

    public String getWselencont() {
        return wselencont;
    }

    public boolean getGestabnote() {
        return gestabnote;
    }

    public boolean getGestabdoc() {
        return gestabdoc;
    }

    public boolean getGestabcont() {
        return gestabcont;
    }

    public boolean getAbilalltass() {
        return abilalltass;
    }

    public String getWsconftass() {
        return wsconftass;
    }

    public String getWsconfnote() {
        return wsconfnote;
    }

    /**
     * Backed by the wsconacc column in the table.
     */
    public String getWsconfacc() {
        return wsconfacc;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getFtps() {
        return ftps;
    }

    /**
     * Timeout as text; on first run it falls back to a timer resource when TIMEOUTSOCK is absent.
     */
    public String getTimeoutsock() {
        return timeoutsock;
    }

    public boolean getNotertv() {
        return notertv;
    }

    public String getAccrt() {
        return accrt;
    }

    public boolean getTabbrd() {
        return tabbrd;
    }

    public String getWsdatibrd() {
        return wsdatibrd;
    }

    public String getWsmodifybrd() {
        return wsmodifybrd;
    }

    /**
     * Reflects the REQUESTPANEDOCTYPE setting, whose property key constant is public.
     */
    public boolean isRequestpanedoctype() {
        return requestpanedoctype;
    }

    public boolean isChkmultibolla() {
        return chkmultibolla;
    }

    public boolean isChklog() {
        return chklog;
    }

    /**
     * Reads the iscorrispondente flag; false until init loads it.
     */
    public boolean isCorrispondente() {
        return iscorrispondente;
    }

    public String getWsinsbrdcorrispondente() {
        return wsinsbrdcorrispondente;
    }

    public boolean isChkconsreg() {
        return chkconsreg;
    }

    public boolean isAttivascanner() {
        return attivascanner;
    }

    public String getWselenconotecarico() {
        return wselenconotecarico;
    }

    public String getScrivinotacarico() {
        return scrivinotacarico;
    }

    public String getTitoloapp() {
        return titoloapp;
    }

    /**
     * Returned as stored. On first run it comes straight from the properties file, or is empty if
     * the key is absent.
     */
    public String getChiavelicenzascanner() {
        return chiavelicenzascanner;
    }

    public boolean isAbilitaprecall() {
        return abilitaprecall;
    }

    /**
     * Text value. On first run it falls back to a timer resource when TMRPRECALL is absent.
     */
    public String getTmrprecall() {
        return tmrprecall;
    }

    public boolean isChkarrdest() {
        return chkarrdest;
    }

    public String getArrdest() {
        return arrdest;
    }

    /**
     * False until init loads it, and true afterwards only if the stored column holds exactly 1.
     */
    public boolean isChkgps() {
        return chkgps;
    }
}
