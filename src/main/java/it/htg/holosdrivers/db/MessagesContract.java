/*
 * Holds the SQLite table name and column names for stored messages as string constants, so that
 * SQL built elsewhere uses a single spelling.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public class MessagesContract {
    public MessagesContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class MessagesEntry implements BaseColumns {
        public static final String TABLE_NAME = "messages";
        /**
         * This is a plain "id" column, separate from the "_id" column name that BaseColumns
         * supplies as _ID.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_DATETIME = "datetime";
    }
}
