/*
 * Names the spesummaryaccessories table and its ten columns as string constants for SQL built
 * elsewhere. The speid, rete, codicebrd and data columns recur with the same strings in the firma
 * and notes summary tables.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class SpeSummaryContractAccessories {

    public SpeSummaryContractAccessories() {
    }

    /* Inner class that defines the table contents */
    public static abstract class SpeSummaryEntryAccessories implements BaseColumns {
        public static final String TABLE_NAME = "spesummaryaccessories";
        public static final String COLUMN_NAME_SPEID = "speid";
        public static final String COLUMN_NAME_SPEUNIQUEID = "speuniqueid";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_DESCRIZIONEACCESSORIO = "descrizioneaccessorio";
        public static final String COLUMN_NAME_VALOREQTAACCESSORIO = "valoreqtaaccessorio";
        /**
         * valoreaccessorio, valoreqtaaccessorio and valorenotaaccessorio are three separate
         * columns.
         */
        public static final String COLUMN_NAME_VALOREACCESSORIO = "valoreaccessorio";
        public static final String COLUMN_NAME_CODICEBRD = "codicebrd";
        public static final String COLUMN_NAME_VALORENOTAACCESSORIO = "valorenotaaccessorio";
        /**
         * idacc is a plain column, distinct from the _id name that BaseColumns supplies.
         */
        public static final String COLUMN_NAME_IDACC = "idacc";
        public static final String COLUMN_NAME_DATA = "data";

    }
}
