/*
 * Names the "documents" table and its columns, with BaseColumns adding _ID and _COUNT: shipment
 * id, link, file, network, date and bordereau code.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class DocContract {

    public static abstract class DocEntry implements BaseColumns {
        public static final String TABLE_NAME = "documents";
        public static final String COLUMN_NAME_IDSPE = "idspe";
        public static final String COLUMN_NAME_LINK = "link";
        public static final String COLUMN_NAME_FILE = "file";
        public static final String COLUMN_NAME_RETE = "rete";
        /**
         * Here the date column is "dataodierna", unlike "data" in other tables.
         */
        public static final String COLUMN_NAME_DATA_ODIERNA = "dataodierna";
        public static final String COLUMN_NAME_CODICEBRD = "codicebrd";
    }
}
