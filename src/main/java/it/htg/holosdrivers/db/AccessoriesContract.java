/*
 * Names the SQLite table "accessories" and its columns, so queries and inserts use these constants
 * instead of literal strings.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class AccessoriesContract {

    /**
     * Implementing BaseColumns adds the standard _ID and _COUNT column names.
     */
    public static abstract class AccessoriesEntry implements BaseColumns {
        public static final String TABLE_NAME = "accessories";
        public static final String COLUMN_NAME_IDACCES = "idacc";
        public static final String COLUMN_NAME_DESC = "descrizione";
        public static final String COLUMN_NAME_QTA = "quantita";
        public static final String COLUMN_NAME_SPEID = "idspe";
        public static final String COLUMN_NAME_DEVICEID = "deviceid";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_VALORESINO = "valoreSINO";
    }
}
