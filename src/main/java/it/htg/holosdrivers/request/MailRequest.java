/*
 * Builds a GET string request to shwl.aspx that sends a program name, a note and an imei value
 * after the device id. Each value is URL-encoded and joined by U+00A7. The database and command
 * are fixed in the code rather than read from settings. SettingsManager is consulted only for the
 * logging switch. The constructor logs the URL and passes it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class MailRequest extends StringRequest {

    private static final String TAG = MailRequest.class.getName();

    public MailRequest(final String url, final Response.Listener<String> listener,
                       final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static MailRequest buildRequest(final Context context,

                                           final  String _WS,
                                           final String program,
                                           final String note,
                                           final String imei,
                                           final Response.Listener<String> listener,
                                           final Response.ErrorListener errorListener) {
        final SettingsManager settingsManager = SettingsManager.getInstance(context);

        // Because these two values are literals, this call reaches the same database and command
        // regardless of what SettingsManager holds.
        String database="HTG";
        String command="@PLM.CFG.INZ.J01";

        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, command);
        // The imei argument is sent as its own field after program and note, separately from the
        // device id that opens params.
        url += String.format("&params=%s", Utils.getDeviceId(context));

        // program, note and imei are all encoded, so each must be non-null, and spaces arrive as
        // '+'.
        url += "\u00a7" + URLEncoder.encode(program);
        url += "\u00a7" + URLEncoder.encode(note);
        url += "\u00a7" + URLEncoder.encode(imei);

        url += "&tipo=xml";
        // The URL is logged only when chklog is enabled.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, "MailRequest: " + command + "_" + Utils.getCurrentTimestamp() + "_" + url);
        }
        return new MailRequest(url, listener, errorListener);
    }
}
