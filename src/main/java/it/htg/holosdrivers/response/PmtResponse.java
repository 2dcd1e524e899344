/*
 * Parses an XML reply with root L_1 and R_65535_0 records into Pmt objects built from three text
 * fields: id, code and next. The constructor hands the parser, positioned on the root tag, to
 * readAccList. That method builds pmtList by calling readMtr for each record and skipping other
 * children. Parse and I/O errors are only logged, so pmtList is null for null, empty or unreadable
 * input, and empty or partial when parsing stops later.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Pmt;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PmtResponse extends BaseResponse {
    private static final String TAG = AccResponse.class.getSimpleName();

    // Variabile di ritorno
    private ArrayList<Pmt> pmtList;

    // Tags
    private static final String PMT_LIST_TAG = "L_1";
    private static final String PMT_TAG = "R_65535_0";
    private static final String PMT_ID_TAG = "E_101";
    private static final String PMT_CODE_TAG = "E_102";
    private static final String PMT_NEXT_TAG = "E_103";

    /**
     * Null unless parsing reached readAccList.
     */
    public ArrayList<Pmt> getPmtList () { return pmtList; }


    public PmtResponse(String xml) {
        DLog.i(TAG, "response " + xml);

        if (xml != null && !xml.isEmpty()) {
            try {
                // Inizializzazione parser
                ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // Parsing XML
                parser.setInput(bis, null);
                // Moves past the prolog to the root start tag. If anything else comes first it
                // throws, and the catch below only logs the error.
                parser.nextTag();
                readAccList(parser);

            } catch (XmlPullParserException e) {
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }


    private void readAccList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Created before require, so a root other than L_1 leaves an empty list.
        pmtList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, PMT_LIST_TAG);

        // Ends at L_1's end tag; the continue passes over whitespace and text between records.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(PMT_TAG)) {
                pmtList.add(readMtr(parser));
            } else {
                skip(parser);
            }
        }
    }


    private Pmt readMtr(XmlPullParser parser) throws XmlPullParserException, IOException {
        // A missing E_101, E_102 or E_103 leaves id, code or next null; a repeated one keeps its
        // last value.
        parser.require(XmlPullParser.START_TAG, ns, PMT_TAG);
        String id = null;
        String code = null;
        String next = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(PMT_ID_TAG)) {
                id = readText(parser, PMT_ID_TAG);
            } else if (name.equals(PMT_CODE_TAG)) {
                code = readText(parser, PMT_CODE_TAG);
            } else if (name.equals(PMT_NEXT_TAG)) {
                next = readText(parser, PMT_NEXT_TAG);
            } else {
                skip(parser);
            }
        }
        // Arguments follow tag order: E_101, E_102, E_103.
        Pmt message = new Pmt(id, code, next);
        return message;
    }
}
