/*
 * Names the packages table and its six columns as constants shared by table creation and queries.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class PackagesContract {

    public PackagesContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class PackagesEntry implements BaseColumns {
        public static final String TABLE_NAME = "packages";
        public static final String COLUMN_NAME_IDCOLLO = "idcollo";
        public static final String COLUMN_NAME_STATOCOLLO = "statocollo";
        public static final String COLUMN_NAME_DEVICEID = "deviceid";
        public static final String COLUMN_NAME_RETE = "rete";
        /**
         * The stored column is idspe, unlike the speid spelling that other tables use, so raw SQL
         * and cursor lookups by name must use idspe.
         */
        public static final String COLUMN_NAME_SPEID = "idspe";
        public static final String COLUMN_NAME_SHWDACHIAMARE = "shwdachiamare";
    }
}
