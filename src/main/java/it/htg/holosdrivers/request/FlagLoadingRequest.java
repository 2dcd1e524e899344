/*
 * Builds a GET string request to shwl.aspx that sends a loading flag and notes, using the
 * configured database and the scrivinotacarico command from SettingsManager. params carries the
 * trimmed device id, then speid, specaricata, nota and an optional extra note. Each value is
 * URL-encoded and joined by U+00A7. The constructor logs the URL and hands it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class FlagLoadingRequest extends StringRequest {

    private static final String TAG = FlagLoadingRequest.class.getSimpleName();

    public FlagLoadingRequest(final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static FlagLoadingRequest buildRequest(final Context context,
                                                  final String _WS,
                                                  final String speid,
                                                  final String specaricata,
                                                  final String nota,
                                                  final String notaaggiuntiva,
                                                  final Response.Listener<String> listener,
                                                  final Response.ErrorListener errorListener) {
        final SettingsManager manager = SettingsManager.getInstance(context);
        final String database = manager.getDb();
        final String scrivinotacarico = manager.getScrivinotacarico();
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, scrivinotacarico);

        // The device id is trimmed here, so stray whitespace never reaches the server inside
        // params.
        url += String.format("&params=%s", Utils.getDeviceId(context).trim());

        // The three fixed fields are encoded unconditionally and so must be non-null; encoding
        // turns a space into '+', for example "nota uno" becomes "nota+uno".
        url += "\u00a7" + URLEncoder.encode(speid);
        url += "\u00a7" + URLEncoder.encode(specaricata);
        url += "\u00a7" + URLEncoder.encode(nota);
        // A null or blank extra note adds no separator at all, so the server sees three fields
        // after the id instead of four. Only the emptiness test uses trim; a non-blank value is
        // encoded with its surrounding spaces intact.
        if (notaaggiuntiva != null && !notaaggiuntiva.trim().isEmpty())
            url += "\u00a7" + URLEncoder.encode(notaaggiuntiva);

        url += "&tipo=xml";
        // Writes the assembled URL to the app log with a timestamp prefix only when chklog is on.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - FlagLoadingRequest: chiamata per tentativo inserimento flag carico: " + scrivinotacarico + "_" + url);
        }
        return new FlagLoadingRequest(url, listener, errorListener);
    }

}
