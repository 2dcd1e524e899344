/*
 * Builds a GET string request to shwl.aspx whose command name arrives URL-encoded from the caller
 * and is decoded before use. params carries the device id, then collo, status and idSpe, joined by
 * U+00A7 and not encoded. The constructor logs the URL and passes it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PackagesRequest extends StringRequest {

    private static final String TAG = PackagesRequest.class.getSimpleName();
    private Spe spe;

    public PackagesRequest(final String url, final Response.Listener<String> listener,
                           final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static PackagesRequest buildRequest(final Context context,
                                               final String _WS,
                                               final String collo,
                                               final String status,
                                               final String idSpe,
                                               final String showDaChiamare,
                                               final Response.Listener<String> listener,
                                               final Response.ErrorListener errorListener) {
        final SettingsManager settingsManager = SettingsManager.getInstance(context);
        final String database = settingsManager.getDb();
        // Starts empty so that, if decoding fails, the URL still builds, with an empty command=
        // value.
        String showname = "";
        try {
            // Reverses URL encoding, so "A%2EB" becomes "A.B" and '+' becomes a space. A null
            // showDaChiamare is not caught by this handler, which covers only
            // UnsupportedEncodingException.
            showname = URLDecoder.decode(showDaChiamare, "UTF8");
        } catch (UnsupportedEncodingException e) {
            // The exception is not rethrown, so execution continues with showname still empty.
            e.toString();
        }
        // The decoded command is inserted as a format argument next to the configured database.
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, showname);
        url += String.format("&params=%s", Utils.getDeviceId(context));
        // collo, status and idSpe are appended as given; a null value becomes the text "null".
        url += "\u00a7" + collo;
        url += "\u00a7" + status;
        url += "\u00a7" + idSpe;

        url += "&tipo=xml";
        // The URL is written to the app log only when chklog is enabled.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, "Chiamata per tentativo inserimento colli: " + showname + "_" + Utils.getCurrentTimestamp() + "_" + url);
        }
        return new PackagesRequest(url, listener, errorListener);
    }
}
