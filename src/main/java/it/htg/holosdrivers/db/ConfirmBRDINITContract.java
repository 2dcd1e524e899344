/*
 * Names the "confirmbrdinit" table and its columns, with BaseColumns adding _ID and _COUNT. The
 * columns hold a position (latitude, longitude), start and end kilometres, an operation and
 * bordereau code, a break interval, and up to three drivers, each with a name and a start and end
 * time. Other columns hold a vehicle plate, note, network, a continuation flag with its authorizer
 * and an actual time.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class ConfirmBRDINITContract {

    public static abstract class ConfirmBRDINITEntry implements BaseColumns {
        public static final String TABLE_NAME = "confirmbrdinit";
        public static final String COLUMN_NAME_LONGITUDINE = "longitudine";
        public static final String COLUMN_NAME_LATITUDINE = "latitudine";
        public static final String COLUMN_NAME_KMINIZIALI = "kminiziali";
        public static final String COLUMN_NAME_KMFINALI = "kmfinali";
        /**
         * Column "timecontinuedauthorizeby" pairs with the iscontinuated flag below.
         */
        public static final String COLUMN_NAME_TIMECONTINUEDAUTHORIZEBY = "timecontinuedauthorizeby";
        public static final String COLUMN_NAME_OPERATIONCODE = "operationcode";
        public static final String COLUMN_NAME_CODICEBRD = "codicebrd";
        /**
         * Start and end of the break are kept as two separate columns.
         */
        public static final String COLUMN_NAME_STARTTIMEBREAK = "starttimebreak";
        public static final String COLUMN_NAME_ENDTIMEBREAK = "endtimebreak";
        /**
         * Each driver slot has a start, an end and a name column; first, second and third slots
         * follow the same pattern.
         */
        public static final String COLUMN_NAME_STARTTIMEFIRSTDRIVER = "starttimefirstdriver";
        public static final String COLUMN_NAME_ENDTIMEFIRSTDRIVER = "endtimefirstdriver";
        public static final String COLUMN_NAME_STARTTIMESECONDDRIVER = "starttimeseconddriver";
        public static final String COLUMN_NAME_ENDTIMESECONDDRIVER = "endtimeseconddriver";
        /**
         * Refer to this column through the constant, because its stored spelling has a capital
         * letter where the other driver columns do not.
         */
        public static final String COLUMN_NAME_STARTTIMETHIRDDRIVER = "starttimethirdDriver";
        public static final String COLUMN_NAME_ENDTIMETHIRDDRIVER = "endtimethirddriver";
        public static final String COLUMN_NAME_NAMEFIRSTDRIVER = "namefirstdriver";
        public static final String COLUMN_NAME_NAMESECONDDRIVER = "nameseconddriver";
        public static final String COLUMN_NAME_NAMETHIRDDRIVER = "namethirddriver";
        public static final String COLUMN_NAME_TARGAMEZZO = "targamezzo";
        public static final String COLUMN_NAME_NOTE = "note";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_ISCONTINUATED = "iscontinuated";
        public static final String COLUMN_NAME_ORARIOREALE = "orarioreale";
    }
}
