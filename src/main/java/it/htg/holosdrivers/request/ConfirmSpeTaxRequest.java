/*
 * Builds the GET request that submits a new time for a shipment to shwl.aspx for two kinds of
 * operation. A tipo_operazione of TAX is logged as a tassativa entry, and any other value is
 * logged as PRE CALL. The fields are shipment id, new time, pressed button, an optional phone
 * number and the operation type, §-separated after the device id. Both kinds share the same
 * command and URL layout; only the log text differs.
 */
package it.htg.holosdrivers.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

public class ConfirmSpeTaxRequest extends StringRequest {

    private static final String TAG = ConfirmSpeTaxRequest.class.getSimpleName();

    public ConfirmSpeTaxRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        DLog.i(TAG, "url " + url);
    }

    public static ConfirmSpeTaxRequest buildRequest(Context context, String _WS,
                                                    String speditionId,
                                                    String nuovo_Orario,
                                                    String pulsante_Premuto,
                                                    String telefono,
                                                    String tipo_operazione,
                                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {

        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String database = settingsManager.getDb();
        String command = settingsManager.getWsconftass();

        String webservice = String.format(_WS + "/shwl.aspx?database=%s&command=%s",
                database,
                command);

        String params = String.format("&params=%s", Utils.getDeviceId(context));

        String paramSpedizione = speditionId + "§" + nuovo_Orario + "§" + URLEncoder.encode(pulsante_Premuto);

        // A null or blank phone number leaves its field out, so tipo_operazione moves from the
        // fifth to the fourth position. For example, id 7, time 10:30, button OK, no phone and TAX
        // give 7§10:30§OK§TAX.
        if (telefono != null && !telefono.trim().isEmpty()) paramSpedizione = paramSpedizione + "§" + URLEncoder.encode(telefono);

        paramSpedizione = paramSpedizione + "§" + URLEncoder.encode(tipo_operazione);

        params += "§" + paramSpedizione;

        String url = webservice + params;
        url += "&tipo=xml";

        // The comparison ignores case, so tax or Tax also take the tassativa log branch.
        if (tipo_operazione.equalsIgnoreCase("TAX")) {
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context,
                        Utils.getCurrentTimestamp() + " - ConfirmSpeTaxRequest: Chiamata per tentativo inserimento tassativa: " + command + "_" + url);
            }
        } else {
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context,
                        Utils.getCurrentTimestamp() + " - ConfirmSpeTaxRequest: Chiamata per tentativo inserimento PRE CALL: " + command + "_" + url);
            }
        }
        return new ConfirmSpeTaxRequest(url, listener, errorListener);
    }

}
