/*
 * Gives the multibolla table name and its seven column names as string constants for SQL built
 * elsewhere.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public class MultibollaContract {

    public MultibollaContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class MultibollaEntry implements BaseColumns {
        public static final String TABLE_NAME = "multibolla";
        public static final String COLUMN_NAME_SPEID = "speid";
        public static final String COLUMN_NAME_SPEUNIQUEID = "speuniqueid";
        public static final String COLUMN_NAME_DATA_ODIERNA = "dataodierna";
        /**
         * Values here keep mixed case, but SQLite matches column names without regard to case.
         */
        public static final String COLUMN_NAME_RISPOSTA_ACC = "rispostaAcc";
        public static final String COLUMN_NAME_RESULT_DELIVER = "resultDeliver";
        public static final String COLUMN_NAME_FOTO = "foto";
        /**
         * The stored column is checkspe, not check, so raw SQL and lookups by literal name must
         * use this value.
         */
        public static final String COLUMN_NAME_CHECK = "checkspe";
    }
}
