/*
 * Builds the same plmgps GET request to shwl.aspx as the Location-based GPS builder, but from
 * explicit values supplied by the caller. Those values include the device id and timestamp. This
 * lets a position be sent without a Location object and with a timestamp other than the current
 * one. The field order matches the Location-based builder, so the server receives the same
 * ten-field params layout. The constructor logs the URL and passes it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class GpsRequestRecovery extends StringRequest {

    private static final String TAG = GpsRequestRecovery.class.getSimpleName();

    public GpsRequestRecovery(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static GpsRequestRecovery buildRequest(final Context context, final String _WS, final String deviceId,
                                                  final double latitude, final double longitude, final String timestamp,
                                                  final float speed, final float accuracy, final String speid,
                                                  final String operatore, final double altitude,
                                                  final String sInizFineCons,
                                                  final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        final SettingsManager manager = SettingsManager.getInstance(context);
        final String database = manager.getDb();
        final String plmgps = manager.getPlmgps();
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, plmgps);
        // The whole params value is built by concatenation and then inserted as a format argument,
        // so a % inside the values is passed through literally. For example, deviceId "A1",
        // latitude 45.1 and longitude 9.2 start the value as A1§45.1§9.2§. Only operatore and
        // sInizFineCons are URL-encoded, and those two must be non-null.
        url += String.format("&params=%s",
                deviceId +
                        "\u00a7" + latitude +
                        "\u00a7" + longitude +
                        "\u00a7" + timestamp +
                        "\u00a7" + speed +
                        "\u00a7" + accuracy +
                        "\u00a7" + speid +
                        "\u00a7" + URLEncoder.encode(operatore) +
                        "\u00a7" + altitude +
                        "\u00a7" + URLEncoder.encode(sInizFineCons));
        // tipo=xml follows the complete params value as a separate query parameter.
        url += "&tipo=xml";
        // The URL is logged with a timestamp prefix only when chklog is on.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - GpsRequestRecovery: Chiamata per tentativo inserimento gps: " + plmgps + "_" + url);
        }
        return new GpsRequestRecovery(url, listener, errorListener);
    }
}
