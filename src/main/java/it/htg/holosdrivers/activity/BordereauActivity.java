/*
 * Runs the driver's bordereau screen. It puts action-bar tabs over a ViewPager (an optional card
 * tab, then shipments, reclamation, messages and map), sets up the Honeywell scanner, and starts
 * and binds the bordereau, tax and pre-call services. Search text, camera scans and hardware scans
 * all go through doSpeResponseFilter. That method hands a list to notifySpeAvailable, which stores
 * it in BordereauManager and sends a local broadcast. The reload menu item calls
 * doTrasmissionInitRequest and then either fetches a fresh list (doSpeRequest, doSpeResponse, then
 * the cleanup pass in notifySpeAvailable) or pushes pending records through chiamate_Backup. Exit
 * goes through onBackPressed, EndActivity and stopWhenSent, and stop() records a GPS exit point,
 * stops services, jobs and notifications, then finishes.
 */
package it.htg.holosdrivers.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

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
import it.htg.holosdrivers.adapter.TabsAdapter;
import it.htg.holosdrivers.fragment.BordereauCardFragment;
import it.htg.holosdrivers.fragment.BordereauFragment;
import it.htg.holosdrivers.fragment.LocationFragment;
import it.htg.holosdrivers.fragment.MessagesFragment;
import it.htg.holosdrivers.interfaces.QueryTextObserver;
import it.htg.holosdrivers.manager.AccessoriesManager;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.CallSpeManager;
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
import it.htg.holosdrivers.model.PhotoSummary;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.request.SpeRequest;
import it.htg.holosdrivers.request.TrasmissionInitRequest;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.response.SpeResponse;
import it.htg.holosdrivers.service.BordereauService;
import it.htg.holosdrivers.service.PreCallService;
import it.htg.holosdrivers.service.TaxService;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.io.FileUtils;

/**
 * One ServiceConnection instance, this activity, is used for all three services, so
 * onServiceConnected must tell the binders apart itself. The two Honeywell listener interfaces
 * receive decoded barcodes and trigger presses.
 */
public class BordereauActivity extends BaseActivity implements ServiceConnection, BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
    private static final String TAG = "BordereauActivity";

    public static final String SPE_LIST = "SpeList";
    public static final String BRD_CARD = "BrdCard";
    /**
     * Used as an extra key twice: to read the operator code from the launching intent in onCreate,
     * and to forward it unchanged to BordereauService through intentService. VERSIONP_CODE below
     * follows the same path.
     */
    public static final String OPERATOR_CODE = "OperatorCode";
    public static final String VERSIONP_CODE = "VersionP";
    /**
     * Action of the local broadcast that notifySpeAvailable sends each time a new spe list has
     * been stored in BordereauManager, whether the list came from a reload or from a search
     * filter.
     */
    public static final String ACTION_SPE_AVAILABLE = "ActionSpeAvailable";

    /**
     * Request code for EndActivity. onActivityResult checks it first, and any other request code
     * is handed to the zxing parser as a possible camera-scan result.
     */
    private static final int REQUEST_END = 10;

    /**
     * Kept so that onMessagesReceived and onSpeReceived can look up the live fragments by tab
     * position, using the static indices below.
     */
    private TabsAdapter mTabsAdapter;
    /**
     * These indices are static, and onCreate shifts them down by one when the card tab is not
     * added and sets them back when it is, since a later instance in the same process may differ.
     * CARD_TAB_INDEX stays 0 either way; without the card tab, position 0 is the shipments tab.
     */
    private static int SHIPMENTS_TAB_INDEX = 1;
    private static int RECLAMATION_TAB_INDEX = 2;
    private static int MESSAGES_TAB_INDEX = 3;
    private static int CARD_TAB_INDEX = 0;

    /**
     * Installed first as the search view's query listener, then replaced by the local
     * textChangeListener in onCreateOptionsMenu, since a SearchView holds one query listener. It
     * is still told when the search item collapses and is returned by getQueryTextObserver.
     */
    private QueryTextObserver observer;

    private SearchView searchView;

    /**
     * Not cancelable, so it stays up for the whole reload request. It is shown in
     * doTrasmissionInitResponse just before doSpeRequest, and dismissed in doSpeResponse or when
     * both endpoints have failed.
     */
    private ProgressDialog progressDialog;

    /**
     * Both come from the launching intent. The operator code is forwarded to the bordereau
     * service, to SpeRequest, to the note request and to the GPS record. doGPSRequest replaces a
     * null operator code with an empty string before saving.
     */
    private String operatorCode, versionp;

    private Resources res;

    private final Object speRequestLockReload = new Object();
    private ArrayList <Brd> brdCard = new ArrayList<>();
    private final List<Spe> speList = null;
    private final boolean startSpeRequestReload = true;
    private final Timer samplingTimerReload = null;

    /**
     * Built once in onCreate and kept so that the stop methods call stopService with the same
     * component the start methods used.
     */
    private Intent intentService = null;
    private Intent intentTaxService = null;
    private Intent intentPreCallService = null;

    /**
     * These three fields are filled only by onServiceConnected, which runs after bindService
     * returns. Until then they are null, which is why every use is guarded.
     */
    private BordereauService bordereauService = null;
    private TaxService taxService = null;
    private PreCallService preCallService = null;

    /**
     * Read at the end of notifySpeAvailable: when true, all three services are stopped and started
     * again. The restore menu action and a successful doSpeResponse set it to true around the call
     * and then back to false, so plain search filtering does not restart services.
     */
    private boolean isClosed = false;

    /**
     * Each flag holds the result of bindService. The start methods skip work when it is true,
     * which prevents a second start and bind, and the stop methods clear it so that the next start
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBoundTax = false;
    private boolean serviceBoundPreCall = false;

    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTIVITY = "activity";
    /**
     * One reused list. doSpeResponseFilter clears and refills it, and the same instance is passed
     * to notifySpeAvailable on every search.
     */
    private final ArrayList<Spe> speListFilter = new ArrayList<>();

    /**
     * Calls must happen in this order. Read the extras, build the tabs and the shared args,
     * prepare the progress dialog and the service intents, configure the scanner, then start the
     * services.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bordereau);

        res = this.getResources();

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // The operator code must be present in the intent, because it is upper-cased a few lines
        // below when the tab arguments are built.
        if (getIntent() != null) {
            operatorCode = getIntent().getStringExtra(OPERATOR_CODE);
            versionp = getIntent().getStringExtra(VERSIONP_CODE);
        }
        observer = new QueryTextObserver();

        // Tab navigation mode makes the action bar's selected navigation index the tab position
        // that the rest of the class compares with the static tab indices.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.bordereauPager);
        // With a limit of five pages on each side and at most five tabs, every tab fragment is
        // kept alive while the user swipes.
        mViewPager.setOffscreenPageLimit(5);

        // The card tab and the shipments tab receive these args. The reclamation tab uses the same
        // fragment class but gets null args, and that is the difference between the two.
        Bundle args = new Bundle();
        args.putString("BordereauType", getString(R.string.bordereau_shipments_title));
        args.putString("OperatorCode", operatorCode.toUpperCase());
        args.putString("VersionP", versionp);


        // Worked case: with the card-tab setting off, the tabs end up as shipments 0, reclamation
        // 1, messages 2 and map 3. With it on, everything moves one place right and the card tab
        // sits at 0.
        if (!SettingsManager.getInstance(this.getApplicationContext()).getTabbrd()){
            SHIPMENTS_TAB_INDEX = 0;
            RECLAMATION_TAB_INDEX = 1;
            MESSAGES_TAB_INDEX = 2;
        } else {
            SHIPMENTS_TAB_INDEX = 1;
            RECLAMATION_TAB_INDEX = 2;
            MESSAGES_TAB_INDEX = 3;
        }
        // The order of the addTab calls fixes each tab's position, so it must match the index
        // values set just above.
        mTabsAdapter = new TabsAdapter(this, mViewPager);
        if (SettingsManager.getInstance(this.getApplicationContext()).getTabbrd()){
            mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_card_title), BordereauCardFragment.class, args);
        }
        mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_shipments_title), BordereauFragment.class, args);
        mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_reclamation_title), BordereauFragment.class, null);
        mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_messages_title), MessagesFragment.class, null);
        mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_map_title), LocationFragment.class, null);

        // Non-cancelable so the user cannot dismiss it while a reload request is still pending.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.bordereau_loading));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        intentService = new Intent(this, BordereauService.class);
        intentService.putExtra(OPERATOR_CODE, operatorCode);
        intentService.putExtra(VERSIONP_CODE, versionp);

        intentTaxService = new Intent(this, TaxService.class);
        intentPreCallService = new Intent(this, PreCallService.class);

        // The reader is kept in a shared static field. When it is null, every scanner step in this
        // class is skipped: setup, claim, release and listener removal.
        Constants.barcodeReader = Constants.getBarcodeObject();

        if (Constants.barcodeReader != null) {
            //Register the BarcodeListener for the BarcodeReader
            Constants.barcodeReader.addBarcodeListener(this);
            // In client-control mode the trigger does not scan by itself. onTriggerEvent turns
            // aimer, light and decoding on and off from the trigger state. If the property is
            // refused, only a toast is shown and setup continues.
            try {
                //Enable the controlling of the trigger state with the setProperty method
                Constants.barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
            } catch (UnsupportedPropertyException e) {
                Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
            }
            //Register TriggerListener for the BarcodeReader
            Constants.barcodeReader.addTriggerListener(this);
            // All symbology settings are collected in one map and applied together by a single
            // setProperties call. Code 39 reads are capped at 10 characters.
            Map<String, Object> properties = new HashMap<String, Object>();
            //Config: UPC-A Enabled
            properties.put("DEC_UPCA_ENABLE", true);
            //Config: Code 128 Enabled
            properties.put("DEC_CODE128_ENABLED", true);
            //Config: GS1-128
            properties.put("DEC_GS1_128_ENABLED", true);
            //Config: QR Codes
            properties.put("DEC_QR_ENABLED", true);
            //Config: Code 39
            properties.put("DEC_CODE39_ENABLED", true);
            //Config: Data Matrix
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            //Config: EAN-13
            properties.put("DEC_EAN13_ENABLED", false);
            //Config: Aztec
            properties.put("DEC_AZTEC_ENABLED", false);
            //Config: Codabar
            properties.put("DEC_CODABAR_ENABLED", false);
            //Config: Interleaved 25
            properties.put("DEC_I25_ENABLED", false);
            //Config: PDF-417
            properties.put("DEC_PDF417_ENABLED", false);
            //Set Max Code 39 barcode length
            properties.put("DEC_CODE39_MAX_LENGTH", 10);
            properties.put("DEC_WINDOW_MODE", true);
            //Disable bad read response, handle in onFailureEvent
            properties.put("NTF_BAD_READ_ENABLED", false);
            // Apply the settings
            Constants.barcodeReader.setProperties(properties);
        }

        // Each start method starts and binds its service once. The binder arrives later through
        // onServiceConnected, so the service fields are still null when onCreate returns.
        startBordereauService();

        startTaxService();

        startPreCallService();
    }

    /**
     * Moves the selection one tab to the right. No selected tab yields index 0, which the index >
     * 0 test rejects. On the last tab of five, index 5 is not below the count of 5, so the
     * selection stays.
     */
    public void showNextTab() {
        ActionBar actionBar = getActionBar();
        int index = actionBar.getSelectedNavigationIndex() + 1;
        if (index > 0 && index < actionBar.getNavigationItemCount()) {
            actionBar.setSelectedNavigationItem(index);
        }
    }

    /**
     * The scanner claim taken here is paired with the release in onPause. Each bound service then
     * gets its request loop started with true. stopBordereau passes false to pause the bordereau
     * one.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Constants.barcodeReader != null) {
            // claim scanner
            try {
                Constants.barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }

        // A service that is bound but not yet connected is skipped here; its loop is not started
        // until a later resume.
        if(serviceBound) {
            if(bordereauService!=null) {
                bordereauService.startBordereauRequest(true);
            }
        }

        if(serviceBoundTax) {
            if(taxService!=null) {
                taxService.startTaxRequest(true);
            }
        }

        if(serviceBoundPreCall) {
            if(preCallService!=null) {
                preCallService.startPreCallRequest(true);
            }
        }

        // The null check covers resumes that happen before the options menu, and so this inherited
        // item, has been built. The item is visible while checkWsFoto returns false.
        if (settingsCheckImage != null) {
            if (!checkWsFoto()) {
                settingsCheckImage.setVisible(true);
            } else {
                settingsCheckImage.setVisible(false);
            }
        }
    }

    /**
     * A notification tap arrives as a new intent to this running activity, and this action
     * switches to the messages tab, which depends on the current tab layout.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();

        DLog.v(TAG, "onNewIntent action "+action);

        if ("ActionNotificationClicked".equals(action)) {
            ActionBar actionBar = getActionBar();
            int index = actionBar.getSelectedNavigationIndex();
            if (index != MESSAGES_TAB_INDEX) {
                actionBar.setSelectedNavigationItem(MESSAGES_TAB_INDEX);
            }
        }
    }

    /**
     * Back has three outcomes. It clears an active search, opens EndActivity when the end setting
     * is on, or checks the day's deliveries and asks for confirmation before leaving.
     */
    @Override
    public void onBackPressed() {
        ArrayList<Spe> speListFilter = BordereauManager.getInstance(getApplicationContext()).getSpeListFilter();
        List<Spe> speList = BordereauManager.getInstance(getApplicationContext()).getSpeList();

        // Any dialog already shown is closed first, so a new dialog built below is never stacked
        // over it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: Premuto tasto INDIETRO su schermata BordereauActivity");
        }

        // When the manager's filter list is longer than its current list, a filtered view is
        // showing. Back then restores the full list and puts the search item back in search mode
        // instead of leaving the screen.
        if (speList.size() < speListFilter.size()) {
            isClosed = false;
            doSpeResponseFilter("");
            settingsSearch.setIcon(R.drawable.ic_action_search);
            settingsSearch.setTitle(res.getString(R.string.str_search));
            settingsReloadSpe.setTitle("");
            } else {
                // EndActivity is started for a result. A RESULT_OK answer comes back to
                // onActivityResult with REQUEST_END and leads to stopWhenSent.
                if(SettingsManager.getInstance(getApplicationContext()).getEnd()){
                    // start EndActivity
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity Sta andando in EndActivity");
                    }
                    Intent intent = new Intent(BordereauActivity.this, EndActivity.class);
                    startActivityForResult(intent, REQUEST_END);
                }
                else {
                    // Only in card-tab mode does back check whether the day is complete before
                    // offering exit. Without the card tab it goes straight to the exit dialog
                    // below.
                    if (SettingsManager.getInstance(getApplicationContext()).getTabbrd()){
                        int consegnateInviateCount = 0;
                        List<Spe> listSpe = BordereauManager.getInstance(getApplicationContext()).getSpeList();
                        List<Spe> tempListSpe = new ArrayList<>();
                        List<Spe> listSpeConsegnate = new ArrayList<>();

                        // The first pass collects spes that do not count as deliverable: those of
                        // the str_type_NN type, or those with a flag-loading record marked no. A
                        // spe matching both conditions is added once, because both tests sit in
                        // one condition.
                        for (Spe spe : listSpe) {
                            if (spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NN)) || FlagLoadingManager.getInstance(getApplicationContext()).findSpeFlagLoading(spe.getSpe_unique(), res.getString(R.string.str_no)) > 0) {
                                tempListSpe.add(spe);
                            }
                        }

                        // The second pass collects delivered spes whose original type is not
                        // str_type_NN.
                        for (Spe spe : listSpe) {
                            if (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si)) && !spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NN))) {
                                listSpeConsegnate.add(spe);
                            }
                        }
                        // Worked case: 10 spes, 2 of type str_type_NN and 1 more with a
                        // flag-loading "no" record gives a count of 10 - 3 = 7. If exactly 7
                        // non-NN spes are delivered, the count matches.
                        consegnateInviateCount = listSpe.size() - tempListSpe.size();

                        ArrayList<Brd> brdCard = BordereauManager.getInstance(getApplicationContext()).getBrdList();

                        // The BRD list must hold at least one entry, since get(0) is read. When
                        // everything countable is delivered but the first BRD's end-day
                        // confirmation is still no, the driver is sent to the card tab instead of
                        // being allowed to leave.
                        if (consegnateInviateCount == listSpeConsegnate.size() && brdCard.get(0).getEndDayConfirmYesNo().equalsIgnoreCase(res.getString(R.string.str_no))) {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: Le spedizioni sono state tutte consegnate, ma non è stato premuto ancora il fine giornata");
                            }
                            showMessagesDialogPopup(getString(R.string.end_day_brd));

                            ActionBar actionBar = getActionBar();
                            int index = actionBar.getSelectedNavigationIndex();
                            if (index != CARD_TAB_INDEX) {
                                actionBar.setSelectedNavigationItem(CARD_TAB_INDEX);
                            }
                        }
                        else {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: Mostra popup per tornare alla login");
                            }
                            // The exit confirmation cannot be cancelled by touching outside it.
                            // Only OK or Cancel closes it, and Cancel simply dismisses it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(BordereauActivity.this);
                            builder.setTitle(R.string.attention);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: Premuto OK. Tornato alla pagina di login");
                                    }

                                    // Iterating over a copy lets each entry be removed from the
                                    // live list without disturbing the loop, so the manager's
                                    // spe-number list ends up empty.
                                    for (String spe_number : new ArrayList<>(BordereauManager.getInstance(getApplicationContext()).getSpeNumber())) {
                                        BordereauManager.getInstance(getApplicationContext()).getSpeNumber().remove(spe_number);
                                    }

                                    // The activity is stopped only when the GPS handler has a
                                    // current location. Otherwise OK just empties the spe-number
                                    // list and the screen stays open.
                                    if (gpsHandler.getCurrentLocation() != null) {
                                        stop();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.setMessage(R.string.bordereau_exit);
                            // Kept in the inherited dialog field so that a later back press or a
                            // reload request can dismiss it.
                            dialog = builder.create();
                            dialog.show();
                        }
                    }
                    else {
                        // Same exit dialog as in the card-tab branch, used when the card tab is
                        // off and there is no end-of-day check.
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: Mostra popup per tornare alla login");
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(BordereauActivity.this);
                        builder.setTitle(R.string.attention);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: Premuto OK. Tornato alla pagina di login");
                                }
                                for (String spe_number : new ArrayList<>(BordereauManager.getInstance(getApplicationContext()).getSpeNumber())) {
                                    BordereauManager.getInstance(getApplicationContext()).getSpeNumber().remove(spe_number);
                                }
                                if (gpsHandler.getCurrentLocation() != null) {
                                    stop();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setMessage(R.string.bordereau_exit);
                        dialog = builder.create();
                        dialog.show();
                    }

            }

        }
    }


    /**
     * Returns true when nothing is waiting to be sent. The BRD-init, doc-log, refuelling, packages
     * and end-app queues must be empty, and no flag-loading record may be marked true. The
     * set-work, accessories, note and confirm queues also count as clear when listRete returns
     * false for them. Both the reload path and stopWhenSent rely on this result.
     */
    @Override
    public boolean trasmissioneOK(){
        if (ConfirmBRDInitManager.getInstance(this).getRecordsCount() == 0 &&
                (SetWorkManager.getInstance(this).getRecordsCount() == 0 || !SetWorkManager.getInstance(this).listRete()) &&
                (AccessoriesManager.getInstance(this).getRecordsCount()== 0 || !AccessoriesManager.getInstance(this).listRete()) &&
                (NoteManager.getInstance(this).getRecordsCount() == 0 || !NoteManager.getInstance(this).listRete()) &&
                (ConfirmManager.getInstance(this).getRecordsCount() == 0 || !ConfirmManager.getInstance(this).listRete()) &&
                FlagLoadingManager.getInstance(this).getListFlagLoadingTrue() == 0 &&
                DocLogManager.getInstance(this).getRecordsCount() == 0 &&
                RefuelingManager.getInstance(this).getRecordsCount() == 0 &&
                PackagesManager.getInstance(this).getRecordsCount() == 0 &&
                EndAppManager.getInstance(this).getRecordsCount() == 0 ){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Relies on the superclass to create the inherited menu items before their visibility is set.
     * The BRD list must be non-empty, because its first entry decides whether reload is offered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        settingsSearch.setVisible(true);
        settingsRestore.setVisible(false);

        // Reload is offered only while the first BRD's end-day confirmation is no.
        if (BordereauManager.getInstance(this.getApplicationContext()).getBrdList().get(0).getEndDayConfirmYesNo().equalsIgnoreCase(res.getString(R.string.str_no))){
            settingsReloadSpe.setVisible(true);
        }
        settingsFtp.setVisible(true);
        settingsLog.setVisible(true);
        // The corresponding-shipment insert is shown only for corresponding operators, and
        // mtrRifApp only when the start setting is on.
        if (SettingsManager.getInstance(getApplicationContext()).isCorrispondente()) {
            settingsInsSpeCorrispondenti.setVisible(true);
        }
        if (SettingsManager.getInstance(getApplicationContext()).getStart()) {
            mtrRifApp.setVisible(true);
        }

        if (!checkWsFoto()){//se il ws risponde off
            settingsCheckImage.setVisible(true);
        } else {
            settingsCheckImage.setVisible(false);
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The action view of the search item is the SearchView that scans and typed submits write
        // their text into.
        searchView = (SearchView) settingsSearch.getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(observer);
        // Both callbacks return true, so expanding and collapsing are allowed. Collapsing notifies
        // the observer, which onSpeReceived triggers by collapsing the item.
        settingsSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                observer.onClose();
                return true;
            }
        });

        // This listener replaces the observer set just above. Filtering happens only on submit,
        // with the text upper-cased. The item's title then changes to the cancel string, and
        // onOptionsItemSelected reads that title to tell a cancel tap from a new scan.
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String newText) {
                doSpeResponseFilter(newText.toUpperCase());
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: Premuto il pulsante CERCA SPEDIZIONE: spedizione = " + newText.toUpperCase());
                }
                settingsSearch.setIcon(R.drawable.ic_action_restore_spe);
                settingsSearch.setTitle(res.getString(R.string.str_annulla));
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Typing alone does not filter; returning true only marks the event as handled.
                return true;
            }

        };

        searchView.setOnQueryTextListener(textChangeListener);

        return true;
    }

    /**
     * Builds the displayed list from the manager's full spe list. An empty query restores the full
     * list. Otherwise a spe is kept if the text is a substring of its barcode, either DDT number,
     * shipment number, company name or consignee name, in that order.
     */
    private void doSpeResponseFilter(String num_spe) {

        List<Spe> speList = BordereauManager.getInstance(getApplicationContext()).getAllSpeList();

        speListFilter.clear();
        // The empty string is how every search-cancelling path asks for the full list: back,
        // restore, and the cancel tap on the search item.
        if (num_spe.length() == 0) {
            speListFilter.addAll(speList);
        } else {
            // The else-if chain adds each spe at most once, even when several fields match.
            // Matching is case-sensitive: typed submits are upper-cased, but scanned text is
            // passed as read. Each tested field must be non-null, since contains is called on it.
            // Example: a query of 123 keeps a spe whose barcode is A1234.
            for (int i = 0; i < speList.size(); i++) {
                if (speList.get(i).getBarcode().contains(num_spe)) {
                    speListFilter.add(speList.get(i));
                } else if (speList.get(i).getDdt2().contains(num_spe)) {
                    speListFilter.add(speList.get(i));
                } else if (speList.get(i).getDdt1().contains(num_spe)) {
                    speListFilter.add(speList.get(i));
                } else if (speList.get(i).getSpeditionNumber().contains(num_spe)) {
                    speListFilter.add(speList.get(i));
                } else if (speList.get(i).getCompanyName().contains(num_spe)) {
                    speListFilter.add(speList.get(i));
                } else if (speList.get(i).getDestinatario_ragione_sociale().contains(num_spe)) {
                    speListFilter.add(speList.get(i));
                }
            }
        }

        settingsReloadSpe.setTitle("");
        notifySpeAvailable(speListFilter);
    }

    /**
     * Every branch except default returns true, marking the item as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {

            case R.id.settingsInsSpeCorrispondenti:
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(this, Utils.getCurrentTimestamp() + " - BordereauActivity: Premuto il pulsante INSERISCI SPEDIZIONE CORRISPONDENTE dalla lista del bordereau");
                }
                intent = new Intent(this, InsSpeCorrispondentiActivity.class);
                intent.putExtra(ACTIVITY, "BordereauActivity");
                startActivity(intent);
                return true;

            // Reload works only online. It clears the file cache and the unauthorized-photo name,
            // and resets the network manager's send-in-progress flag. It then sets the reload
            // title that lets notifySpeAvailable run its cleanup pass, and starts the init
            // request.
            case R.id.settingsReloadSpe:
                if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {

                    // sbloccare il membro che tiene lock o di invia dati e dei puls registra copertura e invia dati
                    Utils.deleteFileCache(getApplicationContext());
                    BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized("");
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(this, Utils.getCurrentTimestamp() + " - BordereauActivity: settingsReloadSpe: premuto il pulsante RELOAD e SBLOCCATO L'INVIO DEI DATI AL SERVER");
                    }
                    // Setting this flag to false lets a new send start even if an earlier one left
                    // it set, as the log line above records.
                    NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);

                    // This title stays in place while the init and spe requests run. Unless a
                    // search or back press clears it first, the new list from doSpeResponse goes
                    // through the full cleanup and replaces the manager's full list.
                    settingsReloadSpe.setTitle(res.getString(R.string.str_reload));
                    doTrasmissionInitRequest();
                } else {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(this, Utils.getCurrentTimestamp() + " - BordereauActivity:  settingsReloadSpe: premuto il pulsante RELOAD copertura rete = false");
                    }
                    Toast.makeText(getApplicationContext(), R.string.message_reload_copertura_bassa, Toast.LENGTH_SHORT).show();
                }
                return true;

            // Publishes the full list with isClosed true, so the services are restarted as well.
            // The flag is reset right after, so later filtering does not restart them.
            case R.id.settingsRestore:
                isClosed = true;
                doSpeResponseFilter("");
                isClosed = false;
                return true;

            // The item doubles as a cancel button. When its title is the cancel string, the full
            // list is restored. Otherwise a camera scan is launched, and its result returns
            // through onActivityResult.
            case R.id.settingsSearch:

                CharSequence title = settingsSearch.getTitle();
                settingsReloadSpe.setTitle("");

                if (title.toString().equalsIgnoreCase(res.getString(R.string.str_annulla))) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: Premuto il pulsante ANNULLA RICERCA SPEDIZIONE");
                    }
                    settingsSearch.setIcon(R.drawable.ic_action_search);
                    settingsSearch.setTitle(res.getString(R.string.str_search));
                    doSpeResponseFilter("");
                } else {
                    // The zxing integrator is started from a worker thread, limited to
                    // one-dimensional barcode formats.
                    new Thread(new Runnable() {
                        public void run() {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: Premuto il pulsante CERCA SPEDIZIONE");
                            }
                            IntentIntegrator integrator = new IntentIntegrator(BordereauActivity.this);
                            integrator.initiateScan(IntentIntegrator.ONE_D_CODE_TYPES);
                        }
                    }).start();


                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks the primary endpoint whether transmission can start, and tries the secondary endpoint
     * once when the first attempt fails. Each request uses the socket timeout setting in
     * milliseconds, with zero retries and a backoff of 1.0. A timeout of 30000 therefore allows up
     * to about 30 seconds per endpoint, roughly 60 seconds before the no-connection toast.
     */
    private void doTrasmissionInitRequest() {
        TrasmissionInitRequest request = TrasmissionInitRequest.buildRequest(this,
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            doTrasmissionInitResponse(response);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DLog.e(TAG, "doTrasmissionInitRequest onErrorResponse error " + error);

                        // The fallback request is built inside the error callback, so it is queued
                        // only after the primary one has failed.
                        TrasmissionInitRequest request = TrasmissionInitRequest.buildRequest(getApplicationContext(),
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
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: RELOAD: il palmare è OFFLINE, impossibile fare il reload delle chiamate ERRORE: " + error);
                                        }
                                        Toast.makeText(getApplicationContext(), R.string.message_reload_no_connect, Toast.LENGTH_SHORT).show();

                                    }
                                });
                        // The timeout setting must be a numeric string, because Integer.parseInt
                        // is applied to it.
                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, 1.0f));

                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, 1.0f));
        // Any open dialog is closed before the request is queued, so a stale exit or message
        // dialog is not left over the reload result.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * Decides what a reload does once the server has answered. It first switches away from the
     * card tab when the card tab is shown. With nothing pending (trasmissioneOK, no zip dates, no
     * image files) it fetches a fresh spe list. Otherwise it shows a notice and starts sending the
     * backlog.
     */
    private void doTrasmissionInitResponse(String theResponse) throws InterruptedException {
        BaseResponse response = new BaseResponse(theResponse);

        // A response that is not OK shows the login-failure popup, and no list is fetched.
        if (response.isOk()) {
            if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(this, Utils.getCurrentTimestamp() + " - BordereauActivity: RELOAD: il palmare è ONLINE _" + theResponse);
                }

                ActionBar actionBar = getActionBar();
                int index = actionBar.getSelectedNavigationIndex();

                // CARD_TAB_INDEX is 0 in both layouts. The setting check keeps the shipments tab,
                // which is also position 0 when there is no card tab, from being reselected for
                // nothing.
                if (index == CARD_TAB_INDEX) {
                    if (SettingsManager.getInstance(getApplicationContext()).getTabbrd()){
                        setBRDTab();
                    }
                }

                // All three conditions must hold before a new list is fetched. Fetching while
                // records or photos are still unsent would let the cleanup in notifySpeAvailable
                // act on spes whose data has not reached the server.
                if (trasmissioneOK() && Utils.dateZip(getApplicationContext()).size() == 0 && Utils.getlistFileImage(getApplicationContext()).length == 0) {
                    progressDialog.show();

                    if (settingsCheckImage != null) {
                        settingsCheckImage.setVisible(false);
                    }

                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(this, Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: NON SONO presenti dati e foto da trasmettere, esegue chiamata doSpeRequest");
                    }

                    doSpeRequest();
                } else {
                    // In this branch no list is fetched. The driver has to reload again after the
                    // backlog has been sent.
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(this, Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: esegue chiamata php per invio foto e metodo chiamate_Backup con tentativo di inserimento record presenti nel db");
                    }

                    showMessagesDialogPopup(getString(R.string.reload_trasmission));

                    chiamate_Backup();
                    Utils.checkFotoAndCallPhp(getApplicationContext());
                }
            } else {
                // Being online is checked again at response time, because connectivity can drop
                // between the tap and the reply.
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(this, "RELOAD: il palmare è OFFLINE, impossibile fare il reload delle chiamate-" + Utils.getCurrentTimestamp());
                }
                Toast.makeText(this, R.string.message_reload_no_connect, Toast.LENGTH_SHORT).show();
            }
        } else {
            // The same popup is shown when doSpeResponse receives no list at all.
            showMessagesDialogPopup(getString(R.string.loginko_trasmission));
        }
    }

    /**
     * Writes every queued record type through its manager, in a fixed order, and logs each step
     * before and after when logging is on. This is what the reload path and stopWhenSent call to
     * empty the queues that trasmissioneOK checks.
     */
    public void chiamate_Backup() {
        // The BRD-init confirmations are written only when the card tab is enabled.
        if (SettingsManager.getInstance(getApplicationContext()).getTabbrd()){
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_confirmBRDINIT INIZIO");
            }
            ConfirmBRDInitManager.getInstance(this.getApplicationContext()).write_confirmBRDINIT();
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_confirmBRDINIT FINE");
            }
        }
        //Flag carico
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_setflagloading INIZIO");
        }
        FlagLoadingManager.getInstance(this.getApplicationContext()).write_setflagloading();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_setflagloading FINE");
        }

        //Doc Log
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_doclog INIZIO");
        }
        DocLogManager.getInstance(this.getApplicationContext()).write_doclog();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_doclog FINE");
        }

        //Gps
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_Gps INIZIO");
        }
        GpsManager.getInstance(this.getApplicationContext()).write_Gps();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_Gps FINE");
        }

        //Accessories
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_accessories INIZIO");
        }
        AccessoriesManager.getInstance(this.getApplicationContext()).write_accessories();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_accessories FINE");
        }


        //Notes
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_notes INIZIO");
        }
        NoteManager.getInstance(this.getApplicationContext()).write_notes();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_notes FINE");
        }

        //Set Work
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD:chiamata backup write_setwork INIZIO");
        }
        SetWorkManager.getInstance(this.getApplicationContext()).write_setwork();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_setwork FINE");
        }

        //Confirm
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD:chiamata backup write_confirm INIZIO");
        }
        ConfirmManager.getInstance(this.getApplicationContext()).write_confirm();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_confirm FINE");
        }

        //OrarioTax
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_orarioTax INIZIO");
        }
        OrarioTaxManager.getInstance(this.getApplicationContext()).write_orarioTax();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_orarioTax FINE");
        }

        //OrarioPreCall
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_orarioPreCall INIZIO");
        }
        OrarioPreCallManager.getInstance(this.getApplicationContext()).write_orarioPreCall();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_orarioPreCall FINE");
        }
        //Gestione PCS
        if (SettingsManager.getInstance(getApplicationContext()).getColscan()) {

            // Package records are written only when the colscan setting is on.
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_packages INIZIO");
            }

            PackagesManager.getInstance(this.getApplicationContext()).write_packages();

            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_packages FINE");
            }
        }
            // Both the end-app and the refuelling records are written only when the start setting
            // is on; the refuelling step sits inside this same block.
            if (SettingsManager.getInstance(getApplicationContext()).getStart()) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_EndApp INIZIO");
                }

                EndAppManager.getInstance(this.getApplicationContext()).write_EndApp();
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_EndApp FINE");
                }
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_Refueling INIZIO");
            }

            RefuelingManager.getInstance(this.getApplicationContext()).write_Refueling();
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: chiamata backup write_Refueling FINE");
            }
        }

    }

    /**
     * Selects the shipments tab by its current index. doTrasmissionInitResponse calls it to leave
     * the card tab on reload.
     */
    public void setBRDTab() {
        ActionBar actionBar = getActionBar();
        int index = actionBar.getSelectedNavigationIndex();
        if (index != SHIPMENTS_TAB_INDEX) {
            actionBar.setSelectedNavigationItem(SHIPMENTS_TAB_INDEX);
        }
    }

    /**
     * Returns the same observer that the search item's collapse callback notifies.
     */
    public QueryTextObserver getQueryTextObserver() {
        return observer;
    }

    /**
     * Fetches the operator's spe list, with the same primary-then-secondary endpoint pattern and
     * retry policy as the init request. The three null arguments are passed as they stand.
     */
    private void doSpeRequest() {
        SpeRequest request = SpeRequest.buildRequest(getApplicationContext(),
                SettingsManager.getInstance(getApplicationContext()).getWs(),
                operatorCode, null, null, null,
                versionp,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        doSpeResponse(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DLog.e(TAG, "doSpeRequest onErrorResponse error " + error);

                        SpeRequest request = SpeRequest.buildRequest(getApplicationContext(),
                                SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                operatorCode, null, null, null,
                                versionp,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        doSpeResponse(response);
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        DLog.e(TAG, "doSpeRequest onErrorResponse error " + error);

                                        // After both endpoints fail, only the progress dialog is
                                        // dismissed. No message is shown, and the list already on
                                        // screen stays.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                    }
                                });
                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                0, 1.0f));
                        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                0, 1.0f));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * The progress dialog is dismissed first, so it closes whatever the response contains.
     */
    private void doSpeResponse(String theResponse) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SpeResponse response = new SpeResponse(theResponse);

        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: risposta doSpeResponse: _" + theResponse);
        }

        // A null list shows the login-failure popup. An empty list, or one whose first entry is
        // not OK, changes nothing and shows nothing.
        ArrayList<Spe> speList = response.getSpeList();

        if (speList != null) {
            // isClosed brackets the publish so that the new list also restarts the three services.
            // The note request for the operator follows only after the list has been stored.
            if (!speList.isEmpty() && speList.get(0).isOk()) {
                isClosed = true;
                notifySpeAvailable(speList);
                isClosed = false;

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(this, Utils.getCurrentTimestamp() + " - BordereauActivity: RELOAD: chiamata doNoteRequest");
                }
                CallSpeManager.getInstance(this.getApplicationContext()).doNoteRequest(operatorCode);
            }
        } else {
            showMessagesDialogPopup(getString(R.string.loginko_trasmission));
        }
    }

    /**
     * Publishes a spe list to the manager and to listeners. The argument becomes the manager's
     * spe list; the full list is replaced only by a reload, so a search filter can be cancelled.
     * The photo and summary cleanup runs when the reload title is set, and the services restart
     * when isClosed is true.
     */
    private void notifySpeAvailable(ArrayList<Spe> speList) {
        DLog.v(TAG, "notifySpeAvailable");
        Intent intent = new Intent(ACTION_SPE_AVAILABLE);

        CharSequence title = settingsReloadSpe.getTitle();

        BordereauManager.getInstance(getApplicationContext()).setSpeList(speList);

        // The cleanup pass below runs only when the reload item's title is exactly "Reload", so it
        // depends on what the str_reload resource resolves to in the active locale. The reload
        // action sets that title, and the search and back paths set it to empty.
        // doSpeResponseFilter clears the title first, so a filtered list never runs the pass.
        if (title.equals("Reload")) {

            File fileDir;

            // Collects the unique id of every spe in the new list. After the loop, this list is
            // what identifies multibolla and flag-loading records whose spe no longer exists.
            List<String> spes = new ArrayList<>();

            BordereauManager.getInstance(getApplicationContext()).setAllSpeList(speList);

            for (Spe spe : speList) {
                spes.add(spe.getSpe_unique());

                // Photos are looked up in the spe's gallery folder under the image files
                // directory, matched by the shipment id.
                fileDir = new File(Utils.getFilesFolder(getApplicationContext(), "image") + "/Gallery" + Utils.getFolderTR(spe));
                ArrayList<PhotoSummary> arrayListLength = Utils.searchInDirectory(fileDir, spe.getSpeditionId());

                // An undelivered spe that still has photos and a signature summary has been
                // reopened, so its photos are removed. This check must run before the signature
                // summary is deleted further down, or the photos would be left behind.
                if (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && arrayListLength != null && arrayListLength.size() > 0 &&
                        SpeSummaryManagerFirma.getInstance(getApplicationContext()).findSpeSummaryFirma(spe.getSpe_unique(), "true") > 0) {
                    try {

                        // When the first photo path contains TR, the whole folder holding it is
                        // deleted. Otherwise each listed file is deleted on its own.
                        if (arrayListLength.get(0).getPathimage().contains("TR")) {
                            File directory = new File(new File(arrayListLength.get(0).getPathimage()).getParentFile().toURI());
                            FileUtils.deleteDirectory(directory);
                            DocManager.getInstance(getApplicationContext()).deleteRecursive(directory);
                        } else {
                            for (int i = 0; i < arrayListLength.size(); i++) {
                                new File(arrayListLength.get(i).getPathimage()).delete();
                            }
                        }
                    } catch (IOException e) {
                        // A failed directory delete is dropped here, and processing goes on with
                        // the summary checks for the same spe.
                        e.getMessage();
                    }
                }

                //QUANDO RIAPRE UNA SPEDIZIONE,E ANCORA NON E' STATA TRASMESSA VIENE CANCELLATO TUTTO

                if (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && (SpeSummaryManagerNotes.getInstance(getApplicationContext()).findSpeSummaryNotes(spe.getSpeditionId(), "true")) > 0
                        && SpeSummaryManagerAccessories.getInstance(getApplicationContext()).findSpeSummaryAccessories(spe.getSpe_unique(), "true") > 0
                        && SpeSummaryManagerFirma.getInstance(getApplicationContext()).findSpeSummaryFirma(spe.getSpe_unique(), "true") > 0) {
                    // This combined check needs notes, accessories and signature summaries all
                    // present. It must come before the per-type deletions below, which remove the
                    // rows it counts. When it matches, the flag-loading record is deleted and the
                    // spe is marked undelivered in the full list.
                    FlagLoadingManager.getInstance(getApplicationContext()).delete(getApplicationContext(), spe.getSpe_unique());
                    List<Spe> tempSpe = BordereauManager.getInstance(getApplicationContext()).getAllSpeList();
                    for (int i = 0; i < tempSpe.size(); i++) {
                        if (tempSpe.get(i).getSpe_unique().equalsIgnoreCase(spe.getSpe_unique())) {
                            tempSpe.get(i).setConsegnata(res.getString(R.string.str_no));
                        }
                    }
                }

                // Each summary type is then deleted on its own for undelivered spes. A return of 0
                // rows is logged as KO, and nothing is retried.
                if (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && SpeSummaryManagerNotes.getInstance(getApplicationContext()).findSpeSummaryNotes(spe.getSpeditionId(), "true") > 0) {
                    int records = SpeSummaryManagerNotes.getInstance(getApplicationContext()).deleteSpeSummaryNotes(getApplicationContext(), spe.getSpeditionId(), "true");

                    if (records > 0) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: riaperta spedizione e cancellate NOTE su tabella riepilogo OK " + spe.getSpeditionNumber());
                        }
                    } else {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: riaperta spedizione e cancellazione NOTE su tabella riepilogo KO, numero record =" + records + ", spedizione = " + spe.getSpeditionNumber() + ", speUnique = " + spe.getSpe_unique());
                        }
                    }
                }

                if (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && SpeSummaryManagerAccessories.getInstance(getApplicationContext()).findSpeSummaryAccessories(spe.getSpe_unique(), "true") > 0) {
                    int records = SpeSummaryManagerAccessories.getInstance(getApplicationContext()).deleteSpeSummaryAccessories(getApplicationContext(), spe.getSpe_unique(), "true");

                    if (records > 0) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: riaperta spedizione e cancellati ACCESSORI su tabella riepilogo OK " + spe.getSpeditionNumber());
                        }
                    } else {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: riaperta spedizione e cancellazione ACCESSORI su tabella riepilogo KO, numero record =" + records + ", spedizione = " + spe.getSpeditionNumber() + ", speUnique = " + spe.getSpe_unique());
                        }
                    }
                }

                if (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && SpeSummaryManagerFirma.getInstance(getApplicationContext()).findSpeSummaryFirma(spe.getSpe_unique(), "true") > 0) {
                    int records = SpeSummaryManagerFirma.getInstance(getApplicationContext()).deleteSpeSummaryFirma(getApplicationContext(), spe.getSpe_unique(), "true");

                    if (records > 0) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity BordereauActivity RELOAD: riaperta spedizione e cancellata FIRMA su tabella riepilogo OK " + spe.getSpeditionNumber());
                        }
                    } else {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity BordereauActivity RELOAD: riaperta spedizione e cancellazione FIRMA su tabella riepilogo KO, numero record =" + records + ", spedizione = " + spe.getSpeditionNumber() + ", speUnique = " + spe.getSpe_unique());
                        }
                    }
                }

                // Multibolla records are deleted for undelivered spes with matching photo flags.
                // Only a count of exactly 1 is logged as OK, so deleting 2 rows is logged as KO.
                if (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && MultibollaManager.getInstance(getApplicationContext()).findSpeMultibollaFoto(spe.getSpe_unique(), "true", "true") > 0) {
                    int records = MultibollaManager.getInstance(getApplicationContext()).delete(getApplicationContext(), spe.getSpe_unique());

                    if (records == 1) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: riaperta la spedizione chiusa e cancellata sul MULTIBOLLA OK " + spe.getSpeditionNumber());
                        }
                    } else {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: riaperta la spedizione chiusa e cancellazione KO sul MULTIBOLLA, numero record =" + records + ", spedizione = " + spe.getSpeditionNumber() + ", speUnique = " + spe.getSpe_unique());
                        }
                    }
                }

                // Read again for each spe, so it reflects the flag-loading deletions made earlier
                // in this same loop.
                ArrayList<String> flagAddFotoTrue = FlagLoadingManager.getInstance(getApplicationContext()).getListFlagLoadingConsegnate();
                if (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && flagAddFotoTrue.contains(spe.getSpe_unique())) {
                    int records = FlagLoadingManager.getInstance(getApplicationContext()).delete(getApplicationContext(), spe.getSpe_unique());

                    List<Spe> tempSpe = BordereauManager.getInstance(getApplicationContext()).getAllSpeList();
                    for (int i = 0; i < tempSpe.size(); i++) {
                        if (tempSpe.get(i).getSpe_unique().equalsIgnoreCase(spe.getSpe_unique())) {
                            tempSpe.get(i).setConsegnata(res.getString(R.string.str_no));
                        }
                    }

                    if (records == 1) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: riaperta la spedizione chiusa " + spe.getSpeditionNumber() + " e cancellata sul FLAG CARICO OK, numero record cancellati = " + records);
                        }
                    } else {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: riaperta la spedizione chiusa " + spe.getSpeditionNumber() + " e cancellazione KO sul FLAG CARICO, numero record cancellati =" + records);
                        }
                    }
                }

                /*
                SE E' ARRIVATO COL FLAG CARICO VIENE CANCELLATO
                SE NON ARRIVA VIENE TENUTO IN MEMORIA
                 */
                if (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si)) && FlagLoadingManager.getInstance(getApplicationContext()).findSpeFlagLoading(spe.getSpe_unique()) > 0
                        && SpeSummaryManagerNotes.getInstance(getApplicationContext()).findSpeSummaryNotes(spe.getSpeditionId(), "true") == 0
                        && SpeSummaryManagerAccessories.getInstance(getApplicationContext()).findSpeSummaryAccessories(spe.getSpe_unique(), "true") == 0
                        && SpeSummaryManagerFirma.getInstance(getApplicationContext()).findSpeSummaryFirma(spe.getSpe_unique(), "true") == 0
                ) {
                    // A delivered spe that has a flag-loading record but no pending summaries
                    // loses that record and is marked delivered in the full list. When the delete
                    // count is not 1, the log text depends on whether the spe asked for a flag
                    // load.
                    int records = FlagLoadingManager.getInstance(getApplicationContext()).delete(getApplicationContext(), spe.getSpe_unique());

                    List<Spe> tempSpe = BordereauManager.getInstance(getApplicationContext()).getAllSpeList();
                    for (int i = 0; i < tempSpe.size(); i++) {
                        if (tempSpe.get(i).getSpe_unique().equalsIgnoreCase(spe.getSpe_unique())) {
                            tempSpe.get(i).setConsegnata(res.getString(R.string.str_si));
                        }
                    }

                    if (records == 1) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: cancellata da ufficio con il comando SPECON la spedizione e cancellata sul FLAG CARICO OK " + spe.getSpeditionNumber());
                        }
                    } else {
                        // Only the log message changes between these branches; no data is touched.
                        if (spe.getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_si))) {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: cancellata da ufficio con il comando SPECON la spedizione e cancellazione KO sul FLAG CARICO, numero record =" + records + ", spedizione = " + spe.getSpeditionNumber() + ", speUnique = " + spe.getSpe_unique());
                            }
                        } else {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: cancellata da ufficio con il comando SPECON la spedizione e NON cancellato record su tabella FLAG CARICO poichè si tratta di una spedizione con richiesta flag carico=NO, numero record =" + records + ", spedizione = " + spe.getSpeditionNumber() + ", speUnique = " + spe.getSpe_unique());
                            }
                        }
                    }
                }
            }

            // Removes multibolla records whose spe is not in the new list. Example: the list holds
            // A and B, and multibolla holds A and C, so only C is deleted.
            List<String> tempMultibolla = MultibollaManager.getInstance(getApplicationContext()).getListSpeMultibolla();
            for (String idSpeMultibolla : tempMultibolla) {
                if (!spes.contains(idSpeMultibolla)) {
                    int records = MultibollaManager.getInstance(getApplicationContext()).delete(getApplicationContext(), idSpeMultibolla);

                    if (records == 1) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: cancellata spedizione in multibolla poichè non più esistente sul bordereau OK " + idSpeMultibolla);
                        }
                    } else {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: cancellata spedizione in multibolla non più esistente sul bordereau KO " + ", numero record =" + records + ", speUnique = " + idSpeMultibolla);
                        }
                    }
                }
            }

            // The same orphan sweep for flag-loading records, except that matching spes in the
            // full list are marked delivered. After this loop, no flag-loading id outside the new
            // list has been kept.
            List<String> tempFlagCarico = FlagLoadingManager.getInstance(getApplicationContext()).getListSpeUniqueFlagLoading();
            for (String idSpeFlagCarico : tempFlagCarico) {
                if (!spes.contains(idSpeFlagCarico)) {
                    int records = FlagLoadingManager.getInstance(getApplicationContext()).delete(getApplicationContext(), idSpeFlagCarico);

                    List<Spe> tempSpe = BordereauManager.getInstance(getApplicationContext()).getAllSpeList();
                    for (int i = 0; i < tempSpe.size(); i++) {
                        if (tempSpe.get(i).getSpe_unique().equalsIgnoreCase(idSpeFlagCarico)) {
                            tempSpe.get(i).setConsegnata(res.getString(R.string.str_si));
                        }
                    }

                    if (records == 1) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: cancellata spedizione di flag caricato poichè non più esistente sul bordereau OK " + idSpeFlagCarico);
                        }
                    } else {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity RELOAD: cancellata spedizione di flag caricato non più esistente sul bordereau KO " + ", numero record =" + records + ", speUnique = " + idSpeFlagCarico);
                        }
                    }
                }
            }
        }

        // Sent only after the manager holds the new list and the cleanup has finished, so
        // receivers read the final state.
        localBroadcastManager.sendBroadcast(intent);

        // Each stop method clears its bound flag, so the start method that follows binds again
        // instead of returning early.
        if (isClosed) {
            stopBordereauService();
            startBordereauService();

            stopTaxService();
            startTaxService();

            stopPreCallService();
            startPreCallService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if (requestCode == REQUEST_END) {
            if (resultCode == RESULT_OK) {
                // Exit happens only when EndActivity returns OK and nothing is left to transmit:
                // until then the queue (the end-of-journey row with it) is sent and checked again.
                stopWhenSent();
            }
        } else {
            // Every result other than REQUEST_END is offered to the zxing parser. A non-empty scan
            // is written into the search view without submitting it, then filtered directly.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                DLog.v(TAG, "onActivityResult getContents " + result.getContents() + " getFormatName " + result.getFormatName());

                String contents = result.getContents();
                if ((contents != null) && (!contents.isEmpty())) {
                    searchView.setQuery(contents, false);
                    doSpeResponseFilter(contents);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        DLog.v(TAG, "onServiceConnected");
        // The service is identified by checking whether the binder's string form contains its
        // service class name, and the matching binder type is then cast to get the service.
        if(service.toString().contains("BordereauService"))
            bordereauService = ((BordereauService.BordereauBinder) service).getService();
        else if(service.toString().contains("TaxService"))
            taxService = ((TaxService.TaxBinder) service).getService();
        else if (service.toString().contains("PreCallService"))
            preCallService = ((PreCallService.TaxBinder) service).getService();
    }

    /**
     * Only logs. The service fields keep their last references after a disconnect.
     */
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        DLog.v(TAG, "onServiceDisconnected");
    }

    /**
     * Replaces any dialog currently shown with a message notice. Its single OK button switches to
     * the messages tab.
     */
    @Override
    protected void showMessagesDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BordereauActivity.this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActionBar actionBar = getActionBar();
                int index = actionBar.getSelectedNavigationIndex();
                if (index != MESSAGES_TAB_INDEX) {
                    actionBar.setSelectedNavigationItem(MESSAGES_TAB_INDEX);
                }
            }
        });
        builder.setMessage(R.string.bordereau_notification_message);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Scanner events are handled on the UI thread because the search view and the menu items are
     * touched. The scanned text is filtered exactly as read, without upper-casing.
     */
    @Override
    public void onBarcodeEvent(final BarcodeReadEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String dataScannerizzato =  event.getBarcodeData();

                // update UI to reflect the data
                if ((dataScannerizzato != null) && (!dataScannerizzato.isEmpty())) {
                    searchView.setQuery(dataScannerizzato, false);
                    doSpeResponseFilter(dataScannerizzato);
                }
            }
        });
    }

    /**
     * The messages fragment is reloaded only if the adapter already holds it at the current
     * messages index.
     */
    @Override
    protected void onMessagesReceived() {
        showMessagesDialog();
        MessagesFragment messagesFragment = (MessagesFragment) mTabsAdapter.findFragmentByPosition(MESSAGES_TAB_INDEX);
        if (messagesFragment != null) {
            messagesFragment.reloadMessagesList();
        }
        DLog.d(TAG, "onMessagesReceived messagesFragment " + messagesFragment);
    }

    @Override
    protected void onTassativeReceived() {
        DLog.d(TAG, "onTassativeReceived ");
    }

    /**
     * A new list from the service clears the query and collapses the search item, which also
     * notifies the observer. Both BordereauFragment tabs are then reloaded at their current
     * indices.
     */
    @Override
    protected void onSpeReceived() {
        DLog.d(TAG, "onSpeReceived");
        searchView.setQuery("", false);
        settingsSearch.collapseActionView();
        BordereauFragment bordereauFragment = (BordereauFragment) mTabsAdapter.findFragmentByPosition(SHIPMENTS_TAB_INDEX);
        if (bordereauFragment != null) {
            bordereauFragment.reloadSpeList();
        }
        BordereauFragment bordereauReclamationFragment = (BordereauFragment) mTabsAdapter.findFragmentByPosition(RECLAMATION_TAB_INDEX);
        if (bordereauReclamationFragment != null) {
            bordereauReclamationFragment.reloadSpeList();
        }
    }

    @Override
    protected void onFotoScanReceived() {
    }

    /**
     * Refreshes the photo-check icon with the same rule as onResume.
     */
    @Override
    protected void onImageReceived() {
        if (settingsCheckImage != null) {
            if (!checkWsFoto()) {
                settingsCheckImage.setVisible(true);
            } else {
                settingsCheckImage.setVisible(false);
            }
        }
    }

    @Override
    protected void permissionsKO(int requestCode) {

    }

    @Override
    protected void permissionsOK(int requestCode) {

    }

    /** Stops once nothing is left to transmit; until then sends the queue and checks again every 5 seconds. */
    private void stopWhenSent() {
        // Runs from onActivityResult on the main thread, so the Handler posts the next check back
        // to it. The activity stays open and keeps retrying every 5 seconds until trasmissioneOK
        // returns true.
        if (trasmissioneOK()) {
            stop();
        } else {
            chiamate_Backup();
            new Handler().postDelayed(this::stopWhenSent, 5000);
        }
    }

    /**
     * Ends the session. It records a GPS exit point when GPS logging is on, stops the bordereau
     * and tax services, cancels every scheduled job and notification of the app, stops the GPS
     * handler and finishes. The pre-call service is stopped by onDestroy, which follows finish.
     */
    private void stop() {

        if (SettingsManager.getInstance(getApplicationContext()).isChkgps()) {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - Registrazione gps USCITA BRD");
            }
           // The label passed here is saved as the button field of the GPS record.
           doGPSRequest("USCITA BRD");
        }

        stopBordereauService();

        stopTaxService();

        // cancelAll cancels every job scheduled by this app, not only jobs started from this
        // screen.
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancelAll();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        gpsHandler.stop();
        finish();
    }

    /**
     * Saves a STOP GPS record labelled with the given button text. It uses the handler's current
     * fix, or the passive provider's last known location when there is none. When location
     * permission is missing or no last location exists, it returns without saving anything.
     */
    private void doGPSRequest(String but)
    {
        if (gpsHandler.getCurrentLocation() == null) {
            // no current fix: fall back to the last position known to the passive provider

            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // Both fine and coarse permission must be missing for the early return. Either one is
            // enough to read the last known location.
            if (ActivityCompat.checkSelfPermission(BordereauActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(BordereauActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Location lastKnownLocationPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (lastKnownLocationPassive == null) {
                return;
            }

            gpsHandler.setLatitude(lastKnownLocationPassive.getLatitude());
            gpsHandler.setLongitude(lastKnownLocationPassive.getLongitude());
            // The speed is formatted with nine decimals, and a comma becomes a dot. For example,
            // 3.5 under a locale with a decimal comma gives 3,500000000, which is saved as
            // 3.500000000.
            gpsHandler.setSpeed(String.valueOf(lastKnownLocationPassive.getSpeed()) != null ? String.format("%.9f", lastKnownLocationPassive.getSpeed()).replace(",", ".") : "0.0");
            gpsHandler.setAltitude(lastKnownLocationPassive.getAltitude());
            gpsHandler.setAccuracy(lastKnownLocationPassive.getAccuracy());

        } else {
            gpsHandler.setLatitude(gpsHandler.getCurrentLocation().getLatitude());
            gpsHandler.setLongitude(gpsHandler.getCurrentLocation().getLongitude());
            gpsHandler.setSpeed(String.valueOf(gpsHandler.getCurrentLocation().getSpeed()) != null ? String.format("%.9f", gpsHandler.getCurrentLocation().getSpeed()).replace(",", ".") : "0.0");
            gpsHandler.setAltitude(gpsHandler.getCurrentLocation().getAltitude());
            gpsHandler.setAccuracy(gpsHandler.getCurrentLocation().getAccuracy());
        }

        // The GPS record then takes an empty operator code instead of null.
        if (operatorCode == null) {
            operatorCode = "";
        }

        // The final argument marks the record for sending. It joins the queue that chiamate_Backup
        // writes through GpsManager.
        GpsManager.getInstance(this.getApplicationContext()).saveGps(Utils.getDeviceId(this.getApplication()), gpsHandler.getLatitude(), gpsHandler.getLongitudine(), Utils.getCurrentTimestamp(), gpsHandler.getSpeed(), gpsHandler.getAccuracy(), "STOP", operatorCode,gpsHandler.getAltitude(),but,"true");
    }

    /**
     * Starting the service before binding it keeps it running after an unbind, until stopService
     * is called.
     */
    private void startBordereauService() {
        if (!serviceBound) {
            startService(intentService);
            serviceBound = bindService(intentService, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Since Android 8, a service launched with startForegroundService must call startForeground
     * soon after it starts. The plain startService call that follows targets the same service.
     */
    private void startTaxService() {
        if (!serviceBoundTax) {
            ContextCompat.startForegroundService(BordereauActivity.this, intentTaxService);
            startService(intentTaxService);
            serviceBoundTax = bindService(intentTaxService, this, Context.BIND_AUTO_CREATE);
        }
    }

    private void startPreCallService() {
        if (!serviceBoundPreCall) {
            ContextCompat.startForegroundService(BordereauActivity.this, intentPreCallService);
            startService(intentPreCallService);
            serviceBoundPreCall = bindService(intentPreCallService, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Public, and also called from notifySpeAvailable. The bound flag is cleared before unbinding,
     * so a second call does not unbind again.
     */
    public void stopBordereauService() {
        if (serviceBound) {
            serviceBound = false;
            unbindService(this);
        }
        if (intentService != null) {
            stopService(intentService);
        }
    }

    /**
     * The bound flag is cleared so startTaxService can bind again. The service is then stopped and
     * taken out of the foreground when its reference is known.
     */
    private void stopTaxService() {
        if (serviceBoundTax) {
            serviceBoundTax = false;
        }
        if (intentTaxService != null) {
            stopService(intentTaxService);
            // taxService is set by onServiceConnected and may still be null here. Unlike
            // stopBordereauService, this method does not unbind.
            if (taxService != null) {
                taxService.stopForeground(true);
            }
        }
    }

    private void stopPreCallService() {
        if (serviceBoundPreCall) {
            serviceBoundPreCall = false;
        }
        if (intentPreCallService != null) {
            stopService(intentPreCallService);
            // As in stopTaxService, preCallService may still be null, and nothing is unbound
            // here.
            if (preCallService != null) {
                preCallService.stopForeground(true);
            }
        }
    }

    /**
     * Stops only the bordereau service's request loop, by passing false, while the service stays
     * bound. onResume starts the loop again with true.
     */
    public void stopBordereau() {
        if(serviceBound) {
            if(bordereauService!=null) {
                bordereauService.startBordereauRequest(false);
            }
        }
    }
    /**
     * The trigger state is passed to aim, light and decode, so the scanner reads only while the
     * trigger is held. Without a current claim, for example after onPause, this produces the
     * not-claimed toast.
     */
    @Override
    public void onTriggerEvent(TriggerStateChangeEvent event) {
        try {
            // turn on/off aimer, illumination and decoding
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

    @Override
    public void onFailureEvent(BarcodeFailureEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update UI to reflect the data
                Toast.makeText(BordereauActivity.this, "No data", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The claim released here is taken again in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (Constants.barcodeReader != null) {
            // release the scanner claim so we don't get any scanner
            //notifications while paused.
            Constants.barcodeReader.release();
        }
    }

    /**
     * Removes the scanner listeners, unbinds and stops the tax and pre-call services. The
     * bordereau service is only unbound here; as a started service, it keeps running until
     * stopBordereauService calls stopService.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauActivity: APP CHIUSA VOLONTARIAMENTE DALL'AUTISTA");
        }

        if (Constants.barcodeReader != null) {
            // unregister barcode event listener
        Constants.barcodeReader.removeBarcodeListener(this);
        // unregister trigger state change listener
        Constants.barcodeReader.removeTriggerListener(this);
        }
        // The flag check keeps this from unbinding when stop or notifySpeAvailable has already
        // unbound the bordereau service.
        if (serviceBound) {
            serviceBound = false;
            unbindService(this);
        }
        stopTaxService();
        stopPreCallService();
    }

}
