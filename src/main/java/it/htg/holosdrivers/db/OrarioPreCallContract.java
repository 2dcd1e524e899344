/*
 * Names the ORARIOPRECALL table and its columns. It repeats every ORARIOTAX column and adds
 * nvoltealert, so code handling both tables can use the same strings for the shared columns.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class OrarioPreCallContract {

    public OrarioPreCallContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class OrarioPreCallEntry implements BaseColumns {
        /**
         * The table name is upper case, but SQLite compares identifiers without regard to case, so
         * ORARIOPRECALL and orarioprecall name the same table.
         */
        public static final String TABLE_NAME = "ORARIOPRECALL";
        public static final String COLUMN_NAME_DATA_ODIERNA = "dataodierna";
        public static final String COLUMN_NAME_DEVICEID = "deviceid";
        public static final String COLUMN_NAME_ORARIO_SRV = "orariosrv";
        public static final String COLUMN_NAME_ORARIO_MOD = "orariomod";
        public static final String COLUMN_NAME_PULSANTE = "pulsante";
        /**
         * The constant name differs from its value: the column itself is called abilitato.
         */
        public static final String COLUMN_NAME_ALLARME_ABILITATO = "abilitato";
        public static final String COLUMN_NAME_N_VOLTE_ALERT = "nvoltealert";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_SPEID = "speid";
        public static final String COLUMN_NAME_TELEFONO = "telefono";
    }
}
