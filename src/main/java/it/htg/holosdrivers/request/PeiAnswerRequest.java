/*
 * Builds a GET string request to shwl.aspx with the configured database and the peirsp command.
 * Here params starts with a message id instead of the device id, followed by the URL-encoded reply
 * text. The constructor logs the URL and passes it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class PeiAnswerRequest extends StringRequest {

    private static final String TAG = PeiAnswerRequest.class.getSimpleName();

    public PeiAnswerRequest(final String url, final Response.Listener<String> listener,
                            final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static PeiAnswerRequest buildRequest(final Context context,
                                                final String _WS,
                                                final String messageId,
                                                final String messageText,
                                                final Response.Listener<String> listener,
                                                final Response.ErrorListener errorListener) {
        final SettingsManager settingsManager = SettingsManager.getInstance(context);
        final String database = settingsManager.getDb();
        final String command = settingsManager.getPeirsp();
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, command);
        // messageId is the first params field and is inserted unencoded. For example, id 77 with
        // text "ok grazie" gives params=77§ok+grazie.
        url += String.format("&params=%s", messageId);
        // messageText must be non-null because it is always encoded.
        url += "\u00a7" + URLEncoder.encode(messageText);

        // tipo=xml is added after the params value as a separate parameter.
        url += "&tipo=xml";
        // The URL is logged only when chklog is on.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, "PeiAnswerRequest: " + command + "_" + Utils.getCurrentTimestamp() + "_" + url);
        }
        return new PeiAnswerRequest(url, listener, errorListener);
    }
}
