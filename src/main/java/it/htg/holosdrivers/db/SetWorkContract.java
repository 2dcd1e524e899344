/*
 * Names the InitFineCons table and its columns as constants for SQL built elsewhere.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class SetWorkContract {

    public SetWorkContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class SetWorkEntry implements BaseColumns {
        /**
         * The table name differs from the class name, so SQL must use InitFineCons; SQLite matches
         * it without regard to case.
         */
        public static final String TABLE_NAME = "InitFineCons";
        public static final String COLUMN_NAME_SPEID = "speid";
        public static final String COLUMN_NAME_DATAORA = "data_ora";
        public static final String COLUMN_NAME_INITFINECONS = "initfinecons";
        /**
         * The latitude column has an English value, while its partner column is named longitudine.
         */
        public static final String COLUMN_NAME_LATITUDINE = "latitude";
        public static final String COLUMN_NAME_LONGITUDINE = "longitudine";
        public static final String COLUMN_NAME_RETE = "rete";
    }
}
