/*
 * Lists the settings table name and its 77 column names as string constants. Each value is
 * lowercase and equals the lowercased constant suffix, with the one exception noted below. Any
 * code that builds the table, writes a row or reads a cursor by column name depends on these exact
 * strings. Changing a value changes the SQL built from it, but it does not rename a column in a
 * table that already exists.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class SettingsContract {

    public SettingsContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class SettingsEntry implements BaseColumns {
        /**
         * BaseColumns contributes the _ID and _COUNT names, which are not among the column
         * constants declared below.
         */
        public static final String TABLE_NAME = "settings";
        public static final String COLUMN_NAME_SPE = "spe";
        public static final String COLUMN_NAME_DEVICEAUTHORIZED = "deviceauthorized";
        public static final String COLUMN_NAME_PLMGPS = "plmgps";
        public static final String COLUMN_NAME_TMRGPS = "tmrgps";
        public static final String COLUMN_NAME_RCHINIFINECONS = "rchinifinecons";
        public static final String COLUMN_NAME_SPSRIT = "spsrit";
        public static final String COLUMN_NAME_SPSCON = "spscon";
        public static final String COLUMN_NAME_COLSCAN = "colscan";
        public static final String COLUMN_NAME_FIRMA = "firma";
        /**
         * ftps is a column of its own, distinct from the ftp-prefixed columns declared further
         * down.
         */
        public static final String COLUMN_NAME_FTPS = "ftps";
        public static final String COLUMN_NAME_TABFIRMART = "tabfirmart";
        public static final String COLUMN_NAME_TABBRD = "tabbrd";
        public static final String COLUMN_NAME_TIMBRO = "timbro";
        public static final String COLUMN_NAME_SMS = "sms";
        public static final String COLUMN_NAME_CALL = "call";
        public static final String COLUMN_NAME_DB = "db";
        public static final String COLUMN_NAME_WS = "ws";
        /**
         * ws2 is a separate column from ws, not an alias for it.
         */
        public static final String COLUMN_NAME_WS2 = "ws2";
        public static final String COLUMN_NAME_ACC = "acc";
        public static final String COLUMN_NAME_CONFERMA = "conferma";
        public static final String COLUMN_NAME_FTPIP = "ftpip";
        public static final String COLUMN_NAME_FTPPORT = "ftpport";
        public static final String COLUMN_NAME_FTPLOGIN = "ftplogin";
        public static final String COLUMN_NAME_FTPPWD = "ftppwd";
        public static final String COLUMN_NAME_MTRRIF = "mtrrif";
        public static final String COLUMN_NAME_WSELENTDC = "wselentdc";
        public static final String COLUMN_NAME_WSMODIFYBRD = "wsmodifybrd";
        public static final String COLUMN_NAME_ARRDEST = "arrdest";
        public static final String COLUMN_NAME_CHKLOG = "chklog";
        public static final String COLUMN_NAME_CHKGPS = "chkgps";
        public static final String COLUMN_NAME_CHKCONSREG = "chkconsreg";
        public static final String COLUMN_NAME_PMTCHK = "pmtchk";
        public static final String COLUMN_NAME_SMSTXT = "smstxt";
        public static final String COLUMN_NAME_ACCOBB = "accobb";
        public static final String COLUMN_NAME_WSELENCONT = "wselencont";
        public static final String COLUMN_NAME_WSELENDOC = "wselendoc";
        public static final String COLUMN_NAME_WSELENNOTE = "wselennote";
        public static final String COLUMN_NAME_WSSTART = "wsstart";
        public static final String COLUMN_NAME_GESTABCONT = "gestabcont";
        public static final String COLUMN_NAME_GESTABDOC = "gestabdoc";
        public static final String COLUMN_NAME_GESTABNOTE = "gestabnote";
        /**
         * chkarrdest and arrdest are two separate columns, and a value written to one is not
         * reflected in the other.
         */
        public static final String COLUMN_NAME_CHKARRDEST = "chkarrdest";
        public static final String COLUMN_NAME_NOTERTV = "notertv";
        public static final String COLUMN_NAME_TMRMSG = "tmrmsg";
        public static final String COLUMN_NAME_FTPMODE = "ftpmode";
        public static final String COLUMN_NAME_REQUESTPANEDOCTYPE = "requestpanedoctype";
        public static final String COLUMN_NAME_ENDAPP = "endapp";
        public static final String COLUMN_NAME_WSINIFINECONS = "wsinifinecons";
        public static final String COLUMN_NAME_WSDATIBRD = "wsdatibrd";
        public static final String COLUMN_NAME_FOTANOBB = "fotanobb";
        /**
         * peimsg and peirsp are columns of the settings row, separate from the peimessages table
         * defined by MessagesPeiContract.
         */
        public static final String COLUMN_NAME_PEIMSG = "peimsg";
        public static final String COLUMN_NAME_PEIRSP = "peirsp";
        /**
         * chkmultibolla is a settings column, while the multibolla data itself has its own table
         * in MultibollaContract.
         */
        public static final String COLUMN_NAME_CHKMULTIBOLLA = "chkmultibolla";
        public static final String COLUMN_NAME_WSELENCONOTECARICO = "wselenconotecarico";
        public static final String COLUMN_NAME_WSCONFNOTE = "wsconfnote";
        public static final String COLUMN_NAME_SCANCOLOBB = "scancolobb";
        public static final String COLUMN_NAME_WSINSBRDCORRISPONDENTE = "wsinsbrdcorrispondente";
        public static final String COLUMN_NAME_WSCONFTASS = "wsconftass";
        /**
         * The constant name ends in CONFACC, but the column value is wsconacc. Raw SQL and lookups
         * by literal string must use wsconacc, and code that derives names from the constant's
         * identifier would not match.
         */
        public static final String COLUMN_NAME_WSCONFACC = "wsconacc";
        public static final String COLUMN_NAME_MENUENAB = "menuenab";
        public static final String COLUMN_NAME_TITOLOAPP = "titoloapp";
        public static final String COLUMN_NAME_TIMEOUTSOCK = "timeoutsock";
        public static final String COLUMN_NAME_ATTIVASCANNER = "attivascanner";
        public static final String COLUMN_NAME_CHIAVELICENZASCANNER = "chiavelicenzascanner";
        public static final String COLUMN_NAME_SPESEMVIS = "spesemvis";
        public static final String COLUMN_NAME_ISCORRISPONDENTE = "iscorrispondente";
        public static final String COLUMN_NAME_FTPREMOTEDIR = "ftpremotedir";
        public static final String COLUMN_NAME_SCRIVINOTACARICO = "scrivinotacarico";
        /**
         * fotoobb is distinct from fotanobb declared above. The two names differ by only a few
         * letters, so check which one a query is meant to use.
         */
        public static final String COLUMN_NAME_FOTOOBB = "fotoobb";
        public static final String COLUMN_NAME_FOTOESTADESI = "fotoestadesi";
        public static final String COLUMN_NAME_ACCRT = "accrt";
        public static final String COLUMN_NAME_ABILALLTASS = "abilalltass";
        public static final String COLUMN_NAME_ABILITAPRECALL = "abilitaprecall";
        /**
         * tmrprecall and tmrtax sit alongside abilitaprecall here, while the ORARIOPRECALL and
         * ORARIOTAX tables are declared in their own contract classes.
         */
        public static final String COLUMN_NAME_TMRPRECALL = "tmrprecall";
        public static final String COLUMN_NAME_TMRTAX = "tmrtax";
        public static final String COLUMN_NAME_END = "end";
        public static final String COLUMN_NAME_START = "start";
    }

}
