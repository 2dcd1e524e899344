/*
 * Reloads an operator's notes, documents and contacts as a chain of web service calls, and sends
 * work confirmations. Every call goes first to the getWs endpoint and goes to the getWs2 endpoint
 * only after the first one fails. doNoteRequest starts the chain. Each response handler stores its
 * result, notes and contacts in BordereauManager and documents through DocManager, and only then
 * sends the next request, so one reload runs notes, documents and contacts in that order. If both
 * endpoints fail, the chain stops at that step with a toast. doSetWorkRequest saves the
 * confirmation to the local database before calling the service, and doSetWorkResponse deletes
 * that saved record only when the server answers OK.
 */
package it.htg.holosdrivers.manager;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BaseActivity;
import it.htg.holosdrivers.request.ConfermaInitConsRequest;
import it.htg.holosdrivers.request.ContactsRequest;
import it.htg.holosdrivers.request.DocumentsRequest;
import it.htg.holosdrivers.request.NoteRequest;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.response.ContactsResponse;
import it.htg.holosdrivers.response.NoteResponse;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.net.URLEncoder;

/**
 * Singleton that runs the note, documents and contacts reload chain and the work-confirmation
 * call. It extends BaseActivity but is built through its private constructor, not launched, so
 * it has no window of its own.
 */
public class CallSpeManager extends BaseActivity {

    /**
     * Used as the log tag and also as the tag that every request from this class is queued with in
     * NetworkManager.
     */
    private static final String TAG = "CallSpeManager";

    /**
     * Created lazily by the first getInstance call and then reused for the life of the process.
     */
    private static CallSpeManager instance = null;

    /**
     * Static, so the context given to the first getInstance call is the one every method uses
     * afterwards.
     */
    private static Context context;

    private String operatorCode;

    /**
     * Writes the static context field, so it runs only once, through getInstance.
     */
    private CallSpeManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads racing on the first call build only one instance. Later
     * calls ignore their context argument and return the existing instance.
     */
    public static synchronized CallSpeManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallSpeManager(context);
        }
        return instance;
    }

    /**
     * Starts the reload chain for one operator. The operatorCode captured here is passed unchanged
     * through doNoteResponse, doDocumentsRequest and doContactsRequest, so every step of the chain
     * queries the same operator.
     */
    public void doNoteRequest(final String operatorCode) {
        NoteRequest request = NoteRequest.buildRequest(
                context,
                SettingsManager.getInstance(context.getApplicationContext()).getWs(),
                operatorCode,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doNoteResponse(response, operatorCode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DLog.e(TAG, "doNoteRequest onErrorResponse error " + error);

                        // The fallback request is built inside the error listener, so getWs2 is
                        // contacted only after the getWs request has failed, never in parallel
                        // with it.
                        NoteRequest request2 = NoteRequest.buildRequest(
                                context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                operatorCode,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doNoteResponse(response, operatorCode);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        DLog.e(TAG, "doNoteRequest onErrorResponse error " + error);
                                        // Both endpoints have failed, so no documents or contacts
                                        // request follows in this reload.
                                        showSettingsErrorDialog(error);
                                    }
                                });
                        // Same policy as the first attempt: one try with the configured timeout
                        // and no retries, so a fully failed step takes at most about two timeouts.
                        request2.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                                0,
                                (float) 1));
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request2, TAG);


                        // The error dialog is shown only by the Ws2 error listener, once the
                        // fallback has failed too.
                    }
                });
        // DefaultRetryPolicy takes the timeout in milliseconds, the retry count and the backoff
        // multiplier. getTimeoutsock "30000" gives one 30 second attempt with 0 retries, and the
        // multiplier of 1 has no effect without retries. A setting that is not an integer makes
        // parseInt throw before anything is queued.
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                0,
                (float) 1));
        // Queued asynchronously, so this method returns before any response, and the rest of the
        // chain runs from the listeners.
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);

    }

    /**
     * Parses the notes, optionally logs the raw response, stores the note list and then moves the
     * chain on to documents.
     */
    public void doNoteResponse(final String response, final String operatorCode) {

        NoteResponse res = new NoteResponse(response);
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
            Utils.appendLog(context.getApplicationContext(), Utils.getCurrentTimestamp() + " - " + "CallSpeManager RELOAD: risposta doNoteResponse: _" + response);
        }

        // The note list is stored before the documents request is sent, so it is in place even if
        // a later step fails.
        BordereauManager.getInstance(context.getApplicationContext()).setNoteList(res.getNoteList());

        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
            Utils.appendLog(context.getApplicationContext(), Utils.getCurrentTimestamp() + " - " + "CallSpeManager RELOAD: chiamata doDocumentsRequest:");
        }
        // Continues the chain with the same operator code.
        doDocumentsRequest(operatorCode);
    }

    /**
     * Second step of the chain, with the same primary-then-fallback pattern and the same retry
     * policy as doNoteRequest.
     */
    public void doDocumentsRequest(final String operatorCode) {
        DocumentsRequest request = DocumentsRequest.buildRequest(
                context,
                SettingsManager.getInstance(context.getApplicationContext()).getWs(),
                operatorCode,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doDocumentsResponse(response, operatorCode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DLog.e(TAG, "doDocumentsRequest onErrorResponse error " + error);
                        DocumentsRequest request2 = DocumentsRequest.buildRequest(
                                context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                operatorCode,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doDocumentsResponse(response, operatorCode);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        DLog.e(TAG, "doDocumentsRequest onErrorResponse error " + error);
                                        showSettingsErrorDialog(error);
                                    }
                                });
                        request2.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                                0,
                                (float) 1));
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request2, TAG);

                        // The error dialog is shown only by the Ws2 error listener, once the
                        // fallback has failed too.
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                0,
                (float) 1));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Logging and document download sit inside one try block. Any exception is printed and
     * swallowed, so the contacts request is still sent when the document response cannot be
     * handled.
     */
    public void doDocumentsResponse(final String response, final String operatorCode) {
        try {

            if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
                Utils.appendLog(context.getApplicationContext(), Utils.getCurrentTimestamp() + " - " + "CallSpeManager RELOAD: risposta doDocumentsResponse: _" + response);
            }

            DocManager.getInstance(context.getApplicationContext()).downloadFolderFile(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
            Utils.appendLog(context.getApplicationContext(), Utils.getCurrentTimestamp() + " - " + "CallSpeManager RELOAD: chiamata doContactsRequest");
        }
        // Runs after the try/catch, so it does not depend on the document download succeeding.
        doContactsRequest(operatorCode);
    }

    /**
     * Last request of the chain. It uses the same Ws then Ws2 fallback, and a toast appears only
     * when both endpoints fail.
     */
    public void doContactsRequest(final String operatorCode) {
        ContactsRequest request = ContactsRequest.buildRequest(
                context,
                SettingsManager.getInstance(context.getApplicationContext()).getWs(),
                operatorCode,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doContactsResponse(response, operatorCode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DLog.e(TAG, "doContactsRequest onErrorResponse error " + error);
                        ContactsRequest request2 = ContactsRequest.buildRequest(
                                context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                operatorCode,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doContactsResponse(response, operatorCode);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        DLog.e(TAG, "doContactsRequest onErrorResponse error " + error);
                                        showSettingsErrorDialog(error);
                                    }
                                });
                        request2.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                                0,
                                (float) 1));
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request2, TAG);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                0,
                (float) 1));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * End of the chain: the contacts list is stored and no further request is sent.
     */
    public void doContactsResponse(final String response, final String operatorCode) {

        ContactsResponse res = new ContactsResponse(response);
        if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {
            Utils.appendLog(context.getApplicationContext(), Utils.getCurrentTimestamp() + " - " + "CallSpeManager RELOAD: risposta doContactsResponse: _" + response);
        }

        BordereauManager.getInstance(context.getApplicationContext()).setContactsList(res.getContactsList());

    }

    /**
     * The record is saved before the request is queued. Because the response arrives
     * asynchronously and doSetWorkResponse deletes the saved row on an OK answer, saving first
     * guarantees the row exists by the time that delete runs.
     */
    public void doSetWorkRequest(final String speid, final String initfinecons, final String data_ora, final double latitude, final double longitudine) {

        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - " + "CallSpeManager: salvataggio record su db per fare successivamente chiamata diretta  in caso di palmare è online. In caso di palmare offline o con backup server, il record rimane sul db: "
                    + " speid = " + speid
                    + ", initfinecons = " + initfinecons
                    + ", data_ora = " + data_ora
            );
        }

        // 1) Salvo record a db:
        SetWorkManager.getInstance(getApplication()).saveSetWork(
                speid,
                data_ora,
                initfinecons,
                latitude,
                longitudine,
                "true");

        // 2) faccio direttamente la chiamata a WS:
        ConfermaInitConsRequest request = ConfermaInitConsRequest.buildRequest(context,
                SettingsManager.getInstance(context.getApplicationContext()).getWs(),
                speid,
                initfinecons,
                data_ora,
                latitude,
                longitudine,

                new Response.Listener<String>() {
                    // Answer from the primary endpoint. From here on the handling is the same as
                    // for a Ws2 answer.
                    @Override
                    public void onResponse(final String response) {

                        // dopo aver avuto la risposta dal server:
                        if (SettingsManager.getInstance(context).isChklog()) {
                            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - " + "CallSpeManager: chiamata diretta doSetWorkRequest a WS: " + speid + "_" + initfinecons);
                        }
                        // Hands over speid and initfinecons so the response handler can find the
                        // saved record by the same pair.
                        doSetWorkResponse(response, speid, initfinecons);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Se fallisce la chiamata a WS prova con chiamata a WS2.

                        ConfermaInitConsRequest request = ConfermaInitConsRequest.buildRequest(context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                speid,
                                initfinecons,
                                data_ora,
                                latitude,
                                longitudine,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {

                                        // dopo aver avuto la risposta dal server:
                                        if (SettingsManager.getInstance(context).isChklog()) {
                                            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - " + "CallSpeManager: chiamata diretta doSetWorkRequest a WS2: " + speid + "_" + initfinecons);
                                        }
                                        doSetWorkResponse(response, speid, initfinecons);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Both endpoints failed. Nothing is deleted, so the record
                                        // saved at the start stays in the local database.
                                        DLog.e(TAG, "doSetWorkRequest onErrorResponse error " + error);
                                        // se fallisce anche con WS2 scrive il KO nel log
                                        if (SettingsManager.getInstance(context).isChklog()) {
                                            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - " + "CallSpeManager: chiamata diretta: risposta KO doSetWorkRequest " + speid + "_" + initfinecons + ", ERRORE: " + error);
                                        }
                                    }
                                });
                        // The fallback also gets a single attempt with the configured timeout.
                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                                0,
                                (float) 1));
                        // Logs the primary endpoint's error before the fallback is queued.
                        DLog.e(TAG, "doSetWorkRequest onErrorResponse error " + error);
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()), 0, (float) 1));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Parses the generic response and dismisses the dialog inherited from BaseActivity if it is
     * showing. Only an OK answer removes the saved record; any other answer just logs, leaving the
     * record in place.
     */
    public void doSetWorkResponse(final String response, final String speid, final String initfinecons) {

        BaseResponseRelease base = new BaseResponseRelease(response);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (base.isOk()) {

            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - " + "CallSpeManager chiamata diretta: risposta OK SetWorkResponse " + speid + "_" + initfinecons);
            }

            // Deletes the stored rows matching this speid and initfinecons pair and returns how
            // many went. The count is 0 if no such row exists.
            int numrowdelete = ThreadSetWork.delete(context, speid, initfinecons);
            if (SettingsManager.getInstance(context).isChklog()) {
                // URLEncoder.encode is applied only to the logged text, not to the delete
                // arguments.
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - " + "CallSpeManager cancellazione OK SetWorkResponse " + speid + "_" + URLEncoder.encode(initfinecons) + ", n record cancellati = " + numrowdelete);
            }
        }
        else if (!base.isOk()) {

            // A KO answer deletes nothing, so the saved record remains in the database.
            if (SettingsManager.getInstance(context).isChklog()) {
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - " + "CallSpeManager chiamata diretta: risposta KO  SetWorkResponse " + speid + "_" + initfinecons);
            }


        }
    }

    /**
     * This manager is never attached as an activity, so it has no window for a dialog: the network
     * or the server error message is shown as a toast instead.
     */
    private void showSettingsErrorDialog(VolleyError error) {
        // isNetworkProblem chooses between the network error message and the server error message.
        // The toast is shown on the static context.
        Toast.makeText(context,
                NetworkManager.isNetworkProblem(error) ? R.string.login_network_error : R.string.login_server_error,
                Toast.LENGTH_LONG).show();
    }

    /**
     * BaseActivity callbacks overridden with empty bodies, so these events have no effect on this
     * manager.
     */
    @Override
    protected void onMessagesReceived() {

    }

    @Override
    protected void onSpeReceived() {

    }

    @Override
    protected void onTassativeReceived() {

    }

    @Override
    protected void onImageReceived() {

    }

    @Override
    protected void onFotoScanReceived() {

    }

    @Override
    protected void permissionsKO(int requestCode) {

    }

    @Override
    protected void permissionsOK(int requestCode) {

    }
}
