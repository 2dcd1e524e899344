/*
 * Turns the XML body of the configuration reply into a list of Cfg rows. The constructor gives the
 * body to an Android pull parser, moves it to the first start tag and hands it to readCfgList.
 * readCfgList walks the root's children and calls readCfg for each row, and readCfg collects one
 * text value per known child tag into locals and builds a Cfg from them. Unknown elements at
 * either level go to skip, and tag text goes through readText; neither is declared in this class.
 * Parsing happens once, inside the constructor, and the result is read afterwards through
 * getCfgList.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Cfg;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the configuration reply (@PLM.CFG.E01): R_65535_0 rows under an L_1 root into Cfg
 * objects. Tags E_101 to E_177 each fill one setting, in Cfg constructor order. A missing tag
 * gives "", because SplashActivity calls trim() on almost every value.
 */
public class CfgResponse extends BaseResponse {

    /**
     * Log tag passed to DLog, the simple class name, so entries are labelled "CfgResponse".
     */
    private static final String TAG = CfgResponse.class.getSimpleName();

    // Variabile di ritorno
    private ArrayList<Cfg> cfgList;

    // Tags
    private static final String CFG_LIST_TAG = "L_1";
    /**
     * Each element with this name becomes one Cfg, appended in document order. A reply with two
     * such rows yields a list of size 2, and a root with no rows yields an empty list.
     */
    private static final String CFG_TAG = "R_65535_0";
    /**
     * The E_ constants below are the child element names that readCfg matches exactly with equals.
     * Adding a setting takes four matching edits: a constant here, a local with its "" default in
     * readCfg, an else-if branch, and the argument at the right position in the Cfg constructor
     * call. Every argument there is a String, so swapping two would still compile but would fill
     * the wrong settings.
     */
    private static final String CFG_DB_TAG = "E_101";
    private static final String CFG_DEVICE_AUTHORIZED_TAG = "E_102";
    private static final String CFG_FTPPORT_TAG = "E_103";
    private static final String CFG_FTPIP_TAG = "E_104";
    private static final String CFG_FTPLOGIN_TAG = "E_105";
    private static final String CFG_FTPMODE_TAG = "E_106";
    private static final String CFG_FTPREMOTEDIR_TAG = "E_107";
    private static final String CFG_WS_TAG = "E_108";
    private static final String CFG_WS2_TAG = "E_109";
    private static final String CFG_CALL_TAG = "E_110";
    private static final String CFG_SMS_TAG = "E_111";
    private static final String CFG_START_TAG = "E_112";
    private static final String CFG_END_TAG = "E_113";
    private static final String CFG_FOTOOBB_TAG = "E_114";
    private static final String CFG_FIRMA_TAG = "E_115";
    private static final String CFG_TAB_FIRMA_RT_TAG = "E_116";
    private static final String CFG_TIMBRO_TAG = "E_117";
    private static final String CFG_MENUENAB_TAG = "E_118";
    private static final String CFG_SPESEMVIS_TAG = "E_119";
    private static final String CFG_FOTOESTADESI_TAG = "E_120";
    private static final String CFG_RCHINIFINECONS_TAG = "E_121";
    private static final String CFG_GESTABNOTE_TAG = "E_122";
    private static final String CFG_GESTABDOC_TAG = "E_123";
    private static final String CFG_GESTABCONT_TAG = "E_124";
    private static final String CFG_ABILALLTASS_TAG = "E_125";
    private static final String CFG_ABILITAPRECALL_TAG = "E_126";
    private static final String CFG_SPE_TAG = "E_127";
    private static final String CFG_ACC_TAG = "E_128";
    private static final String CFG_SMSTXT_TAG = "E_129";
    private static final String CFG_ENDAPP_TAG = "E_130";
    private static final String CFG_SPSRIT_TAG = "E_131";
    private static final String CFG_SPSCON_TAG = "E_132";
    private static final String CFG_CONFERMA_TAG = "E_133";
    private static final String CFG_PEIMSG_TAG = "E_134";
    private static final String CFG_PEIRSP_TAG = "E_135";
    private static final String CFG_PLMGPS_TAG = "E_136";
    private static final String CFG_FTPPWD_TAG = "E_137";
    private static final String CFG_MTRCHK_TAG = "E_138";
    private static final String CFG_MTRRIF_TAG = "E_139";
    private static final String CFG_WSSTART_TAG = "E_140";
    private static final String CFG_WSELENTDC_TAG = "E_141";
    private static final String CFG_WSINIFINECONS_TAG = "E_142";
    private static final String CFG_WSELENNOTE_TAG = "E_143";
    private static final String CFG_WSELENDOC_TAG = "E_144";
    private static final String CFG_WSELENCONT_TAG = "E_145";
    private static final String CFG_WSCONFTASS_TAG = "E_146";
    private static final String CFG_WSCONFNOTE_TAG = "E_147";
    private static final String CFG_WSCONFACC_TAG = "E_148";
    private static final String CFG_ACCRT_TAG = "E_149";
    private static final String CFG_WSDATIBRD_TAG = "E_150";
    private static final String CFG_WSMODIFYBRD_TAG = "E_151";
    private static final String CFG_WSINSBRDCORRISPONDENTE_TAG = "E_152";
    private static final String CFG_WSELENCONOTECARICO_TAG = "E_153";
    private static final String CFG_SCRIVINOTACARICO_TAG = "E_154";
    private static final String CFG_ARRDEST_TAG = "E_155";
    private static final String CFG_TITOLOAPP_TAG = "E_156";
    private static final String CFG_CHIAVELICENZASCANNER_TAG = "E_157";
    private static final String CFG_TMRGPS_TAG = "E_158";
    private static final String CFG_TMRMSG_TAG = "E_159";
    private static final String CFG_TMRTAX_TAG = "E_160";
    private static final String CFG_TIMERPRECALL_TAG = "E_161";
    private static final String CFG_ACCOBB_TAG = "E_162";
    private static final String CFG_COLSCAN_TAG = "E_163";
    private static final String CFG_FOTANOBB_TAG = "E_164";
    private static final String CFG_SCANCOLOBB_TAG = "E_165";
    private static final String CFG_FTPS_TAG = "E_166";
    private static final String CFG_TIMEOUTSOCK_TAG = "E_167";
    private static final String CFG_NOTERTV_TAG = "E_168";
    private static final String CFG_TABBRD_TAG = "E_169";
    private static final String CFG_REQUESTPANEDOCTYPE_TAG = "E_170";
    private static final String CFG_CHKMULTIBOLLA_TAG = "E_171";
    private static final String CFG_CHKLOG_TAG = "E_172";
    private static final String CFG_ISCORRISPONDENTE_TAG = "E_173";
    private static final String CFG_CHKCONSREG_TAG = "E_174";
    private static final String CFG_ATTIVASCANNER_TAG = "E_175";
    private static final String CFG_CHKARRDEST_TAG = "E_176";
    /**
     * E_177 is the highest tag this parser knows; the numbering runs without gaps from E_101, 77
     * settings in all.
     */
    private static final String CFG_CHKGPS_TAG = "E_177";

    /**
     * Returns the field itself, not a copy, so a change a caller makes to the list is seen by
     * every other holder of this response. Check for null before iterating.
     */
    public ArrayList<Cfg> getCfgList() {
        return cfgList;
    }

    /**
     * A null or empty body leaves cfgList null. XmlPullParserException and IOException are only
     * logged, and rows parsed before the failure remain.
     */
    public CfgResponse(String responseBody) {
        // Runs before the null check; string concatenation turns a null body into the text
        // "response null" rather than throwing.
        DLog.i(TAG, "response " + responseBody);
        // Only an empty string skips parsing. A whitespace-only body is parsed and fails in
        // nextTag, so cfgList stays null in that case too.
        if (responseBody != null && !responseBody.isEmpty()) {
            try {
                // Inizializzazione parser
                InputStream in = new ByteArrayInputStream(responseBody.getBytes());
                // Xml.newPullParser returns a new parser on each call, so no parser state is
                // shared between responses.
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns the raw element name including
                // any prefix, so a prefixed row such as x:R_65535_0 would not match CFG_TAG and
                // would be skipped.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // Parsing XML
                parser.setInput(in, null);
                // nextTag skips leading whitespace to the first start tag, which readCfgList then
                // requires to be L_1. Non-whitespace text before the root makes nextTag throw
                // XmlPullParserException, and cfgList stays null.
                parser.nextTag();
                // A row cut short by a failure is never added, because readCfg returns its Cfg
                // only after reaching the row's end tag.
                readCfgList(parser);
            } catch (XmlPullParserException e) {
                // Neither catch rethrows, so a caller can tell a malformed reply from a
                // well-formed one only by a null or shorter list.
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                // Read failures from the stream or parser are logged the same way, and cfgList
                // keeps whatever it held at the failure.
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }

    /**
     * Expects the parser on the root start tag and returns with it on the root end tag,
     * dispatching each direct child start tag by name.
     */
    private void readCfgList(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Created before the root check, so a non-empty body with the wrong root gives an empty
        // list rather than null.
        cfgList = new ArrayList<>();

        // Throws XmlPullParserException when the current event is not a start tag named L_1, for
        // example when the root has a different name; the constructor catches it.
        parser.require(XmlPullParser.START_TAG, ns, CFG_LIST_TAG);

        // Stops at the root's end tag; readCfg and skip must leave the parser on the end tag they
        // consumed.
        while (parser.next() != XmlPullParser.END_TAG) {

            // Whitespace between rows arrives as text events. getName returns null for those, and
            // name.equals would then throw NullPointerException, so only start tags go further.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Reached only on a START_TAG event, so name is never null here.
            String name = parser.getName();

            // readCfg returns only after consuming the row's end tag, so the next call to
            // parser.next() moves past the row rather than ending the root loop early.
            if (name.equals(CFG_TAG)) {
                cfgList.add(readCfg(parser));
            } else {
                // A sibling that is not a row is passed with its whole subtree to skip, so its
                // descendants are never mistaken for rows.
                skip(parser);
            }
        }
    }

    /**
     * Reads one row, from its start tag to its end tag, into 77 local Strings and builds a Cfg
     * from them. If readText or skip throws midway, the exception propagates and no Cfg is created
     * for this row.
     */
    private Cfg readCfg(XmlPullParser parser) throws XmlPullParserException, IOException {

        // The caller must have just reached the R_65535_0 start tag.
        parser.require(XmlPullParser.START_TAG, ns, CFG_TAG);

        // The trailing number is the E_ tag of each setting. Missing tags keep "".
        String db = ""; //101
        String device_authorized = ""; //102
        String ftpport = ""; //103
        String ftpip = ""; //104
        String ftplogin = ""; //105
        String ftpmode = ""; //106
        String ftpremotedir = ""; //107
        String ws = ""; //108
        String ws2 = ""; //109
        String call = ""; //110
        String sms = ""; //111
        String start = ""; //112
        String end = ""; //113
        String fotoobb = ""; //114
        String firma = ""; //115
        String tab_firma_rt = ""; //116
        String timbro = ""; //117
        String menuenab = ""; //118
        String spesemvis = ""; //119
        String fotoestadesi = ""; //120
        String rchinifinecons = ""; //121
        String gestabnote = ""; //122
        String gestabdoc = ""; //123
        String gestabcont = ""; //124
        String abilalltass = ""; //125
        String abilitaprecall = ""; //126
        String spe = ""; //127
        String acc = ""; //128
        String smstxt = ""; //129
        String endapp = ""; //130
        String spsrit = ""; //131
        String spscon = ""; //132
        String conferma = ""; //133
        String peimsg = ""; //134
        String peirsp = ""; //135
        String plmgps = ""; //136
        String ftppwd = ""; //137
        String mtrchk = ""; //138
        String mtrrif = ""; //139
        String wsstart = ""; //140
        String wselentdc = ""; //141
        String wsinifinecons = ""; //142
        String wselennote = ""; //143
        String wselendoc = ""; //144
        String wselencont = ""; //145
        String wsconftass = ""; //146
        String wsconfnote = ""; //147
        String wsconfacc = ""; //148
        String accrt = ""; //149
        String wsdatibrd = ""; //150
        String wsmodifybrd = ""; //151
        String wsinsbrdcorrispondente = ""; //152
        String wselenconotecarico = ""; //153
        String scrivinotacarico = ""; //154
        String arrdest = ""; //155
        String titoloapp = ""; //156
        String chiavelicenzascanner = ""; //157
        String tmrgps = ""; //158
        String tmrmsg = ""; //159
        String tmrtax = ""; //160
        String timerprecall = ""; //161
        String accobb = ""; //162
        String colscan = ""; //163
        String fotanobb = ""; //164
        String scancolobb = ""; //165
        String ftps = ""; //166
        String timeoutsock = ""; //167
        String notertv = ""; //168
        String tabbrd = ""; //169
        String requestpanedoctype = ""; //170
        String chkmultibolla = ""; //171
        String chklog = ""; //172
        String iscorrispondente = ""; //173
        String chkconsreg = ""; //174
        String attivascanner = ""; //175
        String chkarrdest = ""; //176
        String chkgps = ""; //177

        // Any child order is accepted; a repeated child overwrites the earlier value.
        while (parser.next() != XmlPullParser.END_TAG) {

            // Same guard as in readCfgList: text between child elements is passed over before
            // getName is used.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Names are compared with equals, so case and any prefix must match exactly; a child
            // named e_101 would be skipped and db would stay "".
            String name = parser.getName();

            // The chain tests names in ascending tag order, so E_177 is reached only after 76
            // failed comparisons. The names are distinct, so the order changes speed only, never
            // which branch runs.
            if (name.equals(CFG_DB_TAG)) {
                db = readText(parser, CFG_DB_TAG);
            } else if (name.equals(CFG_DEVICE_AUTHORIZED_TAG)) {
                // Each branch ties one constant to one local. When copying a branch, change the
                // compared constant, the constant passed to readText and the assigned local
                // together, or a tag's text lands in another setting.
                device_authorized = readText(parser, CFG_DEVICE_AUTHORIZED_TAG);
            } else if (name.equals(CFG_FTPPORT_TAG)) {
                // No branch converts or validates its text. Every setting is kept as the String
                // readText returns, and any conversion to numbers or flags happens outside this
                // class.
                ftpport = readText(parser, CFG_FTPPORT_TAG);
            } else if (name.equals(CFG_FTPIP_TAG)) {
                ftpip = readText(parser, CFG_FTPIP_TAG);
            } else if (name.equals(CFG_FTPLOGIN_TAG)) {
                ftplogin = readText(parser, CFG_FTPLOGIN_TAG);
            } else if (name.equals(CFG_FTPMODE_TAG)) {
                ftpmode = readText(parser, CFG_FTPMODE_TAG);
            } else if (name.equals(CFG_FTPREMOTEDIR_TAG)) {
                ftpremotedir = readText(parser, CFG_FTPREMOTEDIR_TAG);
            } else if (name.equals(CFG_WS_TAG)) {
                ws = readText(parser, CFG_WS_TAG);
            } else if (name.equals(CFG_WS2_TAG)) {
                ws2 = readText(parser, CFG_WS2_TAG);
            } else if (name.equals(CFG_CALL_TAG)) {
                call = readText(parser, CFG_CALL_TAG);
            } else if (name.equals(CFG_SMS_TAG)) {
                sms = readText(parser, CFG_SMS_TAG);
            } else if (name.equals(CFG_START_TAG)) {
                start = readText(parser, CFG_START_TAG);
            } else if (name.equals(CFG_END_TAG)) {
                end = readText(parser, CFG_END_TAG);
            } else if (name.equals(CFG_FOTOOBB_TAG)) {
                fotoobb = readText(parser, CFG_FOTOOBB_TAG);
            } else if (name.equals(CFG_FIRMA_TAG)) {
                firma = readText(parser, CFG_FIRMA_TAG);
            } else if (name.equals(CFG_TAB_FIRMA_RT_TAG)) {
                tab_firma_rt = readText(parser, CFG_TAB_FIRMA_RT_TAG);
            } else if (name.equals(CFG_TIMBRO_TAG)) {
                timbro = readText(parser, CFG_TIMBRO_TAG);
            } else if (name.equals(CFG_MENUENAB_TAG)) {
                menuenab = readText(parser, CFG_MENUENAB_TAG);
            } else if (name.equals(CFG_SPESEMVIS_TAG)) {
                spesemvis = readText(parser, CFG_SPESEMVIS_TAG);
            } else if (name.equals(CFG_FOTOESTADESI_TAG)) {
                fotoestadesi = readText(parser, CFG_FOTOESTADESI_TAG);
            } else if (name.equals(CFG_RCHINIFINECONS_TAG)) {
                rchinifinecons = readText(parser, CFG_RCHINIFINECONS_TAG);
            } else if (name.equals(CFG_GESTABNOTE_TAG)) {
                gestabnote = readText(parser, CFG_GESTABNOTE_TAG);
            } else if (name.equals(CFG_GESTABDOC_TAG)) {
                gestabdoc = readText(parser, CFG_GESTABDOC_TAG);
            } else if (name.equals(CFG_GESTABCONT_TAG)) {
                gestabcont = readText(parser, CFG_GESTABCONT_TAG);
            } else if (name.equals(CFG_ABILALLTASS_TAG)) {
                abilalltass = readText(parser, CFG_ABILALLTASS_TAG);
            } else if (name.equals(CFG_ABILITAPRECALL_TAG)) {
                abilitaprecall = readText(parser, CFG_ABILITAPRECALL_TAG);
            } else if (name.equals(CFG_SPE_TAG)) {
                spe = readText(parser, CFG_SPE_TAG);
            } else if (name.equals(CFG_ACC_TAG)) {
                acc = readText(parser, CFG_ACC_TAG);
            } else if (name.equals(CFG_SMSTXT_TAG)) {
                smstxt = readText(parser, CFG_SMSTXT_TAG);
            } else if (name.equals(CFG_ENDAPP_TAG)) {
                endapp = readText(parser, CFG_ENDAPP_TAG);
            } else if (name.equals(CFG_SPSRIT_TAG)) {
                spsrit = readText(parser, CFG_SPSRIT_TAG);
            } else if (name.equals(CFG_SPSCON_TAG)) {
                spscon = readText(parser, CFG_SPSCON_TAG);
            } else if (name.equals(CFG_CONFERMA_TAG)) {
                conferma = readText(parser, CFG_CONFERMA_TAG);
            } else if (name.equals(CFG_PEIMSG_TAG)) {
                peimsg = readText(parser, CFG_PEIMSG_TAG);
            } else if (name.equals(CFG_PEIRSP_TAG)) {
                peirsp = readText(parser, CFG_PEIRSP_TAG);
            } else if (name.equals(CFG_PLMGPS_TAG)) {
                plmgps = readText(parser, CFG_PLMGPS_TAG);
            } else if (name.equals(CFG_FTPPWD_TAG)) {
                ftppwd = readText(parser, CFG_FTPPWD_TAG);
            } else if (name.equals(CFG_MTRCHK_TAG)) {
                mtrchk = readText(parser, CFG_MTRCHK_TAG);
            } else if (name.equals(CFG_MTRRIF_TAG)) {
                mtrrif = readText(parser, CFG_MTRRIF_TAG);
            } else if (name.equals(CFG_WSSTART_TAG)) {
                wsstart = readText(parser, CFG_WSSTART_TAG);
            } else if (name.equals(CFG_WSELENTDC_TAG)) {
                wselentdc = readText(parser, CFG_WSELENTDC_TAG);
            } else if (name.equals(CFG_WSINIFINECONS_TAG)) {
                wsinifinecons = readText(parser, CFG_WSINIFINECONS_TAG);
            } else if (name.equals(CFG_WSELENNOTE_TAG)) {
                wselennote = readText(parser, CFG_WSELENNOTE_TAG);
            } else if (name.equals(CFG_WSELENDOC_TAG)) {
                wselendoc = readText(parser, CFG_WSELENDOC_TAG);
            } else if (name.equals(CFG_WSELENCONT_TAG)) {
                wselencont = readText(parser, CFG_WSELENCONT_TAG);
            } else if (name.equals(CFG_WSCONFTASS_TAG)) {
                wsconftass = readText(parser, CFG_WSCONFTASS_TAG);
            } else if (name.equals(CFG_WSCONFNOTE_TAG)) {
                wsconfnote = readText(parser, CFG_WSCONFNOTE_TAG);
            } else if (name.equals(CFG_WSCONFACC_TAG)) {
                wsconfacc = readText(parser, CFG_WSCONFACC_TAG);
            } else if (name.equals(CFG_ACCRT_TAG)) {
                accrt = readText(parser, CFG_ACCRT_TAG);
            } else if (name.equals(CFG_WSDATIBRD_TAG)) {
                wsdatibrd = readText(parser, CFG_WSDATIBRD_TAG);
            } else if (name.equals(CFG_WSMODIFYBRD_TAG)) {
                wsmodifybrd = readText(parser, CFG_WSMODIFYBRD_TAG);
            } else if (name.equals(CFG_WSINSBRDCORRISPONDENTE_TAG)) {
                wsinsbrdcorrispondente = readText(parser, CFG_WSINSBRDCORRISPONDENTE_TAG);
            } else if (name.equals(CFG_WSELENCONOTECARICO_TAG)) {
                wselenconotecarico = readText(parser, CFG_WSELENCONOTECARICO_TAG);
            } else if (name.equals(CFG_SCRIVINOTACARICO_TAG)) {
                scrivinotacarico = readText(parser, CFG_SCRIVINOTACARICO_TAG);
            } else if (name.equals(CFG_ARRDEST_TAG)) {
                arrdest = readText(parser, CFG_ARRDEST_TAG);
            } else if (name.equals(CFG_TITOLOAPP_TAG)) {
                titoloapp = readText(parser, CFG_TITOLOAPP_TAG);
            } else if (name.equals(CFG_CHIAVELICENZASCANNER_TAG)) {
                chiavelicenzascanner = readText(parser, CFG_CHIAVELICENZASCANNER_TAG);
            } else if (name.equals(CFG_TMRGPS_TAG)) {
                tmrgps = readText(parser, CFG_TMRGPS_TAG);
            } else if (name.equals(CFG_TMRMSG_TAG)) {
                tmrmsg = readText(parser, CFG_TMRMSG_TAG);
            } else if (name.equals(CFG_TMRTAX_TAG)) {
                tmrtax = readText(parser, CFG_TMRTAX_TAG);
            } else if (name.equals(CFG_TIMERPRECALL_TAG)) {
                timerprecall = readText(parser, CFG_TIMERPRECALL_TAG);
            } else if (name.equals(CFG_ACCOBB_TAG)) {
                accobb = readText(parser, CFG_ACCOBB_TAG);
            } else if (name.equals(CFG_COLSCAN_TAG)) {
                colscan = readText(parser, CFG_COLSCAN_TAG);
            } else if (name.equals(CFG_FOTANOBB_TAG)) {
                fotanobb = readText(parser, CFG_FOTANOBB_TAG);
            } else if (name.equals(CFG_SCANCOLOBB_TAG)) {
                scancolobb = readText(parser, CFG_SCANCOLOBB_TAG);
            } else if (name.equals(CFG_FTPS_TAG)) {
                ftps = readText(parser, CFG_FTPS_TAG);
            } else if (name.equals(CFG_TIMEOUTSOCK_TAG)) {
                timeoutsock = readText(parser, CFG_TIMEOUTSOCK_TAG);
            } else if (name.equals(CFG_NOTERTV_TAG)) {
                notertv = readText(parser, CFG_NOTERTV_TAG);
            } else if (name.equals(CFG_TABBRD_TAG)) {
                tabbrd = readText(parser, CFG_TABBRD_TAG);
            } else if (name.equals(CFG_REQUESTPANEDOCTYPE_TAG)) {
                requestpanedoctype = readText(parser, CFG_REQUESTPANEDOCTYPE_TAG);
            } else if (name.equals(CFG_CHKMULTIBOLLA_TAG)) {
                chkmultibolla = readText(parser, CFG_CHKMULTIBOLLA_TAG);
            } else if (name.equals(CFG_CHKLOG_TAG)) {
                chklog = readText(parser, CFG_CHKLOG_TAG);
            } else if (name.equals(CFG_ISCORRISPONDENTE_TAG)) {
                iscorrispondente = readText(parser, CFG_ISCORRISPONDENTE_TAG);
            } else if (name.equals(CFG_CHKCONSREG_TAG)) {
                chkconsreg = readText(parser, CFG_CHKCONSREG_TAG);
            } else if (name.equals(CFG_ATTIVASCANNER_TAG)) {
                attivascanner = readText(parser, CFG_ATTIVASCANNER_TAG);
            } else if (name.equals(CFG_CHKARRDEST_TAG)) {
                chkarrdest = readText(parser, CFG_CHKARRDEST_TAG);
            } else if (name.equals(CFG_CHKGPS_TAG)) {
                // The loop depends on readText, like skip, leaving the parser on the child's end
                // tag. Otherwise that end tag would be taken for the row's own end tag and stop
                // the loop early, dropping the later children.
                chkgps = readText(parser, CFG_CHKGPS_TAG);
            } else {
                // Unrecognised children, including any tag after E_177, are skipped.
                skip(parser);
            }
        }

        // Arguments in Cfg constructor order, which is tag order E_101 to E_177.
        return new Cfg(db, device_authorized, ftpport, ftpip, ftplogin, ftpmode, ftpremotedir,
                ws, ws2, call, sms, start, end, fotoobb,
                firma, tab_firma_rt, timbro, menuenab, spesemvis, fotoestadesi, rchinifinecons,
                gestabnote, gestabdoc, gestabcont, abilalltass, abilitaprecall, spe, acc,
                smstxt, endapp, spsrit, spscon, conferma, peimsg, peirsp,
                plmgps, ftppwd, mtrchk, mtrrif, wsstart, wselentdc, wsinifinecons,
                wselennote, wselendoc, wselencont, wsconftass, wsconfnote, wsconfacc, accrt,
                wsdatibrd, wsmodifybrd, wsinsbrdcorrispondente, wselenconotecarico, scrivinotacarico, arrdest, titoloapp,
                chiavelicenzascanner, tmrgps, tmrmsg, tmrtax, timerprecall, accobb, colscan,
                fotanobb, scancolobb, ftps, timeoutsock, notertv, tabbrd, requestpanedoctype,
                chkmultibolla, chklog, iscorrispondente, chkconsreg, attivascanner, chkarrdest, chkgps);
    }
}
