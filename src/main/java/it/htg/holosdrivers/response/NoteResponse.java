/*
 * Parses an XML reply with root L_1 and R_65535_0 records into Note objects. Each carries an error
 * text from E_100 and seven data fields from E_101 to E_107. The constructor feeds the string to a
 * pull parser and calls readNoteList, which calls readNote once per record. Only the description
 * is altered, with its double quotes turned into single quotes. Parse and I/O errors are only
 * logged, so noteList may end null, empty or partial.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoteResponse extends BaseResponse {
    private static final String TAG = NoteResponse.class.getSimpleName();

    // Variabile di ritorno
    private ArrayList<Note> noteList;

    // Tags
    private static final String NOTE_LIST_TAG = "L_1";
    private static final String NOTE_TAG = "R_65535_0";
    private static final String NOTE_ID_SPE_TAG = "E_101";
    private static final String NOTE_CODE_TAG = "E_102";
    private static final String NOTE_OBBLIGATORY_TAG = "E_103";
    private static final String NOTE_DESCRIPTION_TAG = "E_104";
    private static final String NOTE_COLOR_TAG = "E_105";
    private static final String NOTE_DDT1_TAG = "E_106";
    private static final String NOTE_TYPE_TAG = "E_107";
    private static final String NOTE_ERROR_MESSAGE_TAG = "E_100";

    /**
     * Null when the input was null or empty, or when parsing failed before the root tag was
     * reached.
     */
    public ArrayList<Note> getNoteList () { return noteList; }


    public NoteResponse(String xml) {
        DLog.i(TAG, "response " + xml);

        if (xml != null && !xml.isEmpty()) {
            try {
                // Inizializzazione parser
                ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // Parsing XML
                parser.setInput(bis, null);
                // Moves to the root start tag, which readNoteList requires to be L_1.
                parser.nextTag();
                readNoteList(parser);

            } catch (XmlPullParserException e) {
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }


    private void readNoteList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Set before require, so even a rejected root yields an empty, non-null list.
        noteList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, NOTE_LIST_TAG);

        // Loops until the closing L_1 tag. Children other than R_65535_0 are handed to skip, which
        // must consume them whole so that their end tags do not stop this loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(NOTE_TAG)) {
                noteList.add(readNote(parser));
            } else {
                skip(parser);
            }
        }
    }


    private Note readNote(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Fields absent from a record stay null; if an element repeats, its last value is kept.
        parser.require(XmlPullParser.START_TAG, ns, NOTE_TAG);
        String error = null;
        String idSpe = null;
        String code = null;
        String obbligatory = null;
        String description = null;
        String color = null;
        String ddt1 = null;
        String type = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // E_100 is read like any other field, so one record can carry both an error text and
            // data fields.
            if (name.equals(NOTE_ERROR_MESSAGE_TAG)) {
                error = readText(parser, NOTE_ERROR_MESSAGE_TAG);
            } else if (name.equals(NOTE_ID_SPE_TAG)) {
                idSpe = readText(parser, NOTE_ID_SPE_TAG);
            } else if (name.equals(NOTE_CODE_TAG)) {
                code = readText(parser, NOTE_CODE_TAG);
            } else if (name.equals(NOTE_OBBLIGATORY_TAG)) {
                obbligatory = readText(parser, NOTE_OBBLIGATORY_TAG);
            } else if (name.equals(NOTE_DESCRIPTION_TAG)) {
                // Every double quote becomes a single quote; for example, Box "A" fragile becomes
                // Box 'A' fragile. No other field is changed this way.
                description = readText(parser, NOTE_DESCRIPTION_TAG).replace("\"", "'");
            } else if (name.equals(NOTE_COLOR_TAG)) {
                color = readText(parser, NOTE_COLOR_TAG);
            } else if (name.equals(NOTE_DDT1_TAG)) {
                ddt1 = readText(parser, NOTE_DDT1_TAG);
            } else if (name.equals(NOTE_TYPE_TAG)) {
                type = readText(parser, NOTE_TYPE_TAG);
            }
            else {
                skip(parser);
            }
        }
        // The error text is the first argument, followed by E_101 to E_107 in tag order.
        Note message = new Note(error, idSpe, code, obbligatory, description, color, ddt1, type);
        return message;
    }
}
