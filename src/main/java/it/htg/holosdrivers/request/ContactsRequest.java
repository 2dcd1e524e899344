/*
 * Builds a GET request asking shwl.aspx for contacts tied to an operator code, with database and
 * command read from SettingsManager. The params value is the device id followed by the URL-encoded
 * operator code. &tipo=xml then asks for an XML reply, which the listener receives as a string.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class ContactsRequest extends StringRequest {

    private static final String TAG = ContactsRequest.class.getPackage().getName() + "." + ContactsRequest.class.getSimpleName();

    public ContactsRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static ContactsRequest buildRequest(Context context, String _WS, String operatorCode, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String database = settingsManager.getDb();

        String command = settingsManager.getWselencont();

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", Utils.getDeviceId(context));

        // The operator code is URL-encoded here, unlike in BRDInitRequest. A code such as "A&B"
        // therefore arrives as one field, A%26B, instead of splitting the query string.
        params += "§" + URLEncoder.encode(operatorCode);

        String url = webservice + params;
        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ContactsRequest: " + command + "_" + url);
        }
        return new ContactsRequest(url, listener, errorListener);
    }


}
