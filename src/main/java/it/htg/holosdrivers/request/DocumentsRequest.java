/*
 * Builds a GET request asking shwl.aspx for documents tied to an operator code, with database and
 * command taken from SettingsManager. It sends the device id followed by the URL-encoded operator
 * code, then &tipo=xml. The finished URL is passed to a StringRequest that writes it to DLog.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class DocumentsRequest extends StringRequest {

    private static final String TAG = DocumentsRequest.class.getPackage().getName() + "." + DocumentsRequest.class.getSimpleName();

    public DocumentsRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static DocumentsRequest buildRequest(Context context, String _WS, String operatorCode, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String database = settingsManager.getDb();
        String command = settingsManager.getWselendoc();

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", Utils.getDeviceId(context));
        // For example, device D1 and operator code "A B" produce &params=D1§A+B, so the full URL
        // ends with ...&params=D1§A+B&tipo=xml.
        params = params + "§" + URLEncoder.encode(operatorCode);

        String url = webservice + params;
        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - DocumentsRequest: " + command + "_" + url);
        }
        return new DocumentsRequest(url, listener, errorListener);
    }

}
