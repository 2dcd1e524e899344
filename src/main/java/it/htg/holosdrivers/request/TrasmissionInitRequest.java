/*
 * Builds a Volley GET request that sends the fixed @WS.INIT.E01 command to the web service at _WS.
 * The database name and the log switch come from SettingsManager, and the device id comes from
 * Utils. When logging is on, the finished URL is written to the on-device log before the request
 * object is created.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

public class TrasmissionInitRequest extends StringRequest {

    private static final String TAG = TrasmissionInitRequest.class.getName();

    /**
     * The method is fixed to GET, so every parameter travels in the query string. Volley hands the
     * raw response body to listener as a String, or any failure to errorListener.
     */
    public TrasmissionInitRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static TrasmissionInitRequest buildRequest(Context context, String _WS, Response.Listener<String> listener,
                                                      Response.ErrorListener errorListener) {

        String database = SettingsManager.getInstance(context).getDb();
        String deviceId = Utils.getDeviceId(context);
        String command = "@WS.INIT.E01";

        // Result is <_WS>/shwl.aspx?database=<db>&command=@WS.INIT.E01&params=<deviceId>&tipo=xml,
        // with the parameters in this fixed order.
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, command);
        url += String.format("&params=%s", deviceId);

        String xmlType = "&tipo=xml";
        url += xmlType;

        // The line is written only when the log switch is on, and it carries the complete URL, so
        // the log shows exactly what is sent.
        if (SettingsManager.getInstance(context).isChklog()) {
            String datetime = Utils.getCurrentTimestamp();
            String line = datetime + " - TrasmissionInitRequest: @WS.INIT.E01_" + url;
            Utils.appendLog(context, line);
        }

        return new TrasmissionInitRequest(url, listener, errorListener);
    }

}
