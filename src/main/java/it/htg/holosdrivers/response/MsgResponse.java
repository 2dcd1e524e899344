/*
 * Parses an XML reply with root L_1 and R_65535_0 records into Msg objects built from an id, text,
 * reload and confirm field. The constructor positions a pull parser on the root and calls
 * readMsgList, which calls readMsg for each record. While reading, readMsg also raises the
 * doReload flag that getDoReload reports. Parse and I/O errors are only logged, so msgList may be
 * null, empty or partly filled.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Msg;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MsgResponse extends BaseResponse {

    private static final String TAG = MsgResponse.class.getSimpleName();

    // Variabile di ritorno
    private ArrayList<Msg> msgList;

    // Parametri
    private static final String RELOAD = "RELOAD";

    // Vaiabili appoggio
    private boolean doReload = false;

    // Tags
    private static final String MSG_LIST_TAG = "L_1";
    private static final String MSG_TAG = "R_65535_0";
    private static final String MSG_ID_TAG = "E_101";
    private static final String MSG_TEXT_TAG = "E_102";
    private static final String MSG_RELOAD_TAG = "E_103";
    private static final String MSG_CONFIRM_TAG = "E_104";

    public ArrayList<Msg> getMsgList () { return msgList; }
    /**
     * True when at least one parsed record had E_103 text exactly equal to RELOAD. Once set it is
     * never cleared, and it stays false for null, empty or unreadable input.
     */
    public boolean getDoReload () { return doReload; }


    public MsgResponse(String xml) {
        DLog.i(TAG, "response " + xml);

        if (xml != null && !xml.isEmpty()) {
            try {
                // Inizializzazione parser
                ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // Parsing XML
                parser.setInput(bis, null);
                // Leaves the parser on the first start tag, which readMsgList then requires to be
                // L_1.
                parser.nextTag();
                readMsgList(parser);

            } catch (XmlPullParserException e) {
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }


    private void readMsgList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The list is created before require, so a wrong root tag gives an empty list, not null.
        msgList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, MSG_LIST_TAG);

        // Stops at the closing L_1 tag. Each R_65535_0 child adds one Msg in document order, and
        // any other child goes to skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(MSG_TAG)) {
                msgList.add(readMsg(parser));
            } else {
                skip(parser);
            }
        }
    }


    private Msg readMsg(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, MSG_TAG);
        String id = null;
        String text = null;
        String reload = null;
        String confirm = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(MSG_ID_TAG)) {
                id = readText(parser, MSG_ID_TAG);
            } else if (name.equals(MSG_TEXT_TAG)) {
                text = readText(parser, MSG_TEXT_TAG);
            } else if (name.equals(MSG_RELOAD_TAG)) {
                reload = readText(parser, MSG_RELOAD_TAG);
                // The comparison is case-sensitive and is called on the constant, so a null reload
                // does not throw. For example, RELOAD sets the flag and reload does not.
                if (RELOAD.equals(reload)) {
                    doReload = true;
                }
            } else if (name.equals(MSG_CONFIRM_TAG)) {
                confirm = readText(parser, MSG_CONFIRM_TAG);
            } else {
                skip(parser);
            }
        }
        // The raw reload text is stored on the Msg whatever its value, and the fifth argument is
        // always false here.
        Msg message = new Msg(id, text, reload, confirm, false);
        return message;
    }
}
