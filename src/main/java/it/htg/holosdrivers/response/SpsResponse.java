/*
 * Turns an XML response string into a list of Sps records. The constructor wraps the string in a
 * pull parser and moves it to the root element. It then hands off to readSpsList, which requires
 * that root to be L_1 and calls readSps for each R_65535_0 child. readSps collects nine text
 * fields from the E_101 to E_109 children and builds one Sps from them. Parse and I/O errors are
 * logged and swallowed, so callers see the outcome only through getSpsList.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Sps;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Elaborazione del file XML SPS
 */
public class SpsResponse extends BaseResponse {

    private static final String TAG = SpsResponse.class.getSimpleName();

    /**
     * Root element that readSpsList requires; any other root makes require throw
     * XmlPullParserException, which the constructor only logs.
     */
    private static final String SPS_LIST_TAG                = "L_1";

    /**
     * Only children with this name become Sps records; any other child of the list is passed to
     * skip.
     */
    private static final String SPS_TAG                     = "R_65535_0";
    private static final String SPS_ORDER_CODE_TAG          = "E_101";
    private static final String SPS_ID_TAG                  = "E_102";
    private static final String SPS_CODE_TAG                = "E_103";
    private static final String SPS_DESCRIPTION_TAG         = "E_104";
    private static final String SPS_POSITIVE_TAG            = "E_105";
    private static final String SPS_NEGATIVE_TAG            = "E_106";
    private static final String SPS_PHOTO_ABIL_TAG          = "E_107";

    private static final String SPS_PREF_PHOTO_ANOM_TAG     = "E_108";
    private static final String SPS_DESC_NOTE_ANOM_TAG      = "E_109";

    /**
     * Stays null when the response is null or empty, or when parsing fails before readSpsList
     * runs; an error partway through leaves the records added so far.
     */
    private ArrayList<Sps> spsList;

    /**
     * Returns the field itself, so callers share this list and must check it for null.
     */
    public ArrayList<Sps> getSpsList() {
        return spsList;
    }

    public SpsResponse(String response) {

        DLog.i(TAG, "response " + response);

        // Returning here leaves spsList null rather than empty.
        if (response == null || response.isEmpty()) {
            return;
        }

        try {
            // getBytes uses the platform default charset, and the null encoding given to setInput
            // leaves encoding detection to the parser.
            ByteArrayInputStream stream = new ByteArrayInputStream(response.getBytes());

            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, element names are compared as raw strings, so a prefixed name
            // would not equal "L_1".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            // nextTag skips leading whitespace to reach the root start tag and throws if it meets
            // non-whitespace text first.
            parser.nextTag();
            readSpsList(parser);

        } catch (XmlPullParserException e) {
            DLog.e(TAG, "XmlPullParserException " + e.getMessage());
        } catch (IOException e) {
            DLog.e(TAG, "IOException " + e.getMessage());
        }
    }

    private void readSpsList(XmlPullParser parser) throws XmlPullParserException, IOException {

        spsList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, SPS_LIST_TAG);
        // The loop ends at the first END_TAG at this depth, which is the list's own closing tag
        // only if readSps and skip each consume a child through its closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {

            // Text and other events between records are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals(SPS_TAG)) {
                spsList.add(readSps(parser));
            } else {
                skip(parser);
            }
        }
    }

    private Sps readSps(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Every field starts null, so a record with no E_105 child yields an Sps whose positiva is
        // null; a repeated child overwrites the earlier value.
        parser.require(XmlPullParser.START_TAG, ns, SPS_TAG);
        String ordine = null;
        String prodotto = null;
        String codice = null;
        String descrizione = null;
        String positiva = null;
        String negativa = null;
        String photo = null;
        String fotoanomalia = null;
        String descrizioneanomalia = null;

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(SPS_ORDER_CODE_TAG)) {
                ordine = readText(parser, SPS_ORDER_CODE_TAG);
            } else if (name.equals(SPS_ID_TAG)) {
                prodotto = readText(parser, SPS_ID_TAG);
            } else if (name.equals(SPS_CODE_TAG)) {
                codice = readText(parser, SPS_CODE_TAG);
            } else if (name.equals(SPS_DESCRIPTION_TAG)) {
                descrizione = readText(parser, SPS_DESCRIPTION_TAG);
            } else if (name.equals(SPS_POSITIVE_TAG)) {
                positiva = readText(parser, SPS_POSITIVE_TAG);
            } else if (name.equals(SPS_NEGATIVE_TAG)) {
                negativa = readText(parser, SPS_NEGATIVE_TAG);
            } else if (name.equals(SPS_PHOTO_ABIL_TAG)) {
                photo = readText(parser, SPS_PHOTO_ABIL_TAG);
            } else if (name.equals(SPS_PREF_PHOTO_ANOM_TAG)) {
                fotoanomalia = readText(parser, SPS_PREF_PHOTO_ANOM_TAG);
            } else if (name.equals(SPS_DESC_NOTE_ANOM_TAG)) {
                descrizioneanomalia = readText(parser, SPS_DESC_NOTE_ANOM_TAG);
            } else {
                skip(parser);
            }
        }

        // Arguments are positional, so their order must match the parameters of the Sps
        // constructor.
        return new Sps(ordine, prodotto, codice, descrizione, positiva, negativa, photo, fotoanomalia, descrizioneanomalia);
    }
}
