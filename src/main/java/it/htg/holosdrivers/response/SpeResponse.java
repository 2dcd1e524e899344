/*
 * Turns the XML text of one server reply into a list of Spe objects, with all the work done inside
 * the constructor. The constructor wraps the body in a pull parser and moves it to the first tag.
 * readSpeList then checks the root and walks its children, handing each row to readSpe, which
 * gathers that row's child elements into local variables before building one Spe from them.
 * readFlag turns the four flag elements into booleans, while the text, integer and decimal reads,
 * the skipping of unknown elements and the ns value are inherited. The only state is the speList
 * field, which readSpeList creates and fills, so getSpeList gives a meaningful answer only after
 * the constructor has returned.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the shipment list (spe command): R_65535_0 rows under an L_1 root into Spe objects, one
 * row per package. E_100 is the result ("OK" or the error text, as in Note and Brd) and E_101 to
 * E_193 fill the other fields in Spe constructor order. A tag that is missing gives "" (0 for
 * epal and totalReceivable, false for the flags), so no Spe getter returns null.
 */
public class SpeResponse extends BaseResponse {

    /**
     * Log tag for the DLog calls in the constructor; being the simple class name, it follows the
     * class if the class is renamed.
     */
    private static final String TAG = SpeResponse.class.getSimpleName();

    // Variabile di ritorno
    private ArrayList<Spe> speList;

    // Valori che rendono vero un flag (E_111..E_114), in qualsiasi maiuscolo/minuscolo
    private static final String SPE_FLAG_SI = "SI";
    /**
     * Both flag constants are compared after trim and with equalsIgnoreCase, so a value of " True
     * " becomes true, while "1", "yes" or "S" stay false.
     */
    private static final String SPE_FLAG_TRUE = "true";

    // Tags
    private static final String SPE_LIST_TAG = "L_1";
    /**
     * Each child of the root with exactly this name becomes one Spe. Names are matched with
     * String.equals, so case and any prefix must match, and other children of the root add nothing
     * to the list.
     */
    private static final String SPE_TAG = "R_65535_0";
    /**
     * Stored as text like every other field. The parser never compares it with anything, so a row
     * carrying an error text is still turned into an Spe and added to the list.
     */
    private static final String SPE_ERROR_MESSAGE_TAG = "E_100";
    private static final String SPE_SPEDITION_ID_TAG = "E_101";
    private static final String SPE_SPE_UNIQUE_TAG = "E_102";
    private static final String SPE_SPEDITION_NUMBER_TAG = "E_103";
    private static final String SPE_BARCODE_TAG = "E_104";
    private static final String SPE_BARCODE_SEGNACOLLO_DA_LEGGERE_TAG = "E_105";
    private static final String SPE_PRIMO_SEGNACOLLO_TAG = "E_106";
    private static final String SPE_ULTIMO_SEGNACOLLO_TAG = "E_107";
    private static final String SPE_SPEDITION_TYPE_TAG = "E_108";
    private static final String SPE_TYPE_ORIGINALE_TAG = "E_109";
    private static final String SPE_CONSEGNATA_TAG = "E_110";
    private static final String SPE_RECLAMATION_TAG = "E_111";
    private static final String SPE_BOLLINO_ADR_TAG = "E_112";
    private static final String SPE_BOLLINO_GDO_TAG = "E_113";
    private static final String SPE_BOLLINO_TAX_TAG = "E_114";
    private static final String SPE_COMPANY_NAME_TAG = "E_115";
    private static final String SPE_ADDRESS_TAG = "E_116";
    private static final String SPE_ZIP_CODE_TAG = "E_117";
    private static final String SPE_PLACE_TAG = "E_118";
    private static final String SPE_DISTRICT_TAG = "E_119";
    private static final String SPE_ZIP_CODE_PLACE_DISTRICT_TAG = "E_120";
    private static final String SPE_DESTINATARIO_RAGIONE_SOCIALE_TAG = "E_121";
    private static final String SPE_DESTINATARIO_INDIRIZZO_TAG = "E_122";
    private static final String SPE_DESTINATARIO_CAP_TAG = "E_123";
    private static final String SPE_DESTINATARIO_LOCALITA_TAG = "E_124";
    private static final String SPE_DESTINATARIO_PROVINCIA_TAG = "E_125";
    private static final String SPE_DESTINATARIO_CAP_LOCALITA_PROV_TAG = "E_126";
    private static final String SPE_SENDER_REFERENCE_TAG = "E_127";
    private static final String SPE_CALL_NUMBER_TAG = "E_128";
    private static final String SPE_PACKAGES_TAG = "E_129";
    private static final String SPE_WEIGHT_TAG = "E_130";
    private static final String SPE_PALLET_TAG = "E_131";
    private static final String SPE_EPAL_TAG = "E_132";
    private static final String SPE_TOTAL_RECEIVABLE_TAG = "E_133";
    private static final String SPE_CONTRASSEGNO_TAG = "E_134";
    private static final String SPE_DDT1_TAG = "E_135";
    private static final String SPE_DDT2_TAG = "E_136";
    private static final String SPE_DDT_ORIGINALE_TAG = "E_137";
    private static final String SPE_NOTE1_TAG = "E_138";
    private static final String SPE_TASSATIVA_DALLE_TAG = "E_139";
    private static final String SPE_TASSATIVA_ALLE_ORIGINALE_TAG = "E_140";
    private static final String SPE_TASSATIVA_ALLE_MODIFICATO_TAG = "E_141";
    private static final String SPE_DESCRIZIONE_TASSATIVA_TAG = "E_142";
    private static final String SPE_DALLE_PRE_CALL_TAG = "E_143";
    private static final String SPE_ALLE_PRE_CALL_TAG = "E_144";
    private static final String SPE_ALLE_MODIFICATO_PRE_CALL_TAG = "E_145";
    private static final String SPE_DESC_PRE_CALL_TAG = "E_146";
    private static final String SPE_TEL_DESTINATARIO_RITARDO_TAG = "E_147";
    private static final String SPE_TEL_UFFICIO_RITARDO_TAG = "E_148";
    private static final String SPE_NOTE_TAB_TAG = "E_149";
    private static final String SPE_ACC_TAB_TAG = "E_150";
    private static final String SPE_FIRMA_TAB_TAG = "E_151";
    private static final String SPE_DOC_TAB_TAG = "E_152";
    private static final String SPE_MSG_ACC_TAG = "E_153";
    private static final String SPE_CHK_FOTO_AVV_CONSEGNA_TAG = "E_154";
    private static final String SPE_CHK_FOTO_MANCATA_CONSEGNA_TAG = "E_155";
    private static final String SPE_CHK_FIRMA_AVV_CONSEGNA_TAG = "E_156";
    private static final String SPE_CHK_FIRMA_MANCATA_CONSEGNA_TAG = "E_157";
    private static final String SPE_CHK_PULSANTE_ESITO_TAG = "E_158";
    private static final String SPE_OPZIONE_CONSEGNATA_TAG = "E_159";
    private static final String SPE_OPZIONE_ANOMALIA_TAG = "E_160";
    private static final String SPE_DOC_OBB_POS_TAG = "E_161";
    private static final String SPE_DOC_OBB_NEG_TAG = "E_162";
    private static final String SPE_ESITI_INIBITI_TAG = "E_163";
    private static final String SPE_LBL_CONS_ESEGUITA_TAG = "E_164";
    private static final String SPE_LIMIT_MINUTES_CHECK_ACC_TAG = "E_165";
    private static final String SPE_WARNING_LIMIT_ACC_TAG = "E_166";
    private static final String SPE_REQUEST_FLAG_CARICO_TAG = "E_167";
    private static final String SPE_CHECK_FOTO_INIZIO_LAVORO_TAG = "E_168";
    private static final String SPE_CHECK_FOTO_FINE_LAVORO_TAG = "E_169";
    private static final String SPE_CHECK_PULSANTE_RT_INIZIO_LAVORO_TAG = "E_170";
    private static final String SPE_CHECK_PULSANTE_FOTO_OBB_INIZIO_LAVORO_TAG = "E_171";
    private static final String SPE_CHECK_PULSANTE_FOTO_OBB_FINE_LAVORO_TAG = "E_172";
    private static final String SPE_DESC_PULSANTE_FOTO_OBB_INIZIO_LAVORO_TAG = "E_173";
    private static final String SPE_DESC_PULSANTE_FOTO_OBB_FINE_LAVORO_TAG = "E_174";
    private static final String SPE_LABEL_POPUP_FOTO_INIZIO_LAVORO_TAG = "E_175";
    private static final String SPE_LABEL_POPUP_RT_INIZIO_LAVORO_TAG = "E_176";
    private static final String SPE_LABEL_POPUP_CONFIRM_RT_INIZIO_LAVORO_TAG = "E_177";
    private static final String SPE_NUM_MIN_FOTO_INIZIO_LAVORO_TAG = "E_178";
    private static final String SPE_NUM_MIN_FOTO_FINE_LAVORO_TAG = "E_179";
    private static final String SPE_NUM_MIN_FOTO_RT_INIZIO_LAVORO_TAG = "E_180";
    private static final String SPE_PRIMO_TITOLO_FOTO_INIZIO_LAVORO_TAG = "E_181";
    private static final String SPE_SECONDO_TITOLO_FOTO_INIZIO_LAVORO_TAG = "E_182";
    private static final String SPE_PRIMO_TITOLO_FOTO_FINE_LAVORO_TAG = "E_183";
    private static final String SPE_SECONDO_TITOLO_FOTO_FINE_LAVORO_TAG = "E_184";
    private static final String SPE_PRIMO_TITOLO_FOTO_DANNI_TAG = "E_185";
    private static final String SPE_SECONDO_TITOLO_FOTO_DANNI_TAG = "E_186";
    private static final String SPE_TIPO_DOC_FOTO_INIZIO_LAVORO_TAG = "E_187";
    private static final String SPE_TIPO_DOC_FOTO_FINE_LAVORO_TAG = "E_188";
    private static final String SPE_TIPO_DOC_FOTO_RT_INIZIO_LAVORO_TAG = "E_189";
    private static final String SPE_TR_ESEGUITO_TAG = "E_190";
    private static final String SPE_COMMAND_CONFIRM_WEB_TAG = "E_191";
    private static final String SPE_START_TIME_TAG = "E_192";
    // E_193 is not in the E_100..E_192 list of protocol.md Appendix A: getPackagesWeightVolume is
    // used only by the multibolla cards, which show the text as it is and skip it when empty.
    private static final String SPE_PACKAGES_WEIGHT_VOLUME_TAG = "E_193";

    /**
     * Returns the very list the parser filled, not a copy, so changes made through one caller are
     * seen by every other holder of this response.
     */
    public ArrayList<Spe> getSpeList() {
        return speList;
    }

    /**
     * A null or empty body leaves speList null, which the callers show as a transmission error.
     * XmlPullParserException and IOException are only logged, and rows parsed before the failure
     * remain.
     */
    public SpeResponse(String responseBody) {
        // Logs the raw body before any check; string concatenation turns a null body into the text
        // "response null" instead of throwing.
        DLog.i(TAG, "response " + responseBody);
        // A body made only of spaces or line breaks passes this test and is handed to the parser.
        if (responseBody != null && !responseBody.isEmpty()) {
            try {
                // Inizializzazione parser
                InputStream in = new ByteArrayInputStream(responseBody.getBytes());
                // A fresh parser is created for every response, so no parser state is shared
                // between two SpeResponse objects.
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns each tag exactly as written, so
                // the plain names in the constants can be compared directly.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // Parsing XML
                parser.setInput(in, null);
                // Moves from the start of the document to the first tag, passing over the XML
                // declaration and whitespace. Any other text before the root makes nextTag throw,
                // which is caught below with speList still null.
                parser.nextTag();
                // Only the root element is read. Once readSpeList returns at the root's end tag
                // nothing more is parsed, so any content after the root is neither checked nor
                // reported.
                readSpeList(parser);
            } catch (XmlPullParserException e) {
                // The stack trace is dropped and the constructor returns normally, so a failed
                // parse can be noticed only through the state of speList.
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                // Handled like the parse error above: logged by message, with the list left as it
                // was when the exception was thrown.
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }

    /**
     * Precondition: the parser is on the root's start tag, as nextTag leaves it. On a normal
     * return the parser stands on the root's end tag and speList holds one Spe per row in document
     * order. A row is added only after readSpe returns, so a row that fails partway through is
     * never added.
     */
    private void readSpeList(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Created before the root check, so a non-empty body with the wrong root gives an empty
        // list rather than null.
        speList = new ArrayList<>();

        // require checks both the event type and the name. Its exception is not caught here, so it
        // ends the whole parse through the constructor's catch.
        parser.require(XmlPullParser.START_TAG, ns, SPE_LIST_TAG);

        // Stops at the root's end tag; readSpe and skip must leave the parser on the end tag they
        // consumed.
        while (parser.next() != XmlPullParser.END_TAG) {

            // Text, including the whitespace and line breaks between rows, and any other event
            // that is not a start tag are passed over here without touching the list.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // On a START_TAG event getName is never null, so the equals below cannot fail on a
            // null name.
            String name = parser.getName();

            // Example: a root holding a row, then an element named X, then another row yields a
            // list of two Spe, and X is handed to skip.
            if (name.equals(SPE_TAG)) {
                // Rows are not merged or checked for duplicates: two rows with the same E_101
                // value give two separate Spe entries.
                speList.add(readSpe(parser));
            } else {
                // An unknown root child goes to skip whatever it contains, even an element named
                // R_65535_0 nested inside it, so such nested content is not turned into a row
                // here.
                skip(parser);
            }
        }
    }

    /**
     * Builds one Spe from one row and leaves the parser on the row's end tag, so readSpeList
     * resumes at the next sibling. The Spe is created only after the row's end tag is reached, so
     * an exception inside any child read discards the whole row.
     */
    private Spe readSpe(XmlPullParser parser) throws XmlPullParserException, IOException {

        // The caller must have just reached the R_65535_0 start tag.
        parser.require(XmlPullParser.START_TAG, ns, SPE_TAG);

        // The trailing number is the E_ tag of each field. Missing tags keep these defaults.
        String resultOperation_errorMessage = ""; //100
        String speditionId = ""; //101
        String spe_unique = ""; //102
        String speditionNumber = ""; //103
        String barcode = ""; //104
        String barcodeSegnacolloDaLeggere = ""; //105
        String primo_segnacollo = ""; //106
        String ultimo_segnacollo = ""; //107
        String speditionType = ""; //108
        String spe_type_originale = ""; //109
        String consegnata = ""; //110
        // These four booleans are the only fields whose meaning is decided in this class rather
        // than passed on as text. Any change to how E_111 to E_114 are interpreted belongs in
        // readFlag.
        boolean reclamation = false; //111
        boolean bollinoADR = false; //112
        boolean bollinoGDO = false; //113
        boolean bollinoTAX = false; //114
        String companyName = ""; //115
        String address = ""; //116
        String zipCode = ""; //117
        String place = ""; //118
        String district = ""; //119
        String zipCodePlaceDistrict = ""; //120
        String destinatario_ragione_sociale = ""; //121
        String destinatario_indirizzo = ""; //122
        String destinatario_cap = ""; //123
        String destinatario_localita = ""; //124
        String destinatario_provincia = ""; //125
        String destinatario_cap_localita_prov = ""; //126
        String senderReference = ""; //127
        String callNumber = ""; //128
        String packages = ""; //129
        String weight = ""; //130
        String pallet = ""; //131
        // epal and totalReceivable are the only numeric locals. They are sure to keep their
        // defaults only when their element is absent; for a present element they take whatever the
        // inherited readInt or readDouble returns.
        int epal = 0; //132
        double totalReceivable = 0; //133
        String contrassegno = ""; //134
        String ddt1 = ""; //135
        String ddt2 = ""; //136
        String ddtOriginale = ""; //137
        String note1 = ""; //138
        String tassativa_DALLE = ""; //139
        String tassativa_alle_originale = ""; //140
        String tassativa_alle_modificato = ""; //141
        String descrizione_tassativa = ""; //142
        String spe_dalle_pre_call = ""; //143
        String spe_alle_pre_call = ""; //144
        String spe_alle_modificato_pre_call = ""; //145
        String spe_desc_pre_call = ""; //146
        String tel_destinatario_ritardo = ""; //147
        String tel_ufficio_ritardo = ""; //148
        String note_tab = ""; //149
        String acc_tab = ""; //150
        String firma_tab = ""; //151
        String doc_tab = ""; //152
        String msg_acc = ""; //153
        String chk_foto_avv_consegna = ""; //154
        String chk_foto_mancata_consegna = ""; //155
        String chk_firma_avv_consegna = ""; //156
        String chk_firma_mancata_consegna = ""; //157
        String chk_pulsante_esito = ""; //158
        String opzioneConsegnata = ""; //159
        String opzioneAnomalia = ""; //160
        String spe_doc_obb_pos = ""; //161
        String spe_doc_obb_neg = ""; //162
        String spe_esiti_inibiti = ""; //163
        String spe_lbl_cons_eseguita = ""; //164
        String spe_limit_minutes_check_acc = ""; //165
        String spe_warning_limit_acc = ""; //166
        String spe_request_flag_carico = ""; //167
        String spe_check_foto_inizio_lavoro = ""; //168
        String spe_check_foto_fine_lavoro = ""; //169
        String spe_check_pulsante_rt_inizio_lavoro = ""; //170
        String spe_check_pulsante_foto_obb_inizio_lavoro = ""; //171
        String spe_check_pulsante_foto_obb_fine_lavoro = ""; //172
        String spe_desc_pulsante_foto_obb_inizio_lavoro = ""; //173
        String spe_desc_pulsante_foto_obb_fine_lavoro = ""; //174
        String spe_label_popup_foto_inizio_lavoro = ""; //175
        String spe_label_popup_rt_inizio_lavoro = ""; //176
        String spe_label_popup_confirm_rt_inizio_lavoro = ""; //177
        String spe_num_min_foto_inizio_lavoro = ""; //178
        String spe_num_min_foto_fine_lavoro = ""; //179
        String spe_num_min_foto_rt_inizio_lavoro = ""; //180
        String spe_primo_titolo_foto_inizio_lavoro = ""; //181
        String spe_secondo_titolo_foto_inizio_lavoro = ""; //182
        String spe_primo_titolo_foto_fine_lavoro = ""; //183
        String spe_secondo_titolo_foto_fine_lavoro = ""; //184
        String spe_primo_titolo_foto_danni = ""; //185
        String spe_secondo_titolo_foto_danni = ""; //186
        String spe_tipo_doc_foto_inizio_lavoro = ""; //187
        String spe_tipo_doc_foto_fine_lavoro = ""; //188
        String spe_tipo_doc_foto_rt_inizio_lavoro = ""; //189
        String spe_tr_eseguito = ""; //190
        String commandConfirmWeb = ""; //191
        String startTime = ""; //192
        String packagesWeightVolume = ""; //193

        // Any child order is accepted; a repeated child overwrites the earlier value. E_100 is
        // read in the same loop as the data fields, so an error text does not stop the others
        // from being read.
        while (parser.next() != XmlPullParser.END_TAG) {

            // Text lying directly inside the row, between its child elements, is ignored, as are
            // all other events that are not start tags.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // The name picks the reader: readFlag for E_111 to E_114, readInt for E_132,
            // readDouble for E_133, readText for every other known tag, and skip for the rest.
            String name = parser.getName();

            // The chain tests the name against up to 94 tags in turn, E_100 to E_193, before it
            // falls back to skip. Because all the tag names are distinct, the order of the tests
            // affects only speed, not the result.
            if (name.equals(SPE_ERROR_MESSAGE_TAG)) {
                resultOperation_errorMessage = readText(parser, SPE_ERROR_MESSAGE_TAG);
            } else if (name.equals(SPE_SPEDITION_ID_TAG)) {
                speditionId = readText(parser, SPE_SPEDITION_ID_TAG);
            } else if (name.equals(SPE_SPE_UNIQUE_TAG)) {
                spe_unique = readText(parser, SPE_SPE_UNIQUE_TAG);
            } else if (name.equals(SPE_SPEDITION_NUMBER_TAG)) {
                speditionNumber = readText(parser, SPE_SPEDITION_NUMBER_TAG);
            } else if (name.equals(SPE_BARCODE_TAG)) {
                barcode = readText(parser, SPE_BARCODE_TAG);
            } else if (name.equals(SPE_BARCODE_SEGNACOLLO_DA_LEGGERE_TAG)) {
                barcodeSegnacolloDaLeggere = readText(parser, SPE_BARCODE_SEGNACOLLO_DA_LEGGERE_TAG);
            } else if (name.equals(SPE_PRIMO_SEGNACOLLO_TAG)) {
                primo_segnacollo = readText(parser, SPE_PRIMO_SEGNACOLLO_TAG);
            } else if (name.equals(SPE_ULTIMO_SEGNACOLLO_TAG)) {
                ultimo_segnacollo = readText(parser, SPE_ULTIMO_SEGNACOLLO_TAG);
            } else if (name.equals(SPE_SPEDITION_TYPE_TAG)) {
                speditionType = readText(parser, SPE_SPEDITION_TYPE_TAG);
            } else if (name.equals(SPE_TYPE_ORIGINALE_TAG)) {
                spe_type_originale = readText(parser, SPE_TYPE_ORIGINALE_TAG);
            } else if (name.equals(SPE_CONSEGNATA_TAG)) {
                consegnata = readText(parser, SPE_CONSEGNATA_TAG);
            } else if (name.equals(SPE_RECLAMATION_TAG)) {
                // Example: an E_111 of "si" sets reclamation to true, while "NO" or "1" leave it
                // false.
                reclamation = readFlag(parser, SPE_RECLAMATION_TAG);
            } else if (name.equals(SPE_BOLLINO_ADR_TAG)) {
                bollinoADR = readFlag(parser, SPE_BOLLINO_ADR_TAG);
            } else if (name.equals(SPE_BOLLINO_GDO_TAG)) {
                bollinoGDO = readFlag(parser, SPE_BOLLINO_GDO_TAG);
            } else if (name.equals(SPE_BOLLINO_TAX_TAG)) {
                bollinoTAX = readFlag(parser, SPE_BOLLINO_TAX_TAG);
            } else if (name.equals(SPE_COMPANY_NAME_TAG)) {
                companyName = readText(parser, SPE_COMPANY_NAME_TAG);
            } else if (name.equals(SPE_ADDRESS_TAG)) {
                address = readText(parser, SPE_ADDRESS_TAG);
            } else if (name.equals(SPE_ZIP_CODE_TAG)) {
                zipCode = readText(parser, SPE_ZIP_CODE_TAG);
            } else if (name.equals(SPE_PLACE_TAG)) {
                place = readText(parser, SPE_PLACE_TAG);
            } else if (name.equals(SPE_DISTRICT_TAG)) {
                district = readText(parser, SPE_DISTRICT_TAG);
            } else if (name.equals(SPE_ZIP_CODE_PLACE_DISTRICT_TAG)) {
                zipCodePlaceDistrict = readText(parser, SPE_ZIP_CODE_PLACE_DISTRICT_TAG);
            } else if (name.equals(SPE_DESTINATARIO_RAGIONE_SOCIALE_TAG)) {
                destinatario_ragione_sociale = readText(parser, SPE_DESTINATARIO_RAGIONE_SOCIALE_TAG);
            } else if (name.equals(SPE_DESTINATARIO_INDIRIZZO_TAG)) {
                destinatario_indirizzo = readText(parser, SPE_DESTINATARIO_INDIRIZZO_TAG);
            } else if (name.equals(SPE_DESTINATARIO_CAP_TAG)) {
                destinatario_cap = readText(parser, SPE_DESTINATARIO_CAP_TAG);
            } else if (name.equals(SPE_DESTINATARIO_LOCALITA_TAG)) {
                destinatario_localita = readText(parser, SPE_DESTINATARIO_LOCALITA_TAG);
            } else if (name.equals(SPE_DESTINATARIO_PROVINCIA_TAG)) {
                destinatario_provincia = readText(parser, SPE_DESTINATARIO_PROVINCIA_TAG);
            } else if (name.equals(SPE_DESTINATARIO_CAP_LOCALITA_PROV_TAG)) {
                destinatario_cap_localita_prov = readText(parser, SPE_DESTINATARIO_CAP_LOCALITA_PROV_TAG);
            } else if (name.equals(SPE_SENDER_REFERENCE_TAG)) {
                senderReference = readText(parser, SPE_SENDER_REFERENCE_TAG);
            } else if (name.equals(SPE_CALL_NUMBER_TAG)) {
                callNumber = readText(parser, SPE_CALL_NUMBER_TAG);
            } else if (name.equals(SPE_PACKAGES_TAG)) {
                packages = readText(parser, SPE_PACKAGES_TAG);
            } else if (name.equals(SPE_WEIGHT_TAG)) {
                weight = readText(parser, SPE_WEIGHT_TAG);
            } else if (name.equals(SPE_PALLET_TAG)) {
                pallet = readText(parser, SPE_PALLET_TAG);
            } else if (name.equals(SPE_EPAL_TAG)) {
                epal = readInt(parser, SPE_EPAL_TAG);
            } else if (name.equals(SPE_TOTAL_RECEIVABLE_TAG)) {
                totalReceivable = readDouble(parser, SPE_TOTAL_RECEIVABLE_TAG);
            } else if (name.equals(SPE_CONTRASSEGNO_TAG)) {
                contrassegno = readText(parser, SPE_CONTRASSEGNO_TAG);
            } else if (name.equals(SPE_DDT1_TAG)) {
                ddt1 = readText(parser, SPE_DDT1_TAG);
            } else if (name.equals(SPE_DDT2_TAG)) {
                ddt2 = readText(parser, SPE_DDT2_TAG);
            } else if (name.equals(SPE_DDT_ORIGINALE_TAG)) {
                ddtOriginale = readText(parser, SPE_DDT_ORIGINALE_TAG);
            } else if (name.equals(SPE_NOTE1_TAG)) {
                note1 = readText(parser, SPE_NOTE1_TAG);
            } else if (name.equals(SPE_TASSATIVA_DALLE_TAG)) {
                tassativa_DALLE = readText(parser, SPE_TASSATIVA_DALLE_TAG);
            } else if (name.equals(SPE_TASSATIVA_ALLE_ORIGINALE_TAG)) {
                tassativa_alle_originale = readText(parser, SPE_TASSATIVA_ALLE_ORIGINALE_TAG);
            } else if (name.equals(SPE_TASSATIVA_ALLE_MODIFICATO_TAG)) {
                tassativa_alle_modificato = readText(parser, SPE_TASSATIVA_ALLE_MODIFICATO_TAG);
            } else if (name.equals(SPE_DESCRIZIONE_TASSATIVA_TAG)) {
                descrizione_tassativa = readText(parser, SPE_DESCRIZIONE_TASSATIVA_TAG);
            } else if (name.equals(SPE_DALLE_PRE_CALL_TAG)) {
                spe_dalle_pre_call = readText(parser, SPE_DALLE_PRE_CALL_TAG);
            } else if (name.equals(SPE_ALLE_PRE_CALL_TAG)) {
                spe_alle_pre_call = readText(parser, SPE_ALLE_PRE_CALL_TAG);
            } else if (name.equals(SPE_ALLE_MODIFICATO_PRE_CALL_TAG)) {
                spe_alle_modificato_pre_call = readText(parser, SPE_ALLE_MODIFICATO_PRE_CALL_TAG);
            } else if (name.equals(SPE_DESC_PRE_CALL_TAG)) {
                spe_desc_pre_call = readText(parser, SPE_DESC_PRE_CALL_TAG);
            } else if (name.equals(SPE_TEL_DESTINATARIO_RITARDO_TAG)) {
                tel_destinatario_ritardo = readText(parser, SPE_TEL_DESTINATARIO_RITARDO_TAG);
            } else if (name.equals(SPE_TEL_UFFICIO_RITARDO_TAG)) {
                tel_ufficio_ritardo = readText(parser, SPE_TEL_UFFICIO_RITARDO_TAG);
            } else if (name.equals(SPE_NOTE_TAB_TAG)) {
                note_tab = readText(parser, SPE_NOTE_TAB_TAG);
            } else if (name.equals(SPE_ACC_TAB_TAG)) {
                acc_tab = readText(parser, SPE_ACC_TAB_TAG);
            } else if (name.equals(SPE_FIRMA_TAB_TAG)) {
                firma_tab = readText(parser, SPE_FIRMA_TAB_TAG);
            } else if (name.equals(SPE_DOC_TAB_TAG)) {
                doc_tab = readText(parser, SPE_DOC_TAB_TAG);
            } else if (name.equals(SPE_MSG_ACC_TAG)) {
                msg_acc = readText(parser, SPE_MSG_ACC_TAG);
            } else if (name.equals(SPE_CHK_FOTO_AVV_CONSEGNA_TAG)) {
                chk_foto_avv_consegna = readText(parser, SPE_CHK_FOTO_AVV_CONSEGNA_TAG);
            } else if (name.equals(SPE_CHK_FOTO_MANCATA_CONSEGNA_TAG)) {
                chk_foto_mancata_consegna = readText(parser, SPE_CHK_FOTO_MANCATA_CONSEGNA_TAG);
            } else if (name.equals(SPE_CHK_FIRMA_AVV_CONSEGNA_TAG)) {
                chk_firma_avv_consegna = readText(parser, SPE_CHK_FIRMA_AVV_CONSEGNA_TAG);
            } else if (name.equals(SPE_CHK_FIRMA_MANCATA_CONSEGNA_TAG)) {
                chk_firma_mancata_consegna = readText(parser, SPE_CHK_FIRMA_MANCATA_CONSEGNA_TAG);
            } else if (name.equals(SPE_CHK_PULSANTE_ESITO_TAG)) {
                chk_pulsante_esito = readText(parser, SPE_CHK_PULSANTE_ESITO_TAG);
            } else if (name.equals(SPE_OPZIONE_CONSEGNATA_TAG)) {
                opzioneConsegnata = readText(parser, SPE_OPZIONE_CONSEGNATA_TAG);
            } else if (name.equals(SPE_OPZIONE_ANOMALIA_TAG)) {
                opzioneAnomalia = readText(parser, SPE_OPZIONE_ANOMALIA_TAG);
            } else if (name.equals(SPE_DOC_OBB_POS_TAG)) {
                spe_doc_obb_pos = readText(parser, SPE_DOC_OBB_POS_TAG);
            } else if (name.equals(SPE_DOC_OBB_NEG_TAG)) {
                spe_doc_obb_neg = readText(parser, SPE_DOC_OBB_NEG_TAG);
            } else if (name.equals(SPE_ESITI_INIBITI_TAG)) {
                spe_esiti_inibiti = readText(parser, SPE_ESITI_INIBITI_TAG);
            } else if (name.equals(SPE_LBL_CONS_ESEGUITA_TAG)) {
                spe_lbl_cons_eseguita = readText(parser, SPE_LBL_CONS_ESEGUITA_TAG);
            } else if (name.equals(SPE_LIMIT_MINUTES_CHECK_ACC_TAG)) {
                spe_limit_minutes_check_acc = readText(parser, SPE_LIMIT_MINUTES_CHECK_ACC_TAG);
            } else if (name.equals(SPE_WARNING_LIMIT_ACC_TAG)) {
                spe_warning_limit_acc = readText(parser, SPE_WARNING_LIMIT_ACC_TAG);
            } else if (name.equals(SPE_REQUEST_FLAG_CARICO_TAG)) {
                spe_request_flag_carico = readText(parser, SPE_REQUEST_FLAG_CARICO_TAG);
            } else if (name.equals(SPE_CHECK_FOTO_INIZIO_LAVORO_TAG)) {
                spe_check_foto_inizio_lavoro = readText(parser, SPE_CHECK_FOTO_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_CHECK_FOTO_FINE_LAVORO_TAG)) {
                spe_check_foto_fine_lavoro = readText(parser, SPE_CHECK_FOTO_FINE_LAVORO_TAG);
            } else if (name.equals(SPE_CHECK_PULSANTE_RT_INIZIO_LAVORO_TAG)) {
                spe_check_pulsante_rt_inizio_lavoro = readText(parser, SPE_CHECK_PULSANTE_RT_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_CHECK_PULSANTE_FOTO_OBB_INIZIO_LAVORO_TAG)) {
                spe_check_pulsante_foto_obb_inizio_lavoro = readText(parser, SPE_CHECK_PULSANTE_FOTO_OBB_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_CHECK_PULSANTE_FOTO_OBB_FINE_LAVORO_TAG)) {
                spe_check_pulsante_foto_obb_fine_lavoro = readText(parser, SPE_CHECK_PULSANTE_FOTO_OBB_FINE_LAVORO_TAG);
            } else if (name.equals(SPE_DESC_PULSANTE_FOTO_OBB_INIZIO_LAVORO_TAG)) {
                spe_desc_pulsante_foto_obb_inizio_lavoro = readText(parser, SPE_DESC_PULSANTE_FOTO_OBB_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_DESC_PULSANTE_FOTO_OBB_FINE_LAVORO_TAG)) {
                spe_desc_pulsante_foto_obb_fine_lavoro = readText(parser, SPE_DESC_PULSANTE_FOTO_OBB_FINE_LAVORO_TAG);
            } else if (name.equals(SPE_LABEL_POPUP_FOTO_INIZIO_LAVORO_TAG)) {
                spe_label_popup_foto_inizio_lavoro = readText(parser, SPE_LABEL_POPUP_FOTO_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_LABEL_POPUP_RT_INIZIO_LAVORO_TAG)) {
                spe_label_popup_rt_inizio_lavoro = readText(parser, SPE_LABEL_POPUP_RT_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_LABEL_POPUP_CONFIRM_RT_INIZIO_LAVORO_TAG)) {
                spe_label_popup_confirm_rt_inizio_lavoro = readText(parser, SPE_LABEL_POPUP_CONFIRM_RT_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_NUM_MIN_FOTO_INIZIO_LAVORO_TAG)) {
                spe_num_min_foto_inizio_lavoro = readText(parser, SPE_NUM_MIN_FOTO_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_NUM_MIN_FOTO_FINE_LAVORO_TAG)) {
                spe_num_min_foto_fine_lavoro = readText(parser, SPE_NUM_MIN_FOTO_FINE_LAVORO_TAG);
            } else if (name.equals(SPE_NUM_MIN_FOTO_RT_INIZIO_LAVORO_TAG)) {
                spe_num_min_foto_rt_inizio_lavoro = readText(parser, SPE_NUM_MIN_FOTO_RT_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_PRIMO_TITOLO_FOTO_INIZIO_LAVORO_TAG)) {
                spe_primo_titolo_foto_inizio_lavoro = readText(parser, SPE_PRIMO_TITOLO_FOTO_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_SECONDO_TITOLO_FOTO_INIZIO_LAVORO_TAG)) {
                spe_secondo_titolo_foto_inizio_lavoro = readText(parser, SPE_SECONDO_TITOLO_FOTO_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_PRIMO_TITOLO_FOTO_FINE_LAVORO_TAG)) {
                spe_primo_titolo_foto_fine_lavoro = readText(parser, SPE_PRIMO_TITOLO_FOTO_FINE_LAVORO_TAG);
            } else if (name.equals(SPE_SECONDO_TITOLO_FOTO_FINE_LAVORO_TAG)) {
                spe_secondo_titolo_foto_fine_lavoro = readText(parser, SPE_SECONDO_TITOLO_FOTO_FINE_LAVORO_TAG);
            } else if (name.equals(SPE_PRIMO_TITOLO_FOTO_DANNI_TAG)) {
                spe_primo_titolo_foto_danni = readText(parser, SPE_PRIMO_TITOLO_FOTO_DANNI_TAG);
            } else if (name.equals(SPE_SECONDO_TITOLO_FOTO_DANNI_TAG)) {
                spe_secondo_titolo_foto_danni = readText(parser, SPE_SECONDO_TITOLO_FOTO_DANNI_TAG);
            } else if (name.equals(SPE_TIPO_DOC_FOTO_INIZIO_LAVORO_TAG)) {
                spe_tipo_doc_foto_inizio_lavoro = readText(parser, SPE_TIPO_DOC_FOTO_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_TIPO_DOC_FOTO_FINE_LAVORO_TAG)) {
                spe_tipo_doc_foto_fine_lavoro = readText(parser, SPE_TIPO_DOC_FOTO_FINE_LAVORO_TAG);
            } else if (name.equals(SPE_TIPO_DOC_FOTO_RT_INIZIO_LAVORO_TAG)) {
                spe_tipo_doc_foto_rt_inizio_lavoro = readText(parser, SPE_TIPO_DOC_FOTO_RT_INIZIO_LAVORO_TAG);
            } else if (name.equals(SPE_TR_ESEGUITO_TAG)) {
                spe_tr_eseguito = readText(parser, SPE_TR_ESEGUITO_TAG);
            } else if (name.equals(SPE_COMMAND_CONFIRM_WEB_TAG)) {
                commandConfirmWeb = readText(parser, SPE_COMMAND_CONFIRM_WEB_TAG);
            } else if (name.equals(SPE_START_TIME_TAG)) {
                startTime = readText(parser, SPE_START_TIME_TAG);
            } else if (name.equals(SPE_PACKAGES_WEIGHT_VOLUME_TAG)) {
                packagesWeightVolume = readText(parser, SPE_PACKAGES_WEIGHT_VOLUME_TAG);
            } else {
                // Unrecognised children, including any tag after E_193, are skipped.
                skip(parser);
            }
        }

        // Arguments in Spe constructor order, which is tag order E_100 to E_193.
        return new Spe(resultOperation_errorMessage, speditionId, spe_unique, speditionNumber, barcode,
                barcodeSegnacolloDaLeggere, primo_segnacollo, ultimo_segnacollo, speditionType, spe_type_originale,
                consegnata, reclamation, bollinoADR, bollinoGDO, bollinoTAX,
                companyName, address, zipCode, place, district,
                zipCodePlaceDistrict, destinatario_ragione_sociale, destinatario_indirizzo, destinatario_cap, destinatario_localita,
                destinatario_provincia, destinatario_cap_localita_prov, senderReference, callNumber, packages,
                weight, pallet, epal, totalReceivable, contrassegno,
                ddt1, ddt2, ddtOriginale, note1, tassativa_DALLE,
                tassativa_alle_originale, tassativa_alle_modificato, descrizione_tassativa, spe_dalle_pre_call, spe_alle_pre_call,
                spe_alle_modificato_pre_call, spe_desc_pre_call, tel_destinatario_ritardo, tel_ufficio_ritardo, note_tab,
                acc_tab, firma_tab, doc_tab, msg_acc, chk_foto_avv_consegna,
                chk_foto_mancata_consegna, chk_firma_avv_consegna, chk_firma_mancata_consegna, chk_pulsante_esito, opzioneConsegnata,
                opzioneAnomalia, spe_doc_obb_pos, spe_doc_obb_neg, spe_esiti_inibiti, spe_lbl_cons_eseguita,
                spe_limit_minutes_check_acc, spe_warning_limit_acc, spe_request_flag_carico, spe_check_foto_inizio_lavoro, spe_check_foto_fine_lavoro,
                spe_check_pulsante_rt_inizio_lavoro, spe_check_pulsante_foto_obb_inizio_lavoro, spe_check_pulsante_foto_obb_fine_lavoro, spe_desc_pulsante_foto_obb_inizio_lavoro, spe_desc_pulsante_foto_obb_fine_lavoro,
                spe_label_popup_foto_inizio_lavoro, spe_label_popup_rt_inizio_lavoro, spe_label_popup_confirm_rt_inizio_lavoro, spe_num_min_foto_inizio_lavoro, spe_num_min_foto_fine_lavoro,
                spe_num_min_foto_rt_inizio_lavoro, spe_primo_titolo_foto_inizio_lavoro, spe_secondo_titolo_foto_inizio_lavoro, spe_primo_titolo_foto_fine_lavoro, spe_secondo_titolo_foto_fine_lavoro,
                spe_primo_titolo_foto_danni, spe_secondo_titolo_foto_danni, spe_tipo_doc_foto_inizio_lavoro, spe_tipo_doc_foto_fine_lavoro, spe_tipo_doc_foto_rt_inizio_lavoro,
                spe_tr_eseguito, commandConfirmWeb, startTime, packagesWeightVolume);
    }

    /**
     * Reads a flag element: "SI" or "true" in any letter case is true, anything else (also an
     * empty element) is false.
     */
    private boolean readFlag(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        // The text is trimmed first, so spaces or line breaks around the value, as in
        // pretty-printed XML, do not turn "SI" into false.
        String value = readText(parser, tagName).trim();
        // Example: "Si" and "TRUE" give true, while "S", "yes", "1" and "false" all give false.
        return value.equalsIgnoreCase(SPE_FLAG_SI) || value.equalsIgnoreCase(SPE_FLAG_TRUE);
    }
}
