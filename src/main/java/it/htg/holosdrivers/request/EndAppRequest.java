/*
 * Builds a Volley GET string request whose URL targets shwl.aspx under the caller's web-service
 * base, with the database and command read from SettingsManager. The params value is the device id
 * followed by three caller values, each joined by the U+00A7 separator. buildRequest assembles the
 * URL and optionally writes it to the app log. The constructor only logs the URL and passes it to
 * StringRequest, whose listener receives the raw response text.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

public class EndAppRequest extends StringRequest {

    private static final String TAG = EndAppRequest.class.getSimpleName();

    /**
     * Always issues a GET to the ready-made URL; it adds no headers or body.
     */
    public EndAppRequest(final String url, final Response.Listener<String> listener,
                         final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static EndAppRequest buildRequest(final Context context, final String _WS,
                                             final String kilometraggio, final String quantitaCarburante,
                                             final String costoCarburante,
                                             final Response.Listener<String> listener,
                                             final Response.ErrorListener errorListener) {
        final SettingsManager manager =
                SettingsManager.getInstance(context);
        final String database = manager.getDb();
        final String EndApp = manager.getEndapp();
        // _WS becomes part of the format pattern, so it must contain no % character; database and
        // command are inserted as arguments.
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database,
                EndApp);
        url += String.format("&params=%s", Utils.getDeviceId(context));
        // Values are appended as given, not URL-encoded, in the order kilometraggio,
        // quantitaCarburante, costoCarburante; a null value becomes the text "null".
        url += "\u00a7" + kilometraggio;
        url += "\u00a7" + quantitaCarburante;
        url += "\u00a7" + costoCarburante;
        // Closes the params value so that tipo=xml travels as its own query parameter.
        url += "&tipo=xml";
        // The full URL goes to the persistent log only when chklog is enabled.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context,
                    "Chiamata per tentativo inserimento end app: " + EndApp +
                            "-" + Utils.getCurrentTimestamp() + "_" + url);
        }
        return new EndAppRequest(url, listener, errorListener);
    }
}
