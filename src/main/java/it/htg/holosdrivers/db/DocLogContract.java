/*
 * Names the "documentsLog" table and its columns, with BaseColumns adding _ID and _COUNT: shipment
 * id, document progressive, date and network.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class DocLogContract {

    public static abstract class DocLogEntry implements BaseColumns {
        public static final String TABLE_NAME = "documentsLog";
        public static final String COLUMN_NAME_IDSPE = "idspe";
        public static final String COLUMN_NAME_DOCPROG = "docprog";
        public static final String COLUMN_NAME_DATA_ODIERNA = "dataodierna";
        public static final String COLUMN_NAME_RETE = "rete";
    }
}
