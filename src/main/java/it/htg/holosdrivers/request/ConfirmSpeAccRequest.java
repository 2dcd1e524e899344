/*
 * Builds the GET request that confirms an accessory line for a shipment with shwl.aspx. It sends
 * the shipment id, a code, a quantity, a description and valoreSINO as five §-separated fields
 * after the device id. Database and command come from SettingsManager, and the URL is written to
 * the app log when check-logging is on.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class ConfirmSpeAccRequest extends StringRequest {

    private static final String TAG = ConfirmSpeAccRequest.class.getSimpleName();

    public ConfirmSpeAccRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static ConfirmSpeAccRequest buildRequest(Context context, String _WS, String speditionId,
                                                    String codice_nota_num_ser_accessorio,
                                                    String Qta,
                                                    String descrizione,
                                                    String valoreSINO,
                                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {

        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String database = settingsManager.getDb();
        String command = settingsManager.getWsconfacc();

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", Utils.getDeviceId(context));

        // All five fields are always present. The id and code go in raw, while Qta, descrizione
        // and valoreSINO are URL-encoded, so a description "box A" is sent as box+A.
        String paramSpedizione = speditionId +
                "§" + codice_nota_num_ser_accessorio +
                "§" + URLEncoder.encode(Qta) +
                "§" + URLEncoder.encode(descrizione) +
                "§" + URLEncoder.encode(valoreSINO);

        params += "§" + paramSpedizione;

        String url = webservice + params;
        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ConfirmSpeAccRequest: Chiamata per tentativo inserimento accessori: " + url);
        }
        return new ConfirmSpeAccRequest(url, listener, errorListener);
    }

}
