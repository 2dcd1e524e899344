/*
 * Builds the GET request that submits a vehicle sheet to shwl.aspx. The sheet covers the plate,
 * start and end kilometres, and up to three drivers with start and end times. It also carries
 * continuation and break data, an operation code, a note, a version string, coordinates and a real
 * time. All values travel as one §-separated params list after the device id, so their order in
 * the string is what places each value. The factory logs the URL when check-logging is on, and the
 * listener receives the raw reply text.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class ConfirmModifyBRDRequest extends StringRequest {

    private static final String TAG = ConfirmModifyBRDRequest.class.getSimpleName();

    public ConfirmModifyBRDRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static ConfirmModifyBRDRequest buildRequest(Context context, String _WS, String codiceBrd,
                                                       String targaMezzo,
                                                       String KmIniziali,
                                                       String KmFinali, String nameFirstDriver,
                                                       String startTimeFirstDriver, String endTimeFirstDriver,
                                                       String nameSecondDriver, String startTimeSecondDriver, String endTimeSecondDriver,
                                                       String nameThirdDriver, String startTimeThirdDriver, String endTimeThirdDriver,
                                                       String isContinuated, String timeContinuedAuthorizeBY,
                                                       String startTimeBreak, String endTimeBreak,
                                                       String OperationCode,
                                                       String note,
                                                       String VersionP,
                                                       double latitudine,
                                                       double longitudine,
                                                       String orario_reale,
                                                       Response.Listener<String> listener,
                                                       Response.ErrorListener errorListener) {

        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String database = settingsManager.getDb();
        String command = settingsManager.getWsmodifybrd();

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", Utils.getDeviceId(context));

        // Free-text values (plate, kilometres, driver names, authorizer, note) are URL-encoded.
        // Times, the continuation flag and the operation code are inserted as given, so a § inside
        // one of them would shift every later field.
        String paramSpedizione = codiceBrd +
                "§" + URLEncoder.encode(targaMezzo) +
                "§" + URLEncoder.encode(KmIniziali) +
                "§" + URLEncoder.encode(KmFinali) +
                "§" + URLEncoder.encode(nameFirstDriver) +
                "§" + startTimeFirstDriver +
                "§" + endTimeFirstDriver +
                "§" + URLEncoder.encode(nameSecondDriver) +
                "§" + startTimeSecondDriver +
                "§" + endTimeSecondDriver +
                "§" + URLEncoder.encode(nameThirdDriver) +
                "§" + startTimeThirdDriver +
                "§" + endTimeThirdDriver +
                "§" + isContinuated +
                "§" + URLEncoder.encode(timeContinuedAuthorizeBY) +
                "§" + startTimeBreak +
                "§" + endTimeBreak +
                "§" + OperationCode +
                "§" + URLEncoder.encode(note);

        // The version, the two coordinates and the real time follow the note. This makes 23 fields
        // after the device id, with the version at position 20 and orario_reale at position 23.
        paramSpedizione = paramSpedizione + "§" + URLEncoder.encode(VersionP);

        // The doubles are concatenated with Java's default conversion, so 45.0 is sent as 45.0 and
        // 0.0001 as 1.0E-4.
        paramSpedizione = paramSpedizione +
                "§" + latitudine +
                "§" + longitudine;

        paramSpedizione = paramSpedizione + "§" + orario_reale;

        params += "§" + paramSpedizione;

        String url = webservice + params;
        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ConfirmModifyBRDRequest Chiamata per tentativo inserimento scheda mezzi: " + command + "-" + url);
        }
        return new ConfirmModifyBRDRequest(url, listener, errorListener);
    }

}
