/*
 * Lets an operator acting as the corrispondente look up a shipment code and then assign it. The
 * code can be typed, read through a camera scan intent, or read by the Honeywell hardware scanner.
 * A code first goes to doSpeInsCorrispondentiRequest with the "no" confirm string, and a valid
 * reply reveals the assign button, which resends the code with the "si" string. The assign reply
 * reveals the finish button, which either returns to LoginActivity or loads the bordereau through
 * doSpeRequest. doSpeRequest stores the loaded list in BordereauManager, broadcasts
 * ACTION_SPE_AVAILABLE and closes the screen. Each network call tries the ws address first and
 * falls back to ws2 only after an error.
 */
package it.htg.holosdrivers.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;

import it.htg.holosdrivers.Constants;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.CallSpeManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.SpeIns;
import it.htg.holosdrivers.request.SpeInsCorrispondentiRequest;
import it.htg.holosdrivers.request.SpeRequest;
import it.htg.holosdrivers.response.SpeInsCorrispondentiResponse;
import it.htg.holosdrivers.response.SpeResponse;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

/**
 * Activity per l'inserimento delle spedizioni ai corrispondenti
 *
 */
public class InsSpeCorrispondentiActivity extends BaseActivity implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
    /** Tag per i log */
    private static final String TAG = InsSpeCorrispondentiActivity.class.getSimpleName();
    /** Stringa per recuperare il nome dell'activity */
    private static final String ACTIVITY = "activity";
    /** Azione legata alla notifica relativa alla presenza di una spedizione */
    public static final String ACTION_SPE_AVAILABLE = "ActionSpeAvailable";
    /** Text edit per la visualizzazione del codice spedizione */
    private EditText speInsCodeCorrispondenti;
    /** String con il nome di activity */
    private String activity_name;
    /** Localbroadcast per la comunicazione con altri componenti dell'applicativo */
    private LocalBroadcastManager localBroadcastManager;
    /** Bottone per l'assegnazione di spedizioni da corrispondenti */
    private Button BtnAssegnaCorrispondenti;
    /** Bottone per il caricamento bordereau per i corrispondenti */
    private Button BtnFineInserimentoCorrispondenti;
    /** Progressdialog per il caricamento */
    private ProgressDialog progressDialog;
    /** Risorse dell'applicativo */
    private Resources res;

    /**
     * Metodo che gestisce l'activity nella sua interezza
     *
     * @param savedInstanceState Dati dell'activity passati
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls the BaseActivity setup first, because later code uses the dialog, gpsHandler and
        // settingsLog fields inherited from it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ins_spe_corrispondenti);

        res = getResources();

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // An empty activity extra marks the screen as opened directly, and that changes what the
        // finish button and the back key do.
        activity_name = getIntent().getStringExtra(ACTIVITY);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.bordereau_loading));
        progressDialog.setIndeterminate(false);
        // The progress dialog cannot be cancelled by the user, so it stays up until a response
        // handler or showSettingsErrorDialog dismisses it.
        progressDialog.setCancelable(false);

        speInsCodeCorrispondenti = findViewById(R.id.speInsCodeCorrispondenti);

        speInsCodeCorrispondenti.selectAll();

        Button speInsBarcodeCorrispondenti = findViewById(R.id.speInsBarcodeCorrispondenti);

        // The camera scan result does not come back to this listener; it arrives in
        // onActivityResult, which parses it and sends the lookup.
        speInsBarcodeCorrispondenti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                new Thread(new Runnable() {
                    public void run() {
                        IntentIntegrator integrator = new IntentIntegrator(InsSpeCorrispondentiActivity.this);
                        // Limits the scan to one-dimensional barcode formats.
                        integrator.initiateScan(IntentIntegrator.ONE_D_CODE_TYPES);
                    }
                }).start();
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        speInsCodeCorrispondenti.addTextChangedListener(textWatcher);

        // Pressing Done on the keyboard is the only way a typed or hardware-scanned code is sent;
        // filling the field alone sends nothing.
        speInsCodeCorrispondenti.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field is ignored, and so is every IME action other than DONE.
                if(speInsCodeCorrispondenti.getText().length() > 0) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), "Scrittura a mano della spedizione: " + Utils.getCurrentTimestamp() + "_" + speInsCodeCorrispondenti.getText().toString().toUpperCase().trim());
                        }
                        progressDialog.show();
                        // Writes the trimmed upper-case form back into the field, so the field
                        // shows exactly the code that is sent, and the assign button later reads
                        // it in that form.
                        speInsCodeCorrispondenti.setText(speInsCodeCorrispondenti.getText().toString().trim().toUpperCase());
                        doSpeInsCorrispondentiRequest(speInsCodeCorrispondenti.getText().toString().toUpperCase().trim(), res.getString(R.string.str_no));
                    }
                }
                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // of the action still runs.
                return false;
            }
        });

        BtnAssegnaCorrispondenti = findViewById(R.id.BtnAssegnaCorrispondenti);

        // Stays hidden until a lookup reply accepts the shipment; doSpeInsCorrispondentiResponse
        // controls its visibility after that.
        BtnAssegnaCorrispondenti.setVisibility(View.GONE);

        BtnAssegnaCorrispondenti.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - Cliccato assegnazione della spedizione: " + speInsCodeCorrispondenti.getText().toString().toUpperCase().trim());
                }

                progressDialog.show();
                // Sends the field content trimmed but without upper-casing it; after a typed entry
                // the field already holds upper case because of the DONE step.
                String speCode = speInsCodeCorrispondenti.getText().toString().trim();
                // Sends the same code a second time, now with the "si" confirm string, so the
                // reply is handled as an assignment.
                doSpeInsCorrispondentiRequest(speCode, res.getString(R.string.str_si));
            }
        });

        BtnFineInserimentoCorrispondenti = findViewById(R.id.BtnFineInserimentoCorrispondenti);

        // Becomes visible only after an assignment reply, and while it is visible the back key is
        // blocked by onBackPressed.
        BtnFineInserimentoCorrispondenti.setVisibility(View.GONE);

        BtnFineInserimentoCorrispondenti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - Cliccato fine inserimento: ");
                }

                // When the screen was opened directly, finishing goes to the login screen and the
                // bordereau is not loaded.
                if(activity_name.equalsIgnoreCase("")){
                    Intent intent = new Intent(InsSpeCorrispondentiActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else{
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // The bordereau load shows no progress dialog; its reply or error is reported
                    // through the BaseActivity dialog.
                    doSpeRequest();
                }
            }
        });
    }

    /** Richiesta per il caricamento bordereau */
    private void doSpeRequest(){
        if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(this, "doSpeRequest Corrispondenti: " + Utils.getCurrentTimestamp() + "_" + Utils.getDeviceId(this) + "_" + "doSpeRequest fine inserimento parametro OperatorCode: CORRISPONDENTE");
        }

        // Asks for the bordereau with the corrispondente operator code and the app version,
        // leaving the other three request parameters null.
        SpeRequest speRequest = SpeRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                res.getString(R.string.str_corrispondente),
                null,
                null,
                null,
                getString(R.string.version_number, Utils.VersionName(getApplicationContext())),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        doSpeResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DLog.e(TAG, "doSpeRequest Corrispondenti onErrorResponse error " + error);
                        // Fallback to the ws2 address after the first failure. A failure here is
                        // logged and the error dialog is shown.
                        SpeRequest speRequest = SpeRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                res.getString(R.string.str_corrispondente),
                                null,
                                null,
                                null,
                                getString(R.string.version_number, Utils.VersionName(getApplicationContext())),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        doSpeResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        DLog.e(TAG, "doSpeRequest Corrispondenti onErrorResponse error " + error);
                                        showSettingsErrorDialog(error);
                                    }
                                });

                        // The timeout setting is parsed as milliseconds, so a value that is not a
                        // number throws here. Zero retries and a backoff multiplier of 1 mean each
                        // address gets exactly one attempt. With "30000" a full failure takes
                        // about 30 s on ws plus 30 s on ws2.
                        speRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0,
                                1));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(speRequest, TAG);
                    }
                });
        speRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0,
                1));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(speRequest, TAG);
    }

    /** Risposta per il caricamento bordereau
     * @param response risposta
     */
    @SuppressLint("SetTextI18n")
    private void doSpeResponse(String response){

        // Clears any earlier alert held in the shared BaseActivity dialog field before a new one
        // can be shown.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(this, "doSpeResponse Corrispondenti: " + Utils.getCurrentTimestamp() + "_" + Utils.getDeviceId(this) + "_" + response + "_" + "doSpeResponse fine inserimento parametro OperatorCode: CORRISPONDENTE");
        }

        SpeResponse speResponse = new SpeResponse(response);
        ArrayList<Spe> speList = speResponse.getSpeList();
        // A null list means the reply could not be read, and a transmission error is shown. An
        // empty list falls through both checks, so nothing is shown and the screen stays open.
        if (speList != null) {
            if (!speList.isEmpty()) {
                // Only the first entry decides success or failure; further entries are passed on
                // unchecked.
                if (speList.get(0).isOk()) {
                    // Asks CallSpeManager for the notes of the corrispondente operator before
                    // handing the list over and closing.
                    CallSpeManager.getInstance(getApplicationContext()).doNoteRequest(res.getString(R.string.str_corrispondente));
                    notifySpeAvailable(speList);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.attention);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setCancelable(false);
                    builder.setNeutralButton(R.string.ok, null);
                    // Joins the server error text and the operator code with the
                    // separatore_due_punti format pattern.
                    builder.setMessage(String.format(getString(R.string.separatore_due_punti), speList.get(0).getErrorMessage(), res.getString(R.string.str_corrispondente)));
                    dialog = builder.create();
                    dialog.show();
                }
            }
        } else {
            showMessagesDialogPopup(getString(R.string.loginko_trasmission));
        }
    }

    /** Notifica la presenza di una spedizione
     * @param speList lista di spedizioni
     */
    private void notifySpeAvailable(ArrayList<Spe> speList) {
        DLog.v(TAG, "notifySpeAvailable");
        Intent localIntent = new Intent(InsSpeCorrispondentiActivity.ACTION_SPE_AVAILABLE);
        // Stores the list in BordereauManager before broadcasting, because the broadcast itself
        // carries no data and receivers must read the list from the manager.
        BordereauManager.getInstance(getApplicationContext()).setSpeList(speList);
        localBroadcastManager.sendBroadcast(localIntent);
        // Closes this screen once the list has been handed over.
        finish();
    }

    /** Richiesta inserimento spedizione da corrispondenti
     * @param speInsCode codice spedizione
     * @param confirm conferma di assegnazione
     */
    @SuppressLint("DefaultLocale")
    public void doSpeInsCorrispondentiRequest(String speInsCode, final String confirm) {
        // Sends the shipment code and the confirm string, which is passed on to the response
        // handler so it knows which step the reply belongs to.
        SpeInsCorrispondentiRequest speInsCorrispondentiRequest = SpeInsCorrispondentiRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                res.getString(R.string.str_corrispondente),
                speInsCode,
                confirm,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        doSpeInsCorrispondentiResponse(response, confirm);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On any error from ws, the identical request is rebuilt against ws2; only
                        // a second failure shows the error dialog.
                        SpeInsCorrispondentiRequest speInsCorrispondentiRequest = SpeInsCorrispondentiRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                res.getString(R.string.str_corrispondente),
                                speInsCode,
                                confirm,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        doSpeInsCorrispondentiResponse(response, confirm);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        DLog.e(TAG, "doLogin onErrorResponse error " + error);

                                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - doSpeInsCorrispondentiRequest: nessuna connessione a ws e ws2");
                                        }
                                        showSettingsErrorDialog(error);
                                    }
                                });

                        DLog.e(TAG, "doLogin onErrorResponse error " + error);
                        speInsCorrispondentiRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0,
                                1));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(speInsCorrispondentiRequest, TAG);
                    }
                });

        // Uses the same single-attempt policy as doSpeRequest, so one code sent can cost at most
        // two timeouts.
        speInsCorrispondentiRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0,
                1));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(speInsCorrispondentiRequest, TAG);
    }

    /** Risposta inserimento spedizione da corrispondenti
     * @param response risposta
     * @param confirm conferma di assegnazione
     */
    @SuppressLint("SetTextI18n")
    public void doSpeInsCorrispondentiResponse(String response, final String confirm) {

        // Dismisses the progress dialog first, so the screen is unblocked whatever the reply
        // contains.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SpeInsCorrispondentiResponse speInsCorrispondentiResponse = new SpeInsCorrispondentiResponse(response);

        // A reply that is not ok is only logged. The buttons, the details and the field stay as
        // they were, so the operator can press Done again.
        if(speInsCorrispondentiResponse.isOk()) {

            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(this, Utils.getCurrentTimestamp() + " - doSpeInsCorrispondentiResponse: _" + response + "_" + speInsCodeCorrispondenti.getText().toString().trim());
            }

            // The branches below read the first detail entry, so an ok reply is expected to carry
            // at least one entry.
            ArrayList<SpeIns> speDetailList = speInsCorrispondentiResponse.getSpeDetailList();

            TextView spe_details = InsSpeCorrispondentiActivity.this.findViewById(R.id.spe_details);

            String descsp = "";

            // Compares confirm with NO ignoring case, so the lookup branch runs when str_no holds
            // that text. Any other value, such as the string sent by the assign button, takes the
            // assignment branch.
            if (confirm.equalsIgnoreCase("NO")) {
                // A detail code of NO means the lookup was refused: the description is shown in
                // red and assigning stays unavailable.
                if (speDetailList.get(0).getCode().equalsIgnoreCase("NO")) {
                    spe_details.setText(speDetailList.get(0).getDescription());
                    spe_details.setTextColor(Color.RED);
                    BtnAssegnaCorrispondenti.setVisibility(View.GONE);
                } else {
                    // una riga per ogni campo separato da '|'
                    for (int i = 0; i < speDetailList.get(0).getDescription().split("\\|").length; i++) {
                        descsp = descsp + speDetailList.get(0).getDescription().split("\\|")[i] + "\n";
                    }
                    spe_details.setText(descsp);
                    spe_details.setTextColor(Color.BLACK);
                    BtnAssegnaCorrispondenti.setVisibility(View.VISIBLE);
                }
            } else {
                // After an assignment the details and the field are cleared, ready for the next
                // code. The finish button now shows, so the bordereau can be loaded.
                showMessagesDialogPopup(speDetailList.get(0).getDescription());
                spe_details.setText("");
                speInsCodeCorrispondenti.setText("");
                BtnAssegnaCorrispondenti.setVisibility(View.GONE);
                BtnFineInserimentoCorrispondenti.setVisibility(View.VISIBLE);
            }
        } else{
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(this, "doSpeInsCorrispondentiResponse: " + Utils.getCurrentTimestamp() + "_" + "risposta KO " + response);
            }
        }
    }

    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
        // The scanner reports on its own thread, so the field is updated on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update UI to reflect the data
                if (speInsCodeCorrispondenti.hasFocus()) {
                    // A hardware read fills the focused field only when the field is empty, so it
                    // never overwrites a code. It also sends nothing until the operator presses
                    // Done.
                    if(speInsCodeCorrispondenti.getText().length() == 0){
                        speInsCodeCorrispondenti.setText(barcodeReadEvent.getBarcodeData());
                    }
                }
            }
        });
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {

    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {

        try {
            // turn on/off aimer, illumination and decoding
            Constants.barcodeReader.aim(triggerStateChangeEvent.getState());
            Constants.barcodeReader.light(triggerStateChangeEvent.getState());
            Constants.barcodeReader.decode(triggerStateChangeEvent.getState());

        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
            // Each failure shows a short toast and the trigger press is ignored.
            Toast.makeText(this, "Scanner is not claimed", Toast.LENGTH_SHORT).show();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null when the request code is not the one used by
        // IntentIntegrator, so results of other activities fall to the else branch.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {

            DLog.v(TAG, "onActivityResult getContents " + scanningResult.getContents() + " getFormatName " + scanningResult.getFormatName());

            String scanContent = scanningResult.getContents();

            // A cancelled scan returns no content and is ignored without sending anything.
            if (scanContent != null && !scanContent.isEmpty()) {

                if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - Lettura barcode della spedizione: " + scanContent.toUpperCase());
                }

                // A camera scan is sent straight away as a lookup, using the raw scanned text
                // without trimming or upper-casing.
                speInsCodeCorrispondenti.setText(scanContent);

                progressDialog.show();
                doSpeInsCorrispondentiRequest(scanContent, res.getString(R.string.str_no));
            }
        } else{
            if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), "Non e riuscito a leggere il barcode: scanningResult=null " + Utils.getCurrentTimestamp());
            }
        }
        // Calls the superclass in every case, so BaseActivity still receives results meant for it.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The BaseActivity notification and permission callbacks from here on are empty, so those
     * events change nothing on this screen.
     */
    @Override
    protected void onImageReceived() {

    }

    @Override
    protected void onMessagesReceived() {

    }

    @Override
    protected void onTassativeReceived() {

    }

    @Override
    protected void onFotoScanReceived() {

    }

    @Override
    protected void onSpeReceived() {

    }

    @Override
    protected void permissionsOK(int requestCode) {

    }

    @Override
    protected void permissionsKO(int requestCode) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /** Errore in connessione
     * @param error errore
     */
    private void showSettingsErrorDialog(VolleyError error) {
        // The progress dialog cannot be cancelled, so it must be dismissed here, or the error
        // would appear behind a blocked screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        showErrorDialog(error, getString(R.string.login_network_error), getString(R.string.login_server_error));
    }

    @Override
    public void onBackPressed() {

        // A screen opened directly asks before leaving, because leaving it exits the app session.
        if(activity_name.equalsIgnoreCase("")){
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // While the finish button is visible, the back key only shows the reload reminder, so
            // the operator must load the bordereau through the finish button.
            if(BtnFineInserimentoCorrispondenti.isShown()){
                showMessagesDialogPopup(getString(R.string.ins_spe_corrispondenti_reload));
            } else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.attention);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirmation, GPS tracking and the network manager are shut
                                // down before the default back handling closes the activity.
                                gpsHandler.stop();
                                NetworkManager.getInstance(getApplicationContext()).destroy();
                                InsSpeCorrispondentiActivity.super.onBackPressed();
                            }
                        }
                );
                builder.setNegativeButton(R.string.cancel, null);
                builder.setMessage(R.string.login_exit);
                dialog = builder.create();
                dialog.show();
            }
        } else{
            // When opened from another screen, back closes this one directly, unless an assignment
            // still waits for the finish button.
            if(BtnFineInserimentoCorrispondenti.isShown()){
                showMessagesDialogPopup(getString(R.string.ins_spe_corrispondenti_reload));
            } else{
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Makes the inherited log settings item visible; returning true lets the menu be shown.
        settingsLog.setVisible(true);
        return true;
    }
}
