/*
 * Turns an XML reply with root L_1 and R_65535_0 records into Smstxt objects, each holding an id,
 * a text and a tipo read from E_101 to E_103. The constructor positions a pull parser on the root
 * and calls readSmstxtList, which delegates each record to readSmstxt. Errors from the parser or
 * the stream are logged and swallowed, so smstxtList may be null, empty or partly filled.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Smstxt;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SmstxtResponse extends BaseResponse {
    private static final String TAG = SmstxtResponse.class.getSimpleName();

    // Variabile di ritorno
    private ArrayList<Smstxt> smstxtList;
    
    // Tags
    private static final String SMSTXT_LIST_TAG = "L_1";
    private static final String SMSTXT_TAG = "R_65535_0";
    private static final String SMSTXT_ID_TAG = "E_101";
    private static final String SMSTXT_TEXT_TAG = "E_102";
    private static final String SMSTXT_TIPO_TAG = "E_103";

    /**
     * Null for null or empty input, or when parsing failed before the root tag was reached.
     */
    public ArrayList<Smstxt> getSmstxtList () { return smstxtList; }


    public SmstxtResponse(String xml) {
        DLog.i(TAG, "response " + xml);

        if (xml != null && !xml.isEmpty()) {
            try {
                // Inizializzazione parser
                ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // Parsing XML
                parser.setInput(bis, null);
                // Leaves the parser on the first start tag, which readSmstxtList requires to be
                // L_1.
                parser.nextTag();
                readSmstxtList(parser);

            } catch (XmlPullParserException e) {
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }


    private void readSmstxtList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Created before require, so a wrong root gives an empty list instead of null.
        smstxtList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, SMSTXT_LIST_TAG);

        // Ends on the L_1 end tag. Each R_65535_0 child adds one entry in document order, and
        // others go to skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(SMSTXT_TAG)) {
                smstxtList.add(readSmstxt(parser));
            } else {
                skip(parser);
            }
        }
    }


    private Smstxt readSmstxt(XmlPullParser parser) throws XmlPullParserException, IOException {
        // id, text and tipo stay null when their element is missing; a repeated element overwrites
        // the earlier value.
        parser.require(XmlPullParser.START_TAG, ns, SMSTXT_TAG);
        String id = null;
        String text = null;
        String tipo = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(SMSTXT_ID_TAG)) {
                id = readText(parser, SMSTXT_ID_TAG);
            } else if (name.equals(SMSTXT_TEXT_TAG)) {
                text = readText(parser, SMSTXT_TEXT_TAG);
            } else if (name.equals(SMSTXT_TIPO_TAG)) {
                tipo = readText(parser, SMSTXT_TIPO_TAG);
            } else {
                skip(parser);
            }
        }
        // Arguments follow tag order: E_101, E_102, E_103.
        Smstxt message = new Smstxt(id, text, tipo);
        return message;
    }
}
