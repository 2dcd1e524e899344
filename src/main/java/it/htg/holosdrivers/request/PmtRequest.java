/*
 * Builds a GET string request to shwl.aspx using the configured database and the pmtchk command
 * from SettingsManager. params is the device id followed by MtrCode, MTR, codeOpe and codeTarga.
 * Each of those four values is URL-encoded and joined by U+00A7. The constructor logs the URL and
 * passes it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class PmtRequest extends StringRequest {

    private static final String TAG = PmtRequest.class.getSimpleName();

    public PmtRequest(final String url, final Response.Listener<String> listener,
                       final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static PmtRequest buildRequest(final Context context,

                                          final  String _WS,
                                          final String MtrCode,
                                          final String MTR,
                                          final String codeOpe,
                                          final String codeTarga ,
                                          final Response.Listener<String> listener,
                                          final Response.ErrorListener errorListener) {
        final SettingsManager settingsManager = SettingsManager.getInstance(context);

        final String database = settingsManager.getDb();
        // The command name comes from settings, so changing the stored pmtchk value redirects
        // every request built here.
        final String pmtchk = settingsManager.getPmtchk();
                String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, pmtchk);
        // The device id is used untrimmed as the first params field.
        url += String.format("&params=%s", Utils.getDeviceId(context));

        // All four values are always encoded and must be non-null. For example, codeTarga "AB 123"
        // is sent as "AB+123".
        url += "\u00a7" + URLEncoder.encode(MtrCode);
        url += "\u00a7" + URLEncoder.encode(MTR);
        url += "\u00a7" + URLEncoder.encode(codeOpe);
        url += "\u00a7" + URLEncoder.encode(codeTarga);
        url += "&tipo=xml";
        // The URL is logged only when chklog is on.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, "PmtRequest: " + pmtchk + "_" + Utils.getCurrentTimestamp() + "_" + url);
        }
        return new PmtRequest(url, listener, errorListener);
    }
}
