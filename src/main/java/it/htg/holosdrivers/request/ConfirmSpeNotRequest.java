/*
 * Builds the GET request that confirms or declines a note attached to a shipment. It sends the
 * shipment id, the note code, the encoded confirmation value and, when given, a reason for
 * non-confirmation as §-separated fields after the device id. Database and command come from
 * SettingsManager, and the URL is logged to the app log when check-logging is on.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class ConfirmSpeNotRequest extends StringRequest {

    private static final String TAG = ConfirmSpeNotRequest.class.getSimpleName();

    public ConfirmSpeNotRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static ConfirmSpeNotRequest buildRequest(Context context, String _WS, String speditionId,
                                                    String codice_nota,
                                                    String confermata,
                                                    String nota_mancata_conferma,
                                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {

        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String database = settingsManager.getDb();
        String command = settingsManager.getWsconfnote();

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", Utils.getDeviceId(context));

        String paramSpedizione = speditionId +
                "§" + codice_nota +
                "§" + URLEncoder.encode(confermata);

        // The reason is appended only when it has non-blank text. A request without it carries
        // three fields and one with it carries four. A whitespace-only reason counts as absent.
        if (nota_mancata_conferma != null && !nota_mancata_conferma.trim().isEmpty()) {
            paramSpedizione = paramSpedizione + "§" + URLEncoder.encode(nota_mancata_conferma);
        }

        params += "§" + paramSpedizione;

        String url = webservice + params;
        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ConfirmSpeNotrequest: chiamata per tentativo inserimento nota: " + command + "-" + url);
        }
        return new ConfirmSpeNotRequest(url, listener, errorListener);
    }

}
