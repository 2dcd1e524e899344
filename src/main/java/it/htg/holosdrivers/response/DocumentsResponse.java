/*
 * Parses an XML reply whose root L_1 holds R_65535_0 records into a list of Documents, each built
 * from nine text fields, E_101 to E_109. The constructor feeds the string to an Android pull
 * parser, moves to the root tag and calls readDocList, which calls readDoc once per record. ns,
 * readText and skip are inherited from BaseResponse. Parse and I/O errors are only logged, so
 * callers get whatever list existed when parsing stopped.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Documents;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DocumentsResponse extends BaseResponse {
    private static final String TAG = AccResponse.class.getSimpleName();

    // Variabile di ritorno
    private ArrayList<Documents> docList;

    // Tags
    private static final String DOC_LIST_TAG = "L_1";
    private static final String DOC_TAG = "R_65535_0";
    private static final String DOC_ID_SPE_TAG = "E_101";
    private static final String DOC_PROG_TAG = "E_102";
    private static final String DOC_DESCRIPTION_TAG = "E_103";
    private static final String DOC_LINK_TAG = "E_104";
    private static final String DOC_DOWNLOAD_TAG = "E_105";
    private static final String DOC_UPLOAD_MOD_TAG = "E_106";
    private static final String DOC_TYPE_SPE_TAG = "E_107";
    private static final String DOC_READ_OBBLIGATORY_TAG = "E_108";
    private static final String DOC_READ_TAG = "E_109";


    /**
     * Null when the input was null or empty, or when parsing failed before readDocList ran;
     * otherwise the list readDocList built, possibly partial after a mid-record error.
     */
    public ArrayList<Documents> getDocList () { return docList; }


    public DocumentsResponse(String xml) {
        DLog.i(TAG, "response " + xml);

        if (xml != null && !xml.isEmpty()) {
            try {
                // Inizializzazione parser
                ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns the plain tag names that the
                // constants are compared against.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // Parsing XML
                parser.setInput(bis, null);
                // nextTag skips the prolog and whitespace to the first start tag and throws if it
                // meets other content first, which leaves docList null.
                parser.nextTag();
                readDocList(parser);

            } catch (XmlPullParserException e) {
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }


    private void readDocList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The list is created before require, so a root other than L_1 makes require throw but
        // leaves an empty list rather than null.
        docList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, DOC_LIST_TAG);

        // Runs until the END_TAG that closes L_1; the continue passes over text and other events.
        // Each child element must be fully consumed by readDoc or skip, or its own end tag would
        // end this loop early.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(DOC_TAG)) {
                docList.add(readDoc(parser));
            } else {
                skip(parser);
            }
        }
    }


    private Documents readDoc(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each field stays null when its element is absent; if an element appears twice, the later
        // value wins.
        parser.require(XmlPullParser.START_TAG, ns, DOC_TAG);
        String idSpe = null;
        String prog = null;
        String description = null;
        String link = null;
        String download = null;
        String uploadMod = null;
        String typeSpe = null;
        String readObbligatory = null;
        String read = null;

        // The loop stops on this record's end tag, leaving the parser there so the loop in
        // readDocList resumes after the record.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(DOC_ID_SPE_TAG)) {
                idSpe = readText(parser, DOC_ID_SPE_TAG);
            } else if (name.equals(DOC_PROG_TAG)) {
                prog = readText(parser, DOC_PROG_TAG);
            } else if (name.equals(DOC_DESCRIPTION_TAG)) {
                description = readText(parser, DOC_DESCRIPTION_TAG);
            } else if (name.equals(DOC_LINK_TAG)) {
                link = readText(parser, DOC_LINK_TAG);
            } else if (name.equals(DOC_DOWNLOAD_TAG)) {
                download = readText(parser, DOC_DOWNLOAD_TAG);
            } else if (name.equals(DOC_UPLOAD_MOD_TAG)) {
                uploadMod = readText(parser, DOC_UPLOAD_MOD_TAG);
            } else if (name.equals(DOC_TYPE_SPE_TAG)) {
                typeSpe = readText(parser, DOC_TYPE_SPE_TAG);
            } else if (name.equals(DOC_READ_OBBLIGATORY_TAG)) {
                readObbligatory = readText(parser, DOC_READ_OBBLIGATORY_TAG);
            } else if (name.equals(DOC_READ_TAG)) {
                read = readText(parser, DOC_READ_TAG);
            } else {
                skip(parser);
            }
        }
        // Values are passed in tag order, E_101 through E_109.
        Documents message = new Documents(idSpe, prog, description, link, download, uploadMod, typeSpe, readObbligatory, read);
        return message;
    }
}
