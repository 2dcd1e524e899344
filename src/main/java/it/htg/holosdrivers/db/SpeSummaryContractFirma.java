/*
 * Defines the spesummaryfirma table name and its seven columns as constants. The firma column uses
 * the same string as a settings column, but the two belong to separate tables.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class SpeSummaryContractFirma {

    public SpeSummaryContractFirma() {
    }

    /* Inner class that defines the table contents */
    public static abstract class SpeSummaryEntryFirma implements BaseColumns {
        public static final String TABLE_NAME = "spesummaryfirma";
        public static final String COLUMN_NAME_DATA = "data";
        public static final String COLUMN_NAME_FIRMA = "firma";
        public static final String COLUMN_NAME_ESITO = "esito";
        public static final String COLUMN_NAME_SPEID = "speid";
        /**
         * Like the accessories table, this one has speuniqueid next to speid, whereas the notes
         * summary table has only speid.
         */
        public static final String COLUMN_NAME_SPEUNIQUEID = "speuniqueid";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_CODICEBRD = "codicebrd";
    }
}
