/*
 * Runs the driver login screen. The screen takes an operator code and, in start mode, a vehicle
 * plate, an optional trailer and the starting kilometres. Each step is checked on the server by a
 * PMT request, and its answer unlocks and prefills the next field. A login can come from the
 * button, an IME action, the zxing scan or the hardware scanner, and each one runs the shared
 * device checks and then a serial chain of Volley requests. Each request tries the primary web
 * service and falls back to the secondary one, and its response handler stores a reference list in
 * BordereauManager and queues the next request. The chain ends by pruning local tables and opening
 * BordereauActivity.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AnalogClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.honeywell.aidc.UnsupportedPropertyException;

import it.htg.holosdrivers.Constants;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.interfaces.OnChecksListener;
import it.htg.holosdrivers.manager.AccessoriesManager;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.CheckAlertManagerAccessories;
import it.htg.holosdrivers.manager.ConfirmBRDInitManager;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.DocLogManager;
import it.htg.holosdrivers.manager.DocManager;
import it.htg.holosdrivers.manager.EndAppManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.manager.GpsManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.NoteManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
import it.htg.holosdrivers.manager.PackagesManager;
import it.htg.holosdrivers.manager.RefuelingManager;
import it.htg.holosdrivers.manager.SetWorkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.manager.SpeSummaryManagerAccessories;
import it.htg.holosdrivers.manager.SpeSummaryManagerFirma;
import it.htg.holosdrivers.manager.SpeSummaryManagerNotes;
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.Pmt;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.request.BRDInitRequest;
import it.htg.holosdrivers.request.ContactsRequest;
import it.htg.holosdrivers.request.DocumentsRequest;
import it.htg.holosdrivers.request.NoteRequest;
import it.htg.holosdrivers.request.PmtRequest;
import it.htg.holosdrivers.request.SettingsRequest;
import it.htg.holosdrivers.request.SpeRequest;
import it.htg.holosdrivers.request.TrasmissionInitRequest;
import it.htg.holosdrivers.response.AccResponse;
import it.htg.holosdrivers.response.AccRtResponse;
import it.htg.holosdrivers.response.BRDInitResponse;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.response.ContactsResponse;
import it.htg.holosdrivers.response.NoteResponse;
import it.htg.holosdrivers.response.PmtResponse;
import it.htg.holosdrivers.response.SmstxtResponse;
import it.htg.holosdrivers.response.SpeNoteCaricoResponse;
import it.htg.holosdrivers.response.SpeResponse;
import it.htg.holosdrivers.response.SpsResponse;
import it.htg.holosdrivers.response.TdcResponse;
import it.htg.holosdrivers.utils.BeepUtil;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both Honeywell listener interfaces, so one instance receives decoded barcodes and
 * hardware trigger changes. They are registered in onCreate only when Constants returns a reader.
 * The claim in onResume and the release in onPause limit delivery to the foreground period.
 */
public class LoginActivity extends BaseActivity implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

    /**
     * Used as the log tag and also as the tag given to NetworkManager.addToRequestQueue, so every
     * request queued by this screen carries the same tag.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();
    public static final String SPE = "Spe";
    /**
     * Cached in onCreate. The strings read from it (str_ope, str_mtr, str_rim, str_automezzo,
     * str_rimorchio, str_kmIniziali) are the markers that route each PMT answer to the right
     * field.
     */
    private Resources res;
    /**
     * Holds the vehicle, trailer and km block. onResume shows it only when settings report start
     * mode, otherwise it stays gone.
     */
    private View loginStartContainer;
    /**
     * Holds the trailer field. It stays hidden until a PMT answer for the vehicle step names a
     * trailer, and doSpeResponse hides it again after a successful login.
     */
    private View loginStartMtrContainer;
    private EditText loginOperatorCode;
    private EditText loginVehicleCode;
    private EditText loginRimorchioCode;
    /**
     * Starting kilometres, required by validate in start mode. doLogin replaces an empty value
     * with "0" before storing and sending it.
     */
    private EditText loginKm;
    private final Object lock = new Object();
    /**
     * Copied from the form by doLogin, and only in start mode, then sent by doSpeRequest. Outside
     * start mode they keep the value of an earlier start-mode login, or null if none ran.
     */
    private String vehicleCode=null;
    private String rimorchioCode=null;
    private String km=null;
    /**
     * The version text up to the first hyphen, computed once in onCreate. It is sent with the
     * shipment request and passed to BordereauActivity as the VersionP extra.
     */
    private String versionP;
    /**
     * Keys of the SharedPreferences file MyPrefsFiles. At each start-mode login doLogin writes the
     * plate, the starting km and a reset refuelling km under them.
     */
    private final String SHARED_KEY = "mysharedkey";
    private final String SHARED_KM_INIZIALI = "mysharedkminiz";
    private final String SHARED_KM_RIFORNIMENTO = "mysharedkmrif";
    /**
     * Operator code for the last steps. doBRDInitRequest and doLogin copy strOperatore into it
     * before building their requests, and doSpeRequest and doSpeResponse read it.
     */
    private String operatorCode=null;
    /**
     * The BRD list read back from BordereauManager in doLogin. The internal code of its first
     * element is compared with the code stored in each local table to detect a change of BRD.
     */
    private ArrayList<Brd> brdCard;
    /**
     * Operator identity for the whole request chain, fixed when the checks pass. In corrispondente
     * mode it holds the str_corrispondente string, otherwise the trimmed, uppercased operator
     * field.
     */
    private String strOperatore=null ;
    /**
     * Values kept between PMT steps. codeOPE goes with the vehicle and trailer checks, codeTarga
     * with the trailer check, and both are cleared after a login attempt in start mode. codeRim is
     * set only by a scanned trailer.
     */
    private String codeOPE,codeTarga,codeRim;


    /**
     * Logo heights after the layout pixel height is divided by the display density in onCreate.
     * They are kept in fields but read only where they are computed.
     */
    private int heightInDp=0;
    private int heightInDp2=0;


    /**
     * Operator label. In corrispondente mode it is hidden together with the operator field and the
     * scan button.
     */
    private TextView lblCodiceoperatore;


    /**
     * Builds the screen in a fixed order: views and header text, screen-size layout changes, the
     * scan and login buttons, the scanner setup, then a shared TextWatcher and one IME handler per
     * field. Together these drive the operator, vehicle, trailer and km sequence.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        res = getResources();

        // variazioni per pagina Login
        ImageView safetrans_hitech = findViewById( R.id.safetrans_hitech );
        ImageView mitgo = findViewById( R.id.mitgo );
        AnalogClock loginClock = (AnalogClock)findViewById(R.id.loginClock);
        TextView version_dataOdierna_db = (TextView) findViewById(R.id.version_dataOdierna_DB);
        TextView itemImeiUuid = (TextView)findViewById(R.id.itemImeiUuid);
        TextView infoPermessoGps = (TextView) findViewById(R.id.infopermessoGPS);

        // Only the two containers are kept in fields, because onResume, doPmtResponse and
        // doSpeResponse toggle them after onCreate.
        loginStartContainer = findViewById(R.id.loginStartContainer);
        loginStartMtrContainer = findViewById(R.id.loginStartMtrContainer);

        // Visualizzare il codice univoco del palmare----
            itemImeiUuid.setText(Utils.getDeviceId(this));
            itemImeiUuid.setBackgroundColor(Color.parseColor("#009675"));


        // Header text made from the version name, today's date and the app title from settings,
        // using the version_dataOdierna_db format resource.
        String body = String.format(getString(R.string.version_dataOdierna_db), Utils.VersionName(this), Utils.getTodayDate(),
                SettingsManager.getInstance(getApplicationContext()).getTitoloapp());

            version_dataOdierna_db.setText(body);


            // variazioni in base alla dimensione dello schermo
            if (!Utils.isTablet(getApplicationContext())) {
                // Runs on phones only, and the branch depends on the value from Utils.screenSize.
                // Above 6.0 the clock width becomes half the screen width. At or below 5.0 only
                // the two logos shrink. Strictly between 5.0 and 6.0 both happen, with the clock
                // at 35%. A value of exactly 6.0 matches no branch and keeps the layout sizes.
                if(Utils.screenSize(getApplicationContext()) >6.0) {

                    // Example: a screen width of 1080 gives 540.0, cast to a 540-pixel clock
                    // width. The height stays wrap_content and the clock is centred horizontally.
                    double app_height_01_nexus = Utils.getWidthScreen(getApplicationContext())*0.5;
                    double cal_width_01_nexus = app_height_01_nexus;
                    int custom_cal_width_01_nexus = (int)cal_width_01_nexus;

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(custom_cal_width_01_nexus, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    loginClock.setLayoutParams(params);
                }
                else {
                    if(Utils.screenSize(getApplicationContext()) <= 5.0) {

                        ViewGroup.LayoutParams params_img_login_1 = mitgo.getLayoutParams();
                        // Divides the layout pixel height by the density and uses the result as a
                        // pixel height, so the logo shrinks by the density factor. At density 3.0
                        // a 300-pixel height becomes 100.
                        heightInDp = (int) (params_img_login_1.height / getResources().getDisplayMetrics().density);
                        params_img_login_1.height = heightInDp;
                        mitgo.setLayoutParams(params_img_login_1);


                        ViewGroup.LayoutParams params_img_login_2 = safetrans_hitech.getLayoutParams();
                        heightInDp2 = (int) (params_img_login_2.height / getResources().getDisplayMetrics().density);
                        params_img_login_2.height = heightInDp2;
                        safetrans_hitech.setLayoutParams(params_img_login_2);

                    }
                    else {
                        if (Utils.screenSize(getApplicationContext()) > 5.0 && Utils.screenSize(getApplicationContext()) < 6.0) {

                            // Example: a screen width of 1080 gives 378.0, cast to 378 pixels.
                            // That is narrower than the half-width used above 6.0.
                            double app_height_01_nexus = Utils.getWidthScreen(getApplicationContext()) * 0.35;
                            double cal_width_01_nexus = app_height_01_nexus;
                            int custom_cal_width_01_nexus = (int) cal_width_01_nexus;

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(custom_cal_width_01_nexus, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            loginClock.setLayoutParams(params);


                            //aggiunto per fare il resize del logo ----------------------------------

                            ViewGroup.LayoutParams params_img_login_1 = mitgo.getLayoutParams();
                            // The same density division as the smaller-screen branch, applied to
                            // both logos after the clock has been resized.
                            heightInDp = (int) (params_img_login_1.height / getResources().getDisplayMetrics().density);
                            params_img_login_1.height = heightInDp;
                            mitgo.setLayoutParams(params_img_login_1);


                            ViewGroup.LayoutParams params_img_login_2 = safetrans_hitech.getLayoutParams();
                            heightInDp2 = (int) (params_img_login_2.height / getResources().getDisplayMetrics().density);
                            params_img_login_2.height = heightInDp2;
                            safetrans_hitech.setLayoutParams(params_img_login_2);


                            //-----------------------------------------------------------------------
                        }
                    }
                }

            }



        // Reuses the header format with the db name in place of the app title and keeps the text
        // before the first hyphen. If the formatted text has no hyphen, split returns the whole
        // string as element zero.
        versionP = String.format(getString(R.string.version_dataOdierna_db), Utils.VersionName(this), Utils.getTodayDate(),
                SettingsManager.getInstance(getApplicationContext()).getDb()).split("-")[0];


        final Button loginBarcode = (Button) findViewById(R.id.loginBarcode);
        // Starts a zxing scan limited to one-dimensional formats. The decoded text comes back
        // through onActivityResult, which puts it in the operator field.
        loginBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The scan intent is fired from a new worker thread. Its result still arrives
                // through the activity's onActivityResult.
                new Thread(new Runnable() {
                    public void run() { new IntentIntegrator(LoginActivity.this).initiateScan(IntentIntegrator.ONE_D_CODE_TYPES); }
                }).start();
            }
        });

        final Button loginButton = (Button) findViewById(R.id.loginButton);
        // The click handler does not call validate. The TextWatcher keeps the button disabled
        // while validate fails, but the button starts enabled until the first text change.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
//                scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(),
                            Utils.getCurrentTimestamp()+" - LoginActivity: premuto il pulsante INIZIA (LOGIN)");
                }


                onLogin();
            }
        });

        lblCodiceoperatore  = (TextView)findViewById(R.id.lblCodiceoperatore);
        loginOperatorCode = (EditText) findViewById(R.id.loginOperatorCode);
        loginVehicleCode = (EditText) findViewById(R.id.loginVehicleCode);
        loginRimorchioCode = (EditText) findViewById(R.id.loginRimorchioCode);

        
        loginKm  = (EditText) findViewById(R.id.loginKm);

        // Selects any restored operator text so the first keystroke or scan replaces it.
        loginOperatorCode.selectAll();
        loginButton.setEnabled(true);



        // In corrispondente mode no operator code is asked for. performChecks later uses the
        // str_corrispondente string as the operator, and validate skips the operator field.
        if( SettingsManager.getInstance(getApplicationContext()).isCorrispondente() ){
            loginOperatorCode.setVisibility(View.GONE);
            loginBarcode.setVisibility(View.GONE);
            lblCodiceoperatore.setVisibility(View.GONE);
        }

        // Takes the reader from Constants. When it is null, no Honeywell setup happens and only
        // the zxing button can scan.
        Constants.barcodeReader = Constants.getBarcodeObject();
        if(Constants.barcodeReader != null){
            // Barcode events land in onBarcodeEvent. Because the claim is taken in onResume,
            // events arrive only while the screen is resumed.
            Constants.barcodeReader.addBarcodeListener(this);


            try {
                // Client control mode lets onTriggerEvent decide when to aim, light and decode. If
                // the property is unsupported, a toast is shown and setup goes on with the
                // remaining properties.
                Constants.barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
            } catch (UnsupportedPropertyException e) {
                Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
            }

            // Trigger presses and releases reach onTriggerEvent, which passes the state on to the
            // reader.
            Constants.barcodeReader.addTriggerListener(this);

            // Enabled symbologies are Code 128, GS1-128, QR, Code 39, Data Matrix and UPC-A.
            // EAN-13, Aztec, Codabar, Interleaved 2 of 5 and PDF417 are off. Code 39 is capped at
            // 10 characters, centre-window decoding is on, and bad-read notification is off so
            // failures reach onFailureEvent.
            Map<String, Object> properties = new HashMap<String, Object>();
            // Set Symbologies On/Off
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_GS1_128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            properties.put("DEC_UPCA_ENABLE", true);
            properties.put("DEC_EAN13_ENABLED", false);
            properties.put("DEC_AZTEC_ENABLED", false);
            properties.put("DEC_CODABAR_ENABLED", false);
            properties.put("DEC_I25_ENABLED", false);
            properties.put("DEC_PDF417_ENABLED", false);
            // Set Max Code 39 barcode length
            properties.put("DEC_CODE39_MAX_LENGTH", 10);
            // Turn on center decoding
            properties.put("DEC_WINDOW_MODE", true);
            // Disable bad read response, handle in onFailureEvent
            properties.put("NTF_BAD_READ_ENABLED", false);
            // Apply the settings
            Constants.barcodeReader.setProperties(properties);
        }



        // inizio validazione form di input -----------

        final TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Recomputes validate on every change in any of the four fields, so the login button
            // follows the current contents. setText calls made elsewhere also trigger it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginButton.setEnabled(validate());
            }
        };

        // One watcher instance is shared by all four fields, since its decision does not depend on
        // which field changed.
        loginOperatorCode.addTextChangedListener(textWatcher);
        loginVehicleCode.addTextChangedListener(textWatcher);
        loginRimorchioCode.addTextChangedListener(textWatcher);
        loginKm.addTextChangedListener(textWatcher);

        loginOperatorCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Does its work only for a non-empty operator field and the Next action. In start mode
            // it first sends the PMT operator check. It then rewrites the field trimmed and
            // uppercased and keeps the same value in codeOPE for the vehicle step.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (loginOperatorCode.getText().length() > 0) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings

                        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(),
                                    Utils.getCurrentTimestamp() + " - LoginActivity: Scrittura a mano della spedizione: " + loginOperatorCode.getText().toString().toUpperCase().trim());
                        }


                        // The PMT check goes only in start mode, which is the mode where later
                        // fields wait for a server answer. Outside start mode the operator code is
                        // just normalised.
                        if( SettingsManager.getInstance(getApplicationContext()).getStart() )
                            doPmtRequest( loginOperatorCode.getText().toString().toUpperCase().trim(), res.getString(R.string.str_ope),"","");

                        // Rewriting the field fires the TextWatcher again, so the button state is
                        // recomputed with the normalised code.
                        loginOperatorCode.setText( loginOperatorCode.getText().toString().toUpperCase().trim() );
                        codeOPE =  loginOperatorCode.getText().toString().toUpperCase().trim();

                    }
                }

                // Any editor action on this field, not only Next, starts a login when the form is
                // already complete. In non-start mode that means right after the operator code.
                if (validate()) {
                    onLogin();
                }

                loginOperatorCode.requestFocus();
                // Focus is requested on the operator field, and returning false still lets the
                // keyboard run its default action.
                return false;
            }
        });

        loginVehicleCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // On Next with a non-empty plate, rewrites it trimmed and uppercased and sends the PMT
            // vehicle check with codeOPE. codeOPE holds the operator step value, or null if that
            // step never ran Next. codeTarga keeps the plate for the trailer check.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (loginVehicleCode.getText().length() > 0) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {

                        loginVehicleCode.setText( loginVehicleCode.getText().toString().trim().toUpperCase() );
                        doPmtRequest( loginVehicleCode.getText().toString().trim().toUpperCase(), res.getString(R.string.str_mtr),codeOPE,"");
                        // Kept for the trailer check, which sends it as its second code.
                        codeTarga = loginVehicleCode.getText().toString().trim().toUpperCase();

                    }
                }

                validate();
                return false;

            }
        });

        loginRimorchioCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On Next the trailer code is checked trimmed but not uppercased, together with
                // the operator and plate from the earlier steps.
                if (loginRimorchioCode.getText().length() > 0) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {

                        doPmtRequest( loginRimorchioCode.getText().toString().trim(), res.getString(R.string.str_rim),codeOPE,codeTarga);


                    }
                }
                validate();
                return false;
            }
        });

        loginKm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Logs in from this field only on Done, with a non-empty km and a form that validates.
            // Other actions go to the keyboard default because false is returned.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (loginKm.getText().length() > 0) {
                    if (validate()) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onLogin();
                        }
                    }

                }
                return false;
            }
        });

    }

    /**
     * Sends one step check. azione is the value being checked and tipo the step marker;
     * operatorCode and targaCode carry earlier step values, which the operator step sends empty. A
     * Volley error rebuilds the same request for the secondary service, and a second error opens
     * the settings error dialog. Both successful paths end in doPmtResponse with the same tipo.
     */
    private void doPmtRequest( final String azione, final String tipo, final String operatorCode, final String targaCode) {
            PmtRequest request = PmtRequest.buildRequest(this,
                    SettingsManager.getInstance(getApplicationContext()).getWs(),
                    azione,tipo,operatorCode,targaCode,
                    new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    doPmtResponse( response ,tipo);
                }
            },
                    new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The first failure is logged and not shown to the user, who sees a message
                    // only if the fallback also fails.
                    DLog.e(TAG, "doPmtRequest onErrorResponse error " + error);

                    // Fallback request to the secondary service, with identical arguments and the
                    // same response handler. It is built with the application context.
                    PmtRequest request = PmtRequest.buildRequest(getApplicationContext(),
                            SettingsManager.getInstance(getApplicationContext()).getWs2(),
                            azione,tipo,operatorCode,targaCode,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    doPmtResponse( response, tipo );
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    DLog.e(TAG, "doPmtRequest onErrorResponse error " + error);
                                    // After two failures the error dialog replaces any current
                                    // one. The field keeps the typed value, so pressing Next again
                                    // retries from the primary service.
                                    showSettingsErrorDialog(error);
                                }
                            });
                    // DefaultRetryPolicy takes the timeout in milliseconds from the socket-timeout
                    // setting, zero retries and the default backoff, so one timeout moves straight
                    // on. A non-numeric setting makes parseInt throw NumberFormatException before
                    // the request is queued.
                    request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                            0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);


                }
            });
        // The primary request gets the same timeout and no retries, so its first failure triggers
        // the fallback built in the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);


    }

    /**
     * Routes a step-check answer using only its first Pmt. On an OK answer the pair of tipo and
     * pmt code picks which field to enable, prefill with pmt.getNext() and select. On a refused
     * answer focus returns to the field just checked.
     */
    private void doPmtResponse(String response, String tipo){

        // Dismisses any dialog left from an earlier step, such as a previous refusal alert, before
        // the new answer is applied.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // PmtResponse parses the raw text. An empty list skips every branch, so after the dismiss
        // above no field or focus changes.
        PmtResponse pmtResponse = new PmtResponse(response);

        ArrayList<Pmt> pmtList = pmtResponse.getPmtList();

        if(!pmtList.isEmpty()) {

            Pmt pmt = pmtList.get(0);

            // isOk chooses between moving forward to the next field and sending focus back to the
            // current one.
            if (pmt.isOk()) {

                // Operator accepted and the code names a vehicle: the plate field is enabled,
                // focused and prefilled with the server's suggestion, which is selected so typing
                // or scanning replaces it.
                if (tipo.contains(res.getString(R.string.str_ope) ) && pmt.getCode().contains( res.getString(R.string.str_automezzo) ) ) {

                    loginVehicleCode.setEnabled(true);
                    loginVehicleCode.requestFocus();
                    loginVehicleCode.setText(pmt.getNext());
                    loginVehicleCode.selectAll();
                    DLog.e(TAG, "doPmtRequest onResponse " + pmt.getId() +"_"+ pmt.getNext());


                } else { if (tipo.contains(res.getString(R.string.str_mtr)) && pmt.getCode().contains( res.getString(R.string.str_rimorchio) ) ) {


                        // Vehicle accepted and the code names a trailer: the hidden trailer block
                        // is shown first, then its field is enabled and prefilled.
                        loginStartMtrContainer.setVisibility(View.VISIBLE);

                        loginRimorchioCode.setEnabled(true);
                        loginRimorchioCode.requestFocus();
                        loginRimorchioCode.setText(pmt.getNext());
                        loginRimorchioCode.selectAll();
                        DLog.e(TAG, "doPmtRequest onResponse " + pmt.getId() +"_"+ pmt.getNext());

                    } else {  if (tipo.contains(res.getString(R.string.str_mtr)) && pmt.getCode().contains( res.getString(R.string.str_kmIniziali) ) ) {



                            // Vehicle accepted and the code names starting km with no trailer
                            // step: the km field is enabled and prefilled with the suggested
                            // value.
                            loginKm.setEnabled(true);
                            loginKm.setText(pmt.getNext());
                            loginKm.requestFocus();

                            loginKm.selectAll();
                            DLog.e(TAG, "doPmtRequest onResponse " + pmt.getId() +"_"+ pmt.getNext());


                        } else { if (tipo.contains(res.getString(R.string.str_rim)) && pmt.getCode().contains( res.getString(R.string.str_kmIniziali) ) ) {

                                // Trailer accepted and the code names starting km: the km field
                                // follows, as in the no-trailer vehicle case.
                                loginKm.setEnabled(true);
                                loginKm.requestFocus();
                                loginKm.setText(pmt.getNext());
                                loginKm.selectAll();
                                DLog.e(TAG, "doPmtRequest onResponse " + pmt.getId() +"_"+ pmt.getNext());

                            }

                        }
                    }

                }

            } else{  if( tipo.contains(res.getString(R.string.str_ope) )  && (pmt.getCode().contains( res.getString(R.string.str_operatore) ) || pmt.getCode().contains( "" )  )  ) {

                            // Refused operator: the operator field is focused with its text
                            // selected for retyping.
                            loginOperatorCode.requestFocus();
                            loginOperatorCode.selectAll();

                    } else {   if( tipo.contains(res.getString(R.string.str_mtr) ) && ( pmt.getCode().contains( res.getString(R.string.str_automezzo) ) || pmt.getCode().contains( "" )  ) ) {


                        // Refused vehicle: focus and selection return to the plate field.
                        loginVehicleCode.requestFocus();
                        loginVehicleCode.selectAll();


                        } else  {  if( tipo.contains(res.getString(R.string.str_rim) ) && ( pmt.getCode().contains( res.getString(R.string.str_rimorchio) ) || pmt.getCode().contains( "" )  ) ) {


                            // Refused trailer: focus and selection return to the trailer field.
                            loginRimorchioCode.requestFocus();
                            loginRimorchioCode.selectAll();

                        } else {
                                if( tipo.contains(res.getString(R.string.str_rim) ) ) {

                                    loginKm.setText("");
                                    loginKm.requestFocus();


                                    loginKm.selectAll();
                                }
                            }


                    }

                            // visualizzazione messaggio in arrivo dal server
                            if( SettingsManager.getInstance(getApplicationContext()).getStart() ) {

                                // In start mode the server text from pmt.getId() is shown as a
                                // non-cancelable alert. The block sits in the else of the operator
                                // check, so it runs only when that check did not match. The alert
                                // is stored in the inherited dialog field, so the next step
                                // dismisses it.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                                alertDialogBuilder.setTitle(R.string.attention);
                                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setNeutralButton(R.string.ok, null);

                                alertDialogBuilder.setMessage(pmt.getId());

                                dialog = alertDialogBuilder.create();
                                dialog.show();

                            }
                        }
        }
     }
    }

    @Override
    protected void onResume() {
        // Clears the bordereau checked flag each time the screen comes back to the foreground.
        BordereauManager.getInstance(getApplicationContext()).setChecked(false);
        DLog.i(TAG, "onResume");
        final SettingsManager sp = SettingsManager.getInstance(getApplicationContext());
        // An empty db setting is taken to mean the settings have never been initialised, so init()
        // fills them before anything below reads them.
        if (sp.getDb().isEmpty()) {
            sp.init();
            sp.getDb();
        }
        // Start mode shows the vehicle, trailer and km block. With an empty operator field those
        // three fields are disabled until PMT answers unlock them one at a time.
        if(sp.getStart())
        {
            loginStartContainer.setVisibility( View.VISIBLE );
            // imposta la visualizzazione corretta per il proprio flusso...
            if( loginOperatorCode.getText().length() == 0 ) {
                loginVehicleCode.setEnabled(false);
                loginRimorchioCode.setEnabled(false);
                loginKm.setEnabled(false);

                loginOperatorCode.requestFocus();
            }

        }else
            loginStartContainer.setVisibility( View.GONE );

        // Runs the shared checks with startLogin false, so a pass does nothing further and a
        // failure shows its dialog. performChecks first dismisses any visible dialog, so resuming
        // closes a leftover alert.
        performChecks(false);

        // verifica l'accesso a ws foto
        if( settingsCheckImage!=null ) {
            // The menu item exists only after onCreateOptionsMenu, hence the null check. It is
            // shown while checkWsFoto returns false.
            if (! checkWsFoto() ){
                settingsCheckImage.setVisible( true );
            }
            else
                settingsCheckImage.setVisible( false );
        }


        //-------------
        if(Constants.barcodeReader != null){
            try {
                // Claims the shared scanner. onPause releases it, so triggers and barcodes reach
                // this screen only while it is resumed. If the scanner is unavailable, a toast is
                // shown and the screen works without it.
                Constants.barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }


        // super.onResume runs last, after the field state and the scanner claim are set.
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        settingsApp.setVisible( true );
        settingsFtp.setVisible( true );
        if( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            settingsLog.setVisible(true);
        }

        // verifica l'accesso a ws foto
        if( ! checkWsFoto() ) {
            settingsCheckImage.setVisible( true );
        }
        else
            settingsCheckImage.setVisible( false );

        return true;
    }

//    ================================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that do not belong to the zxing scan. Those
        // go to the else branch and are logged as a failed read.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {
            //we have a result
            String scanContent = scanningResult.getContents();

            // A cancelled scan gives null contents and is ignored. Otherwise the text fills the
            // operator field as scanned, without trimming or uppercasing, and a complete form logs
            // in at once.
            if (scanContent != null && !scanContent.isEmpty()) {

                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(),
                            Utils.getCurrentTimestamp() + " - LoginActivity: Lettura barcode della spedizione: "+scanContent.toUpperCase());
                }


                loginOperatorCode.setText(scanContent);
                // With an incomplete form, for example start mode without plate or km, the scan
                // only fills the operator field.
                if (validate())
                    onLogin();
            }
        }else{
            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp()+" - LoginActivity: Non e riuscito a leggere il barcode: scanningResult=null ");
            }
        }


        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Any open dialog is dismissed so the exit confirmation replaces it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: Premuto tasto INDIETRO su schermata LoginActivity per uscire dall'app");
        }


        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.attention);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Order on confirmation: stop GPS updates, call destroy() on the NetworkManager,
                // finish through the superclass back handling, then empty the shipment number
                // collection.
                gpsHandler.stop();
                NetworkManager.getInstance(getApplicationContext()).destroy();
                LoginActivity.super.onBackPressed();



                // Iterates over a copy because the entries are removed from the collection being
                // read. Removing while iterating a standard Java collection directly would throw
                // ConcurrentModificationException.
                for( final String nSpe : new ArrayList<>(BordereauManager.getInstance(getApplicationContext()).getSpeNumber()) ){
                    BordereauManager.getInstance(getApplicationContext()).getSpeNumber().remove( nSpe );

                }

            }
        });
        // Cancel has no listener, so it only closes the dialog and the screen stays.
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setMessage(R.string.login_exit);

        // Kept in the inherited dialog field, so a later dismiss call or another back press closes
        // it before opening a new one.
        dialog = alertDialogBuilder.create();
        dialog.show();
    }

    @Override
    protected void onImageReceived() {
        // verifica l'accesso a ws foto
        if (settingsCheckImage != null) {
            if (!checkWsFoto()) {
                settingsCheckImage.setVisible(true);
            } else
                settingsCheckImage.setVisible(false);
        }
    }

    /**
     * Reports whether the fields required by the current mode are filled, after trimming. Normal
     * start mode needs operator, plate and km, with the trailer optional, and normal mode without
     * start needs only the operator. Corrispondente start mode needs plate and km, and
     * corrispondente mode without start always passes. Example: normal start mode with operator
     * and plate filled but km blank returns false.
     */
    private boolean validate() {
        boolean valid = true;

        if( ! SettingsManager.getInstance(getApplicationContext()).isCorrispondente() ) {


            if (SettingsManager.getInstance(getApplicationContext()).getStart()) {
                final String operatorCodeGet = loginOperatorCode.getText().toString().trim();
                final String vehicleCode = loginVehicleCode.getText().toString().trim();
                final String rimorchioCode = loginRimorchioCode.getText().toString().trim();
                final String km = loginKm.getText().toString().trim();


                if (operatorCodeGet.isEmpty() || vehicleCode.isEmpty() || km.isEmpty() ){

                    valid = false;}
                }else {
                final String operatorCode = loginOperatorCode.getText().toString().trim();

                if (operatorCode.isEmpty()){

                    valid = false;
                }
            }



        }else{
            if( SettingsManager.getInstance(getApplicationContext()).getStart() ) {

                final String vehicleCode = loginVehicleCode.getText().toString().trim();

                final String rimorchioCode = loginRimorchioCode.getText().toString().trim();

                final String km = loginKm.getText().toString().trim();


                if (vehicleCode.isEmpty() || km.isEmpty() ){

                    valid = false;
                }


            }
        }

        return valid;
    }

    /**
     * The login button, the IME actions, the zxing result and the hardware scanner all come here.
     * Passing true makes a successful check start the request chain.
     */
    private void onLogin() {

            performChecks(true);

    }

//    ================================================================================================

    private void performChecks(final boolean startLogin) {
        // Clears any visible dialog so the check failure dialog or the later progress dialog does
        // not stack over an old one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Utils.performChecks reports through the listener. On success with startLogin true it
        // fixes strOperatore, dumps the local tables and starts the transmission check. On failure
        // the supplied dialog is kept in the inherited field and shown, so later steps can dismiss
        // it.
        Utils.performChecks(this, new OnChecksListener() {
            @Override
            public void onChecksOK() {

                // With startLogin false, as called from onResume, a passing check ends here and no
                // request is sent.
                if (startLogin) {

                    // In corrispondente mode the operator identity is the fixed str_corrispondente
                    // string, because the operator field is hidden.
                    if( SettingsManager.getInstance(getApplicationContext()).isCorrispondente() )
                        strOperatore = res.getString(R.string.str_corrispondente);
                    else
                        strOperatore = loginOperatorCode.getText().toString().trim().toUpperCase();

                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {

                        Utils.appendLog(getApplicationContext(),
                                Utils.getCurrentTimestamp()+" - Effettuato login con operatore: " + strOperatore);
                    }


                    // The table dump runs before any network step, and doLogin dumps the tables
                    // again before its deletions.
                    stampaDB();
                    // Starts the serial chain. Every later request is queued from the response
                    // handler of the one before.
                    doTrasmissionInitRequest();
                }
            }

            @Override
            public void onChecksKO(AlertDialog dialog, int koType) {
                // The failure dialog goes into the inherited field so the next performChecks or
                // dialog-opening step dismisses it first.
                LoginActivity.this.dialog = dialog;
                LoginActivity.this.dialog.show();
            }
        });
    }

    /**
     * First network step of a login. It is built for the primary service, falls back to the
     * secondary one on error and shows the settings error dialog after a second failure. A
     * non-cancelable progress dialog opens just before the request is queued.
     */
    private void doTrasmissionInitRequest() {
        final TrasmissionInitRequest request = TrasmissionInitRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // doTrasmissionInitResponse declares InterruptedException. If it is
                        // thrown, the trace is printed and the listener returns without further
                        // action.
                        try {
                            doTrasmissionInitResponse(response);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doTrasmissionInitRequest onErrorResponse error " + error);

                        // Fallback to the secondary service with the same handlers. When check-log
                        // is on, a second failure is also written to the log file.
                        final TrasmissionInitRequest request = TrasmissionInitRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {


                                            doTrasmissionInitResponse(response);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doTrasmissionInitRequest onErrorResponse error " + error);

                                        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                                        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                            Utils.appendLog(getApplicationContext(),
                                                    Utils.getCurrentTimestamp()+" - LoginActivity: messaggio " + getString(R.string.message_error_connect));
                                        }


                                        showSettingsErrorDialog(error);
                                    }
                                });

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
                    }
                });
        // The retry policy is set before the progress dialog opens and the request is queued.
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Replaces any current dialog with the progress dialog. Because it is the inherited dialog
        // field, showSettingsErrorDialog or doSpeResponse later dismiss it.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.login_loading));
        dialog.setCancelable(false);
        dialog.show();

        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Decides whether the login may go on. An OK answer continues to doSmstxtRequest only when
     * trasmissioneOK finds nothing pending. Otherwise chiamate_Backup writes the pending data out
     * and a message ends this attempt. A non-OK answer shows the server's text for code NO with a
     * non-empty text, and a generic transmission message in any other case.
     */
    private void doTrasmissionInitResponse(final String response) throws InterruptedException {
        // BaseResponse parses the raw answer. Its isOk, getCode and getText drive the branches
        // below.
        final BaseResponse baseResponse= new BaseResponse(response);

        if (baseResponse.isOk()) {

            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(this,
                        Utils.getCurrentTimestamp()+" - LoginActivity: doTrasmissionInitResponse LoginActivity: "+ response);
            }

            // The photo check runs on every OK answer, before the pending-data decision.
            Utils.checkFotoAndCallPhp(getApplicationContext());

            // se ci sono dati da trasmettere esegue il backup e visualizza messaggio, altrimenti call doSmstxtRequest
            if (! trasmissioneOK() ){

                // The backup runs before the online test, so pending data is written out both
                // online and offline. isOnline only picks which message to show, and neither
                // branch continues the chain.
                chiamate_Backup();
                if( NetworkManager.getInstance(getApplicationContext()).isOnline() ){

                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(),
                                Utils.getCurrentTimestamp()+" - LoginActivity: inizio chiamata backup dopo login: Messaggio trasferimento dati in corso, riprovare tra qualche minuto" );
                    }


                    showMessagesDialogPopup(getString(R.string.login_trasmission_login_on_line));
                }else{

                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(),
                                Utils.getCurrentTimestamp()+" - LoginActivity: inizio chiamata backup dopo login: ci sono dati da trasmettere ma il palmare è OFFLINE" );
                    }


                    showMessagesDialogPopup(getString(R.string.login_trasmission_login_off_line));
                }

            }else{

                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(),
                            Utils.getCurrentTimestamp() + " - LoginActivity:  non ci sono dati da trasmettere, esegue tutte le chiamate partendo dal metodo doSmstxtRequest");
                }


                // Nothing is pending, so the reference-data requests start with the smstxt list.
                doSmstxtRequest();
            }

        }else {

            // equalsIgnoreCase accepts NO in any letter case. The text must also be non-empty to
            // be shown word for word.
            if ( baseResponse.getCode().equalsIgnoreCase("NO") && !baseResponse.getText().equals("") ) {

                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(),
                            Utils.getCurrentTimestamp()+" - LoginActivity: messaggio errore: " + baseResponse.getText());
                }


                showMessagesDialogPopup( baseResponse.getText() );
            } else {
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(),
                            Utils.getCurrentTimestamp()+" - LoginActivity: il palmare non è in rete, messaggio errore di rete o sistema" );
                }


                showMessagesDialogPopup(getString(R.string.loginko_trasmission));

            }
        }

    }

    /**
     * True only when nothing is waiting to be sent. Confirm-BRD-init, doc log, refuelling,
     * packages and end-app must each count zero, and flag loading must count zero rows flagged
     * true. Set-work, accessories, notes and confirm pass either with zero records or when their
     * listRete() returns false. Example: three notes whose listRete() is false do not block, while
     * a single doc log row does.
     */
    @Override
    public boolean trasmissioneOK(){
        // se sono finite le trasmissioni

        return ( ConfirmBRDInitManager.getInstance(this).getRecordsCount() == 0 ) &&
                ( SetWorkManager.getInstance(this).getRecordsCount() == 0 || SetWorkManager.getInstance(this).listRete() == false ) &&
                ( AccessoriesManager.getInstance(this).getRecordsCount() == 0 || AccessoriesManager.getInstance(this).listRete() == false ) &&
                ( NoteManager.getInstance(this).getRecordsCount() == 0 || NoteManager.getInstance(this).listRete() == false ) &&
                ( ConfirmManager.getInstance(this).getRecordsCount() == 0 || ConfirmManager.getInstance(this).listRete() == false ) &&
                ( FlagLoadingManager.getInstance(this).getListFlagLoadingTrue() == 0 ) &&
                ( DocLogManager.getInstance(this).getRecordsCount() == 0 ) &&
                ( RefuelingManager.getInstance(this).getRecordsCount() == 0 )
                &&  (PackagesManager.getInstance(this).getRecordsCount() == 0 )
                && (EndAppManager.getInstance(this).getRecordsCount() == 0 );
    }




    // chiamate di backup dopo aver fatto il login
    public void chiamate_Backup() {
        // Writes each local queue out through its manager's write method, bracketed by start and
        // end log lines when check-log is on. The BRD-init confirmations need the tabbrd setting,
        // packages need colscan, and end-app and refuelling need start mode. Tax and pre-call
        // times are written near the start and again after the confirmations.
        if (SettingsManager.getInstance(getApplicationContext()).getTabbrd()) {

            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_confirmBRDINIT INIZIO");
            }


            // Runs only under the tabbrd setting, matching the confirm-BRD-init count that
            // trasmissioneOK checks unconditionally.
            ConfirmBRDInitManager.getInstance(getApplicationContext()).write_confirmBRDINIT();

            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_confirmBRDINIT FINE");
            }

        }




        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_orarioTax INIZIO");
        }


        OrarioTaxManager.getInstance(getApplicationContext()).write_orarioTax();

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_orarioTax FINE");
        }


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_orarioPreCall INIZIO");
        }


        OrarioPreCallManager.getInstance(getApplicationContext()).write_orarioPreCall();

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_orarioPreCall FINE");
        }



        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_setflagloading INIZIO");
        }


        FlagLoadingManager.getInstance(getApplicationContext()).write_setflagloading();

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_setflagloading FINE");
        }


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_doclog INIZIO");
        }


        DocLogManager.getInstance(getApplicationContext()).write_doclog();

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_doclog FINE");
        }


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_Gps INIZIO");
        }


        GpsManager.getInstance(getApplicationContext()).write_Gps();

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_Gps FINE");
        }


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_accessories INIZIO");
        }


        AccessoriesManager.getInstance(getApplicationContext()).write_accessories();
        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_accessories FINE");
        }


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_notes INIZIO");
        }


        NoteManager.getInstance(getApplicationContext()).write_notes();
        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_notes FINE");
        }


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_setwork INIZIO");
        }


        SetWorkManager.getInstance(getApplicationContext()).write_setwork();
        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_setwork FINE");
        }


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_confirm INIZIO");
        }


        ConfirmManager.getInstance(getApplicationContext()).write_confirm();
        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_confirm FINE");
        }


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_orarioTax INIZIO");
        }


        // Second pass over the tax and pre-call times, after the notes, set-work and confirm
        // writers have run.
        OrarioTaxManager.getInstance(getApplicationContext()).write_orarioTax();
        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_orarioTax FINE");
        }


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_orarioPreCall INIZIO");
        }


        OrarioPreCallManager.getInstance(getApplicationContext()).write_orarioPreCall();
        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_orarioPreCall FINE");
        }



        // Packages are written only when the colscan setting is on.
        if (SettingsManager.getInstance(getApplicationContext()).getColscan()  ) {
            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_packages INIZIO");
            }


            PackagesManager.getInstance(getApplicationContext()).write_packages();

            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_packages FINE");
            }


        }




        // End-app and refuelling rows are written only in start mode, the mode whose login stores
        // the plate and km.
        if (SettingsManager.getInstance(getApplicationContext()).getStart()) {

            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_EndApp INIZIO");
            }


            EndAppManager.getInstance(getApplicationContext()).write_EndApp();

            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_EndApp FINE");
            }


            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_Refueling INIZIO");
            }


            RefuelingManager.getInstance(getApplicationContext()).write_Refueling();

            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp()+" - LoginActivity: chiamata backup dopo login write_Refueling FINE");
            }

        }
    }




    /**
     * First reference-data step, reached only when trasmissioneOK passed. It asks SettingsRequest
     * for the list named by the smstxt setting, with the same primary-then-secondary fallback and
     * no-retry timeout as every step of the chain.
     */
    private void doSmstxtRequest() {


        final SettingsRequest request = SettingsRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                SettingsManager.getInstance(getApplicationContext()).getSmstxt(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {

                        // Primary and fallback answers go to the same handler, so the chain
                        // continues the same way whichever service replied.
                        doSmstxtResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doSmstxtRequest onErrorResponse error " + error);

                        final SettingsRequest request = SettingsRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                SettingsManager.getInstance(getApplicationContext()).getSmstxt(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {



                                        doSmstxtResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doSmstxtRequest onErrorResponse error " + error);

                                        // If both services fail, the chain stops here with the
                                        // error dialog, which first dismisses the progress dialog.
                                        showSettingsErrorDialog(error);
                                    }
                                });

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);

                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // A new progress dialog with the same loading text replaces whatever dialog is current, so
        // the later steps run under it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.login_loading));
        dialog.setCancelable(false);
        dialog.show();

        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Parses the answer and stores the list with setIniSmstxtSpePeiList, then moves on to
     * accessories. There is no OK test here, so an empty or failed list is stored as well and the
     * chain continues.
     */
    private void doSmstxtResponse(final String response) {
        final SmstxtResponse smstxtResponse = new SmstxtResponse(response);



        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - LoginActivity: doSmstxtResponse LoginActivity: "+ Utils.getDeviceId(this)+"_"+response);
        }


        // Raw ArrayList returned by SmstxtResponse. Here it is only counted for the debug log and
        // handed on to BordereauManager.
        final ArrayList smstxtList = smstxtResponse.getSmstxtList();


        DLog.d(TAG, "smstxtList " + smstxtList.size());
        BordereauManager.getInstance(getApplicationContext()).setIniSmstxtSpePeiList( smstxtList );
        doAccRequest();
    }

    /**
     * Fetches the list named by the acc setting, with the usual fallback. Its answer goes to
     * doAccResponse.
     */
    private void doAccRequest() {
        final SettingsRequest request = SettingsRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                SettingsManager.getInstance(getApplicationContext()).getAcc(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doAccResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doAccRequest onErrorResponse error " + error);


                        final SettingsRequest request = SettingsRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                SettingsManager.getInstance(getApplicationContext()).getAcc(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doAccResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doAccRequest onErrorResponse error " + error);

                                        showSettingsErrorDialog(error);
                                    }
                                });

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);


                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
     }

    /**
     * Stores the accessories list whatever it contains and continues with doAccRtRequest. There is
     * no OK test at this step.
     */
    private void doAccResponse(final String response) {
        final AccResponse accResponse = new AccResponse(response);

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - LoginActivity: doAccResponse: _" + Utils.getDeviceId(this)+"_" + response);
        }


        BordereauManager.getInstance(getApplicationContext()).setAccList(accResponse.getAccList());


        doAccRtRequest();
    }

    /**
     * Fetches the list named by the accrt setting, with the same fallback and no-retry timeout.
     */
    private void doAccRtRequest() {
        final SettingsRequest request = SettingsRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                SettingsManager.getInstance(getApplicationContext()).getAccrt(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doAccRtResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doAccRequest onErrorResponse error " + error);

                        final SettingsRequest request = SettingsRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                SettingsManager.getInstance(getApplicationContext()).getAccrt(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doAccRtResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doAccRequest onErrorResponse error " + error);

                                        showSettingsErrorDialog(error);
                                    }
                                });

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);


                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Stores the accrt list through setAccRtList and continues with doTdcRequest.
     */
    private void doAccRtResponse(final String response) {
        final AccRtResponse accrtResponse = new AccRtResponse(response);

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - LoginActivity: doAccRtResponse: " + Utils.getDeviceId(this)+"_" + response);
        }


        BordereauManager.getInstance(getApplicationContext()).setAccRtList(accrtResponse.getAccrtList());

        doTdcRequest();
    }

    /**
     * Fetches the list named by the wselentdc setting, with the usual fallback to the secondary
     * service.
     */
    private void doTdcRequest() {
        final SettingsRequest request = SettingsRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                SettingsManager.getInstance(getApplicationContext()).getWselentdc(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doTdcResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doTdcRequest onErrorResponse error " + error);

                        final SettingsRequest request = SettingsRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                SettingsManager.getInstance(getApplicationContext()).getWselentdc(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doTdcResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doTdcRequest onErrorResponse error " + error);

                                        showSettingsErrorDialog(error);
                                    }
                                });

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);


                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Stores the tdc list and continues with the loading-notes step. As in the steps before, no
     * content check stops the chain.
     */
    private void doTdcResponse(final String response) {
        final TdcResponse tdcResponse = new TdcResponse(response);

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - LoginActivity: doTdcResponse: " + Utils.getDeviceId(this)+"_" + response);
        }


        BordereauManager.getInstance(getApplicationContext()).setTdcList(tdcResponse.getTdcList());

        doSpeNoteCaricoRequest();
    }

    // inizio chiamate per note richieste dal web service
    private void doSpeNoteCaricoRequest() {
        // Fetches the list named by the wselenconotecarico setting, with the same fallback and
        // error dialog.
        final SettingsRequest request = SettingsRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                SettingsManager.getInstance(getApplicationContext()).getWselenconotecarico(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doSpeNoteCaricoResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doAccRequest onErrorResponse error " + error);


                        final SettingsRequest request = SettingsRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                SettingsManager.getInstance(getApplicationContext()).getWselenconotecarico(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doSpeNoteCaricoResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doAccRequest onErrorResponse error " + error);

                                        showSettingsErrorDialog(error);
                                    }
                                });

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);

                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Stores the parsed list through setSpeFlagCaricoList and continues with doSpsritRequest.
     */
    private void doSpeNoteCaricoResponse(final String response) {
        final SpeNoteCaricoResponse speNoteCaricoResponse = new SpeNoteCaricoResponse(response);

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - LoginActivity: doSpeNoteCaricoResponse: " + Utils.getDeviceId(this)+"_" + response);
        }


        BordereauManager.getInstance(getApplicationContext()).setSpeFlagCaricoList(speNoteCaricoResponse.getSpeNoteCaricoList());




        // call metodo per spsrit
        doSpsritRequest();
    }

    // fine chiamate per le note nuove

    private void doSpsritRequest() {
        // Fetches the list named by the spsrit setting, with the usual fallback.
        final SettingsRequest request = SettingsRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                SettingsManager.getInstance(getApplicationContext()).getSpsrit(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doSpsritResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doSpsritRequest onErrorResponse error " + error);

                        final SettingsRequest request = SettingsRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                SettingsManager.getInstance(getApplicationContext()).getSpsrit(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doSpsritResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doSpsritRequest onErrorResponse error " + error);

                                        showSettingsErrorDialog(error);
                                    }
                                });

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);


                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Parses with SpsResponse, stores the result as the spsrit list and continues with
     * doSpsconRequest. The spscon step parses with the same response class.
     */
    private void doSpsritResponse(final String response) {
        final SpsResponse spsritResponse = new SpsResponse(response);

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - LoginActivity: doSpsritResponse: " + Utils.getDeviceId(this)+"_" + response);
        }


        BordereauManager.getInstance(getApplicationContext()).setSpsritList(spsritResponse.getSpsList());




        // call metodo per spscon
        doSpsconRequest();
    }

    /**
     * Fetches the list named by the spscon setting, with the usual fallback.
     */
    private void doSpsconRequest() {
        final SettingsRequest request = SettingsRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                SettingsManager.getInstance(getApplicationContext()).getSpscon(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doSpsconResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doSpsconRequest onErrorResponse error " + error);

                        final SettingsRequest request = SettingsRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                SettingsManager.getInstance(getApplicationContext()).getSpscon(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doSpsconResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doSpsconRequest onErrorResponse error " + error);

                                        showSettingsErrorDialog(error);
                                    }
                                });

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);


                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Stores the spscon list and continues with doNoteRequest, the first step in the chain that
     * sends the operator identity.
     */
    private void doSpsconResponse(final String response) {
        final SpsResponse spsconResponse = new SpsResponse(response);

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - LoginActivity: doSpsconResponse: " + Utils.getDeviceId(this)+"_" + response);
        }


        BordereauManager.getInstance(getApplicationContext()).setSpsconList(spsconResponse.getSpsList());




        // call metodo per Note
        doNoteRequest();
    }


    // inizio richiesta note
    private void doNoteRequest() {
        // Requests the notes for strOperatore, fixed when the checks passed. The fallback sends
        // the same operator to the secondary service.
        final NoteRequest request = NoteRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                strOperatore,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doNoteResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doNoteRequest onErrorResponse error " + error);

                        final NoteRequest request = NoteRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                strOperatore,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        doNoteResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doNoteRequest onErrorResponse error " + error);

                                        showSettingsErrorDialog(error);
                                    }
                                });

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);

                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Looks only at the first note. If it is OK the chain continues to doBRDInitRequest, if not
     * its error message is shown and the chain stops. An empty list also continues, without
     * storing anything.
     */
    private void doNoteResponse(final String response) {
        final NoteResponse noteResponse = new NoteResponse(response);

        final ArrayList<Note> noteList = noteResponse.getNoteList();

        if (!noteList.isEmpty()) {
            final Note note = noteList.get(0);

            // The whole list is stored before the OK test, so a refused answer still replaces the
            // stored notes. An empty answer leaves the earlier list in place.
            BordereauManager.getInstance(getApplicationContext()).setNoteList( noteResponse.getNoteList());



            if (note.isOk()) {
                doBRDInitRequest();
            } else{
                showMessagesDialogPopup(note.getResultOperation_errorMessage());

//                    scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(this,
                            Utils.getCurrentTimestamp()+" - doNoteResponse: messaggio: " + note.getResultOperation_errorMessage() + "_"+strOperatore);
                }
            }
        } else {
            //se non ci sono note nello user


            //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
            if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(this,
                        Utils.getCurrentTimestamp()+" - doNoteResponse: il brd non ha note, quindi va direttamente nel ws della scheda mezzi con metodo doBRDInitRequest_"+strOperatore);
            }


            doBRDInitRequest();

        }


    }
    // fine richiesta note


    private void doBRDInitRequest() {

        // Copies strOperatore into operatorCode. The fallback listener reads the field again when
        // it builds its request.
        operatorCode = strOperatore;
        // Requests the operator's BRD data, with the usual fallback and error dialog.
        final BRDInitRequest request = BRDInitRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                operatorCode,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        doBRDInitResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DLog.e(TAG, "doContactsRequest onErrorResponse error " + error);

                        final BRDInitRequest request = BRDInitRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                operatorCode,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {

                                        doBRDInitResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doContactsRequest onErrorResponse error " + error);
                                        showSettingsErrorDialog(error);
                                    }
                                });
                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);

                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Only an OK first element stores the list and continues to documents, and a refused element
     * shows its message and ends the chain. doLogin is reached only through this OK branch, and it
     * reads this stored list as brdCard.
     */
    private void doBRDInitResponse(final String response) {
        final BRDInitResponse brdInitResponse = new BRDInitResponse(response);

        final ArrayList<Brd> brdList = brdInitResponse.getBrdList();

        // An empty brd list ends the chain: no request follows, the progress dialog is dismissed
        // and the server error is shown.
        if (!brdList.isEmpty()) {
            final Brd brd = brdList.get(0);

            if (brd.isOk()) {
                BordereauManager.getInstance(getApplicationContext()).setBrdList( brdInitResponse.getBrdList());

                doDocumentsRequest();
            } else{
                showMessagesDialogPopup(brd.getResultOperation_errorMessage());


                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(this,
                            Utils.getCurrentTimestamp() + "- LoginActivity: doBRDInitResponse: - messaggio: " + brd.getResultOperation_errorMessage() + "_"+strOperatore);
                }
            }
        } else {
            showMessagesDialogPopup(getString(R.string.login_server_error));
        }
    }

    /**
     * Requests the operator's documents. The raw answer is handed to DocManager in
     * doDocumentsResponse.
     */
    private void doDocumentsRequest() {
        final DocumentsRequest request = DocumentsRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                strOperatore,new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                    doDocumentsResponse(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                DLog.e(TAG, "doDocumentsRequest onErrorResponse error " + error);

                final DocumentsRequest request = DocumentsRequest.buildRequest(getApplicationContext(),
                        SettingsManager.getInstance(getApplicationContext()).getWs2(),
                        strOperatore,new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {

                                doDocumentsResponse(response);


                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                DLog.e(TAG, "doDocumentsRequest onErrorResponse error " + error);

                                showSettingsErrorDialog(error);
                            }
                        });

                request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                        0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);

            }
        });

        request.setRetryPolicy( new DefaultRetryPolicy( Integer.parseInt( SettingsManager.getInstance(getApplicationContext()).getTimeoutsock() ),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );

        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Downloads the described documents only when external storage is mounted and
     * checkCameraPermissions returns true. Any exception from the download is caught and
     * checkCameraPermissions is called again. The chain then continues to contacts in every case,
     * so a failed download does not stop the login.
     */
    private void doDocumentsResponse(final String response) {
        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - LoginActivity: doDocumentsResponse: " + Utils.getDeviceId(this)+"_" + response);
        }



        try {if ( isExternalStorageWritable() && checkCameraPermissions() ) {

            DocManager.getInstance(getApplicationContext()).downloadFolderFile(response);
        }

        } catch (IOException ie) {
            checkCameraPermissions();
            ie.getMessage();
        } catch (InterruptedException e) {
            checkCameraPermissions();
            e.getMessage();
        } catch  (Exception e) { checkCameraPermissions();
            e.getMessage(); }

        doContactsRequest();

    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // MEDIA_MOUNTED is the only state counted as writable. Read-only, removed, unmounted or
        // shared storage all give false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Requests contacts for the operator. The answer is stored and followed by doLogin.
     */
    private void doContactsRequest() {
        final ContactsRequest request = ContactsRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                strOperatore,new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                doContactsResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                DLog.e(TAG, "doContactsRequest onErrorResponse error " + error);

                final ContactsRequest request = ContactsRequest.buildRequest(getApplicationContext(),
                        SettingsManager.getInstance(getApplicationContext()).getWs2(),
                        strOperatore,new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                doContactsResponse(response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                DLog.e(TAG, "doContactsRequest onErrorResponse error " + error);

                                showSettingsErrorDialog(error);
                            }
                        });

                request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                        0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Logs the raw answer, stores the contacts list and hands over to doLogin, which does the
     * local clean-up and the shipment request.
     */
    private void doContactsResponse(final String response) {


        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - LoginActivity: doContactsResponse: " + Utils.getDeviceId(this)+"_" + response + "_"+strOperatore);
        }

        final ContactsResponse contactsResponse = new ContactsResponse(response);

        BordereauManager.getInstance(getApplicationContext()).setContactsList(contactsResponse.getContactsList());

        doLogin();
    }

    /**
     * Calls listRowdb on thirteen table managers in a fixed order. It runs once when the checks
     * pass and again in doLogin before the deletions.
     */
    private void stampaDB() {

        OrarioTaxManager.getInstance(getApplicationContext()).listRowdb();
        DocManager.getInstance(getApplicationContext()).listRowdb();
        SetWorkManager.getInstance(getApplicationContext()).listRowdb();
        NoteManager.getInstance(getApplicationContext()).listRowdb();
        AccessoriesManager.getInstance(getApplicationContext()).listRowdb();
        ConfirmManager.getInstance(getApplicationContext()).listRowdb();
        MultibollaManager.getInstance(getApplicationContext()).listRowdb();
        DocLogManager.getInstance(getApplicationContext()).listRowdb();
        CheckAlertManagerAccessories.getInstance(getApplicationContext()).listRowdb();     // check alert accessori
        FlagLoadingManager.getInstance( getApplicationContext() ).listRowdb();            // flag carico/scarico
        SpeSummaryManagerNotes.getInstance( getApplicationContext() ).listRowdb();            // riepilogo note spedizione
        SpeSummaryManagerAccessories.getInstance( getApplicationContext() ).listRowdb();          // riepilogo accessori spedizione
        SpeSummaryManagerFirma.getInstance( getApplicationContext() ).listRowdb();     // riepilogo firma spedizione

    }



    /**
     * Last local step before the shipment request. In start mode it stores plate and km. With a
     * non-empty operator code it prunes local tables by date and by the false marker, clears
     * tables whose stored BRD code differs from the current one, and calls doSpeRequest. An empty
     * operator code shows an invalid-access alert and sends focus back to the operator field.
     */
    private void doLogin() {

        operatorCode= strOperatore;





            if (SettingsManager.getInstance(getApplicationContext()).getStart()) {
                vehicleCode = loginVehicleCode.getText().toString().trim();
                rimorchioCode = loginRimorchioCode.getText().toString().trim();
                km = loginKm.getText().toString().trim();

                // An empty km becomes "0", so both the stored preference and the shipment request
                // carry a number.
                if (km.equals("")) {
                    km = "0";
                }

                // ------- salvataggio su file targa e Km ---------
                final SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFiles", MODE_PRIVATE).edit();
                // Plate and starting km are saved for later screens, and the refuelling km is
                // reset to the zero string resource at each start-mode login.
                editor.putString(SHARED_KEY, vehicleCode);
                editor.putString(SHARED_KM_INIZIALI, km);
                editor.putString(SHARED_KM_RIFORNIMENTO, res.getString( R.string.str_numeroZero ) );
                editor.apply();
                editor.commit();
                // -----------------------------------------------

            }
            if (!operatorCode.isEmpty())
            {


                // Read from the list stored in doBRDInitResponse. That method continued only when
                // the list was non-empty and its first element OK, so the get(0) calls below find
                // an element.
                brdCard = BordereauManager.getInstance(getApplicationContext()).getBrdList();

                // Dumps the tables again, this time just before the deletions.
                stampaDB();


                Utils.deleteFileCache(getApplicationContext());
                // cancella tutti i record sul database del flagCarico/scarico che non siano del giorno di oggi ----
                int recordDel = FlagLoadingManager.getInstance( getApplicationContext() ).deleteFlagLoadingOldDate(Utils.getTodayDate());

                // The Gallery image folder is deleted only when the date-based deletion of
                // flag-loading rows removed at least one row.
                if (recordDel > 0){

                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati record tabella flag carico SI/NO diversi da oggi, n record cancellati = "+recordDel);
                    }


                    // cancella la cartella gallery
                    Utils.deleteFolderGallery(Utils.getFilesFolder(getApplicationContext(), "image") + "/Gallery" );

                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellata cartella gallery del giorno precedente");
                        }
                    }


            // cancella tutti i record sul database CHECK ALERT ACCESSORI che non siano del giorno di oggi ----
                int recordDel_3 = CheckAlertManagerAccessories.getInstance(getApplicationContext()).deleteCheckAlertAccessoriesOldDate(Utils.getTodayDate()) ;

                if (recordDel_3 > 0){
                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati record tabella check alert ACCESSORI diversi da oggi, n record cancellati = "+recordDel_3);
                    }

                }


                // cancella tutti i record sul database CHECK ALERT ACCESSORI CON CONFIRM = FALSE ----
                int recordDel_3b = CheckAlertManagerAccessories.getInstance(getApplicationContext()).deleteCheckAlertAccessoriesConfirmFalse(getApplicationContext(),
                        "false" );

                // Each ...ConfirmFalse call gets the string "false" as the value to match. The
                // returned count only decides whether a log line is written.
                if (recordDel_3b > 0){
                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati record tabella check alert ACCESSORI con rete=false, n record cancellati = "+recordDel_3b);
                    }

                }




                // cancella tutti i record sul database RIEPILOGO NOTE che non siano del giorno di oggi ----
                int recordDel_4 = SpeSummaryManagerNotes.getInstance(getApplicationContext()).deleteSummaryNotesOldDate(Utils.getTodayDate()) ;


                if (recordDel_4 > 0){
                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati record tabella riepilogo NOTE diversi da oggi, n record cancellati = "+recordDel_4);
                    }

                }


                // cancella tutti i record sul database RIEPILOGO NOTE CON CONFIRM = FALSE ----
                int recordDel_4b = SpeSummaryManagerNotes.getInstance(getApplicationContext()).deleteSpeSummaryNotesConfirmFalse(getApplicationContext(),
                        "false" );

                if (recordDel_4b > 0){
                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati record riepilogo NOTE con rete=false, n record cancellati = "+recordDel_4b);
                    }

                }



                // cancella tutti i record sul database RIEPILOGO ACCESSORI che non siano del giorno di oggi ----
                int recordDel_5 = SpeSummaryManagerAccessories.getInstance(getApplicationContext()).deleteSummaryAccessoriesOldDate(Utils.getTodayDate()) ;


                if (recordDel_5 > 0){
                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati record tabella riepilogo ACCESSORI diversi da oggi, n record cancellati = "+recordDel_5);
                    }

                }


                // cancella tutti i record sul database RIEPILOGO ACCESSORI CON CONFIRM = FALSE ----
                int recordDel_5b = SpeSummaryManagerAccessories.getInstance(getApplicationContext()).deleteSpeSummaryAccessoriesConfirmFalse(getApplicationContext(),
                        "false" );

                if (recordDel_5b > 0){
                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati record riepilogo ACCESSORI con rete=false, n record cancellati = "+recordDel_5b);
                    }

                }




                // cancella tutti i record sul database RIEPILOGO FIRMA che non siano del giorno di oggi ----
                int recordDel_6 = SpeSummaryManagerFirma.getInstance(getApplicationContext()).deleteSummaryFirmaOldDate(Utils.getTodayDate()) ;


                // A positive count of old signature-summary rows also calls inviaFotoChiamataPhp.
                // A change of BRD on the same table calls it again further down.
                if (recordDel_6 > 0) {
                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LoginActivity: Effettuato login: cancellati record tabella riepilogo FIRMA diversi da oggi, n record cancellati = " + recordDel_6);
                    }


                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LoginActivity: Effettuato login: giorno diverso da oggi, esegue metodo inviaFotoChiamataPhp  per verifica foto rimaste sul dispositivo dei giorni precedenti - "+Utils.getCurrentTimestamp() );
                    }

                    NetworkManager.getInstance(getApplicationContext()).inviaFotoChiamataPhp();

                }


                // cancella tutti i record sul database RIEPILOGO FIRMA CON CONFIRM = FALSE ----
                int recordDel_6b = SpeSummaryManagerFirma.getInstance(getApplicationContext()).deleteSpeSummaryFirmaConfirmFalse(getApplicationContext(),
                        "false" );

                if (recordDel_6b > 0){
                    //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati record riepilogo FIRMA con rete=false, n record cancellati = "+recordDel_6b);
                    }

                }






            // cancella tutti i record sul database DOC che non siano del giorno di oggi ----
            int recordDelDoc = DocManager.getInstance( getApplicationContext() ).deleteOldDate(Utils.getTodayDate());

            // The doc, doc log, tax and pre-call tables are pruned with today's date, and a log
            // line is written only when rows were removed.
            if (recordDelDoc > 0){
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati documenti diversi da oggi, n record cancellati = "+recordDelDoc);
                }

            }

            // cancella tutti i record sul database DOC LOG che non siano del giorno di oggi ----
            int recordDel2 = DocLogManager.getInstance( getApplicationContext() ).deleteOldDate( Utils.getTodayDate() );

            if (recordDel2 > 0){
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati documenti LOG diversi da oggi, n record cancellati = "+recordDel2);
                }

            }

            // cancella tutti i record sul database TAX che non siano del giorno di oggi ----
            int recordDel3 = OrarioTaxManager.getInstance( getApplicationContext() ).deleteOldDate(Utils.getTodayDate());

            if (recordDel3 > 0){
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellate TAX diversi da oggi, n record cancellati = "+recordDel3);
                }

            }

            // cancella tutti i record sul database PRECALL che non siano del giorno di oggi ----
            int recordDel5 = OrarioPreCallManager.getInstance( getApplicationContext() ).deleteOldDate(Utils.getTodayDate());

            if (recordDel5 > 0) {
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LoginActivity: Effettuato login: cancellate PRE-CALL diversi da oggi, n record cancellati = " + recordDel5);
                }
            }





            // cancella tutti i record sul database MULTIBOLLA che non siano del giorno di oggi ----
            int recordDelMultibolla = MultibollaManager.getInstance( getApplicationContext() ).deleteOldDate( Utils.getTodayDate() );

            // Multibolla rows are pruned twice: first by date, then the rows whose photo value
            // matches "false".
            if (recordDelMultibolla > 0){
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati multibolla diversi da oggi, n record cancellati = "+recordDelMultibolla);
                }

            }

            // cancella tutti i record sul database MULTIBOLLA che hanno foto=false ----
            int recordDelMultibolla_5 = MultibollaManager.getInstance(getApplicationContext()).deleteSpeFotoFalse("false");

            if (recordDelMultibolla_5 > 0){
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cancellati multibolla con foto=false, n record cancellati = "+recordDelMultibolla_5);
                }

            }


            // cancella tutti i record sul database GPS con rete = false
            int recordDelGPS = GpsManager.getInstance(getApplicationContext()).deleteGpsConfirmFalse(getApplicationContext(), "false");


            // GPS rows matching "false" are removed, with the count logged only when positive.
            if (recordDelGPS > 0) {
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LoginActivity: Effettuato login: cancellati gps con rete=false, n record cancellati = " + recordDelGPS);
                }
            }





            // controllo sul database
            // cancella tutti i record sul database INIZIO/FINE LAVORO CON RETE = FALSE
            int recordDelSw = SetWorkManager.getInstance(getApplicationContext()).deleteSetWorkConfirmFalse(getApplicationContext(), "false");


            // Set-work, notes, accessories and confirm rows matching "false" go next. These are
            // the four managers whose listRete() trasmissioneOK also consults.
            if (recordDelSw > 0) {
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LoginActivity: Effettuato login: cancellati inizio/fine lavoro con rete=false, n record cancellati = " + recordDelSw);
                }
            }


            // cancella tutti i record sul database NOTE CON RETE = FALSE
            int recordDelNote = NoteManager.getInstance(getApplicationContext()).deleteNotesConfirmFalse(getApplicationContext(), "false");


            if (recordDelNote > 0) {
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LoginActivity: Effettuato login: cancellate note con rete=false, n record cancellati = " + recordDelNote);
                }
            }


            // cancella tutti i record sul database ACCESSORI CON RETE = FALSE
            int recordDelAcc = AccessoriesManager.getInstance(getApplicationContext()).deleteAccessoriesConfirmFalse(getApplicationContext(), "false");


            if (recordDelAcc > 0) {
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LoginActivity: Effettuato login: cancellati accessori con rete=false, n record cancellati = " + recordDelAcc);
                }
            }


            // cancella tutti i record sul database CONFIRM CON RETE = FALSE
            int recordDelConfirm = ConfirmManager.getInstance(getApplicationContext()).deleteSpeConfirmFalse(getApplicationContext(), "false");


            if (recordDelConfirm > 0) {
                //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LoginActivity: Effettuato login: cancellati esiti con rete=false, n record cancellati = " + recordDelConfirm);
                }
            }




            // cancella tutti i record della tabella flagCarico/Scarico se diversa dal brd del dispositivo ---
            if (FlagLoadingManager.getInstance( getApplicationContext() ).getRecordsCount() > 0 ){
                // Each block from here compares the BRD code stored in a non-empty table with the
                // first BRD's internal code, ignoring case, and deletes that table's rows for the
                // stored code when they differ. Example: A12 against a12 matches and nothing is
                // deleted, while A12 against B07 clears the rows. The log lines show getBrdId, not
                // the compared internal code.
                String brdCodeDB = FlagLoadingManager.getInstance( getApplicationContext() ).getValueCodBrd(); // brd preso dal db

                if( brdCard.get(0).getBrdIntCode().equalsIgnoreCase( brdCodeDB ) == false ) {       // se il brd del db è diverso dal brd dell'utente del ws
                    int record = FlagLoadingManager.getInstance(getApplicationContext()).deleteTable( getApplicationContext(), brdCodeDB );

                    if (record > 0){
                        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cambiato brd da operatore e cancellati record su tabella FLAG LOADING , vecchio brd ="+ brdCodeDB + ", nuovo brd = "+brdCard.get(0).getBrdId()+", record cancellati = "+record);
                        }
                    }



                    // A change of BRD also removes the Gallery folder, whatever number of rows was
                    // deleted.
                    Utils.deleteFolderGallery(Utils.getFilesFolder(getApplicationContext(), "image") + "/Gallery" );
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cambiato brd da operatore e cancellata cartella gallery, vecchio brd ="+ brdCodeDB + ", nuovo brd = "+brdCard.get(0).getBrdId());
                    }



                }
            }



            // cancella tutti i record della tabella DOC se diversa dal brd del dispositivo ---
            if (DocManager.getInstance( getApplicationContext() ).getRecordsCount() > 0 ){
                String brdCodeDB = DocManager.getInstance( getApplicationContext() ).getValueCodBrd(); // brd preso dal db

                if( brdCard.get(0).getBrdIntCode().equalsIgnoreCase( brdCodeDB ) == false ) {       // se il brd del db è diverso dal brd dell'utente del ws
                    int record = DocManager.getInstance(getApplicationContext()).deleteTable( getApplicationContext(), brdCodeDB );

                    if (record > 0){
                        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cambiato brd da operatore e cancellati record su tabella DOCUMENTI , vecchio brd ="+ brdCodeDB + ", nuovo brd ="+brdCard.get(0).getBrdId()+", record cancellati = "+record);
                        }
                    }


                }
            }




            // cancella tutti i record della tabella RIEPILOGO NOTE se diversa dal brd del dispositivo ---
            if (SpeSummaryManagerNotes.getInstance( getApplicationContext() ).getRecordsCount() > 0 ){
                String brdCodeDB = SpeSummaryManagerNotes.getInstance( getApplicationContext() ).getValueCodBrd(); // brd preso dal db
                if( brdCard.get(0).getBrdIntCode().equalsIgnoreCase( brdCodeDB ) == false ) {       // se il brd del db è diverso dal brd dell'utente del ws
                    final int record = SpeSummaryManagerNotes.getInstance(getApplicationContext()).deleteTable(getApplicationContext(), brdCodeDB);
                    if (record > 0){
                        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cambiato brd da operatore e cancellati record su tabella RIEPILOGO NOTE , vecchio brd ="+ brdCodeDB + ", nuovo brd ="+brdCard.get(0).getBrdId()+", record cancellati = "+record);
                        }
                    }



                }
            }



            // cancella tutti i record della tabella RIEPILOGO ACCESSORI se diversa dal brd del dispositivo ---
            if (SpeSummaryManagerAccessories.getInstance( getApplicationContext() ).getRecordsCount() > 0 ){
                String brdCodeDB = SpeSummaryManagerAccessories.getInstance( getApplicationContext() ).getValueCodBrd(); // brd preso dal db
                if( brdCard.get(0).getBrdIntCode().equalsIgnoreCase( brdCodeDB ) == false ) {       // se il brd del db è diverso dal brd dell'utente del ws
                    final int record = SpeSummaryManagerAccessories.getInstance(getApplicationContext()).deleteTable(getApplicationContext(), brdCodeDB);
                    if (record > 0){
                        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cambiato brd da operatore e cancellati record su tabella RIEPILOGO ACCESSORI , vecchio brd ="+ brdCodeDB + ", nuovo brd ="+brdCard.get(0).getBrdId()+", record cancellati = "+record);
                        }
                    }


                }
            }


            // cancella tutti i record della tabella RIEPILOGO FIRMA se diversa dal brd del dispositivo ---
            if (SpeSummaryManagerFirma.getInstance( getApplicationContext() ).getRecordsCount() > 0 ){
                String brdCodeDB = SpeSummaryManagerFirma.getInstance( getApplicationContext() ).getValueCodBrd(); // brd preso dal db
                if( brdCard.get(0).getBrdIntCode().equalsIgnoreCase( brdCodeDB ) == false ) {       // se il brd del db è diverso dal brd dell'utente del ws
                    final int record = SpeSummaryManagerFirma.getInstance(getApplicationContext()).deleteTable(getApplicationContext(), brdCodeDB);
                    if (record > 0){
                        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: cambiato brd da operatore e cancellati record su tabella RIEPILOGO FIRMA , vecchio brd ="+ brdCodeDB + ", nuovo brd ="+brdCard.get(0).getBrdId()+", record cancellati = "+record);
                        }
                    }


                    // A change of BRD on the signature-summary table also calls
                    // inviaFotoChiamataPhp, even when no row was deleted.
                    NetworkManager.getInstance(getApplicationContext()).inviaFotoChiamataPhp();

                    // scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - LoginActivity: Effettuato login: cambiato brd da operatore ed esegue metodo per creare lo zip per la trasmissione foto rimaste sul dispositivo");
                        }

                }
            }




            // The shipment request goes out only after all the local clean-up above.
            doSpeRequest();


            } else{

            // The alert joins the invalid-access text and the operator code through the
            // separatore_due_punti format, then the operator field gets focus with its text
            // selected.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle( R.string.attention );
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNeutralButton( R.string.ok, null );
            alertDialogBuilder.setMessage( String.format(res.getString(R.string.separatore_due_punti), res.getString( R.string.str_codiceAccessoNonValido ) ,operatorCode));

            dialog = alertDialogBuilder.create();
            dialog.show();

            loginOperatorCode.selectAll();
            loginOperatorCode.requestFocus();

        }


    }

    /**
     * Requests the operator's shipment list, sending operator, plate, km, trailer and version
     * prefix, with the usual fallback. Whichever dialog is still showing, normally the progress
     * dialog, is dismissed in doSpeResponse.
     */
    private void doSpeRequest() {

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - LoginActivity: Effettuato login: entrato nel metodo doSpeRequest");
        }


        final SpeRequest request = SpeRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                operatorCode, vehicleCode, km, rimorchioCode,versionP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // The operator code is passed explicitly, so the alert text and
                        // BordereauManager in doSpeResponse use the value this request was built
                        // with.
                        doSpeResponse(response, operatorCode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {

                        final SpeRequest request = SpeRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                operatorCode, vehicleCode, km, rimorchioCode,versionP,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {

                                        doSpeResponse(response, operatorCode);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        DLog.e(TAG, "doLogin onErrorResponse error " + error);

                                        showSettingsErrorDialog(error);
                                    }
                                });
                        // The first failure is logged only after the fallback request has been
                        // built, just before it is queued.
                        DLog.e(TAG, "doLogin onErrorResponse error " + error);

                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue( request,TAG );



                    }
                });

        request.setRetryPolicy( new DefaultRetryPolicy( Integer.parseInt( SettingsManager.getInstance(getApplicationContext()).getTimeoutsock() ),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Ends the login chain. An OK first shipment fills BordereauManager, opens BordereauActivity
     * and resets the form. A refused one shows its error with the operator code and resets the
     * form in start mode. An empty list shows the generic server error.
     */
    private void doSpeResponse(final String response, final String operatorCode) {
        // The progress dialog opened by the earlier steps closes here, before any of the three
        // outcomes.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        //scrivi informazioni nel file di regole de file sulla sd-card se il checklog e' selezionato nella pagina di settings
        if (SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(this,
                    Utils.getCurrentTimestamp()+" - doSpeResponse: " + Utils.getDeviceId(this)+"_" + response + "_"+operatorCode);
        }


        final SpeResponse speResponse = new SpeResponse(response);

        // Gallery files are pruned against this list only when it is non-empty and its first
        // element is OK.
        final ArrayList<Spe> speList = speResponse.getSpeList();


        if( !  speList.isEmpty() ) {

            final Spe spe = speList.get(0);

            if (spe.isOk()) {

                // elimina i file della gallery i cui cons non sono presenti nella risposta dal webservice
                Utils.deleteFileGalleryNoSpeCons(getApplicationContext(), speList);

                // The received list goes to three setters, so the current, filtered and complete
                // shipment lists all start from the same data.
                BordereauManager.getInstance(getApplicationContext()).setSpeList(speList);

                BordereauManager.getInstance(getApplicationContext()).setSpeListFilter( speList );
                BordereauManager.getInstance(getApplicationContext()).setAllSpeList(speList );

                // The operator code kept in BordereauManager is the one this request was sent
                // with.
                BordereauManager.getInstance(getApplicationContext()).setOperatoreCode( operatorCode );

                // cancella il flag di carico/scarico
                Utils.deleteFlagLoadingForSpeOpen( getApplicationContext(), speList );



                // apre la lista spedizioni
                final Intent intent = new Intent(this, BordereauActivity.class);

                // BordereauActivity receives the operator code and the version prefix as extras
                // under these keys.
                intent.putExtra( "OperatorCode", operatorCode );
                intent.putExtra( "VersionP", versionP );
                startActivity(intent);

                // The form is cleared after startActivity, so this screen is ready for the next
                // login when the user comes back. Each setText fires the TextWatcher, which
                // updates the button.
                loginOperatorCode.setText("");
                loginVehicleCode.setText("");
                loginRimorchioCode.setText("");
                loginKm.setText("");
                codeOPE="";
                codeTarga="";

                // Start-mode steps begin again from the operator code: the later fields are
                // disabled and the trailer block is hidden.
                loginVehicleCode.setEnabled(false);
                loginRimorchioCode.setEnabled(false);
                loginKm.setEnabled(false);

                loginStartMtrContainer.setVisibility(View.GONE);
                loginOperatorCode.requestFocus();

            } else {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle( R.string.attention );
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setNeutralButton( R.string.ok, null );
                alertDialogBuilder.setMessage( String.format(res.getString(R.string.separatore_due_punti),spe.getErrorMessage(),operatorCode ));
                dialog = alertDialogBuilder.create();
                dialog.show();
                loginOperatorCode.selectAll();

                loginOperatorCode.requestFocus();

                // Only start mode clears the form after a refusal. Otherwise the operator code
                // stays selected for correction.
                if( SettingsManager.getInstance(getApplicationContext()).getStart() ) {

                    loginOperatorCode.setText("");
                    loginVehicleCode.setText("");
                    loginRimorchioCode.setText("");
                    loginKm.setText("");
                    codeOPE="";
                    codeTarga="";

                    loginVehicleCode.setEnabled(false);
                    loginRimorchioCode.setEnabled(false);
                    loginKm.setEnabled(false);

                }

            }
        } else {

            // An empty shipment list gets the same server-error text used when the BRD list is
            // empty.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
            alertDialogBuilder.setTitle(R.string.attention);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNeutralButton(R.string.ok, null);
            alertDialogBuilder.setMessage(R.string.login_server_error);
            dialog = alertDialogBuilder.create();
            dialog.show();


        }


    }

    /**
     * Called when both services fail at any step. It dismisses the current dialog, usually the
     * progress dialog, and passes the Volley error with the network and server messages to the
     * base class showErrorDialog.
     */
    private void showSettingsErrorDialog(final VolleyError error) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.showErrorDialog(error, getString(R.string.login_network_error),
                getString(R.string.login_server_error));
    }



    /**
     * Base-class event hooks that this login screen does not use; they are left empty.
     */
    @Override
    protected void onSpeReceived() {

    }

    @Override
    protected void onTassativeReceived() {

    }

    @Override
    protected void onFotoScanReceived() {
    }

    @Override
    protected void onMessagesReceived() {
    }

    /**
     * Permission results need no handling on this screen, so both hooks are empty.
     */
    @Override
    protected void permissionsOK(int requestCode) {

    }

    @Override
    protected void permissionsKO(int requestCode) {

    }

    // svuota i file di log del gps tramite su
    private void delFile(){
        final String fileName1 = "pedatain.dat";
        String sFileName1 = "/data/system/gps/mrvlgps/" + fileName1;

        final String fileName2 = "meDebugLog.bin";
        String sFileName2 = "/data/system/gps/mrvlgps/" + fileName2;

        final String fileName3 = "peNMEALogFilename.bin";
        String sFileName3 = "/data/system/gps/mrvlgps/" + fileName3;

        final String fileName4 = "agpsdebug.log";
        String sFileName4 = "/data/system/gps/mrvlgps/" + fileName4;

        // cmd's to run
        String cmd = "echo '' > "+sFileName1+"\n";
        try
        {
            Process process = null;
            DataOutputStream os = null;
            DataInputStream stdout = null;
            String suCmd = "su";

            process = Runtime.getRuntime().exec(suCmd);
            os = new DataOutputStream(process.getOutputStream() );
            stdout = new DataInputStream(process.getInputStream());

            os.writeBytes(cmd);

            cmd = "echo '' >" + sFileName2 + " \n";
            os.writeBytes(cmd);

            cmd = "echo '' >" + sFileName3 + " \n";
            os.writeBytes(cmd);

            os.close();
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            process.destroy();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    //    Barcode Reader implementation
    @Override
    public void onBarcodeEvent(final BarcodeReadEvent event) {
        // The reader callback may arrive off the UI thread, so all view work is posted with
        // runOnUiThread. In start mode the data fills the first focused, empty field among
        // operator, vehicle and trailer and sends that step's PMT check. Outside start mode only a
        // focused, empty operator field takes it. The login attempt below runs after every scan.
        runOnUiThread(new Runnable() {
            public void run() {

                if( SettingsManager.getInstance( getApplicationContext() ).getStart() ) {

                    if (loginOperatorCode.hasFocus() && loginOperatorCode.getText().length() == 0) {
                                loginOperatorCode.setText(event.getBarcodeData());

                        // Unlike the IME path, the scanned operator code stays in the field as
                        // scanned. Only the PMT request and codeOPE get the uppercase form.
                        doPmtRequest( loginOperatorCode.getText().toString().toUpperCase().trim(), res.getString(R.string.str_ope),"","");
                        codeOPE =  loginOperatorCode.getText().toString().toUpperCase().trim();

                        } else {if(loginVehicleCode.hasFocus() && loginVehicleCode.getText().length() == 0) {

                            loginVehicleCode.setText(event.getBarcodeData());

                        // The plate is checked trimmed as scanned, with codeOPE, and kept in
                        // codeTarga for a later trailer check typed by hand.
                        doPmtRequest( loginVehicleCode.getText().toString().trim(), res.getString(R.string.str_mtr),codeOPE,"");
                        codeTarga = loginVehicleCode.getText().toString().trim();
                    } else {   if(loginRimorchioCode.hasFocus() && loginRimorchioCode.getText().length() == 0) {
                                loginRimorchioCode.setText(event.getBarcodeData());
                                // A scanned trailer is checked with empty operator and plate
                                // codes, unlike the IME path, and its value is kept in codeRim.
                                doPmtRequest( loginRimorchioCode.getText().toString().trim(), res.getString(R.string.str_rim),"","");
                                codeRim = loginRimorchioCode.getText().toString().trim();
                               }
                        }
                    }
                }else{
                    if (loginOperatorCode.hasFocus() && loginOperatorCode.getText().length() == 0) {
                        loginOperatorCode.setText(event.getBarcodeData());

                        codeOPE =  loginOperatorCode.getText().toString().toUpperCase().trim();

                    }
                }

                // A scan that completes the form beeps and logs in at once. Otherwise the field
                // just stays filled.
                if (validate()) {
                    beep();
                    onLogin();
                }
            }
        });
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent event) {
        // In client control mode the trigger state is passed straight on: true on press, false on
        // release, so aiming, illumination and decoding follow the trigger. These calls throw when
        // the claim is missing, for example while paused, and a toast reports it.
        try {
            Constants.barcodeReader.aim(event.getState());
            Constants.barcodeReader.light(event.getState());
            Constants.barcodeReader.decode(event.getState());
        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner is not claimed", Toast.LENGTH_SHORT).show();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the shared BeepUtil sound when a scan completes the form and starts the login.
     */
    private void beep(){
        BeepUtil.getInstance(this).beep();
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent arg0) {
        // Bad-read notification is disabled in the reader properties, so this toast is the only
        // feedback for a failed decode. It is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(LoginActivity.this, "No data", Toast.LENGTH_SHORT).show();
            }
        });
    }

//    release barcode reader on pause
    @Override
    public void onPause() {
        // Releasing here pairs with the claim in onResume. The listeners stay registered until
        // onDestroy.
        super.onPause();
        if(Constants.barcodeReader != null){
            // release the scanner claim so we don't get any scanner
            // notifications while paused.
            Constants.barcodeReader.release();
        }
    }

    @Override
    public void onDestroy() {

        // The listeners are removed after super.onDestroy, and the reader object stays in
        // Constants.
        super.onDestroy();
        if(Constants.barcodeReader != null){
            // unregister barcode event listener honeywell
            Constants.barcodeReader.removeBarcodeListener(this);

            // unregister trigger state change listener
            Constants.barcodeReader.removeTriggerListener(this);
        }
    }

    /**
     * Copies src to dst through a 1024-byte buffer. A 2500-byte file is written as 1024, 1024 and
     * 452 bytes, then read returns -1 and the loop ends. The output is closed before the input,
     * each in its own finally block, so both close even when a read or write throws. An existing
     * dst is truncated and overwritten.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }


}
