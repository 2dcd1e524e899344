/*
 * Defines the refueling table name and the six column names it uses, as string constants.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class RefuelingContract {

    public RefuelingContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class RefuelingEntry implements BaseColumns {
        public static final String TABLE_NAME = "refueling";
        /**
         * Both the constant and the value are spelled vehiculecode, and every query must match
         * this exact spelling.
         */
        public static final String COLUMN_NAME_VEHICULECODE = "vehiculecode";
        public static final String COLUMN_NAME_DEVICEID = "deviceid";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_KM = "km";
        public static final String COLUMN_NAME_COST = "cost";
        public static final String COLUMN_NAME_FUEL = "fuel";
    }
}
