/*
 * Parses an XML reply with root L_1 and R_65535_0 records into SpeIns code/description pairs, and
 * judges success from the codes. readSpeList calls readSpe once per record. readSpe writes each
 * record's values into the instance fields code and description before building the SpeIns, so
 * isOk sees only what was parsed last. Parse and I/O errors are only logged. If parsing stops
 * mid-record, the fields hold that record's partial values.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.SpeIns;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SpeInsCorrispondentiResponse extends BaseResponse {
    private static final String TAG = SpeInsCorrispondentiResponse.class.getSimpleName();

    // Variabile di ritorno
    private ArrayList<SpeIns> SpeDetailList;

    // Tags
    private static final String SPEINS_LIST_TAG = "L_1";
    private static final String SPEINS_TAG = "R_65535_0";
    private static final String SPEINS_CODE_TAG = "E_101";
    private static final String SPEINS_DESCRIPTION_TAG = "E_102";

    /**
     * Instance fields, not locals: they are reset for each record, so a record lacking E_101
     * or E_102 gets null, and after parsing they hold the last record's values.
     */
    String code = null;
    String description = null;

    /**
     * The two codes isOk accepts; they are compared ignoring case.
     */
    private static final String BASE_RESULT_SI = "SI";

    private static final String BASE_RESULT_NO = "NO";

    /**
     * Null for null or empty input, or for a failure before the root tag.
     */
    public ArrayList<SpeIns> getSpeDetailList () { return SpeDetailList; }


    public SpeInsCorrispondentiResponse(String xml) {
        DLog.i(TAG, "response " + xml);

        if (xml != null && !xml.isEmpty()) {
            try {
                // Inizializzazione parser
                ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // Parsing XML
                parser.setInput(bis, null);
                // Moves to the root start tag, which readSpeList requires to be L_1.
                parser.nextTag();
                readSpeList(parser);

            } catch (XmlPullParserException e) {
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }


    private void readSpeList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Created before require, so a root other than L_1 gives an empty list, and isOk then
        // returns false because code is still null.
        SpeDetailList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, SPEINS_LIST_TAG);

        // Stops at L_1's end tag. Every R_65535_0 child passes through readSpe, which updates code
        // and description each time.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(SPEINS_TAG)) {
                SpeDetailList.add(readSpe(parser));
            } else {
                skip(parser);
            }
        }
    }

    private SpeIns readSpe(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, SPEINS_TAG);
        code = null;
        description = null;

        // Stops at this record's end tag. Children other than E_101 and E_102 go to skip and leave
        // the fields untouched.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(SPEINS_CODE_TAG)) {
                code = readText(parser, SPEINS_CODE_TAG);
            }
            else if (name.equals(SPEINS_DESCRIPTION_TAG)) {
                description = readText(parser, SPEINS_DESCRIPTION_TAG);

            }
            else {
                skip(parser);
            }
        }
        // Example: records with codes X and then SI give a two-entry list and isOk true, because
        // only the second code is checked.
        return new SpeIns(code, description);
    }

    /**
     * Decided by the last record's code: true only for SI or NO in any letter case; false when that
     * record has no code or no record came.
     */
    @Override
    public boolean isOk() {
        return code != null && (code.equalsIgnoreCase(BASE_RESULT_SI) || code.equalsIgnoreCase(BASE_RESULT_NO));

    }
}
