/*
 * Parses an XML reply into a single result code, along the same path as BaseResponse but as an
 * independent class. The String constructor opens a pull parser over the string and moves to the
 * root tag. readResult walks the BASE_RESULT_TAG root, enters each BASE_TAG child and keeps only
 * the E_100 element as code, skipping all others. The protected helpers read one element each and
 * stop on its end tag, which keeps the nested loops aligned. isOk accepts only "OK".
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseResponseRelease {

    /**
     * A null namespace makes require compare element names only.
     */
    protected static final String ns = null;

    private static final String TAG = BaseResponseRelease.class.getSimpleName();
    private static final String BASE_TAG = "R_65535_0";
    private static final String BASE_RESULT_TAG = "L_1";
    /**
     * The code is read from this element, not from the one BaseResponse uses, so the two classes
     * read different elements from the same layout.
     */
    private static final String BASE_CODE_TAG = "E_100";

    private static final String BASE_RESULT_OK = "OK";

    private String code;

    public BaseResponseRelease() {
    }

    public BaseResponseRelease(final String response) {

        DLog.i(TAG, "response " + response);

        // An empty or null reply leaves code null, and isOk then reports failure.
        if (response == null || response.isEmpty()) {
            return;
        }

        try {
            final InputStream in = new ByteArrayInputStream(response.getBytes());
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Positions the parser on the root start tag so that the require in readResult can
            // check it.
            parser.nextTag();
            readResult(parser);
        } catch (final XmlPullParserException xmlppe) {
            // A parse error or a mismatched root is only logged, and the object keeps whatever
            // code was read before the error.
            DLog.e(TAG, "XmlPullParserException " + xmlppe.getMessage());
        } catch (final IOException ioe) {
            DLog.e(TAG, "IOException " + ioe.getMessage());
        }
    }

    public String getCode() {
        return this.code;
    }

    public boolean isOk() {
        // Unlike BaseResponse, "SI" is not accepted here; only "OK", in any letter case, succeeds.
        return this.code != null && this.code.equalsIgnoreCase(BASE_RESULT_OK);
    }

    private void readResult(final XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, BASE_RESULT_TAG);
        // The loop exits on the root's end tag because each child is fully consumed before the
        // next call to next.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();

            if (name.equals(BASE_TAG)) {

                parser.require(XmlPullParser.START_TAG, ns, BASE_TAG);
                while (parser.next() != XmlPullParser.END_TAG) {

                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    final String currentTagName = parser.getName();

                    // With repeated code elements, or repeated BASE_TAG blocks, the last value
                    // read wins.
                    if (currentTagName.equals(BASE_CODE_TAG)) {
                        code = readText(parser, BASE_CODE_TAG);
                    } else {
                        skip(parser);
                    }
                }

            } else {
                skip(parser);
            }
        }
    }

    protected String readText(final XmlPullParser parser, final String tagName) throws IOException, XmlPullParserException {

        String result = "";

        parser.require(XmlPullParser.START_TAG, ns, tagName);

        // A text event means the element has content, and nextTag then moves on to its end tag; a
        // self-closing element jumps straight to END_TAG and "" is returned.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        // Nested markup inside the element fails this check and aborts the parse through the
        // constructor's catch.
        parser.require(XmlPullParser.END_TAG, ns, tagName);

        return result;
    }

    protected int readInt(final XmlPullParser parser, final String tagName) throws IOException, XmlPullParserException {

        int result = 0;

        final String value = readText(parser, tagName);
        try {
            // A parse failure is logged and 0 is returned, so a real 0 cannot be told apart from
            // bad input.
            result = Integer.parseInt(value);
        } catch (final NumberFormatException nfe) {
            DLog.e(TAG, "readInt NumberFormatException " + nfe.getMessage());
        }

        return result;
    }

    protected double readDouble(final XmlPullParser parser, final String tagName) throws IOException, XmlPullParserException {

        double result = 0;

        String stringValue = readText(parser, tagName);

        // The comma swap lets "2,75" parse as 2.75; an empty element gives "", which fails and
        // returns 0.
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

        // Starts at depth 1 for the current element and stops once its matching end tag brings the
        // depth back to 0, whatever elements lie between.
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
