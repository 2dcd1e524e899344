/*
 * Reads a confirmation reply into seven text fields and decides success from one of them. The
 * constructor parses the string with a pull parser and calls readResult, which walks the L_1 root,
 * enters each R_65535_0 block and stores elements E_101 to E_107 in speditionId through
 * logWritten, skipping anything else. The getters return the stored strings unchanged. isOk is
 * overridden to test errorMessage, since the inherited code field is never filled by this class.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfirmResponse extends BaseResponse {

    private static final String TAG = ConfirmResponse.class.getSimpleName();
    private static final String CONFIRM_TAG = "R_65535_0";
    private static final String CONFIRM_LIST_TAG = "L_1";
    private static final String CONFIRM_ID_TAG = "E_101";
    private static final String CONFIRM_CODE_TAG = "E_102";
    private static final String CONFIRM_REGISTRATION_TAG = "E_103";
    private static final String CONFIRM_UPDATE_TAG = "E_104";
    private static final String CONFIRM_SMS_TAG = "E_105";
    private static final String CONFIRM_MAIL_TAG = "E_106";
    private static final String CONFIRM_LOG_TAG = "E_107";
    private static final String RESULT_OK = "OK";

    /**
     * Each field stays null if its element is missing, and holds "" if the element is present but
     * empty.
     */
    private String speditionId;
    private String errorMessage;
    private String registrationResult;
    private String counterUpdate;
    private String smsSend;
    private String mailSend;
    private String logWritten;

    /**
     * The implicit no-argument super constructor runs first, so the inherited code and text stay
     * null and getCode and getText return null.
     */
    public ConfirmResponse(final String response) {

        DLog.i(TAG, "response " + response);

        // A null or empty reply leaves all seven fields null, so isOk returns false.
        if (response == null || response.isEmpty()) {
            return;
        }

        try {
            final InputStream in = new ByteArrayInputStream(response.getBytes());
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            readResult(parser);
        } catch (final XmlPullParserException xmlppe) {
            // Parsing stops at the first error; fields read before it keep their values and the
            // rest stay null.
            DLog.e(TAG, "XmlPullParserException " + xmlppe.getMessage());
        } catch (final IOException ioe) {
            DLog.e(TAG, "IOException " + ioe.getMessage());
        }
    }

    private void readResult(final XmlPullParser parser) throws XmlPullParserException, IOException {

        // The root must be L_1, otherwise require throws and nothing is stored.
        parser.require(XmlPullParser.START_TAG, ns, CONFIRM_LIST_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();

            if (name.equals(CONFIRM_TAG)) {

                parser.require(XmlPullParser.START_TAG, ns, CONFIRM_TAG);
                // Reads until the block's own end tag; readText and skip each consume a full child
                // element, so only this block's END_TAG ends the loop.
                while (parser.next() != XmlPullParser.END_TAG) {

                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    final String currentTagName = parser.getName();

                    // Repeated elements, or a second R_65535_0 block, overwrite earlier values, so
                    // the last one read wins.
                    if (currentTagName.equals(CONFIRM_ID_TAG)) {
                        this.speditionId = readText(parser, CONFIRM_ID_TAG);
                    } else if (currentTagName.equals(CONFIRM_CODE_TAG)) {
                        this.errorMessage = readText(parser, CONFIRM_CODE_TAG);
                    } else if (currentTagName.equals(CONFIRM_REGISTRATION_TAG)) {
                        this.registrationResult = readText(parser, CONFIRM_REGISTRATION_TAG);
                    } else if (currentTagName.equals(CONFIRM_UPDATE_TAG)) {
                        this.counterUpdate = readText(parser, CONFIRM_UPDATE_TAG);
                    } else if (currentTagName.equals(CONFIRM_SMS_TAG)) {
                        this.smsSend = readText(parser, CONFIRM_SMS_TAG);
                    } else if (currentTagName.equals(CONFIRM_MAIL_TAG)) {
                        this.mailSend = readText(parser, CONFIRM_MAIL_TAG);
                    } else if (currentTagName.equals(CONFIRM_LOG_TAG)) {
                        this.logWritten = readText(parser, CONFIRM_LOG_TAG);
                    } else {
                        // Unknown elements, including nested ones, are skipped whole so that
                        // parsing continues with the next sibling.
                        skip(parser);
                    }
                }

            } else {
                skip(parser);
            }
        }
    }

    public String getSpeditionId() {
        return this.speditionId;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getRegistrationResult() {
        return this.registrationResult;
    }

    public String getCounterUpdate() {
        return this.counterUpdate;
    }

    public String getSmsSend() {
        return this.smsSend;
    }

    public String getMailSend() {
        return this.mailSend;
    }

    public String getLogWritten() {
        return this.logWritten;
    }

    @Override
    public boolean isOk() {
        // Succeeds only when E_102 held "OK" in any letter case; null, "" or any other text gives
        // false.
        return this.errorMessage != null && this.errorMessage.equalsIgnoreCase(RESULT_OK);
    }
}
