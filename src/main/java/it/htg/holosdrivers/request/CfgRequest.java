/*
 * Builds a GET request for configuration data from shwl.aspx, with the command read from
 * SettingsManager. The URL carries only the device id as its parameter, followed by &tipo=xml, and
 * the finished request hands the raw reply text to the listener.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

public class CfgRequest extends StringRequest {

    /**
     * The tag carries the package name as well, giving it.htg.holosdrivers.request.CfgRequest in
     * DLog output.
     */
    private static final String TAG = CfgRequest.class.getPackage().getName() + "." + CfgRequest.class.getSimpleName();

    public CfgRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static CfgRequest buildRequest(Context context, String _WS, String operatorCode, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The database name is a literal here, while the other builders in this package read it
        // through SettingsManager.getDb().
        String database = "HTG";
        String command = SettingsManager.getInstance(context).getCfg();

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        // params holds just the device id, for example &params=D1, with no § fields after it.
        String params = String.format("&params=%s", Utils.getDeviceId(context));

        String url = webservice + params;
        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - CfgRequest: " + command + "_" + url);
        }
        return new CfgRequest(url, listener, errorListener);
    }

}
