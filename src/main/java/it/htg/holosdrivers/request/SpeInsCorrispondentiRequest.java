/*
 * Builds a GET string request to shwl.aspx with the configured database and the
 * wsinsbrdcorrispondente command. params carries the trimmed device id, then operatore, barcodespe
 * and conferma. Each of those three is URL-encoded and joined by U+00A7. The constructor logs the
 * URL and passes it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class SpeInsCorrispondentiRequest extends StringRequest {

    private static final String TAG = SpeInsCorrispondentiRequest.class.getSimpleName();

    public SpeInsCorrispondentiRequest(final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static SpeInsCorrispondentiRequest buildRequest(final Context context,
                                                           final String _WS,
                                                           final String operatore,
                                                           final String barcodespe,
                                                           final String conferma,
                                                           final Response.Listener<String> listener,
                                                           final Response.ErrorListener errorListener) {
        final SettingsManager manager = SettingsManager.getInstance(context);
        final String database = manager.getDb();

        // The command name is read from settings on every build, so a changed setting applies to
        // the next request.
        final String wsinsbrdcorrispondente = manager.getWsinsbrdcorrispondente();
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, wsinsbrdcorrispondente);

        // The device id is trimmed so that surrounding whitespace does not reach the first params
        // field.
        url += String.format("&params=%s", Utils.getDeviceId(context).trim());

        // All three values are encoded unconditionally and must be non-null. For example,
        // barcodespe "12 34" arrives as "12+34".
        url += "\u00a7" + URLEncoder.encode(operatore);
        url += "\u00a7" + URLEncoder.encode(barcodespe);
        url += "\u00a7" + URLEncoder.encode(conferma);
        url += "&tipo=xml";
        // The URL is written to the app log only when chklog is on.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, "SpeInsCorrispondentiRequest: " + wsinsbrdcorrispondente + " " + Utils.getCurrentTimestamp() + "_" + url);
        }

        return new SpeInsCorrispondentiRequest(url, listener, errorListener);

    }

}
