/*
 * Parses an XML response string into a list of Tdc records, in the same way SpsResponse builds its
 * Sps list. The constructor positions the parser on the root element. readTdcList then requires
 * that root to be L_1 and calls readTdc for each R_65535_0 child. readTdc gathers five text fields
 * from the E_101 to E_105 children before building a Tdc. Errors are only logged, so getTdcList
 * can return null or a partly filled list.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Tdc;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Elaborazione del file XML TDC
 */
public class TdcResponse extends BaseResponse {

    private static final String TAG = TdcResponse.class.getSimpleName();

    private static final String TDC_LIST_TAG                                   = "L_1";

    private static final String TDC_TAG                                        = "R_65535_0";
    private static final String TDC_ID_TAG                                     = "E_101";
    private static final String TDC_DESCRIPTION_TAG                            = "E_102";
    private static final String TDC_ATTIVA_SCANNER_TAG                         = "E_103";
    private static final String TDC_ATTIVA_PULSANTE_DOC_NON_RICHIESTO_TAG      = "E_104";
    private static final String TDC_DESCRIZIONE_PULSANTE_DOC_NON_RICHIESTO_TAG = "E_105";

    /**
     * Null after a null or empty response or an early parse failure; holds the records read so far
     * if an error occurs midway.
     */
    private ArrayList<Tdc> tdcList;

    public ArrayList<Tdc> getTdcList() {
        return tdcList;
    }

    public TdcResponse(String response) {

        DLog.i(TAG, "response " + response);

        // Returning here leaves tdcList null, not empty.
        if (response == null || response.isEmpty()) {
            return;
        }

        try {

            // The string is encoded with the platform default charset, and the null encoding
            // passed below lets the parser detect it.
            ByteArrayInputStream stream = new ByteArrayInputStream(response.getBytes());

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            // Moves past leading whitespace to the root start tag, which readTdcList then checks.
            parser.nextTag();

            readTdcList(parser);

        } catch (XmlPullParserException e) {
            DLog.e(TAG, "XmlPullParserException " + e.getMessage());
        } catch (IOException e) {
            DLog.e(TAG, "IOException " + e.getMessage());
        }
    }

    private void readTdcList(XmlPullParser parser) throws XmlPullParserException, IOException {

        tdcList = new ArrayList<>();
        // Throws XmlPullParserException unless the current event is the start of L_1, so the list
        // is created but stays empty for a wrong root.
        parser.require(XmlPullParser.START_TAG, ns, TDC_LIST_TAG);
        // Stops at the list's closing tag, provided readTdc and skip leave the parser on each
        // child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(TDC_TAG)) {
                tdcList.add(readTdc(parser));
            } else {
                skip(parser);
            }
        }
    }

    private Tdc readTdc(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Fields default to null, so a record lacking E_103 produces a Tdc whose attivascanner is
        // null; a duplicated child keeps the last value.
        parser.require(XmlPullParser.START_TAG, ns, TDC_TAG);
        String id = null;
        String description = null;
        String attivascanner = null;
        String attivapulsantedocnonrichiesto = null;
        String descrizionepulsantedocnonrichiesto = null;

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(TDC_ID_TAG)) {
                id = readText(parser, TDC_ID_TAG);
            } else if (name.equals(TDC_DESCRIPTION_TAG)) {
                description = readText(parser, TDC_DESCRIPTION_TAG);
            } else if (name.equals(TDC_ATTIVA_SCANNER_TAG)) {
                attivascanner = readText(parser, TDC_ATTIVA_SCANNER_TAG);
            } else if (name.equals(TDC_ATTIVA_PULSANTE_DOC_NON_RICHIESTO_TAG)) {
                attivapulsantedocnonrichiesto = readText(parser, TDC_ATTIVA_PULSANTE_DOC_NON_RICHIESTO_TAG);
            } else if (name.equals(TDC_DESCRIZIONE_PULSANTE_DOC_NON_RICHIESTO_TAG)) {
                descrizionepulsantedocnonrichiesto = readText(parser, TDC_DESCRIZIONE_PULSANTE_DOC_NON_RICHIESTO_TAG);
            } else {
                skip(parser);
            }
        }
        // Positional arguments must follow the parameter order of the Tdc constructor.
        return new Tdc(id, description, attivascanner, attivapulsantedocnonrichiesto, descrizionepulsantedocnonrichiesto);
    }
}
