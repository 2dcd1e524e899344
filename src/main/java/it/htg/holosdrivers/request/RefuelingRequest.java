/*
 * Builds a GET string request to shwl.aspx that sends refuelling data using the configured
 * database and the mtrrif command. params holds the device id, then the vehicle code, fuel, cost
 * and km, joined by U+00A7. The constructor logs the URL and passes it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class RefuelingRequest extends StringRequest {

    private static final String TAG = RefuelingRequest.class.getSimpleName();

    public RefuelingRequest(final String url, final Response.Listener<String> listener,
                            final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static RefuelingRequest buildRequest(final Context context,
                                                final String _WS,
                                                final String vehiculeCode,
                                                final String km,
                                                final String fuel,
                                                final String cost,
                                                final Response.Listener<String> listener,
                                                final Response.ErrorListener errorListener) {
        final SettingsManager manager =
                SettingsManager.getInstance(context);
        final String database = manager.getDb();
        final String mtrrif = manager.getMtrrif();
        String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database,
                mtrrif);
        url += String.format("&params=%s", Utils.getDeviceId(context));
        // vehiculeCode is appended unencoded; fuel, cost and km are encoded and must be non-null.
        url += "\u00a7" + vehiculeCode;
        // The URL order is fuel, cost, km, which differs from the argument order km, fuel, cost.
        // For example, km "1000", fuel "50", cost "80" and vehicle V1 give
        // params=<id>§V1§50§80§1000. Reordering these lines changes which value the server reads
        // in each position.
        url += "\u00a7" + URLEncoder.encode(fuel);
        url += "\u00a7" + URLEncoder.encode(cost);
        url += "\u00a7" + URLEncoder.encode(km);
        url += "&tipo=xml";
        // The URL is logged only when chklog is enabled.
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context,
                    "Chiamata per tentativo inserimento carburante: " + mtrrif +
                            "_" + Utils.getCurrentTimestamp() + "_" + url);
        }
        return new RefuelingRequest(url, listener, errorListener);
    }
}
