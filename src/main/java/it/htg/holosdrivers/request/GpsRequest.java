/*
 * Turns an Android Location into a GET string request to shwl.aspx that uses the configured plmgps
 * command. params holds the device id followed by nine U+00A7-separated fields: latitude,
 * longitude, build-time timestamp, speed, accuracy, speid, operatore, altitude and sInizFineCons.
 * buildRequest returns null instead of a request when no location is given. The constructor logs
 * the URL and passes it to StringRequest.
 */
package it.htg.holosdrivers.request;

import android.content.Context;
import android.location.Location;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class GpsRequest extends StringRequest {

    private static final String TAG = GpsRequest.class.getSimpleName();

    public GpsRequest(final String url, final Response.Listener<String> listener,
                      final Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static GpsRequest buildRequest(final Context context,
                                          final String _WS,
                                          final Location location,
                                          final String speid,
                                          final String operatore,
                                          final String sInizFineCons,
                                          final Response.Listener<String> listener,
                                          final Response.ErrorListener errorListener) {
        // Callers must check for a null result before queuing it, because a missing location
        // yields no request.
        if (location != null) {
            final SettingsManager manager = SettingsManager.getInstance(context);
            final String database = manager.getDb();
            final String plmgps = manager.getPlmgps();

            String url = String.format(_WS + "/shwl.aspx?database=%s&command=%s", database, plmgps);
            url += String.format("&params=%s", Utils.getDeviceId(context));
            // Numbers are appended with Java's default text form. For example, latitude 45 becomes
            // "45.0", and a float speed of 0 becomes "0.0".
            url += "\u00a7" + location.getLatitude();
            url += "\u00a7" + location.getLongitude();
            // The timestamp records when the request is built, not the time stored in the
            // Location.
            url += "\u00a7" + Utils.getCurrentTimestamp();
            url += "\u00a7" + location.getSpeed();
            url += "\u00a7" + location.getAccuracy();
            // speid is appended unencoded, while operatore and sInizFineCons are URL-encoded and
            // must be non-null.
            url += "\u00a7" + speid;
            url += "\u00a7" + URLEncoder.encode(operatore);
            url += "\u00a7" + location.getAltitude();
            url += "\u00a7" + URLEncoder.encode(sInizFineCons);
            url += "&tipo=xml";
            // The URL is logged only when chklog is enabled.
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, "GpsRequest: " + plmgps + "-" + Utils.getCurrentTimestamp() + "_" + url);
            }

            return new GpsRequest(url, listener, errorListener);
        } else {
            return null;
        }
    }
}
