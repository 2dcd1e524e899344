/*
 * Holds the ORARIOTAX table name and its nine column names as string constants for SQL built
 * elsewhere.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class OrarioTaxContract {

    public OrarioTaxContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class OrarioTaxEntry implements BaseColumns {
        public static final String TABLE_NAME = "ORARIOTAX";
        /**
         * dataodierna is the same column string used by the multibolla and ORARIOPRECALL tables.
         */
        public static final String COLUMN_NAME_DATA_ODIERNA = "dataodierna";
        public static final String COLUMN_NAME_DEVICEID = "deviceid";
        public static final String COLUMN_NAME_ORARIO_SRV = "orariosrv";
        public static final String COLUMN_NAME_ORARIO_MOD = "orariomod";
        public static final String COLUMN_NAME_PULSANTE = "pulsante";
        /**
         * As in the pre-call table, the column is named abilitato, which is what raw SQL must use.
         */
        public static final String COLUMN_NAME_ALLARME_ABILITATO = "abilitato";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_SPEID = "speid";
        public static final String COLUMN_NAME_TELEFONO = "telefono";
    }
}
