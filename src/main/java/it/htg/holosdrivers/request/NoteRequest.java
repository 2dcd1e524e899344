/*
 * Builds a GET string request to shwl.aspx with the configured database and the wselennote command
 * from SettingsManager. params is the device id followed by a single URL-encoded operator code.
 * The constructor logs the URL and passes it to StringRequest, whose listener receives the
 * response text.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class NoteRequest extends StringRequest {

    private static final String TAG = NoteRequest.class.getName();

    public NoteRequest(final String url, final Response.Listener<String> listener,
                       final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static NoteRequest buildRequest(final Context context,
                                           final String _WS,
                                           final String operatorCode,
                                           final Response.Listener<String> listener,
                                           final Response.ErrorListener errorListener) {
        final SettingsManager settingsManager =
                SettingsManager.getInstance(context);
        final String database = settingsManager.getDb();
        final String command = settingsManager.getWselennote();
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, command);
        // The device id is not trimmed here, so it is sent exactly as Utils returns it.
        url += String.format("&params=%s", Utils.getDeviceId(context));
        // operatorCode must be non-null. For example, "OP 7" with device id D1 gives
        // params=D1§OP+7.
        url += "\u00a7" + URLEncoder.encode(operatorCode);
        url += "&tipo=xml";
        // Logs the URL with a timestamp prefix only when chklog is on.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - NoteRequest: " + command + "_" + url);
        }
        return new NoteRequest(url, listener, errorListener);
    }
}
