/*
 * Names the "confirm" table and its columns, with BaseColumns adding _ID and _COUNT. Each row
 * links a shipment, by id and unique id, to an outcome code, a start and end time, a type, a note
 * and the network. The remaining columns hold pallet count, delivered and accessories flags, a
 * regular-delivery flag and a name used when no photo is required.
 */
package it.htg.holosdrivers.db;

import android.provider.BaseColumns;

public final class ConfirmContract {

    public static abstract class ConfirmEntry implements BaseColumns {
        public static final String TABLE_NAME = "confirm";
        public static final String COLUMN_NAME_SPEID = "speid";
        /**
         * A shipment is identified by both speid and speuniqueid.
         */
        public static final String COLUMN_NAME_SPEUNIQUEID = "speuniqueid";
        public static final String COLUMN_NAME_RSLTCODE = "rsltcode";
        public static final String COLUMN_NAME_STARTTIME = "starttime";
        public static final String COLUMN_NAME_ENDTIME = "endtime";
        public static final String COLUMN_NAME_WDTYPE = "wdtype";
        public static final String COLUMN_NAME_NOTE = "note";
        public static final String COLUMN_NAME_RETE = "rete";
        public static final String COLUMN_NAME_NUMEPAL = "numepal";
        public static final String COLUMN_NAME_CONSEGNATO = "consegnato";
        public static final String COLUMN_NAME_ACCESSORI = "accessori";
        public static final String COLUMN_NAME_CONSEGNA_REGOLARE = "consegnaregolare";
        public static final String COLUMN_NAME_NOMINATIVO_FOTO_NO_OBB = "nominativofotonoobb";
    }
}
