/*
 * Builds the GET request that records a delivery outcome for a shipment with shwl.aspx. It packs
 * the shipment id, today's date, result code, encoded signature, start and end times, withdrawal
 * type and numEpal into §-separated params after the device id. Optional accessories and
 * nominativofotonoobb are added only when they hold text, so the number of fields sent depends on
 * the inputs.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class ConfirmRequest extends StringRequest {

    private static final String TAG = ConfirmRequest.class.getSimpleName();

    public ConfirmRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static ConfirmRequest buildRequest(Context context, String _WS, String speditionId, String resultCode, String signature, String startTime, String endTime,
                                              String withdrawalType, String numEpal, String accessories,
                                              String consegnaregolare,
                                              String nominativofotonoobb,
                                              Response.Listener<String> listener, Response.ErrorListener errorListener) {
        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String database = settingsManager.getDb();
        String command = settingsManager.getConferma();
        String device = Utils.getDeviceId(context);

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", device);

        // The date comes from Utils.getTodayDate() when the URL is built, not from the caller.
        // Only the signature in this base list is URL-encoded.
        String paramSpedizione = speditionId +
                "§" + Utils.getTodayDate() +
                "§" + resultCode +
                "§" + URLEncoder.encode(signature) +
                "§" + startTime +
                "§" + endTime +
                "§" + withdrawalType +
                "§" + numEpal;

        // accessories is appended raw and only when it has non-blank text. A null, empty or
        // whitespace-only value leaves the field out entirely rather than sending an empty slot.
        if (accessories != null && !accessories.trim().isEmpty()) {
            paramSpedizione = paramSpedizione + "§" + accessories;
        }


        // consegnaregolare is sent in both branches. A non-blank nominativofotonoobb adds one more
        // field after it, with double quotes changed to single quotes before encoding. For
        // example, with blank accessories and a name, the list ends
        // ...§numEpal§consegnaregolare§name.
        if (nominativofotonoobb != null && !nominativofotonoobb.trim().isEmpty()) {
            paramSpedizione = paramSpedizione + "§" + URLEncoder.encode(consegnaregolare);
            paramSpedizione = paramSpedizione + "§" + URLEncoder.encode(nominativofotonoobb.replace("\"", "'"));
        } else {
            paramSpedizione = paramSpedizione + "§" + URLEncoder.encode(consegnaregolare);
        }


        params += "§" + paramSpedizione + "";

        String url = webservice + params;

        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ConfirmRequest: Chiamata per tentativo inserimento esito: " + command + "-" + url);
        }

        return new ConfirmRequest(url, listener, errorListener);
    }

}
