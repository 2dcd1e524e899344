/*
 * Defines the notes table name and its column names as constants, so that table creation and
 * queries share one spelling.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class NotesContract {

    public NotesContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class NotesEntry implements BaseColumns {
        public static final String TABLE_NAME = "notes";
        public static final String COLUMN_NAME_CODNOTA = "codNota";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_OBBLIGATORIO = "obbligatorio";
        public static final String COLUMN_NAME_DEVICEID = "deviceid";
        public static final String COLUMN_NAME_IDSPE = "idspe";
        public static final String COLUMN_NAME_RETE = "rete";
    }
}
