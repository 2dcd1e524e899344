/*
 * Turns an XML reply into a list of Collo objects, one per BASE-layout row. The constructor opens
 * a pull parser on the string and calls readColloList, which walks the L_1 root and hands each
 * R_65535_0 child to readCollo. readCollo keeps the E_101 text as the Collo id and skips the other
 * children, using the readText and skip helpers inherited from BaseResponse. Only the list is
 * filled; the inherited code and text stay unset.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Collo;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ColloResponse extends BaseResponse {

    private static final String TAG = ColloResponse.class.getSimpleName();
    private static final String COLLO_TAG = "R_65535_0";
    private static final String COLLO_LIST_TAG = "L_1";
    private static final String COLLO_CODE_TAG = "E_101";

    /**
     * Stays null when the reply is null or empty; once readColloList starts it is a list, possibly
     * empty.
     */
    private ArrayList<Collo> colloList;

    public ColloResponse(final String response) {

        DLog.i(TAG, "response " + response);

        // Returning here means getColloList returns null, not an empty list.
        if (response == null || response.isEmpty()) {
            return;
        }

        try {
            final InputStream in = new ByteArrayInputStream(response.getBytes());
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            readColloList(parser);
        } catch (final XmlPullParserException xmlppe) {
            // Parse errors are logged only, and any Collo objects added before the error remain in
            // the list.
            DLog.e(TAG, "XmlPullParserException " + xmlppe.getMessage());
        } catch (final IOException ioe) {
            DLog.e(TAG, "IOException " + ioe.getMessage());
        }
    }

    public ArrayList<Collo> getColloList() {
        return this.colloList;
    }

    private void readColloList(final XmlPullParser parser) throws XmlPullParserException, IOException {

        // Created before the root check, so a reply with the wrong root yields an empty list
        // rather than null.
        this.colloList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, COLLO_LIST_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();
            DLog.d(TAG, "readColloList name " + name);

            if (name.equals(COLLO_TAG)) {
                this.colloList.add(readCollo(parser));
            } else {
                skip(parser);
            }
        }
    }

    private Collo readCollo(final XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, COLLO_TAG);

        // A row with no E_101 element produces a Collo built with a null id; an empty E_101 gives
        // "".
        String colloId = null;

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();

            if (name.equals(COLLO_CODE_TAG)) {
                colloId = readText(parser, COLLO_CODE_TAG);
            } else {
                skip(parser);
            }
        }

        return new Collo(colloId);
    }
}
