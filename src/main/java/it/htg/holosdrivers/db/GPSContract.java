/*
 * Names the "gps" table and its columns, with BaseColumns adding _ID and _COUNT. Each row holds
 * one position fix: latitude, longitude, altitude, timestamp, accuracy and speed. It also records
 * operator, an end-of-delivery value, shipment id, device id and network.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class GPSContract {

    public static abstract class GpsEntry implements BaseColumns {
        public static final String TABLE_NAME = "gps";
        /**
         * The stored name is "latitude" while the longitude column is "longitudine", so always go
         * through these constants.
         */
        public static final String COLUMN_NAME_LATITUDINE = "latitude";
        public static final String COLUMN_NAME_LONGITUDINE = "longitudine";
        public static final String COLUMN_NAME_ALTITUDINE = "altitudine";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_ACCURACY = "accuracy";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_OPERATOR = "operatore";
        public static final String COLUMN_NAME_FINECONS = "finecons";
        public static final String COLUMN_NAME_SPEID = "speid";
        public static final String COLUMN_NAME_DEVICEID = "deviceid";
        public static final String COLUMN_NAME_RETE = "rete";
    }
}
