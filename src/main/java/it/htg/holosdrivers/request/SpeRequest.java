/*
 * Builds a GET string request to shwl.aspx with the configured database and spe command. The
 * params layout depends on which optional codes are present. The trimmed device id and the
 * trimmed, encoded operator code always come first. Then come either vehicle, km, trailer and
 * version, or the version alone, each joined by U+00A7. The constructor logs the URL and passes it
 * to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class SpeRequest extends StringRequest {

    private static final String TAG = SpeRequest.class.getSimpleName();

    public SpeRequest(final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static SpeRequest buildRequest(final Context context,
                                          final String _WS,
                                          final String operatorCode,
                                          final String vehicleCode,
                                          final String km,
                                          final String rimorchioCode,
                                          final String VersionP,
                                          final Response.Listener<String> listener,
                                          final Response.ErrorListener errorListener) {
        final SettingsManager manager =
                SettingsManager.getInstance(context);
        final String database = manager.getDb();
        final String spe = manager.getSpe();
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database, spe);
        url += String.format("&params=%s", Utils.getDeviceId(context).trim());
        // operatorCode must be non-null because it is trimmed before encoding.
        url += "\u00a7" + URLEncoder.encode(operatorCode.trim());
        // When all three codes are non-null, four fields follow the operator, and VersionP must
        // then be non-null too. For example, V1, 100, R2 and 3 give §OP§V1§100§R2§3.
        if (vehicleCode != null && km != null && rimorchioCode != null) {
            url += "\u00a7" + URLEncoder.encode(vehicleCode);
            url += "\u00a7" + URLEncoder.encode(km);
            url += "\u00a7" + URLEncoder.encode(rimorchioCode);
            url += "\u00a7" + URLEncoder.encode(VersionP);
        }
        // With no vehicle code only VersionP is added, as in §OP§3. If vehicleCode is set but km
        // or rimorchioCode is null, neither branch runs and no version field is sent.
        if (vehicleCode == null) url += "\u00a7" + URLEncoder.encode(VersionP);
        url += "&tipo=xml";

        // The URL is logged with a timestamp prefix only when chklog is enabled.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - SpeRequest: " + spe + "_" + url);
        }
        return new SpeRequest(url, listener, errorListener);
    }
}
