/*
 * Parses an XML response into a list of Acc objects at construction time, using the same L_1 /
 * R_65535_0 / E_101 to E_121 layout as AccResponse. The constructor positions an XmlPullParser on
 * the root and calls readAccList. readAccList requires the L_1 root and calls readAcc for each
 * R_65535_0 row. readAcc builds each Acc from the child values that readText returns. The ns value
 * and the readText and skip helpers come from BaseResponse. The result is exposed only through
 * getAccrtList.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Acc;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccRtResponse extends BaseResponse {

    private static final String TAG = AccRtResponse.class.getSimpleName();

    /**
     * The element names must match the server's tags exactly. E_101 to E_121 line up, in order,
     * with the twenty-one arguments passed to new Acc.
     */
    private static final String ACC_LIST_TAG = "L_1";
    private static final String ACC_TAG = "R_65535_0";
    private static final String ACC_ID_TAG = "E_101";
    private static final String ACC_CODE_TAG = "E_102";
    private static final String ACC_DESCRIPTION_TAG = "E_103";
    private static final String ACC_TYPE_SPE_TAG = "E_104";
    private static final String ACC_OBBLIGATORY_TAG = "E_105";
    private static final String ACC_REQUEST_INSERT_QTA_TAG = "E_106";
    private static final String ACC_LABEL_QTA_TAG = "E_107";
    private static final String ACC_REQUEST_INSERT_NOTE_TAG = "E_108";
    private static final String ACC_OBBLIGATORY_NOTE_TAG = "E_109";
    private static final String ACC_DESCRIPTION_GROUP_TAG = "E_110";
    private static final String ACC_TYPE_INSERT_QTA_TAG = "E_111";
    private static final String ACC_OPTIONS_POSSIBLE_TAG = "E_112";
    private static final String ACC_CODE_OMOLOGUE_TAG = "E_113";
    private static final String ACC_NOTE_RADIO_BUTTON_TAG = "E_114";
    private static final String ACC_NOTE_DESCRIPTION_TAG = "E_115";
    private static final String ACC_NOTE_MIN_NUMERICO_TAG = "E_116";
    private static final String ACC_NOTE_MAX_NUMERICO_TAG = "E_117";
    private static final String ACC_DIPENDENTE_DA_TAG = "E_118";
    private static final String ACC_VALORE_INSERITO_TAG = "E_119";
    private static final String ACC_SEMPRE_OBBLIGATORIO_TAG = "E_120";
    private static final String ACC_WARNING_LIMIT_TAG = "E_121";

    /**
     * Null until readAccList runs. It therefore stays null for an empty or null body, or when the
     * first nextTag fails.
     */
    private ArrayList<Acc> accrtList;

    public AccRtResponse(String responseBody) {
        DLog.i(TAG, "response " + responseBody);
        // With no body there is nothing to parse, and getAccrtList returns null, not an empty
        // list.
        if (responseBody != null && !responseBody.isEmpty()) {
            try {
                // The bytes come from the platform default charset. The null encoding given to
                // setInput leaves encoding detection to the parser.
                InputStream in = new ByteArrayInputStream(responseBody.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // Positions the parser on the first start tag, past the XML declaration and
                // whitespace, which readAccList checks is L_1.
                parser.nextTag();
                readAccList(parser);
            } catch (XmlPullParserException e) {
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }

    public ArrayList<Acc> getAccrtList() {
        return accrtList;
    }

    private void readAccList(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Assigned before the root check, so a body whose root is not L_1 gives an empty list,
        // while a failure inside a later row keeps the earlier rows.
        accrtList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, ACC_LIST_TAG);

        // The loop ends at the closing L_1 tag. It relies on readAcc and skip each returning with
        // the parser on the end tag of their own element, otherwise a nested end tag would end the
        // loop early.
        while (parser.next() != XmlPullParser.END_TAG) {

            // Whitespace text and other non-start events between rows are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(ACC_TAG)) {
                Acc item = readAcc(parser);
                accrtList.add(item);
            } else {
                // Any element under L_1 other than R_65535_0 is skipped rather than treated as an
                // error.
                skip(parser);
            }
        }

    }

    private Acc readAcc(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, ACC_TAG);

        // All twenty-one values default to null, so a tag missing from the row yields a null field
        // in the Acc.
        String id = null;
        String code = null;
        String description = null;
        String typeSpe = null;
        String obligatory = null;
        String requestInsertQta = null;
        String labelQta = null;
        String requestInsertNote = null;
        String obligatoryNote = null;
        String descriptionGroup = null;
        String typeInsertQta = null;
        String optionsPossible = null;
        String codeOmologue = null;
        String noteRadioButton = null;
        String noteDescription = null;
        String noteMinNumerico = null;
        String noteMaxNumerico = null;
        String dipendenteDa = null;
        String valoreInserito = null;
        String sempreObbligatorio = null;
        String warningLimit = null;

        // Tags are matched by name, not position, so order in the XML does not matter. A repeated
        // tag keeps its last value. For example, E_102 "A" followed later by E_102 "B" gives code
        // "B".
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(ACC_ID_TAG)) {
                id = readText(parser, ACC_ID_TAG);
            } else if (name.equals(ACC_CODE_TAG)) {
                code = readText(parser, ACC_CODE_TAG);
            } else if (name.equals(ACC_DESCRIPTION_TAG)) {
                description = readText(parser, ACC_DESCRIPTION_TAG);
            } else if (name.equals(ACC_TYPE_SPE_TAG)) {
                typeSpe = readText(parser, ACC_TYPE_SPE_TAG);
            } else if (name.equals(ACC_OBBLIGATORY_TAG)) {
                obligatory = readText(parser, ACC_OBBLIGATORY_TAG);
            } else if (name.equals(ACC_REQUEST_INSERT_QTA_TAG)) {
                requestInsertQta = readText(parser, ACC_REQUEST_INSERT_QTA_TAG);
            } else if (name.equals(ACC_LABEL_QTA_TAG)) {
                labelQta = readText(parser, ACC_LABEL_QTA_TAG);
            } else if (name.equals(ACC_REQUEST_INSERT_NOTE_TAG)) {
                requestInsertNote = readText(parser, ACC_REQUEST_INSERT_NOTE_TAG);
            } else if (name.equals(ACC_OBBLIGATORY_NOTE_TAG)) {
                obligatoryNote = readText(parser, ACC_OBBLIGATORY_NOTE_TAG);
            } else if (name.equals(ACC_DESCRIPTION_GROUP_TAG)) {
                descriptionGroup = readText(parser, ACC_DESCRIPTION_GROUP_TAG);
            } else if (name.equals(ACC_TYPE_INSERT_QTA_TAG)) {
                typeInsertQta = readText(parser, ACC_TYPE_INSERT_QTA_TAG);
            } else if (name.equals(ACC_OPTIONS_POSSIBLE_TAG)) {
                optionsPossible = readText(parser, ACC_OPTIONS_POSSIBLE_TAG);
            } else if (name.equals(ACC_CODE_OMOLOGUE_TAG)) {
                codeOmologue = readText(parser, ACC_CODE_OMOLOGUE_TAG);
            } else if (name.equals(ACC_NOTE_RADIO_BUTTON_TAG)) {
                noteRadioButton = readText(parser, ACC_NOTE_RADIO_BUTTON_TAG);
            } else if (name.equals(ACC_NOTE_DESCRIPTION_TAG)) {
                noteDescription = readText(parser, ACC_NOTE_DESCRIPTION_TAG);
            } else if (name.equals(ACC_NOTE_MIN_NUMERICO_TAG)) {
                noteMinNumerico = readText(parser, ACC_NOTE_MIN_NUMERICO_TAG);
            } else if (name.equals(ACC_NOTE_MAX_NUMERICO_TAG)) {
                noteMaxNumerico = readText(parser, ACC_NOTE_MAX_NUMERICO_TAG);
            } else if (name.equals(ACC_DIPENDENTE_DA_TAG)) {
                dipendenteDa = readText(parser, ACC_DIPENDENTE_DA_TAG);
            } else if (name.equals(ACC_VALORE_INSERITO_TAG)) {
                valoreInserito = readText(parser, ACC_VALORE_INSERITO_TAG);
            } else if (name.equals(ACC_SEMPRE_OBBLIGATORIO_TAG)) {
                sempreObbligatorio = readText(parser, ACC_SEMPRE_OBBLIGATORIO_TAG);
            } else if (name.equals(ACC_WARNING_LIMIT_TAG)) {
                warningLimit = readText(parser, ACC_WARNING_LIMIT_TAG);
            } else {
                skip(parser);
            }

        }

        // Positional call: each local must stay in the slot the Acc constructor expects. Every
        // argument is a String, so a misordering compiles without warning.
        return new Acc(id, code, description, typeSpe, obligatory, requestInsertQta,
                labelQta, requestInsertNote, obligatoryNote, descriptionGroup, typeInsertQta,
                optionsPossible, codeOmologue, noteRadioButton, noteDescription, noteMinNumerico,
                noteMaxNumerico, dipendenteDa, valoreInserito, sempreObbligatorio, warningLimit);
    }

}
