/*
 * Builds the GET request that reports the start or end of work on a shipment to shwl.aspx. It
 * sends the shipment code, the start/end value, a time and coordinates as §-separated fields after
 * the device id. One overload takes an Android Location and can return null; the other takes
 * explicit latitude, longitude and time and always builds a request. Both overloads produce the
 * same five-field layout, so the server receives the same shape of data either way.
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

public class ConfermaInitConsRequest extends StringRequest {

    private static final String TAG = ConfermaInitConsRequest.class.getSimpleName();

    public ConfermaInitConsRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    /**
     * Returns null instead of a request when currentLocation is null, so callers must check the
     * result before adding it to a Volley queue.
     */
    public static ConfermaInitConsRequest buildRequest(final Context context, String _WS, String codice_spe, String sInizFineCons, String data_ora, Location currentLocation, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        if (currentLocation != null) {
            SettingsManager settingsManager = SettingsManager.getInstance(context);
            String database = settingsManager.getDb();
            String command = settingsManager.getWsinifinecons();

            String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                    database,
                    command);

            String params = String.format("&params=%s", Utils.getDeviceId(context));

            // This overload sends the current time instead of data_ora
            String paramSpedizione = codice_spe +
                    "§" + URLEncoder.encode(sInizFineCons) +
                    "§" + Utils.getCurrentTimestamp() +
                    "§" + currentLocation.getLatitude() +
                    "§" + currentLocation.getLongitude();

            // Only sInizFineCons is URL-encoded; the timestamp and coordinates go in as plain
            // text. For example, code S1, value I, latitude 45.5 and longitude 9.2 give
            // &params=D1§S1§I§<now>§45.5§9.2.
            params += "§" + paramSpedizione + "";

            String url = webservice + params;
            url += "&tipo=xml";

            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, "ConfermaInitConsRequest: " + command + "-" + Utils.getCurrentTimestamp() + "_" + url);
            }
            return new ConfermaInitConsRequest(url, listener, errorListener);
        } else return null;
    }


    /**
     * Unlike the Location overload, this one never returns null. It sends data_ora exactly as
     * given, without encoding, in the third field where the other overload puts the current
     * timestamp.
     */
    public static ConfermaInitConsRequest buildRequest(Context context, String _WS, String codice_spe,
                                                       String sInizFineCons,
                                                       String data_ora,
                                                       double latitudine,
                                                       double longitudine,
                                                       Response.Listener<String> listener,
                                                       Response.ErrorListener errorListener) {

        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String database = settingsManager.getDb();
        String command = settingsManager.getWsinifinecons();

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", Utils.getDeviceId(context));

        String paramSpedizione = codice_spe +
                "§" + URLEncoder.encode(sInizFineCons) +
                "§" + data_ora +
                "§" + latitudine +
                "§" + longitudine;

        params += "§" + paramSpedizione + "";

        String url = webservice + params;
        url += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - ConfermaInitConsRequest: Chiamata per tentativo inserimento inizio/fine lavoro spedizione: " + command + "_" + url);
        }
        return new ConfermaInitConsRequest(url, listener, errorListener);
    }

}
