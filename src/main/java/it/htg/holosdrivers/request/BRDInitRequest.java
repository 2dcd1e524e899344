/*
 * Builds a Volley GET request that asks the shwl.aspx web service for data tied to this device and
 * an operator code, using the database and command stored in SettingsManager. The static factory
 * assembles the URL and logs it to the app log when check-logging is on. The constructor only
 * passes the URL to StringRequest and writes it to DLog, so the listener receives the raw response
 * text.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

public class BRDInitRequest extends StringRequest {

    private static final String TAG = BRDInitRequest.class.getSimpleName();
    private Spe spe;

    /**
     * The request always uses GET and sends no body, so every value must travel in the URL query
     * string.
     */
    public BRDInitRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static BRDInitRequest buildRequest(final Context context, String _WS, String operatorCode, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String database = settingsManager.getDb();

        String command = settingsManager.getWsdatibrd();

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", Utils.getDeviceId(context));

        // The operator code is appended without URL encoding, so the params value reads
        // deviceId§operatorCode, for example &params=D1§OP7.
        params += "§" + operatorCode;

        String url = webservice + params;
        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - BRDInitRequest: " + command + "-" + url);
        }
        return new BRDInitRequest(url, listener, errorListener);
    }

}
