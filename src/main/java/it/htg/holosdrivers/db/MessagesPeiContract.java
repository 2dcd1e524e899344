/*
 * Names the peimessages table and its columns as constants. The column strings are identical to
 * those of the messages table, and only the table name differs.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public class MessagesPeiContract {
    public MessagesPeiContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class MessagesPeiEntry implements BaseColumns {
        public static final String TABLE_NAME = "peimessages";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_DATETIME = "datetime";
    }
}
