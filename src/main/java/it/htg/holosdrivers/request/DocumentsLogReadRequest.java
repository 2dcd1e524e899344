/*
 * Builds a GET request to shwl.aspx that sends a shipment id and docProg after the device id.
 * Unlike most builders in this package, it uses a fixed command literal rather than a
 * SettingsManager value, although the database still comes from settings. The URL is logged to the
 * app log when check-logging is on.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class DocumentsLogReadRequest extends StringRequest {

    private static final String TAG = DocumentsLogReadRequest.class.getPackage().getName() + "." + DocumentsLogReadRequest.class.getSimpleName();

    public DocumentsLogReadRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static DocumentsLogReadRequest buildRequest(Context context, String _WS, String speid, String docProg, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        String database = SettingsManager.getInstance(context).getDb();

        // No setting overrides this command, so pointing the request at a different server command
        // means editing this literal.
        String command = "@WS.DOC.LOG.J01";

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", Utils.getDeviceId(context));

        // speid is inserted raw and docProg is URL-encoded. For example, speid 123 and docProg 4
        // give &params=D1§123§4.
        params += "§" + speid;
        params += "§" + URLEncoder.encode(docProg);

        String url = webservice + params;
        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - DocumentLogReadRequest: Chiamata per tentativo inserimento documenti log: " + command + "-" + url);
        }
        return new DocumentsLogReadRequest(url, listener, errorListener);
    }

}
