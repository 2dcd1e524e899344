/*
 * Names the "endapp" table and its columns, with BaseColumns adding _ID and _COUNT: kilometres,
 * cost, fuel, device id and network.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class EndAppContract {

    public static abstract class EndAppEntry implements BaseColumns {
        public static final String TABLE_NAME = "endapp";
        public static final String COLUMN_NAME_KM = "km";
        public static final String COLUMN_NAME_COST = "cost";
        public static final String COLUMN_NAME_FUEL = "fuel";
        public static final String COLUMN_NAME_DEVICEID = "deviceid";
        public static final String COLUMN_NAME_RETE = "rete";
    }
}
