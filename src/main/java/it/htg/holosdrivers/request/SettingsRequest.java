/*
 * Builds a GET string request to shwl.aspx that runs the caller's query as the command against the
 * configured database. The only params value is the device id. The constructor logs the URL and
 * passes it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

public class SettingsRequest extends StringRequest {

    private static final String TAG = SettingsRequest.class.getSimpleName();

    public SettingsRequest(String url, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static SettingsRequest buildRequest(Context context, final String _WS, String query,
                                               Response.Listener<String> listener,
                                               Response.ErrorListener errorListener) {
        String database, command;
        database = SettingsManager.getInstance(context).getDb();
        // The query text is used unchanged as the command value, with no URL encoding.
        command = query;
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, command);
        // No U+00A7 fields follow the device id, so params holds exactly one value.
        url += String.format("&params=%s", Utils.getDeviceId(context));
        url += "&tipo=xml";
        // The URL is logged with a timestamp prefix only when chklog is on.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context,Utils.getCurrentTimestamp() + " - SettingsRequest: " +  command + "_" + url);
        }
        return new SettingsRequest(url, listener, errorListener);
    }
}
