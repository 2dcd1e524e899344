/*
 * Defines the SQLite schema of the local HTG.db database as one CREATE and one DROP statement per
 * table, and hands them to Android's SQLiteOpenHelper. The helper compares DATABASE_VERSION with
 * the version stored in the file. On a new file it calls onCreate, which builds all 22 tables. On
 * any mismatch, up or down, onUpgrade drops those same tables and rebuilds them empty through
 * onCreate. No data is migrated, so every version change wipes all stored rows, and the create and
 * drop lists must stay in step, table for table.
 */
package it.htg.holosdrivers.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.htg.holosdrivers.utils.DLog;

/**
 * Connections come from the getReadableDatabase and getWritableDatabase methods inherited from
 * SQLiteOpenHelper, which open the file lazily and run the lifecycle callbacks below on first use.
 */
public class HtgDbHelper extends SQLiteOpenHelper {

	private static final String TAG = "HtgDbHelper";
	
	/**
	 * Any change to a CREATE string needs this number raised, because onCreate runs only for a
	 * file with no stored version, so installs already at 82 would keep the old columns. Raising
	 * it, for example to 83, makes every existing install drop and recreate all tables on the next
	 * open, losing their rows.
	 */
	private static final int DATABASE_VERSION = 82;
	/**
	 * File name inside the app's private databases directory; a different name would start a
	 * separate, empty database.
	 */
	private static final String DATABASE_NAME = "HTG.db";

	private static final String VARCHAR_TYPE = " VARCHAR";
	private static final String INTEGER_TYPE = " INTEGER";
	private static final String COMMA_SEP = ",";
	private static final String PRIMARY_KEY = " PRIMARY KEY ";
	

	/**
	 * Tabella dati settings
	 */
	private static final String CREATE_TABLE_SETTINGS =
			"CREATE TABLE settings(_id VARCHAR PRIMARY KEY ,deviceauthorized VARCHAR,db VARCHAR,spe VARCHAR,acc VARCHAR,smstxt VARCHAR,endapp VARCHAR,spsrit VARCHAR,spscon VARCHAR,conferma VARCHAR,peimsg VARCHAR,peirsp VARCHAR,plmgps VARCHAR,pmtchk VARCHAR,mtrrif VARCHAR,wsstart VARCHAR,tmrgps VARCHAR,tmrmsg VARCHAR,ftpport VARCHAR,ftpip VARCHAR,ftplogin VARCHAR,ftppwd VARCHAR,ftpmode VARCHAR,ftpremotedir VARCHAR,ws VARCHAR,ws2 VARCHAR,fotoobb INTEGER,firma INTEGER,tabfirmart INTEGER,timbro INTEGER,accobb INTEGER,colscan INTEGER,fotanobb INTEGER,scancolobb INTEGER,menuenab INTEGER,call INTEGER,sms INTEGER,start INTEGER,end INTEGER,spesemvis INTEGER,fotoestadesi INTEGER,wselentdc VARCHAR,wsinifinecons VARCHAR,rchinifinecons INTEGER,wselennote VARCHAR,wselendoc VARCHAR,wselencont VARCHAR,gestabnote INTEGER,gestabdoc INTEGER,gestabcont INTEGER,abilalltass INTEGER,wsconftass VARCHAR,wsconfnote VARCHAR,wsconacc VARCHAR,ftps VARCHAR,tmrtax VARCHAR,timeoutsock VARCHAR,notertv VARCHAR,accrt VARCHAR,tabbrd VARCHAR,wsdatibrd VARCHAR,wsmodifybrd VARCHAR,requestpanedoctype VARCHAR,chkmultibolla VARCHAR,chklog VARCHAR,iscorrispondente VARCHAR,wsinsbrdcorrispondente VARCHAR,chkconsreg VARCHAR,attivascanner VARCHAR,wselenconotecarico VARCHAR,scrivinotacarico VARCHAR,titoloapp VARCHAR,chiavelicenzascanner VARCHAR,abilitaprecall INTEGER,tmrprecall VARCHAR,chkarrdest VARCHAR,arrdest VARCHAR,chkgps VARCHAR)";

	/**
	 * Every table keys rows on a VARCHAR _id. In SQLite such a key does not alias the rowid, so
	 * callers supply the id strings, and inserting a duplicate id fails with a constraint error
	 * unless a conflict policy is used. Column types here are only affinities, so SQLite still
	 * accepts values of other types.
	 */
	private static final String DROP_TABLE_SETTINGS = "DROP TABLE IF EXISTS settings";

	/**
	 * Tabella Messaggi stato consegne
	 */
	private static final String CREATE_TABLE_MESSAGES =
			"CREATE TABLE messages(_id VARCHAR PRIMARY KEY ,id VARCHAR,text VARCHAR,datetime VARCHAR,rete VARCHAR)";

	/**
	 * DROP statements use IF EXISTS so onUpgrade succeeds even when the old file lacks a table,
	 * for example one that was added in a later version.
	 */
	private static final String DROP_TABLE_MESSAGES = "DROP TABLE IF EXISTS messages";

	/**
	 * Tabella Messaggi PEI
	 */
	private static final String CREATE_TABLE_PEI_MESSAGES =
			"CREATE TABLE peimessages(_id VARCHAR PRIMARY KEY ,id VARCHAR,text VARCHAR,datetime VARCHAR,rete VARCHAR)";

	/**
	 * messages and peimessages share exactly the same column layout.
	 */
	private static final String DROP_TABLE_PEI_MESSAGES = "DROP TABLE IF EXISTS peimessages";

	/**
	 * tabella conferme di consegna
	 */
	private static final String  CREATE_TABLE_CONFIRM =
			"CREATE TABLE confirm(_id VARCHAR PRIMARY KEY ,speid VARCHAR,speuniqueid VARCHAR,rsltcode VARCHAR,note VARCHAR,starttime VARCHAR,endtime VARCHAR,wdtype VARCHAR,numepal VARCHAR,accessori VARCHAR,consegnato VARCHAR,consegnaregolare VARCHAR,nominativofotonoobb VARCHAR,rete VARCHAR)";

	private static final String  DROP_TABLE_CONFIRM = "DROP TABLE IF EXISTS confirm";

	/**
	 * tabella confermaBrdInit
	 */

	private static final String CREATE_TABLE_CONFIRMBRDINIT =
			"CREATE TABLE confirmbrdinit(_id VARCHAR PRIMARY KEY ,codicebrd VARCHAR,targamezzo VARCHAR,kminiziali VARCHAR,kmfinali VARCHAR,namefirstdriver VARCHAR,starttimefirstdriver VARCHAR,endtimefirstdriver VARCHAR,nameseconddriver VARCHAR,starttimeseconddriver VARCHAR,endtimeseconddriver VARCHAR,namethirddriver VARCHAR,starttimethirdDriver VARCHAR,endtimethirddriver VARCHAR,iscontinuated VARCHAR,timecontinuedauthorizeby VARCHAR,starttimebreak VARCHAR,endtimebreak VARCHAR,operationcode VARCHAR,note VARCHAR,latitudine VARCHAR,longitudine VARCHAR,orarioreale VARCHAR,rete VARCHAR)";

	private static final String  DROP_TABLE_CONFIRMBRDINIT = "DROP TABLE IF EXISTS confirmbrdinit";

	/**
	 * Tabella dati accessori
	 */
	private static final String CREATE_TABLE_ACCESSORIES =
			"CREATE TABLE accessories(_id VARCHAR PRIMARY KEY ,idacc VARCHAR,idspe VARCHAR,deviceid VARCHAR,quantita VARCHAR,descrizione VARCHAR,valoreSINO VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_ACCESSORIES = "DROP TABLE IF EXISTS accessories";

	/**
	 * tabella flag orario precall
	 * 
	 */
	private static final String CREATE_TABLE_PRECALL =
			"CREATE TABLE ORARIOPRECALL(_id VARCHAR PRIMARY KEY ,speid VARCHAR,deviceid VARCHAR,orariomod VARCHAR,pulsante VARCHAR,telefono VARCHAR,abilitato VARCHAR,orariosrv VARCHAR,dataodierna VARCHAR,nvoltealert VARCHAR,rete VARCHAR)";

	/**
	 * ORARIOPRECALL repeats the ORARIOTAX columns plus nvoltealert. SQLite table names are
	 * case-insensitive, so the upper-case name can be queried in any case.
	 */
	private static final String DROP_TABLE_PRECALL = "DROP TABLE IF EXISTS ORARIOPRECALL";


	/**
	 * tabella flag orario consegna
	 * 
	 */
	private static final String CREATE_TABLE_ORARIOTAX =
			"CREATE TABLE ORARIOTAX(_id VARCHAR PRIMARY KEY ,speid VARCHAR,deviceid VARCHAR,orariomod VARCHAR,pulsante VARCHAR,telefono VARCHAR,abilitato VARCHAR,orariosrv VARCHAR,dataodierna VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_ORARIOTAX = "DROP TABLE IF EXISTS ORARIOTAX";


	/**
	 * Tabella posizioni GPS
	 */
	private static final String CREATE_TABLE_GPS =
			"CREATE TABLE gps(_id VARCHAR PRIMARY KEY ,deviceid VARCHAR,latitude VARCHAR,longitudine VARCHAR,timestamp VARCHAR,speed VARCHAR,accuracy VARCHAR,speid VARCHAR,operatore VARCHAR,altitudine VARCHAR,finecons VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_GPS = "DROP TABLE IF EXISTS gps";


	/**
	 * Tabella Dati inizio fine Consegna
	 */
	private static final String CREATE_TABLE_SETWORK =
			"CREATE TABLE InitFineCons(_id VARCHAR PRIMARY KEY ,speid VARCHAR,data_ora VARCHAR,initfinecons VARCHAR,latitude VARCHAR,longitudine VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_SETWORK = "DROP TABLE IF EXISTS InitFineCons";


	/**
	 * Tabella Notes
	 */
	private static final String CREATE_TABLE_NOTES =
			"CREATE TABLE notes(_id VARCHAR PRIMARY KEY ,codNota VARCHAR,idspe VARCHAR,deviceid VARCHAR,obbligatorio VARCHAR,description VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_NOTES = "DROP TABLE IF EXISTS notes";

	/**
	 * Tabella Collo
	 */
	private static final String CREATE_TABLE_PACKAGES =
			"CREATE TABLE packages(_id VARCHAR PRIMARY KEY ,idcollo VARCHAR,statocollo VARCHAR,idspe VARCHAR,deviceid VARCHAR,shwdachiamare VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_PACKAGES = "DROP TABLE IF EXISTS packages";

	/**
	 * Tabella Dati Fine Giornata
	 */
	private static final String CREATE_TABLE_ENDAPP =
			"CREATE TABLE endapp(_id VARCHAR PRIMARY KEY ,km VARCHAR,fuel VARCHAR,cost VARCHAR,deviceid VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_ENDAPP = "DROP TABLE IF EXISTS endapp";


	/**
	 * Tabella Dati Rifornimento
	 */
	private static final String CREATE_TABLE_REFUELING =
			"CREATE TABLE refueling(_id VARCHAR PRIMARY KEY ,vehiculecode VARCHAR,km VARCHAR,fuel VARCHAR,cost VARCHAR,deviceid VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_REFUELING = "DROP TABLE IF EXISTS refueling";

	/**
	 * Tabella Documents
	 */

	private static final String CREATE_TABLE_DOC =
			"CREATE TABLE documents(_id VARCHAR PRIMARY KEY ,file VARCHAR,link VARCHAR,idspe VARCHAR,dataodierna VARCHAR,codicebrd VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_DOC = "DROP TABLE IF EXISTS documents";


	/**
	 * documentsLog stores idspe, docprog and dataodierna per row besides _id and rete.
	 */
	private static final String CREATE_TABLE_DOC_LOG =
			"CREATE TABLE documentsLog(_id VARCHAR PRIMARY KEY ,idspe VARCHAR,docprog VARCHAR,dataodierna VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_DOC_LOG = "DROP TABLE IF EXISTS documentsLog";

	/**
	 * Tabella CheckAlertEntryModelAcc
	 */
	private static final String CREATE_TABLE_CHECK_ACC_ALERT =
			"CREATE TABLE checkalertentryaccessories(_id VARCHAR PRIMARY KEY ,speuniqueid VARCHAR,speid VARCHAR,spetype VARCHAR,data VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_CHECK_ACC_ALERT = "DROP TABLE IF EXISTS checkalertentryaccessories";


	/**
	 * Tabella SpeSummaryAccessories
	 */
	private static final String CREATE_TABLE_SPESUMMARY_ACCESSORIES =
			"CREATE TABLE spesummaryaccessories(_id VARCHAR PRIMARY KEY ,speuniqueid VARCHAR,speid VARCHAR,idacc VARCHAR,descrizioneaccessorio VARCHAR,valoreaccessorio VARCHAR,valoreqtaaccessorio VARCHAR,valorenotaaccessorio VARCHAR,data VARCHAR,codicebrd VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_SPESUMMARY_ACCESSORIES = "DROP TABLE IF EXISTS spesummaryaccessories";


	/**
	 * Tabella SpeSummaryNotes
	 */
	private static final String CREATE_TABLE_SPESUMMARY_NOTES =
			"CREATE TABLE spesummarynotes(_id VARCHAR PRIMARY KEY ,speid VARCHAR,descrizionenota VARCHAR,valoresinonota VARCHAR,motivazionenota VARCHAR,data VARCHAR,codicebrd VARCHAR,rete VARCHAR)";
	private static final String DROP_TABLE_SPESUMMARY_NOTES = "DROP TABLE IF EXISTS spesummarynotes";

	/**
	 * Tabella SpeSummaryFirma
	 */
	private static final String CREATE_TABLE_SPESUMMARY_FIRMA =
			"CREATE TABLE spesummaryfirma(_id VARCHAR PRIMARY KEY ,speuniqueid VARCHAR,speid VARCHAR,firma VARCHAR,esito VARCHAR,data VARCHAR,codicebrd VARCHAR,rete VARCHAR)";
	private static final String DROP_TABLE_SPESUMMARY_FIRMA = "DROP TABLE IF EXISTS spesummaryfirma";

	/**
	 * Tabella multibolla
	 */
	private static final String CREATE_TABLE_MULTIBOLLA =
			"CREATE TABLE multibolla(_id VARCHAR PRIMARY KEY ,speuniqueid VARCHAR,speid VARCHAR,rispostaAcc VARCHAR,checkspe VARCHAR,resultDeliver VARCHAR,dataodierna VARCHAR,foto VARCHAR)";
	/**
	 * multibolla and settings are the only tables with no rete column.
	 */
	private static final String DROP_TABLE_MULTIBOLLA= "DROP TABLE IF EXISTS multibolla";

	/**
	 * Tabella flag caricamento
	 */
	private static final String CREATE_TABLE_FLAG_LOADING =
			"CREATE TABLE flagloading(_id VARCHAR PRIMARY KEY ,codicebrd VARCHAR,speuniqueid VARCHAR,speid VARCHAR,pulsante VARCHAR,valoreno VARCHAR,motivazione VARCHAR,data VARCHAR,consegna VARCHAR,rete VARCHAR)";

	private static final String DROP_TABLE_FLAG_LOADING = "DROP TABLE IF EXISTS flagloading";

	/**
	 * Constructing the helper does not open or create the file, because SQLiteOpenHelper defers
	 * that to the first getReadableDatabase or getWritableDatabase call. As a result, the log line
	 * below fires on every construction, not only when the database is actually created. The null
	 * cursor factory selects the default cursors.
	 */
	public HtgDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		DLog.v(TAG, "Creating database " + DATABASE_NAME + " Version " + DATABASE_VERSION);
	}


	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Called once, inside a transaction opened by SQLiteOpenHelper, when the file has no
		// schema yet; if any statement throws, the whole creation rolls back and the version is
		// not stored. None of the tables declares foreign keys, so the order of these statements
		// has no effect. CREATE TABLE has no IF NOT EXISTS, so this fails if a table is already
		// present, and onUpgrade relies on having dropped each one first.
		db.execSQL(CREATE_TABLE_SETTINGS);
		db.execSQL(CREATE_TABLE_MESSAGES);
		db.execSQL(CREATE_TABLE_PEI_MESSAGES);
		db.execSQL(CREATE_TABLE_CONFIRM);
		db.execSQL(CREATE_TABLE_GPS);
		db.execSQL(CREATE_TABLE_SETWORK);
		db.execSQL(CREATE_TABLE_NOTES);
		db.execSQL(CREATE_TABLE_ACCESSORIES);
		db.execSQL(CREATE_TABLE_ORARIOTAX);
		db.execSQL(CREATE_TABLE_DOC);
		db.execSQL(CREATE_TABLE_PACKAGES);
		db.execSQL(CREATE_TABLE_ENDAPP);
		db.execSQL(CREATE_TABLE_REFUELING);
		db.execSQL(CREATE_TABLE_CONFIRMBRDINIT);
		db.execSQL(CREATE_TABLE_MULTIBOLLA);
		db.execSQL(CREATE_TABLE_SPESUMMARY_NOTES);
		db.execSQL(CREATE_TABLE_SPESUMMARY_ACCESSORIES);
		db.execSQL(CREATE_TABLE_SPESUMMARY_FIRMA);
		db.execSQL(CREATE_TABLE_DOC_LOG);
        db.execSQL(CREATE_TABLE_CHECK_ACC_ALERT);
		db.execSQL(CREATE_TABLE_FLAG_LOADING);
		db.execSQL(CREATE_TABLE_PRECALL);

	}


	/*
	 * La versione precedente del DB viene cancellata
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs when the stored version is lower than DATABASE_VERSION, for example 81 to 82, and
		// ignores both version numbers, so every table is dropped regardless of what changed. A
		// table added to onCreate but not dropped here would make the following onCreate throw on
		// its CREATE TABLE and roll back the upgrade.
		db.execSQL(DROP_TABLE_SETTINGS);
		db.execSQL(DROP_TABLE_MESSAGES);
		db.execSQL(DROP_TABLE_PEI_MESSAGES);
		db.execSQL(DROP_TABLE_CONFIRM);
		db.execSQL(DROP_TABLE_GPS);
		db.execSQL(DROP_TABLE_SETWORK);
		db.execSQL(DROP_TABLE_NOTES);
		db.execSQL(DROP_TABLE_ACCESSORIES);
		db.execSQL(DROP_TABLE_ORARIOTAX);
		db.execSQL(DROP_TABLE_DOC);
		db.execSQL(DROP_TABLE_PACKAGES);
		db.execSQL(DROP_TABLE_ENDAPP);
		db.execSQL(DROP_TABLE_REFUELING);
		db.execSQL(DROP_TABLE_CONFIRMBRDINIT);
		db.execSQL(DROP_TABLE_MULTIBOLLA);
		db.execSQL(DROP_TABLE_SPESUMMARY_NOTES);
		db.execSQL(DROP_TABLE_SPESUMMARY_ACCESSORIES);
		db.execSQL(DROP_TABLE_SPESUMMARY_FIRMA);
		db.execSQL(DROP_TABLE_DOC_LOG);
        db.execSQL(DROP_TABLE_CHECK_ACC_ALERT);
		db.execSQL(DROP_TABLE_FLAG_LOADING);
		db.execSQL(DROP_TABLE_PRECALL);

		// Rebuilds the schema on the same connection and transaction, leaving every table empty.
		onCreate(db);
	}

	// Un downgrade ricrea il DB come un upgrade
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper's default downgrade throws, so without this override, opening a file
		// from a higher version, say 83, under version 82 would fail. Here the file is wiped and
		// rebuilt instead.
		onUpgrade(db,oldVersion,newVersion);
	}

}
