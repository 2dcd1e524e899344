/*
 * Parses an XML reply with root L_1 and R_65535_0 records into SpeNoteCarico objects, each holding
 * a description from E_101 and a requestNota value from E_102. The constructor positions a pull
 * parser on the root and calls readNoteCaricoList, which calls readSpeNotaCarico once per record.
 * Parse and I/O errors are only logged, so the list is null for null, empty or unreadable input,
 * and empty or partial when parsing stops later.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.SpeNoteCarico;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SpeNoteCaricoResponse extends BaseResponse {

    private static final String TAG = SpeNoteCaricoResponse.class.getSimpleName();;

    // Variabile di ritorno
    private ArrayList<SpeNoteCarico> speNotaCaricoList;

    // Tags
    private static final String SPE_NOTE_CARICO_LIST_TAG = "L_1";
    private static final String SPE_NOTE_CARICO_TAG = "R_65535_0";
    private static final String SPE_NOTE_CARICO_DESCRIPTION_TAG = "E_101";
    private static final String SPE_NOTE_CARICO_REQUEST_NOTA_TAG = "E_102";

    /**
     * Null when the input was null or empty, or when parsing failed before the root tag.
     */
    public ArrayList<SpeNoteCarico> getSpeNoteCaricoList () { return speNotaCaricoList; }



    public SpeNoteCaricoResponse(String xml) {
        DLog.i(TAG, "response " + xml);

        if (xml != null && !xml.isEmpty()) {
            try {
                // Inizializzazione parser
                ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // Parsing XML
                parser.setInput(bis, null);
                // Leaves the parser on the first start tag, which readNoteCaricoList requires to
                // be L_1.
                parser.nextTag();
                readNoteCaricoList(parser);

            } catch (XmlPullParserException e) {
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }


    private void readNoteCaricoList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Created before require, so a wrong root leaves an empty list rather than null.
        speNotaCaricoList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, SPE_NOTE_CARICO_LIST_TAG);

        // Runs until L_1's end tag. Each R_65535_0 adds one entry in document order, and any other
        // child is handed to skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(SPE_NOTE_CARICO_TAG)) {
                speNotaCaricoList.add(readSpeNotaCarico(parser));
            } else {
                skip(parser);
            }
        }
    }


    private SpeNoteCarico readSpeNotaCarico(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Both fields stay null when their element is absent; if one repeats, the later value
        // wins.
        parser.require(XmlPullParser.START_TAG, ns, SPE_NOTE_CARICO_TAG);
        String description = null;
        String requestNota = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(SPE_NOTE_CARICO_DESCRIPTION_TAG)) {
                description = readText(parser, SPE_NOTE_CARICO_DESCRIPTION_TAG);
            } else if (name.equals(SPE_NOTE_CARICO_REQUEST_NOTA_TAG)) {
                requestNota = readText(parser, SPE_NOTE_CARICO_REQUEST_NOTA_TAG);
            } else {
                skip(parser);
            }
        }
        // The description is passed first, then requestNota, matching tag order E_101 and E_102.
        SpeNoteCarico message = new SpeNoteCarico(description, requestNota);
        return message;
    }

}
