/*
 * Parses an XML reply string into a result code and a result text, and supplies pull-parser
 * helpers that the subclasses reuse. The String constructor builds a pull parser over the string
 * and moves to the first tag. readResult then walks the root element named by BASE_RESULT_TAG,
 * enters each BASE_TAG child, fills code and text from its code and text elements, and hands
 * everything else to skip. readText, readInt, readDouble and skip all expect the parser on a start
 * tag and leave it on that element's end tag, which is what lets each enclosing loop stop on its
 * own END_TAG. isOk judges the parsed code.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseResponse {

    /**
     * Passing this null namespace to require makes it match on the element name alone. With
     * namespace processing turned off, a prefixed name has to match including its prefix.
     */
    protected static final String ns = null;

    private static final String TAG = BaseResponse.class.getSimpleName();
    private static final String BASE_TAG = "R_65535_0";
    private static final String BASE_RESULT_TAG = "L_1";
    private static final String BASE_CODE_TAG = "E_101";
    private static final String BASE_TEXT_TAG = "E_102";

    private static final String BASE_RESULT_OK = "OK";
    private static final String BASE_RESULT_SI = "SI";

    private String code;
    private String text;

    /**
     * Leaves code and text null; subclasses reach this constructor implicitly, so their own
     * parsing does not fill these fields.
     */
    public BaseResponse() {
    }

    public BaseResponse(final String response) {

        DLog.i(TAG, "response " + response);

        // Null or empty input parses nothing, so code and text stay null and isOk returns false.
        if (response == null || response.isEmpty()) {
            return;
        }

        try {
            // getBytes encodes with the platform default charset, and the null encoding given to
            // setInput lets the parser detect the encoding from the bytes.
            final InputStream in = new ByteArrayInputStream(response.getBytes());
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Steps past the prolog and whitespace to the root start tag, which readResult then
            // requires; other leading text makes nextTag throw.
            parser.nextTag();
            readResult(parser);
        } catch (final XmlPullParserException xmlppe) {
            DLog.e(TAG, "XmlPullParserException " + xmlppe.getMessage());
        } catch (final IOException ioe) {
            DLog.e(TAG, "IOException " + ioe.getMessage());
        }
    }

    public String getCode() {
        return this.code;
    }

    public String getText() {
        return this.text;
    }

    public boolean isOk() {
        // The match ignores case, so "ok" or "Si" count as success, while a null code gives false.
        return this.code != null && (this.code.equalsIgnoreCase(BASE_RESULT_OK) || this.code.equalsIgnoreCase(BASE_RESULT_SI));
    }

    private void readResult(final XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, BASE_RESULT_TAG);
        // This END_TAG is the root's own, because every child is read up to its end tag by
        // readText or skip before the next call to next.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();

            // If several BASE_TAG elements appear, the later ones overwrite code and text.
            if (name.equals(BASE_TAG)) {

                parser.require(XmlPullParser.START_TAG, ns, BASE_TAG);
                while (parser.next() != XmlPullParser.END_TAG) {

                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    final String tagName = parser.getName();

                    if (tagName.equals(BASE_CODE_TAG)) {
                        code = readText(parser, BASE_CODE_TAG);
                    } else if (tagName.equals(BASE_TEXT_TAG)) {
                        text = readText(parser, BASE_TEXT_TAG);
                    } else {
                        skip(parser);
                    }
                }

            } else {
                skip(parser);
            }
        }
    }

    /**
     * For <E_101>OK</E_101> this returns "OK". For an empty <E_101/> the next event is END_TAG, no
     * text is read, and "" is returned.
     */
    protected String readText(final XmlPullParser parser, final String tagName) throws IOException, XmlPullParserException {

        String result = "";

        parser.require(XmlPullParser.START_TAG, ns, tagName);

        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        // An element holding child elements leaves the parser on a START_TAG here, so this require
        // throws XmlPullParserException.
        parser.require(XmlPullParser.END_TAG, ns, tagName);

        return result;
    }

    protected int readInt(final XmlPullParser parser, final String tagName) throws IOException, XmlPullParserException {

        int result = 0;

        final String value = readText(parser, tagName);
        try {
            // Empty or non-numeric text such as "12a" throws here; the error is logged and 0 is
            // returned.
            result = Integer.parseInt(value);
        } catch (final NumberFormatException nfe) {
            DLog.e(TAG, "readInt NumberFormatException " + nfe.getMessage());
        }

        return result;
    }

    protected double readDouble(final XmlPullParser parser, final String tagName) throws IOException, XmlPullParserException {

        double result = 0;

        String stringValue = readText(parser, tagName);

        // A decimal comma is turned into a dot, so "3,5" parses as 3.5; "1.234,5" becomes
        // "1.234.5", fails, and yields 0.
        if (stringValue.contains(",")) {
            stringValue = stringValue.replace(",", ".");
        }

        try {
            result = Double.parseDouble(stringValue);
        } catch (final NumberFormatException nfe) {
            DLog.e(TAG, "readDouble NumberFormatException " + nfe.getMessage());
        }

        return result;
    }

    protected void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {

        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Depth counts the open elements from the current start tag. For <a><b/></a>: start b
        // gives 2, end b gives 1, end a gives 0, leaving the parser on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
