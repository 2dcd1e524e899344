/*
 * Builds a GET request to the shwl.aspx endpoint, with database and command from SettingsManager.
 * Its params value is the user id and the URL-encoded message, joined by a section sign. When
 * logging is enabled, the full URL is appended to the log before the request is returned.
 * Responses come back as strings through the given listeners.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class PeirspRequest extends StringRequest {

    private static final String TAG = PeirspRequest.class.getSimpleName();

    public PeirspRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static PeirspRequest buildRequest(Context context, String url, String userId, String messaggio,
                                             Response.Listener<String> listener, Response.ErrorListener errorListener) {

        SettingsManager manager = SettingsManager.getInstance(context);
        String db = manager.getDb();
        String peirsp = manager.getPeirsp();

        /*
         * Build sequence
         */
        String params = String.format(url + "/shwl.aspx?database=%s&command=%s", db, peirsp);
        params += String.format("&params=%s", userId) + "\u00a7";
        // Encoding stops spaces, ampersands and similar characters in the message from breaking
        // the query string.
        String encodedMessage = URLEncoder.encode(messaggio);
        params += encodedMessage;
        params += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, "PmtRequest: " + peirsp + "_" + Utils.getCurrentTimestamp() + "_" + params);
        }

        return new PeirspRequest(params, listener, errorListener);
    }
}
