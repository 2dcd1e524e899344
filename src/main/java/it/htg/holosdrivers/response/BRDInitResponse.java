/*
 * Turns an XML response string into a list of Brd records as soon as it is constructed. The
 * constructor sets up an XmlPullParser with namespaces off, moves to the root element and calls
 * readBrdList. readBrdList requires an L_1 root and hands each R_65535_0 row to readBrd. readBrd
 * collects the values of the thirty-two children E_100 to E_131 into locals and passes them, in a
 * fixed order, to the Brd constructor. The ns value and the readText and skip helpers come from
 * BaseResponseRelease, and callers read the result through getBrdList.
 */
package it.htg.holosdrivers.response;

import android.util.Xml;

import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BRDInitResponse extends BaseResponseRelease {

    private static final String TAG = BRDInitResponse.class.getSimpleName();

    /**
     * The row layout is L_1 holding R_65535_0 rows. Unlike the Acc rows it starts at E_100, which
     * carries an error message. Each tag is E_100 plus the index noted on the matching local in
     * readBrd.
     */
    private static final String BRD_LIST_TAG = "L_1";
    private static final String BRD_TAG = "R_65535_0";
    private static final String BRD_ERROR_MESSAGE_TAG = "E_100";
    private static final String BRD_INTERN_CODE_TAG = "E_101";
    private static final String BRD_ID_TAG = "E_102";
    private static final String BRD_PLT_PACKAGES_TAG = "E_103";
    private static final String BRD_EPAL_INCASSI_TAG = "E_104";
    private static final String BRD_HOMEADDRESSLATTITUDE_TAG = "E_105";
    private static final String BRD_HOMEADDRESSLONGITUDE_TAG = "E_106";
    private static final String BRD_LICENZEVEHICULE_TAG = "E_107";
    private static final String BRD_OWNERVEHICULE_TAG = "E_108";
    private static final String BRD_START_KM_BRD_TAG = "E_109";
    private static final String BRD_END_KM_BRD_TAG = "E_110";
    /**
     * The three driver groups each use five consecutive tags in the same order: visible flag,
     * name, anagrafica, work start and work end. The first driver runs from E_111 to E_115, the
     * second is offset by 5 (E_116 to E_120), and the third by 10 (E_121 to E_125).
     */
    private static final String BRD_FIRSTDRIVERVISIBLEYESNO_TAG = "E_111";
    private static final String BRD_FIRSTDRIVERNAME_TAG = "E_112";
    private static final String BRD_ANAGRAFICA_FIRSTDRIVER_TAG = "E_113";
    private static final String BRD_STARTWORK_FIRSTDRIVER_TAG = "E_114";
    private static final String BRD_ENDWORK_FIRSTDRIVER_TAG = "E_115";
    private static final String BRD_SECONDDRIVERVISIBLEYESNO_TAG = "E_116";
    private static final String BRD_SECONDDRIVERNAME_TAG = "E_117";
    private static final String BRD_ANAGRAFICA_SECONDDRIVER_TAG = "E_118";
    private static final String BRD_STARTWORK_SECONDDRIVER_TAG = "E_119";
    private static final String BRD_ENDWORK_SECONDDRIVER_TAG = "E_120";
    private static final String BRD_THIRDDRIVERVISIBLEYESNO_TAG = "E_121";
    private static final String BRD_THIRDDRIVERNAME_TAG = "E_122";
    private static final String BRD_ANAGRAFICA_THIRDDRIVER_TAG = "E_123";
    private static final String BRD_STARTWORK_THIRDDRIVER_TAG = "E_124";
    private static final String BRD_ENDWORK_THIRDDRIVER_TAG = "E_125";
    private static final String BRD_CONTINUATEDSCHEDULEYESNO_TAG = "E_126";
    private static final String BRD_CONTINUATEDSCHEDULEAUTHORIZEDBY_TAG = "E_127";
    private static final String BRD_STARTEDPAUSETIME_TAG = "E_128";
    private static final String BRD_ENDEDPAUSETIME_TAG = "E_129";
    private static final String BRD_STARTEDDAYCONFIRMYESNO_TAG = "E_130";
    private static final String BRD_ENDDAYCONFIRMYESNO_TAG = "E_131";


    /**
     * Stays null when the body is null or empty, or when the first nextTag fails. It is an empty
     * list when the root is not L_1, and holds the rows parsed so far if an error occurs partway.
     */
    private ArrayList<Brd> brdList;

    public BRDInitResponse(String responseBody) {
        DLog.i(TAG, "response " + responseBody);
        // An absent or empty body is not parsed at all, so getBrdList returns null and callers
        // must handle that separately from an empty list.
        if (responseBody != null && !responseBody.isEmpty()) {
            try {
                // getBytes uses the platform default charset. Passing a null encoding to setInput
                // leaves it to the parser to detect the encoding.
                InputStream in = new ByteArrayInputStream(responseBody.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // nextTag advances past the prolog and whitespace to the first start tag, which
                // readBrdList requires to be L_1.
                parser.nextTag();
                readBrdList(parser);
            } catch (XmlPullParserException e) {
                DLog.e(TAG, "XmlPullParserException " + e.getMessage());
            } catch (IOException e) {
                DLog.e(TAG, "IOException " + e.getMessage());
            }
        }
    }

    public ArrayList<Brd> getBrdList() {
        return brdList;
    }

    private void readBrdList(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Created before the root check, so a mismatched root produces an empty list rather than
        // leaving it null.
        brdList = new ArrayList<>();

        // require throws if the current event is not a start tag named L_1. That exception reaches
        // the constructor's catch and ends parsing.
        parser.require(XmlPullParser.START_TAG, ns, BRD_LIST_TAG);

        // Ends on the first END_TAG seen at list level, which is the closing L_1. readBrd and skip
        // must each consume their element through its end tag, otherwise a row's closing tag would
        // stop this loop early.
        while (parser.next() != XmlPullParser.END_TAG) {

            // Whitespace text and other events that are not start tags between rows are stepped
            // over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(BRD_TAG)) {
                Brd item = readBrd(parser);
                brdList.add(item);
            } else {
                // Elements under L_1 other than R_65535_0 are skipped, so they neither fail the
                // parse nor add rows.
                skip(parser);
            }
        }

    }

    private Brd readBrd(XmlPullParser parser) throws IOException, XmlPullParserException {

        // Throws unless the parser sits on an R_65535_0 start tag. readBrdList only calls this
        // after matching that name, so the check holds on that path.
        parser.require(XmlPullParser.START_TAG, ns, BRD_TAG);

        // All thirty-two values start as null. The trailing number n on each local is its position
        // in the Brd constructor and also the tag suffix minus 100, so //12 firstDriverName is
        // read from E_112.
        String errorMessage = null; //0
        String internCode = null; //1
        String id = null; //2
        String pltPackages = null; //3
        String epalIncassi = null; //4
        String homeAddressLattitude = null; //5
        String homeAddressLongitude = null; //6
        String licenzeVeicolo = null; //7
        String ownerVehicule = null; //8
        String startKmBrd = null; //9
        String endKmBrd = null; //10
        String firstDriverVisibleYesNo = null; //11
        String firstDriverName = null; //12
        String anagraficaFirstDriver = null; //13
        String startWorkFirstDriver = null; //14
        String endWorkFirstDriver = null; //15
        String secondDriverVisibleYesNo = null; //16
        String secondDriverName = null; //17
        String anagraficaSecondDriver = null; //18
        String startWorkSecondDriver = null; //19
        String endWorkSecondDriver = null; //20
        String thirdDriverVisibleYesNo = null; //21
        String thirdDriverName = null; //22
        String anagraficaThirdDriver = null; //23
        String startWorkThirdDriver = null; //24
        String endWorkThirdDriver = null; //25
        String continuatedScheduleYesNo = null; //26
        String continuatedScheduleAuthorizedBy = null; //27
        String startedPauseTime = null; //28
        String endedPauseTime = null; //29
        String startedDayConfirmYesNo = null; //30
        String endDayConfirmYesNo = null; //31

        // Children are matched by name, so their order in the XML is free. A tag that appears
        // twice keeps its last value, and a missing tag leaves its field null. For example, a row
        // with only E_100 "X" and E_102 "5" gives a Brd with errorMessage "X", id "5" and thirty
        // null fields.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // messaggio di errore
            if (name.equals(BRD_ERROR_MESSAGE_TAG)) {
                // Read into slot 0 like any other field. Nothing here checks it, so a row carrying
                // an error message still becomes an ordinary Brd in the list.
                errorMessage = readText(parser, BRD_ERROR_MESSAGE_TAG);
            } else if (name.equals(BRD_INTERN_CODE_TAG)) {
                internCode = readText(parser, BRD_INTERN_CODE_TAG);
            } else if (name.equals(BRD_ID_TAG)) {
                id = readText(parser, BRD_ID_TAG);
            } else if (name.equals(BRD_PLT_PACKAGES_TAG)) {
                pltPackages = readText(parser, BRD_PLT_PACKAGES_TAG);
            } else if (name.equals(BRD_EPAL_INCASSI_TAG)) {
                epalIncassi = readText(parser, BRD_EPAL_INCASSI_TAG);
            } else if (name.equals(BRD_HOMEADDRESSLATTITUDE_TAG)) {
                homeAddressLattitude = readText(parser, BRD_HOMEADDRESSLATTITUDE_TAG);
            } else if (name.equals(BRD_HOMEADDRESSLONGITUDE_TAG)) {
                homeAddressLongitude = readText(parser, BRD_HOMEADDRESSLONGITUDE_TAG);
            } else if (name.equals(BRD_LICENZEVEHICULE_TAG)) {
                licenzeVeicolo = readText(parser, BRD_LICENZEVEHICULE_TAG);
            } else if (name.equals(BRD_OWNERVEHICULE_TAG)) {
                ownerVehicule = readText(parser, BRD_OWNERVEHICULE_TAG);
            } else if (name.equals(BRD_START_KM_BRD_TAG)) {
                startKmBrd = readText(parser, BRD_START_KM_BRD_TAG);
            } else if (name.equals(BRD_END_KM_BRD_TAG)) {
                endKmBrd = readText(parser, BRD_END_KM_BRD_TAG);
            } else if (name.equals(BRD_FIRSTDRIVERVISIBLEYESNO_TAG)) {
                firstDriverVisibleYesNo = readText(parser, BRD_FIRSTDRIVERVISIBLEYESNO_TAG);
            } else if (name.equals(BRD_FIRSTDRIVERNAME_TAG)) {
                firstDriverName = readText(parser, BRD_FIRSTDRIVERNAME_TAG);
            } else if (name.equals(BRD_ANAGRAFICA_FIRSTDRIVER_TAG)) {
                anagraficaFirstDriver = readText(parser, BRD_ANAGRAFICA_FIRSTDRIVER_TAG);
            } else if (name.equals(BRD_STARTWORK_FIRSTDRIVER_TAG)) {
                startWorkFirstDriver = readText(parser, BRD_STARTWORK_FIRSTDRIVER_TAG);
            } else if (name.equals(BRD_ENDWORK_FIRSTDRIVER_TAG)) {
                endWorkFirstDriver = readText(parser, BRD_ENDWORK_FIRSTDRIVER_TAG);
            } else if (name.equals(BRD_SECONDDRIVERVISIBLEYESNO_TAG)) {
                secondDriverVisibleYesNo = readText(parser, BRD_SECONDDRIVERVISIBLEYESNO_TAG);
            } else if (name.equals(BRD_SECONDDRIVERNAME_TAG)) {
                secondDriverName = readText(parser, BRD_SECONDDRIVERNAME_TAG);
            } else if (name.equals(BRD_ANAGRAFICA_SECONDDRIVER_TAG)) {
                anagraficaSecondDriver = readText(parser, BRD_ANAGRAFICA_SECONDDRIVER_TAG);
            } else if (name.equals(BRD_STARTWORK_SECONDDRIVER_TAG)) {
                startWorkSecondDriver = readText(parser, BRD_STARTWORK_SECONDDRIVER_TAG);
            } else if (name.equals(BRD_ENDWORK_SECONDDRIVER_TAG)) {
                endWorkSecondDriver = readText(parser, BRD_ENDWORK_SECONDDRIVER_TAG);
            } else if (name.equals(BRD_THIRDDRIVERVISIBLEYESNO_TAG)) {
                thirdDriverVisibleYesNo = readText(parser, BRD_THIRDDRIVERVISIBLEYESNO_TAG);
            } else if (name.equals(BRD_THIRDDRIVERNAME_TAG)) {
                thirdDriverName = readText(parser, BRD_THIRDDRIVERNAME_TAG);
            } else if (name.equals(BRD_ANAGRAFICA_THIRDDRIVER_TAG)) {
                anagraficaThirdDriver = readText(parser, BRD_ANAGRAFICA_THIRDDRIVER_TAG);
            } else if (name.equals(BRD_STARTWORK_THIRDDRIVER_TAG)) {
                startWorkThirdDriver = readText(parser, BRD_STARTWORK_THIRDDRIVER_TAG);
            } else if (name.equals(BRD_ENDWORK_THIRDDRIVER_TAG)) {
                endWorkThirdDriver = readText(parser, BRD_ENDWORK_THIRDDRIVER_TAG);
            } else if (name.equals(BRD_CONTINUATEDSCHEDULEYESNO_TAG)) {
                continuatedScheduleYesNo = readText(parser, BRD_CONTINUATEDSCHEDULEYESNO_TAG);
            } else if (name.equals(BRD_CONTINUATEDSCHEDULEAUTHORIZEDBY_TAG)) {
                continuatedScheduleAuthorizedBy = readText(parser, BRD_CONTINUATEDSCHEDULEAUTHORIZEDBY_TAG);
            } else if (name.equals(BRD_STARTEDPAUSETIME_TAG)) {
                startedPauseTime = readText(parser, BRD_STARTEDPAUSETIME_TAG);
            } else if (name.equals(BRD_ENDEDPAUSETIME_TAG)) {
                endedPauseTime = readText(parser, BRD_ENDEDPAUSETIME_TAG);
            } else if (name.equals(BRD_STARTEDDAYCONFIRMYESNO_TAG)) {
                startedDayConfirmYesNo = readText(parser, BRD_STARTEDDAYCONFIRMYESNO_TAG);
            } else if (name.equals(BRD_ENDDAYCONFIRMYESNO_TAG)) {
                endDayConfirmYesNo = readText(parser, BRD_ENDDAYCONFIRMYESNO_TAG);
            } else {
                // Tags outside E_100 to E_131 are skipped, so extra fields from the server are
                // ignored.
                skip(parser);
            }

        }

        // The thirty-two arguments go in the order of the index numbers above. Every argument is a
        // String, so swapping two would compile but silently put values in the wrong fields.
        return new Brd(errorMessage, internCode, id, pltPackages, epalIncassi,
                homeAddressLattitude, homeAddressLongitude, licenzeVeicolo,
                ownerVehicule, startKmBrd, endKmBrd, firstDriverVisibleYesNo,
                firstDriverName, anagraficaFirstDriver, startWorkFirstDriver,
                endWorkFirstDriver, secondDriverVisibleYesNo, secondDriverName,
                anagraficaSecondDriver, startWorkSecondDriver, endWorkSecondDriver,
                thirdDriverVisibleYesNo, thirdDriverName, anagraficaThirdDriver,
                startWorkThirdDriver, endWorkThirdDriver, continuatedScheduleYesNo,
                continuatedScheduleAuthorizedBy, startedPauseTime, endedPauseTime,
                startedDayConfirmYesNo, endDayConfirmYesNo);
    }

}
