/*
 * Names the "flagloading" table and its columns, with BaseColumns adding _ID and _COUNT. Each row
 * ties a shipment, by id and unique id, to a date, network and bordereau code. The rest holds a
 * delivery value, a "no" value, a reason and a button value.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class FlagLoadingContract {

    public static abstract class FlagLoadingEntry implements BaseColumns {
        public static final String TABLE_NAME = "flagloading";
        public static final String COLUMN_NAME_SPEID = "speid";
        public static final String COLUMN_NAME_SPEUNIQUEID = "speuniqueid";
        /**
         * The today-date constant maps to column "data" here, while DocContract maps it to
         * "dataodierna", so use the constant of the matching contract.
         */
        public static final String COLUMN_NAME_DATA_ODIERNA = "data";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_CODICEBRD = "codicebrd";
        public static final String COLUMN_NAME_CONSEGNA = "consegna";
        public static final String COLUMN_NAME_VALORENO = "valoreno";
        public static final String COLUMN_NAME_MOTIVAZIONE = "motivazione";
        public static final String COLUMN_NAME_PULSANTE = "pulsante";
    }
}
