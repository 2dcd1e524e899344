/*
 * Builds a GET request to the shwl.aspx endpoint, with database and command read from
 * SettingsManager. The params value carries the device id, user id, two extra values and the
 * password, split by section signs. When logging is enabled in settings, a copy of the URL with
 * the password masked is appended to the log before the request is created. The response arrives
 * as a string through the given listeners.
 */
package it.htg.holosdrivers.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

public class MtrRifRequest extends StringRequest {

    private static final String TAG = MtrRifRequest.class.getSimpleName();

    public MtrRifRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        DLog.i(TAG, "url " + url);
    }

    public static MtrRifRequest buildRequest(Context context, String url, String userId, String password,
                                             String omr1, String omr2,
                                             Response.Listener<String> listener, Response.ErrorListener errorListener) {

        SettingsManager manager = SettingsManager.getInstance(context);
        String db = manager.getDb();
        String mtrrif = manager.getMtrrif();

        /*
         * Build sequence
         */
        String params = String.format(url + "/shwl.aspx?database=%s&command=%s", db, mtrrif);
        params += String.format("&params=%s", Utils.getDeviceId(context)) + "\u00a7";
        params += Uri.encode(userId) + "\u00a7" + omr1 + "\u00a7" + omr2 + "\u00a7";
        // The log copy is taken before the password is added, so it ends with asterisks in its
        // place followed by the same tipo suffix.
        String logParams = params + "****" + "&tipo=xml";
        params += Uri.encode(password);
        params += "&tipo=xml";

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, "PmtRequest: " + mtrrif + "_" + Utils.getCurrentTimestamp() + "_" + logParams);
        }

        return new MtrRifRequest(params, listener, errorListener);
    }
}
