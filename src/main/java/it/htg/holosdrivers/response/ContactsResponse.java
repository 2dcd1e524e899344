/*
 * Parses an XML reply into a list of Contacts records with sixteen text fields each. The
 * constructor builds a pull parser over the string and calls readContactsList, which checks the
 * L_1 root and sends every R_65535_0 child to readContacts. readContacts maps elements E_101 to
 * E_116 onto local strings and passes them to the Contacts constructor, skipping unknown elements.
 * The readText and skip helpers come from BaseResponse and always leave the parser on the end tag
 * of the element they read. Only the list is populated; the inherited code and text are not.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Contacts;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactsResponse extends BaseResponse {

    /**
     * This tag is only used to label the log lines written by this class.
     */
    private static final String TAG = AccResponse.class.getSimpleName();
    private static final String CTT_TAG = "R_65535_0";
    private static final String CTT_LIST_TAG = "L_1";
    /**
     * E_101 to E_116 are consecutive elements, each read into the local of the same name in
     * readContacts.
     */
    private static final String CTT_ID_SPE_TAG = "E_101";
    private static final String CTT_RIGA1_PULSANTE1_TAG = "E_102";
    private static final String CTT_RIGA2_PULSANTE1_TAG = "E_103";
    private static final String CTT_RIGA3_PULSANTE1_TAG = "E_104";
    private static final String CTT_TEL_PULSANTE1_TAG = "E_105";
    private static final String CTT_RIGA1_PULSANTE2_TAG = "E_106";
    private static final String CTT_RIGA2_PULSANTE2_TAG = "E_107";
    private static final String CTT_RIGA3_PULSANTE2_TAG = "E_108";
    private static final String CTT_TEL_PULSANTE2_TAG = "E_109";
    private static final String CTT_RIGA1_PULSANTE3_TAG = "E_110";
    private static final String CTT_RIGA2_PULSANTE3_TAG = "E_111";
    private static final String CTT_RIGA3_PULSANTE3_TAG = "E_112";
    private static final String CTT_TEL_PULSANTE3_TAG = "E_113";
    private static final String CTT_RIGA1_LABEL1_TAG = "E_114";
    private static final String CTT_RIGA2_LABEL2_TAG = "E_115";
    private static final String CTT_RIGA3_LABEL3_TAG = "E_116";

    /**
     * Null until readContactsList runs, then a list that may be empty.
     */
    private ArrayList<Contacts> contactsList;

    public ContactsResponse(final String response) {

        DLog.i(TAG, "response " + response);

        // For null or empty input getContactsList returns null, so callers must handle null as
        // well as an empty list.
        if (response == null || response.isEmpty()) {
            return;
        }

        try {
            final InputStream in = new ByteArrayInputStream(response.getBytes());
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves to the root start tag; a document without one throws here and is caught below.
            parser.nextTag();
            readContactsList(parser);
        } catch (final XmlPullParserException xmlppe) {
            // Errors are logged only, and contacts already added before a failure stay in the
            // list.
            DLog.e(TAG, "XmlPullParserException " + xmlppe.getMessage());
        } catch (final IOException ioe) {
            DLog.e(TAG, "IOException " + ioe.getMessage());
        }
    }

    public ArrayList<Contacts> getContactsList() {
        return this.contactsList;
    }

    private void readContactsList(final XmlPullParser parser) throws XmlPullParserException, IOException {

        // Allocated before the root check, so a wrong root gives an empty list rather than null.
        this.contactsList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, CTT_LIST_TAG);
        // Only the root's END_TAG ends this loop, because each child is consumed completely by
        // readContacts or skip.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();

            if (name.equals(CTT_TAG)) {
                // Every R_65535_0 element adds exactly one Contacts entry, even when it contains
                // none of the known fields.
                this.contactsList.add(readContacts(parser));
            } else {
                skip(parser);
            }
        }
    }

    private Contacts readContacts(final XmlPullParser parser) throws XmlPullParserException, IOException {

        // Fails with XmlPullParserException unless the parser is on an R_65535_0 start tag;
        // readContactsList only calls this after checking the name.
        parser.require(XmlPullParser.START_TAG, ns, CTT_TAG);

        // Each local stays null when its element is absent and becomes "" when the element is
        // empty.
        String idSpe = null;
        String riga1Pulsante1 = null;
        String riga2Pulsante1 = null;
        String riga3Pulsante1 = null;
        String telPulsante1 = null;
        String riga1Pulsante2 = null;
        String riga2Pulsante2 = null;
        String riga3Pulsante2 = null;
        String telPulsante2 = null;
        String riga1Pulsante3 = null;
        String riga2Pulsante3 = null;
        String riga3Pulsante3 = null;
        String telPulsante3 = null;
        String riga1Label1 = null;
        String riga2Label2 = null;
        String riga3Label3 = null;

        // Ends on this row's own end tag, because readText and skip leave the parser on each
        // child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();

            // A repeated element overwrites the earlier value, so the last occurrence wins.
            if (name.equals(CTT_ID_SPE_TAG)) {
                idSpe = readText(parser, CTT_ID_SPE_TAG);
            } else if (name.equals(CTT_RIGA1_PULSANTE1_TAG)) {
                riga1Pulsante1 = readText(parser, CTT_RIGA1_PULSANTE1_TAG);
            } else if (name.equals(CTT_RIGA2_PULSANTE1_TAG)) {
                riga2Pulsante1 = readText(parser, CTT_RIGA2_PULSANTE1_TAG);
            } else if (name.equals(CTT_RIGA3_PULSANTE1_TAG)) {
                riga3Pulsante1 = readText(parser, CTT_RIGA3_PULSANTE1_TAG);
            } else if (name.equals(CTT_TEL_PULSANTE1_TAG)) {
                telPulsante1 = readText(parser, CTT_TEL_PULSANTE1_TAG);
            } else if (name.equals(CTT_RIGA1_PULSANTE2_TAG)) {
                riga1Pulsante2 = readText(parser, CTT_RIGA1_PULSANTE2_TAG);
            } else if (name.equals(CTT_RIGA2_PULSANTE2_TAG)) {
                riga2Pulsante2 = readText(parser, CTT_RIGA2_PULSANTE2_TAG);
            } else if (name.equals(CTT_RIGA3_PULSANTE2_TAG)) {
                riga3Pulsante2 = readText(parser, CTT_RIGA3_PULSANTE2_TAG);
            } else if (name.equals(CTT_TEL_PULSANTE2_TAG)) {
                telPulsante2 = readText(parser, CTT_TEL_PULSANTE2_TAG);
            } else if (name.equals(CTT_RIGA1_PULSANTE3_TAG)) {
                riga1Pulsante3 = readText(parser, CTT_RIGA1_PULSANTE3_TAG);
            } else if (name.equals(CTT_RIGA2_PULSANTE3_TAG)) {
                riga2Pulsante3 = readText(parser, CTT_RIGA2_PULSANTE3_TAG);
            } else if (name.equals(CTT_RIGA3_PULSANTE3_TAG)) {
                riga3Pulsante3 = readText(parser, CTT_RIGA3_PULSANTE3_TAG);
            } else if (name.equals(CTT_TEL_PULSANTE3_TAG)) {
                telPulsante3 = readText(parser, CTT_TEL_PULSANTE3_TAG);
            } else if (name.equals(CTT_RIGA1_LABEL1_TAG)) {
                riga1Label1 = readText(parser, CTT_RIGA1_LABEL1_TAG);
            } else if (name.equals(CTT_RIGA2_LABEL2_TAG)) {
                riga2Label2 = readText(parser, CTT_RIGA2_LABEL2_TAG);
            } else if (name.equals(CTT_RIGA3_LABEL3_TAG)) {
                riga3Label3 = readText(parser, CTT_RIGA3_LABEL3_TAG);
            } else {
                // Unrecognised children are skipped whole, nested content included.
                skip(parser);
            }
        }

        // All arguments are Strings passed by position in element order E_101 to E_116, so
        // swapping two of them compiles but assigns the wrong values.
        return new Contacts(idSpe, riga1Pulsante1, riga2Pulsante1, riga3Pulsante1, telPulsante1, riga1Pulsante2, riga2Pulsante2, riga3Pulsante2, telPulsante2, riga1Pulsante3, riga2Pulsante3, riga3Pulsante3, telPulsante3, riga1Label1, riga2Label2, riga3Label3);
    }
}
