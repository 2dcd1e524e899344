/*
 * Names the "checkalertentryaccessories" table and its columns, with BaseColumns adding _ID and
 * _COUNT.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class CheckAlertContractAccessories {

    public static abstract class CheckAlertAccessoriesEntry implements BaseColumns {
        public static final String TABLE_NAME = "checkalertentryaccessories";
        public static final String COLUMN_NAME_SPEID = "speid";
        public static final String COLUMN_NAME_SPETYPE = "spetype";
        public static final String COLUMN_NAME_SPEUNIQUEID = "speuniqueid";
        /**
         * The today-date constant maps to column "data" in this table.
         */
        public static final String COLUMN_NAME_DATA_ODIERNA = "data";
        public static final String COLUMN_NAME_RETE = "rete";
    }
}
