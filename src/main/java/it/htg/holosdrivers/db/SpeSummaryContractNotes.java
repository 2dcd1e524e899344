/*
 * Holds the spesummarynotes table name and its seven column names as string constants for SQL
 * built elsewhere.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class SpeSummaryContractNotes {

    public SpeSummaryContractNotes() {
    }

    /* Inner class that defines the table contents */
    public static abstract class SpeSummaryEntryNotes implements BaseColumns {
        public static final String TABLE_NAME = "spesummarynotes";
        public static final String COLUMN_NAME_DESCRIZIONENOTA = "descrizionenota";
        public static final String COLUMN_NAME_MOTIVAZIONENOTA = "motivazionenota";
        public static final String COLUMN_NAME_VALORESINONOTA = "valoresinonota";
        /**
         * This table has speid but, unlike the accessories and firma summary tables, no
         * speuniqueid column.
         */
        public static final String COLUMN_NAME_SPEID = "speid";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_CODICEBRD = "codicebrd";
        /**
         * data is the same column string used by the other two summary tables.
         */
        public static final String COLUMN_NAME_DATA = "data";
    }
}
