/*
 * Collects the outcome of one shipment (Spe) through an action-bar tab pager and saves it once
 * every required tab is complete. onCreate reads the shipment and the outcome from the intent and
 * works out the navigation index of each optional tab: notes, accessories, signature, photo, cash
 * photo and DDT photo. It then adds the tabs in that same order. Public setters receive what the
 * tabs collect: result code, signature, accessories, photo paths and done flags. send() walks an
 * ordered chain of checks and jumps to the first incomplete tab; NS shipments skip the checks, and
 * otherwise only the final branch reaches doConfirmRequest, which saves the records, moves the
 * files and clears the shipment's alarm records before leaving. The back key instead asks for
 * confirmation, cancels the start of work, resets the confirm lists held by BordereauManager,
 * re-enables alarms and deletes cached photos.
 */
package it.htg.holosdrivers.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.TabsAdapter;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.fragment.AccessoriesFragment;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.fragment.PhotoCASSFragment;
import it.htg.holosdrivers.fragment.PhotoDDTORFragment;
import it.htg.holosdrivers.fragment.PhotoFragment;
import it.htg.holosdrivers.fragment.ResultFragment;
import it.htg.holosdrivers.fragment.SignatureFragment;
import it.htg.holosdrivers.manager.AccessoriesManager;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.CallSpeManager;
import it.htg.holosdrivers.manager.CheckAlertManagerAccessories;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.GpsManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.NoteManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
import it.htg.holosdrivers.manager.SetWorkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.manager.SpeSummaryManagerAccessories;
import it.htg.holosdrivers.manager.SpeSummaryManagerFirma;
import it.htg.holosdrivers.manager.SpeSummaryManagerNotes;
import it.htg.holosdrivers.model.Acc;
import it.htg.holosdrivers.model.AccConfirm;
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Documents;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.NoteConfirm;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implementing ResultFragmentListener lets a chosen outcome reach onSelectedResultFragment, which
 * passes it on to the photo and signature tabs found by their stored fragment tags.
 */
public class ConfirmBordereauActivity extends BaseActivity implements  ResultFragment.ResultFragmentListener{

    private final static String TAG = ConfirmBordereauActivity.class.getSimpleName();

	/**
	 * Keys shared with the callers' intents and with the argument Bundle that every tab receives.
	 * SPE also names the extra handed to FotoActivity, and its value is the same text used for the
	 * shipment extra sent to BordereauDetailActivity.
	 */
	public static final String SPE = "Spe";
	public static final String MULTI_BOLLA_TYPE = "MultiBollaType";
    public static final String RESULT_SIGN = "ResultSign";

    public static final String ACTIVITY = "Activity";
    public static final String NOTES = "Notes";


    /**
     * Withdrawal codes. The checks in this class compare withdrawalType with the str_si and str_no
     * resources rather than with these constants.
     */
    public static final String WITHDRAWAL_CASH = "SI";
    public static final String WITHDRAWAL_CHEQUE = "NO";
    public static final String WITHDRAWAL_NONE = "NA";

    /**
     * RESULT_DELIVER is read in onCreate with a default of true and is passed on to the detail
     * screen. RESULT_DELIVERED carries isDelivered, which becomes true only after a confirmation
     * has been saved.
     */
    public static final String RESULT_DELIVER = "ResultDeliver";
	public static final String RESULT_DELIVERED = "result_deliverd";
    public static final String NUM_EPAL = "NumEpal";
    public static final String START_TIME = "StartTime";
    public static final String WITHDRAWAL_TYPE = "WithdrawalType";
    public static final String DELIVER_TYPE = "DeliveryType";
    public static final String OPERATOR_CODE = "operatorCode";
    /**
     * Plain-text delivery types. onCreate compares deliveryType with the str_consegnato resource
     * and send() compares it with str_nonConsegnato.
     */
    public static final String DELIVER_TYPE_OK = "CONSEGNATO";
    public static final String DELIVER_TYPE_KO = "NON CONSEGNATO";
    /**
     * Request code checked in onActivityResult: when that request returns RESULT_OK, send() runs
     * the whole check chain again.
     */
    private static final int SCANNER_DOC_ACTIVITY =30;
    /**
     * The result tab is always added first, so it is the only tab whose index never changes.
     */
    private static final int RESULT_TAB_INDEX = 0;
    /**
     * Extra key that tells FotoActivity which document type to shoot; in this class it always
     * carries str_fotoFineLavoro.
     */
    private static final String TYPE_DOC = "TypeDoc";
    /**
     * Fragment tags of the photo and signature tabs, set through the setters below. permissionsOK
     * and onSelectedResultFragment pass them to findFragmentByTag to reach those fragments.
     */
    String TabPhotoFragment;
    String TabSignatureFragment;

    public String getTabPhotoFragment() {
        return TabPhotoFragment;
    }

    public void setTabPhotoFragment(String tabPhotoFragment) {
        TabPhotoFragment = tabPhotoFragment;
    }

    public String getTabSignatureFragment() {
        return TabSignatureFragment;
    }

    public void setTabSignatureFragment(String tabSignatureFragment) {
        TabSignatureFragment = tabSignatureFragment;
    }

    /**
     * Default navigation indexes for the full tab set. onCreate lowers them to match the tabs
     * actually added, and any combination that no branch covers leaves these values in place.
     */
    private int NOTE_TAB_INDEX = 1;
    private int ACC_TAB_INDEX = 2;
    private int SIGNATURE_TAB_INDEX = 3;
    private int PHOTO_TAB_INDEX = 4;
    private int PHOTO_CASS_TAB_INDEX = 5;
    private int PHOTO_DDT_TAB_INDEX = 6;


    /**
     * Confirmation lists held by BordereauManager. send() reloads each of them on every press, so
     * choices made on the tabs since the last press are seen.
     */
    private ArrayList<NoteConfirm> ListNoteConfirm= new ArrayList<NoteConfirm>();
    private ArrayList<AccConfirm> ListAccConfirm= new ArrayList<AccConfirm>();
    private ArrayList<Acc> ListAccAlwaysObbligatory;
    private Set<Acc> ListAccObbligatorySI;
    private ArrayList<AccConfirm> ListAccConfirmObbligatorySI;
    private ArrayList<Acc> ListAccConfirmAlwaysObbligatory;
    private ArrayList<Acc> ListAccHomologyAlwaysObbligatory;
    private ArrayList<Acc> ListAccConfirmHomologyAlwaysObbligatory;



    /**
     * Accessories summary set through setAccessories. A null value means the tab was never filled,
     * which send() treats as not done; doConfirmRequest turns null into an empty string before
     * saving.
     */
    private String accessories;
    private ArrayList<Note> notes;
    /**
     * Name typed on the signature tab. While it is null or blank, send() stops at the signature
     * tab whenever that tab applies; doConfirmRequest saves it upper-cased.
     */
    private String signature;
    private String base64SignaturePng;
    /**
     * True for a delivered outcome and false for a failed one. It decides which tabs exist and
     * which photo and signature rules send() applies.
     */
    private boolean resultDeliver;
	private Spe spe;
    /**
     * Cached end-of-work photos of this shipment. send() lists them again because a photo may have
     * been taken after onCreate ran.
     */
    private File[] fileListFineLavoroSpe;

    private String startTime;
    private String withdrawalType;
    private String prefissoEsitoFotoAnl;
    private String descrizioneEsito;
    private String endTimeDb;
    /**
     * Pallet count from the intent, 0 when the extra is absent; getNumEpal hands it to the save as
     * text.
     */
    private int numEpal;

    private String sFoto;

    /**
     * Path and name lists come in pairs. moveFiles renames the file at index i of a path list to
     * the name at the same index of its name list, and it skips a pair whose sizes differ.
     */
    private ArrayList<String> photoUriList;
    private ArrayList<String> photoNamesList;
    private ArrayList<String> photoUriCASList;
    private ArrayList<String> photoNamesCASList;
    private ArrayList<String> photoUriDDTList;
    private ArrayList<String> photoNamesDDTList;
    /**
     * Signature image files. moveFilesFirma moves each of them into the image folder under its own
     * file name.
     */
    private ArrayList<String> photoUriListFirma;

    private String[] photoName;
    private String deviceId;
    private String operatorCode;
    private String deliveryType;
    private String resultCode;
    private ArrayList<Note> _notes;
    /**
     * Set to true only in confermaAvenuta and sent to the detail screen as RESULT_DELIVERED.
     */
    private boolean isDelivered = false;
    /**
     * Regular-delivery answer built in send(). It stays empty when the setting is off; otherwise
     * it holds the yes or no resource, followed by a pipe and the remarks when there are any.
     */
    private String consegnaregolare = "";
    /**
     * Name of a photo marked as unauthorized, reloaded from BordereauManager in send(). While it
     * is non-empty, the end-of-work photo is not requested.
     */
    private String namePhotoUnauthorized = "";

    private Vibrator vibrator;
    private HtgDbHelper helper;

    Resources res;

    /**
     * Settings read once in onCreate. send() uses them to decide which photo, signature and
     * accessory checks apply.
     */
    private Boolean sFOTOOBB;
    private Boolean sFIRMA;
    private Boolean sACCOBB;
    private Boolean sFOTANOBB;
    private Boolean sMostraTabfirmaRT;
    /**
     * Done flags, all false at start and set through the public setters. send() checks each one
     * before it allows a confirmation.
     */
    private Boolean firmaFatta = false;
    private Boolean fotoFatta = false;
    private Boolean scanFatto = false;
    private Boolean fotoCASSFatta = false;
    private Boolean fotoDDTFatta = false;
    /**
     * Null until setEsitoFotoAbilitato runs. getEsitoFotoAbilitato unboxes it into a primitive, so
     * that setter has to be called first.
     */
    private Boolean esitoFotoAbilitato;
    private MediaPlayer mediaPlayer;

    TabsAdapter mTabsAdapter;

    /**
     * Parsed from the shipment in onCreate. Together with withdrawalType, they decide whether the
     * cash and DDT photo tabs are counted in the index layout.
     */
    private boolean isContrasegno = false;
    private boolean isDttOriginale = false;
    private boolean isAcc = false;
    private boolean isNote = false;
    private boolean sACCOBBRIT = true;
    private boolean sNOTOBBRIT =true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bordereau);
        res = getResources();
        Intent intent = getIntent();
        helper = new HtgDbHelper(this);
        // A missing extra counts as a delivered outcome.
        resultDeliver = intent.getBooleanExtra(RESULT_DELIVER, true);
        spe = intent.getParcelableExtra(SPE);
        // _notes is used with size() throughout this class, so callers have to supply this list.
        _notes = intent.getParcelableArrayListExtra(NoteDetailsFragment.NOTES);
        withdrawalType = intent.getStringExtra(WITHDRAWAL_TYPE);
        startTime = intent.getStringExtra(START_TIME);
        deviceId = Utils.getDeviceId(this);
        numEpal = intent.getIntExtra(NUM_EPAL, 0);
        operatorCode = intent.getStringExtra(OPERATOR_CODE);
        deliveryType = intent.getStringExtra(DELIVER_TYPE);
        // Boolean.parseBoolean gives true only for the text true, in any letter case; null or any
        // other value gives false.
        this.isContrasegno = Boolean.parseBoolean(spe.getContrassegno());
        this.isDttOriginale = Boolean.parseBoolean(spe.getDdtOriginale());
        final ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        // In tabs navigation mode, the action bar's tab position is the index that the setXTab
        // methods and send() compare against.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // tab indexes depend on which tabs are shown for this shipment
        ViewPager mViewPager = (ViewPager) findViewById(R.id.bordereauPager);
        // Three layouts follow. The first is a failed delivery. The second is cash on delivery
        // with ddtOriginale and withdrawal NO, which adds both extra photo tabs. The third covers
        // the rest. setOffscreenPageLimit keeps the other pages alive, so a fragment looked up by
        // its tag still exists while another tab is showing.
        if(!resultDeliver) {
            mViewPager.setOffscreenPageLimit(1);
            // For a failed delivery only the result tab, the signature tab when the firma tab is
            // SI, and the photo tab unless the type is NS are added, so the signature tab sits at
            // 1 and the photo tab after it.
            if(spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NS))){
                // NS shipments get no photo tab, and this branch leaves every index at its
                // default.
                mViewPager.setOffscreenPageLimit(1);
            } else if (spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                mViewPager.setOffscreenPageLimit(2);
                SIGNATURE_TAB_INDEX = 1;
                PHOTO_TAB_INDEX = 2;
            } else {
                PHOTO_TAB_INDEX = 1;
            }
        } else if (this.isContrasegno && this.isDttOriginale && withdrawalType.equals(res.getString(R.string.str_no))) {
            // Each branch below lists the tabs in their addTab order. A notes tab exists only when
            // note_tab is SI and _notes is non-empty. Example: notes SI with two notes,
            // accessories SI and signature SI give result 0, notes 1, accessories 2, signature 3,
            // photo 4, cash 5 and DDT 6.
            mViewPager.setOffscreenPageLimit(1);
            if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                mViewPager.setOffscreenPageLimit(6);
                NOTE_TAB_INDEX = 1;
                ACC_TAB_INDEX = 2;
                SIGNATURE_TAB_INDEX = 3;
                PHOTO_TAB_INDEX = 4;
                PHOTO_CASS_TAB_INDEX = 5;
                PHOTO_DDT_TAB_INDEX = 6;

            } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                // note_tab SI with an empty notes list adds no notes tab either, so accessories
                // move up to index 1 and each later tab moves up by one.
                mViewPager.setOffscreenPageLimit(6);
                ACC_TAB_INDEX = 1;
                SIGNATURE_TAB_INDEX = 2;
                PHOTO_TAB_INDEX = 3;
                PHOTO_CASS_TAB_INDEX = 4;
                PHOTO_DDT_TAB_INDEX = 5;
            } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                // No signature tab: the photo tab follows accessories directly, at index 3.
                mViewPager.setOffscreenPageLimit(6);
                NOTE_TAB_INDEX = 1;
                ACC_TAB_INDEX = 2;
                PHOTO_TAB_INDEX = 3;
                PHOTO_CASS_TAB_INDEX = 4;
                PHOTO_DDT_TAB_INDEX = 5;
            } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                // Only accessories and the photo tabs: result 0, accessories 1, photo 2, cash 3,
                // DDT 4.
                mViewPager.setOffscreenPageLimit(5);
                ACC_TAB_INDEX = 1;
                PHOTO_TAB_INDEX = 2;
                PHOTO_CASS_TAB_INDEX = 3;
                PHOTO_DDT_TAB_INDEX = 4;
            } else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                // note_tab NO hides the notes tab whatever the list holds. The previous branch
                // does not cover this case, because it requires an empty list.
                mViewPager.setOffscreenPageLimit(5);
                ACC_TAB_INDEX = 1;
                PHOTO_TAB_INDEX = 2;
                PHOTO_CASS_TAB_INDEX = 3;
                PHOTO_DDT_TAB_INDEX = 4;
            } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                // No accessories tab: notes 1, signature 2, and the three photo tabs after them.
                mViewPager.setOffscreenPageLimit(6);
                NOTE_TAB_INDEX = 1;
                SIGNATURE_TAB_INDEX = 2;
                PHOTO_TAB_INDEX = 3;
                PHOTO_CASS_TAB_INDEX = 4;
                PHOTO_DDT_TAB_INDEX = 5;
            } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                // No notes and no accessories tab, so the signature tab is the first optional tab.
                mViewPager.setOffscreenPageLimit(5);
                SIGNATURE_TAB_INDEX = 1;
                PHOTO_TAB_INDEX = 2;
                PHOTO_CASS_TAB_INDEX = 3;
                PHOTO_DDT_TAB_INDEX = 4;
            } else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                // Same layout when note_tab is NO but the notes list is non-empty.
                mViewPager.setOffscreenPageLimit(5);
                SIGNATURE_TAB_INDEX = 1;
                PHOTO_TAB_INDEX = 2;
                PHOTO_CASS_TAB_INDEX = 3;
                PHOTO_DDT_TAB_INDEX = 4;
            } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                // Only notes and the photo tabs: notes 1, photo 2, cash 3, DDT 4.
                mViewPager.setOffscreenPageLimit(5);
                NOTE_TAB_INDEX = 1;
                PHOTO_TAB_INDEX = 2;
                PHOTO_CASS_TAB_INDEX = 3;
                PHOTO_DDT_TAB_INDEX = 4;
            } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                // Only the photo tabs: photo 1, cash 2, DDT 3, with four pages kept off screen.
                mViewPager.setOffscreenPageLimit(4);
                PHOTO_TAB_INDEX = 1;
                PHOTO_CASS_TAB_INDEX = 2;
                PHOTO_DDT_TAB_INDEX = 3;
            }
        } else {
            // ddtOriginale without a cash photo tab: either cash on delivery with withdrawal SI,
            // or no cash on delivery. The three blocks in this else branch have exclusive
            // conditions. Cash on delivery with a withdrawal type that is neither SI nor NO
            // matches none of them, which leaves the defaults.
            if (this.isDttOriginale && ((this.isContrasegno && withdrawalType.equals(res.getString(R.string.str_si))) || (!this.isContrasegno))) {
                mViewPager.setOffscreenPageLimit(1);
                // This test stands alone instead of opening the chain below. Every condition in
                // that chain needs an empty notes list, note_tab NO, accessories NO or signature
                // NO, so at most one set of assignments runs.
                if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(6);
                    NOTE_TAB_INDEX = 1;
                    ACC_TAB_INDEX = 2;
                    SIGNATURE_TAB_INDEX = 3;
                    PHOTO_TAB_INDEX = 4;
                    // With every optional tab shown, this gives notes 1, accessories 2, signature
                    // 3, photo 4 and DDT 5.
                    PHOTO_DDT_TAB_INDEX = 5;
                }
                if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(5);
                    ACC_TAB_INDEX = 1;
                    SIGNATURE_TAB_INDEX = 2;
                    PHOTO_TAB_INDEX = 3;
                    PHOTO_DDT_TAB_INDEX = 4;
                } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(5);
                    NOTE_TAB_INDEX = 1;
                    ACC_TAB_INDEX = 2;
                    PHOTO_TAB_INDEX = 3;
                    PHOTO_DDT_TAB_INDEX = 4;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    // Only accessories, photo and DDT: accessories 1, photo 2, DDT 3.
                    mViewPager.setOffscreenPageLimit(4);
                    ACC_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_DDT_TAB_INDEX = 3;
                } else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(4);
                    ACC_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_DDT_TAB_INDEX = 3;
                } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(5);
                    NOTE_TAB_INDEX = 1;
                    SIGNATURE_TAB_INDEX = 2;
                    PHOTO_TAB_INDEX = 3;
                    PHOTO_DDT_TAB_INDEX = 4;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(4);
                    SIGNATURE_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_DDT_TAB_INDEX = 3;
                } else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(4);
                    SIGNATURE_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_DDT_TAB_INDEX = 3;
                } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(4);
                    NOTE_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_DDT_TAB_INDEX = 3;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    // Only photo and DDT after the result tab: photo 1, DDT 2.
                    mViewPager.setOffscreenPageLimit(3);
                    PHOTO_TAB_INDEX = 1;
                    PHOTO_DDT_TAB_INDEX = 2;
                }
            }
            // Cash photo tab without a DDT photo tab, so the cash photo is always the last tab.
            if (!this.isDttOriginale && this.isContrasegno && withdrawalType.equals(res.getString(R.string.str_no))) {
                mViewPager.setOffscreenPageLimit(1);
                if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(6);
                    NOTE_TAB_INDEX = 1;
                    ACC_TAB_INDEX = 2;
                    SIGNATURE_TAB_INDEX = 3;
                    PHOTO_TAB_INDEX = 4;
                    // With notes, accessories and signature all shown, this gives photo 4 and cash
                    // 5. PHOTO_DDT_TAB_INDEX keeps its default here.
                    PHOTO_CASS_TAB_INDEX = 5;

                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(5);
                    ACC_TAB_INDEX = 1;
                    SIGNATURE_TAB_INDEX = 2;
                    PHOTO_TAB_INDEX = 3;
                    PHOTO_CASS_TAB_INDEX = 4;
                } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(5);
                    NOTE_TAB_INDEX = 1;
                    ACC_TAB_INDEX = 2;
                    PHOTO_TAB_INDEX = 3;
                    PHOTO_CASS_TAB_INDEX = 4;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(4);
                    ACC_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_CASS_TAB_INDEX = 3;
                } else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(4);
                    ACC_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_CASS_TAB_INDEX = 3;
                } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(5);
                    NOTE_TAB_INDEX = 1;
                    SIGNATURE_TAB_INDEX = 2;
                    PHOTO_TAB_INDEX = 3;
                    PHOTO_CASS_TAB_INDEX = 4;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(4);
                    SIGNATURE_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_CASS_TAB_INDEX = 3;
                } else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(4);
                    SIGNATURE_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_CASS_TAB_INDEX = 3;
                } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(4);
                    NOTE_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                    PHOTO_CASS_TAB_INDEX = 3;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    // Only photo 1 and cash 2 follow the result tab.
                    mViewPager.setOffscreenPageLimit(3);
                    PHOTO_TAB_INDEX = 1;
                    PHOTO_CASS_TAB_INDEX = 2;
                }

            }
            // Neither extra photo tab, so the photo tab is always the last one.
            if (!this.isDttOriginale && ((this.isContrasegno && withdrawalType.equals(res.getString(R.string.str_si))) || (!this.isContrasegno))) {
                mViewPager.setOffscreenPageLimit(1);
                if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    // The full layout here is result, notes, accessories, signature and photo, at
                    // indexes 0 to 4, with five pages kept off screen.
                    mViewPager.setOffscreenPageLimit(5);
                    NOTE_TAB_INDEX = 1;
                    ACC_TAB_INDEX = 2;
                    SIGNATURE_TAB_INDEX = 3;
                    PHOTO_TAB_INDEX = 4;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(4);
                    ACC_TAB_INDEX = 1;
                    SIGNATURE_TAB_INDEX = 2;
                    PHOTO_TAB_INDEX = 3;

                } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(4);
                    NOTE_TAB_INDEX = 1;
                    ACC_TAB_INDEX = 2;
                    PHOTO_TAB_INDEX = 3;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(3);
                    ACC_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                } else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(3);
                    ACC_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(4);
                    NOTE_TAB_INDEX = 1;
                    SIGNATURE_TAB_INDEX = 2;
                    PHOTO_TAB_INDEX = 3;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(3);
                    SIGNATURE_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                } else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    mViewPager.setOffscreenPageLimit(3);
                    SIGNATURE_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                } else if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    mViewPager.setOffscreenPageLimit(3);
                    NOTE_TAB_INDEX = 1;
                    PHOTO_TAB_INDEX = 2;
                } else if ((spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) || spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))) && _notes.size() == 0 && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                    // Only result 0 and photo 1.
                    mViewPager.setOffscreenPageLimit(2);
                    PHOTO_TAB_INDEX = 1;
                }

            }
        }

		// A single argument Bundle shared by every tab. It carries the outcome, the shipment, the
		// delivery type and the notes list.
		Bundle args1 = new Bundle();
		args1.putBoolean(RESULT_DELIVER, resultDeliver);
		args1.putParcelable(SPE, spe);
		args1.putString(DELIVER_TYPE, deliveryType);
        args1.putParcelableArrayList(NOTES, _notes);
        // These five settings are read once here and kept in fields. send() does not read them
        // again, although it asks SettingsManager directly for the others it uses.
        sFOTOOBB = SettingsManager.getInstance(getApplicationContext()).getFotoobb();
        sFIRMA = SettingsManager.getInstance(getApplicationContext()).getFirma();
        sACCOBB = SettingsManager.getInstance(getApplicationContext()).getAccobb();
        sFOTANOBB= SettingsManager.getInstance(getApplicationContext()).getFotanobb();
        sMostraTabfirmaRT = SettingsManager.getInstance(getApplicationContext()).getTabfirmart();

		// TabsAdapter links the action bar tabs to the pager. The order of the addTab calls below
		// fixes each tab's navigation index, and it has to match the indexes computed above.
		mTabsAdapter = new TabsAdapter(this, mViewPager);

        //FILE FOTO DI FINE LAVORO GIA' PRESENTI NELLA CACHE
      fileListFineLavoroSpe = getApplicationContext().getCacheDir().listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
              // A name matches when its upper-cased form starts with the upper-cased end-of-work
              // document type and contains the shipment id exactly as given. Example: type abc and
              // id 123 turn abc_123.jpg into ABC_123.JPG, which matches.
              return name.toUpperCase().startsWith(spe.getSpe_tipo_doc_foto_fine_lavoro().toUpperCase()) && name.toUpperCase().contains(spe.getSpeditionId());

          }
      });


		// Added first, which makes RESULT_TAB_INDEX 0.
		mTabsAdapter.addTab(bar.newTab().setText(R.string.confirm_bordereau_result),
				ResultFragment.class, args1);

        // The notes and accessories tabs are only offered for a delivered outcome; notes also need
        // a non-empty list.
        if (spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && _notes.size() > 0 && resultDeliver) {
            mTabsAdapter.addTab(bar.newTab().setText(R.string.bordereau_tab_detail_note), NoteDetailsFragment.class, args1);
        }

        if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && resultDeliver) {
            mTabsAdapter.addTab(bar.newTab().setText(R.string.confirm_bordereau_accessories),
                    AccessoriesFragment.class, args1);
        }

        // The signature tab is added for both outcomes whenever firma_tab is SI.
        if (spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
            mTabsAdapter.addTab(bar.newTab().setText(R.string.confirm_bordereau_signature),
                    SignatureFragment.class, args1);
        }

        // PRENDO LA FOTO SE SPE NON E' NS
        if(!spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NS))){
            // Every shipment type except NS gets the delivery photo tab.
            mTabsAdapter.addTab(bar.newTab().setText(R.string.confirm_bordereau_photo),
                    PhotoFragment.class, args1);
        }

        // The cash photo tab needs contrassegno written exactly as true, a consegnato delivery
        // type, withdrawal NO and a delivered outcome.
        if(spe.getContrassegno().equals("true") && deliveryType.equals(res.getString(R.string.str_consegnato)) && withdrawalType.equals(res.getString(R.string.str_no)) && resultDeliver) {
            mTabsAdapter.addTab(bar.newTab().setText(R.string.confirm_bordereau_photo_cass),
                    PhotoCASSFragment.class, args1);
        }

        // The DDT photo tab needs ddtOriginale written exactly as true, a consegnato delivery type
        // and a delivered outcome.
        if (spe.getDdtOriginale().equals("true") && deliveryType.equals(res.getString(R.string.str_consegnato)) && resultDeliver) {
            mTabsAdapter.addTab(bar.newTab().setText(R.string.confirm_bordereau_photo_ddto),
                    PhotoDDTORFragment.class, args1);
        }


        View container = (View) findViewById(R.id.bordereauContainer);

        Resources resources = getResources();

        // Reclamation shipments get their own background colour.
        if (spe.isReclamation()) {
            container.setBackgroundColor(resources.getColor(R.color.reclamation_bg));
        } else {
            container.setBackgroundColor(resources.getColor(R.color.activity_bg));
        }

        Button button = (Button) ConfirmBordereauActivity.this.findViewById(R.id.bordereauSend);
        DLog.v(TAG, "Fotoobb " + SettingsManager.getInstance(getApplicationContext()).getFotoobb());
            button.setVisibility(View.VISIBLE);

        String msg = spe.getMessage();
        // The shipment's message pops up on opening, but only for a delivered outcome with a
        // non-empty text.
        if(spe.getMessage().length()>0 && resultDeliver) {
            showMessagesDialogPopup(msg);
        }

        // Requests the end-of-work photo at once when none is cached, the check is enabled, a
        // document type is set, note_tab is NO and the notes list is empty. namePhotoUnauthorized
        // still holds its initial empty value here, so that test passes. Shipments with notes get
        // the same request from send() once all notes are confirmed.
        if (fileListFineLavoroSpe.length == 0 && resultDeliver && namePhotoUnauthorized.equals("") && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true") && (!spe.getSpe_tipo_doc_foto_fine_lavoro().equals("")) && _notes.size()==0){
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - Chiama FotoActivityFineLavoro per scatto foto per tipo_doc = FOTOFINELAVORO "
                        + " per la spedizione " + spe.getSpeditionNumber() + " con getSpe_check_foto_fine_lavoro = " + spe.getSpe_check_foto_fine_lavoro() + ", getNote_tab = " + spe.getNote_tab()
                        + ", getSpe_tipo_doc_foto_fine_lavoro = "+ spe.getSpe_tipo_doc_foto_fine_lavoro() + ", lunghezza note = " + _notes.size());
            }
            // FotoActivity receives the document type and the shipment, and this screen stays
            // underneath it.
            Intent intentRTInizioLavoro = new Intent(getApplicationContext(), FotoActivity.class);
            intentRTInizioLavoro.putExtra(TYPE_DOC, res.getString(R.string.str_fotoFineLavoro));
            intentRTInizioLavoro.putExtra(SPE,spe);
            startActivity(intentRTInizioLavoro);

        }

        // Every press of the send button runs the whole check chain from the start.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home arrow finishes directly, skipping the confirmation dialog and the clean-up that
        // onBackPressed goes through.
        if (id == android.R.id.home) {
            // app icon in action bar clicked
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showDialogBackConfirmSetwork() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // setCancelable(false) stops the back key or an outside tap from closing the dialog. No
        // has a null listener, so it only closes the dialog and keeps the screen.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO, SBLOCCATO L'INVIO DEI DATI AL SERVER");
                }
                // Clears NetworkManager's send-running flag before anything else on this path.
                NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);

                // Sends the cancel-start-of-work request, for this shipment or for its whole
                // group.
                doCancelInitWork(getString(R.string.cancelInitWork));

                // Clears the confirm lists held by BordereauManager, so a later confirmation does
                // not pick up these choices.
                if (BordereauManager.getInstance(getApplicationContext()).getNoteListConfirm() != null) {
                    BordereauManager.getInstance(getApplicationContext()).setNoteListConfirm(null);
                }
                if (BordereauManager.getInstance(getApplicationContext()).getAccListConfirm() != null) {
                    BordereauManager.getInstance(getApplicationContext()).setAccListConfirm(null);
                }

                if (BordereauManager.getInstance(getApplicationContext()).getAccListConfirmAlwaysObbligatory() != null) {
                    BordereauManager.getInstance(getApplicationContext()).setAccListConfirmAlwaysObbligatory(null);
                }
                if (BordereauManager.getInstance(getApplicationContext()).getAccListConfirmHomologyAlwaysObbligatory() != null) {
                    BordereauManager.getInstance(getApplicationContext()).setAccListConfirmHomologyAlwaysObbligatory(null);
                }
                // Resets FotoActivity's static photo-taken flags, along with the access flag and
                // the unauthorized-photo name kept in BordereauManager.
                FotoActivity.setFotoFatta(false);
                FotoActivity.setFotoFattaFineLavoro(false);
                BordereauManager.getInstance(getApplicationContext()).setAccess(false);
                BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized("");

                // The returned list counts as a group when it holds more than one shipment and the
                // multibolla setting is on; otherwise only this shipment is handled.
                ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe, null);
                if (listSpeCommitment.size() > 1 && SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) {

                    for (int i = 0; i < listSpeCommitment.size(); i++) {
                        // Inside a group, only shipments with a tassativa time get their tax alarm
                        // re-enabled.
                        if (!listSpeCommitment.get(i).getTassativa_alle_originale().isEmpty()) {
                            OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(listSpeCommitment.get(i).getSpeditionId());
                            //salvare su file
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity: Premuto tasto INDIETRO , riattivato l'allarme per la spedizione " + listSpeCommitment.get(i).getSpeditionNumber());
                            }
                        }

                        if (!listSpeCommitment.get(i).getSpe_dalle_pre_call().isEmpty()) {
                            // A pre-call alarm is re-enabled only when a record exists and its
                            // stored button text contains the postponed-call string; the modified
                            // time stored with it is used.
                            long result = OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(listSpeCommitment.get(i).getSpeditionId());
                            if (result > 0) {
                                String pulsante = OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(listSpeCommitment.get(i).getSpeditionId());
                                if (pulsante.contains(res.getString(R.string.str_RimandataTelefonata))) {
                                    String orarioNew = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(listSpeCommitment.get(i).getSpeditionId());
                                    OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCallExit(listSpeCommitment.get(i).getSpeditionId(), orarioNew);

                                    //salvare su file
                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme PRE-CALL per la spedizione " + listSpeCommitment.get(i).getSpeditionNumber() + " con alert che suonerà alle ore " + orarioNew);
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // For a single shipment, the tax alarm is re-enabled without checking for a
                    // tassativa time.
                    OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(spe.getSpeditionId());
                    //salvare su file
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity: Premuto tasto INDIETRO , riattivato l'allarme per la spedizione " + spe.getSpeditionNumber());
                    }

                    long result = OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(spe.getSpeditionId());
                    if (result > 0) {
                        String pulsante = OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(spe.getSpeditionId());

                        if (pulsante.contains(res.getString(R.string.str_RimandataTelefonata))) {
                            String orarioNew = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(spe.getSpeditionId());
                            OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCallExit(spe.getSpeditionId(), orarioNew);

                            //salvare su file
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme PRE-CALL per la spedizione " + spe.getSpeditionNumber() + " con alert che suonerà alle ore " + orarioNew);
                            }
                        }
                    }
                }

                // Deletes the gallery copies and, for each document type that is set, this
                // shipment's cached start-of-work and end-of-work photos.
                Utils.deleteFileGalleryExit(getApplicationContext(), spe);

                if (!spe.getSpe_tipo_doc_foto_rt_inizio_lavoro().equalsIgnoreCase("")) {
                    //CANCELLA ALTRIMENTI RESTA SULLA CACHE PER IL BISOGNO
                    Utils.deleteFileCacheExit(getApplicationContext(), spe.getSpe_tipo_doc_foto_rt_inizio_lavoro(), spe);
                }

                if (!spe.getSpe_tipo_doc_foto_inizio_lavoro().equalsIgnoreCase("")) {
                    //CANCELLA ALTRIMENTI RESTA SULLA CACHE PER IL BISOGNO
                    Utils.deleteFileCacheExit(getApplicationContext(), spe.getSpe_tipo_doc_foto_inizio_lavoro(), spe);
                }

                if (!spe.getSpe_tipo_doc_foto_fine_lavoro().equalsIgnoreCase("")) {
                    //CANCELLA ALTRIMENTI RESTA SULLA CACHE PER IL BISOGNO
                    Utils.deleteFileCacheExit(getApplicationContext(), spe.getSpe_tipo_doc_foto_fine_lavoro(), spe);
                }

                // Then deletes the delivery, cash and DDT photo files captured on the tabs. A list
                // that was never set is null and is skipped.
                if (photoUriList != null) {
                    for (String photoUri : photoUriList) {
                        File photoToDelete = new File(photoUri);

                        if (photoToDelete.exists()) {
                            boolean deleted = photoToDelete.delete();
                            DLog.v(TAG, "onBackPressed photo delete " + deleted);
                        }
                    }
                }
                if (photoUriCASList != null) {
                    for (String photoUri : photoUriCASList) {
                        File photoToDelete = new File(photoUri);

                        if (photoToDelete.exists()) {
                            boolean deleted = photoToDelete.delete();
                            DLog.v(TAG, "onBackPressed photo delete " + deleted);
                        }
                    }
                }

                if (photoUriDDTList != null) {
                    for (String photoUri : photoUriDDTList) {
                        File photoToDelete = new File(photoUri);

                        if (photoToDelete.exists()) {
                            boolean deleted = photoToDelete.delete();
                            DLog.v(TAG, "onBackPressed photo delete " + deleted);
                        }
                    }
                }
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity: Premuto tasto INDIETRO su spedizione " + spe.getSpeditionNumber() + ", cancellate foto nella cache e torna a BordereauActivity sulla lista delle spedizioni");
                }
                // Opens the shipment list; finish() is not called on this path.
                Intent intent = new Intent(getApplication(), BordereauActivity.class);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.btnNo, null);

        // The message shows the second space-separated word of the shipment number, so that number
        // has to contain a space. For X 123 it shows 123.
        String message = (String.format(res.getString(R.string.confirm_not_save_end), spe.getSpeditionNumber().split(" ")[1]));

        builder.setMessage(message);
        // Stored in dialog so that confermaAvenuta and ShowDialogConfirmBordereau can dismiss it.
        dialog = builder.create();

        dialog.show();

    }


    public void doCancelInitWork(String work){
        // The position comes from the handler's current fix or, when there is none, from the last
        // passive location.
        if (gpsHandler.getCurrentLocation() == null) {

            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // Without either location permission, the method returns before any request is sent.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // When there is no last-known location, the handler keeps whatever coordinates it held
            // before.
            if (location != null) {
                gpsHandler.setLatitude(location.getLatitude());
                gpsHandler.setLongitude(location.getLongitude());
            }
        } else {
            gpsHandler.setLatitude(gpsHandler.getCurrentLocation().getLatitude());
            gpsHandler.setLongitude(gpsHandler.getCurrentLocation().getLongitude());
        }

        // Same group rule as the back dialog: one request for each shipment of a group, otherwise
        // a single request for this shipment.
        ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe, null);
        if (listSpeCommitment.size() > 1 && SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) {

            for (int i = 0; i < listSpeCommitment.size(); i++) {
                // Each request carries the given work code, a freshly taken timestamp and the same
                // coordinates.
                CallSpeManager.getInstance(getApplicationContext()).doSetWorkRequest(listSpeCommitment.get(i).getSpeditionId(), work, Utils.getCurrentTimestamp(), gpsHandler.getLatitude(), gpsHandler.getLongitudine());
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity SPEDIZIONE MULTIBOLLA: annullato l'inizio lavoro sulla spedizione: " + listSpeCommitment.get(i).getSpeditionNumber());
                }
            }
        } else {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity SPEDIZIONE SINGOLA: annullato l'inizio lavoro sulla spedizione: " + spe.getSpeditionNumber());
            }
            CallSpeManager.getInstance(getApplicationContext()).doSetWorkRequest(spe.getSpeditionId(), work, Utils.getCurrentTimestamp(), gpsHandler.getLatitude(), gpsHandler.getLongitudine());
        }
    }



    @Override
    public void onBackPressed() {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity: Premuto tasto INDIETRO su spedizione " + spe.getSpeditionNumber() + ", domanda sei sicuro di voler tornare indietro? Tutti i dati non verranno salvati");
        }

        // super is not called, so back never closes the screen directly; the dialog decides.
        showDialogBackConfirmSetwork();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the menu built by the base call be displayed.
        return true;
    }


	@Override
	protected void onMessagesReceived() {
       showMessagesDialog();
    }

	@Override
	protected void onSpeReceived() {
        DLog.d(TAG,"onSpeReceived");
    }

    /**
     * Empty overrides: this screen does nothing with these notifications.
     */
    @Override
    protected void onFotoScanReceived() {

    }

    @Override
    protected void onTassativeReceived() {

    }

    @Override
    protected void onImageReceived() {

        // The check-image item is hidden when checkWsFoto() returns true and shown otherwise.
        // Nothing happens while the item is null.
        if (settingsCheckImage != null) {
            if (checkWsFoto()) {
               settingsCheckImage.setVisible(false);

            } else {
                settingsCheckImage.setVisible(true);
            }
        }


    }

    /**
     * Outcome code from the result tab. While it is null, empty or blank, send() only switches to
     * the result tab.
     */
    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Prefix and description of the chosen outcome, stored for later use by the tabs.
     */
    public String getPrefissoEsitoFotoAnl() {
        return prefissoEsitoFotoAnl;
    }

    public void setPrefissoEsitoFotoAnl(String prefissoEsitoFotoAnl) {
        this.prefissoEsitoFotoAnl = prefissoEsitoFotoAnl;
    }

    public String getDescrizioneEsito() {
        return descrizioneEsito;
    }

    public void setDescrizioneEsito(String descrizioneEsito) {
        this.descrizioneEsito = descrizioneEsito;
    }

    public boolean getEsitoFotoAbilitato() {
        return esitoFotoAbilitato;
    }

    public void setEsitoFotoAbilitato(boolean esitoFotoAbilitato) {
        this.esitoFotoAbilitato = esitoFotoAbilitato;
    }

    /**
     * Name saved upper-cased by doConfirmRequest, and also into the signature summary when the
     * delivery failed.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setBase64SignaturePng(String base64SignaturePng) {
        this.base64SignaturePng = base64SignaturePng;
    }

    public String getSFoto() {
        return sFoto;
    }

    public void setSFoto(String sfoto) {
        this.sFoto = sfoto;
    }

    /**
     * Delivery photo flag. send() checks it when no mandatory document list applies.
     */
    public boolean getFotoFatta() {
        return fotoFatta;
    }

    public void setFotoFatta(boolean fotoFatta) {
        this.fotoFatta = fotoFatta;
    }
    /**
     * A true scan flag makes send() skip every delivery-photo check.
     */
    public void  setScanFatto(Boolean _scanFatto) {
        this.scanFatto = _scanFatto;
    }

    /**
     * Drawn-signature flag, checked against the signature settings and the shipment's chk_firma
     * values.
     */
    public void setFirmaFatta(boolean firmaFatta) {
        this.firmaFatta = firmaFatta;
    }

    /**
     * Cash photo flag. While it is false, send() stops on the cash photo tab for a
     * cash-on-delivery delivery with withdrawal NO.
     */
    public void setFotoCASSFatta(boolean fotoCASSFatta) {
        this.fotoCASSFatta = fotoCASSFatta;
    }




    /**
     * DDT photo flag. While it is false, send() stops on the DDT photo tab for SL shipments that
     * have ddtOriginale.
     */
    public void setFotoDDTFatta(boolean fotoDDTFatta) {
        this.fotoDDTFatta = fotoDDTFatta;
    }



    /**
     * Accessories summary. null means the accessories tab has not produced a value yet.
     */
    public String getAccessories() {
        return accessories;
    }

    public void setAccessories(String accessories) {
        this.accessories = accessories;
    }

    public void setNotes(ArrayList<Note> notes) {
        this.notes = notes;
    }

    public void setPhotoObbligatory(String[] photoName) {
        this.photoName = photoName;
    }

    public ArrayList<String> getPhotoUriList() {
        return photoUriList;
    }

    public void setPhotoUriList(ArrayList<String> photoUriList) {
        this.photoUriList = photoUriList;
    }

    /**
     * checkPhotoObbligatory compares each name's part before the first underscore with the
     * mandatory list, and moveFiles uses the names as target file names.
     */
    public void setPhotoNamesList(ArrayList<String> photoNamesList) {
        this.photoNamesList = photoNamesList;
    }

    public void setPhotoUriCASList(ArrayList<String> photoUriCASList) {
        this.photoUriCASList = photoUriCASList;
    }

    public void setPhotoNamesCASList(ArrayList<String> photoNamesCASList) {
        this.photoNamesCASList = photoNamesCASList;
    }

    public void setPhotoUriDDTList(ArrayList<String> photoUriDDTList) {
        this.photoUriDDTList = photoUriDDTList;
    }

    public void setPhotoNamesDDTList(ArrayList<String> photoNamesDDTList) {
        this.photoNamesDDTList = photoNamesDDTList;
    }

    public void setPhotoUriListFirma(ArrayList<String> photoUriListFirma) {
        this.photoUriListFirma = photoUriListFirma;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getWithdrawalType() {
        return withdrawalType;
    }

    /**
     * Returned as text because the save takes strings; it is "0" when the intent had no count.
     */
    public String getNumEpal() {
        return String.valueOf(numEpal);
    }

    /**
     * Each setXTab switches only when a different tab is showing, and it takes the index from the
     * layout worked out in onCreate. send() uses this to tell a first press, which only switches
     * tabs, from a press on the same tab, which shows a popup.
     */
    public void setResultTab(){
        ActionBar bar = getActionBar();
        if (bar.getSelectedNavigationIndex() != RESULT_TAB_INDEX) bar.setSelectedNavigationItem(RESULT_TAB_INDEX);
    }

    public void setPhotoCassTabIndexTab() {
        ActionBar bar = getActionBar();
        if (bar.getSelectedNavigationIndex() != PHOTO_CASS_TAB_INDEX) bar.setSelectedNavigationItem(PHOTO_CASS_TAB_INDEX);
    }

    public void setPhotoDdtTabIndex() {
        ActionBar bar = getActionBar();
        if (bar.getSelectedNavigationIndex() != PHOTO_DDT_TAB_INDEX)
            bar.setSelectedNavigationItem(PHOTO_DDT_TAB_INDEX);
    }

    public void setSFotoTab() {
        ActionBar bar = getActionBar();
        if (bar.getSelectedNavigationIndex() != PHOTO_TAB_INDEX) bar.setSelectedNavigationItem(
                PHOTO_TAB_INDEX);
    }

    public void setSignatureTab() {
        ActionBar bar = getActionBar();
        if (bar.getSelectedNavigationIndex() != SIGNATURE_TAB_INDEX) bar.setSelectedNavigationItem(SIGNATURE_TAB_INDEX);
    }

    public void setSAccTab() {
        ActionBar bar = getActionBar();
        if (bar.getSelectedNavigationIndex() != ACC_TAB_INDEX) bar.setSelectedNavigationItem(ACC_TAB_INDEX);
    }

    public void setNoteTab() {
        ActionBar bar = getActionBar();
        if (bar.getSelectedNavigationIndex() != NOTE_TAB_INDEX) bar.setSelectedNavigationItem(NOTE_TAB_INDEX);
    }

    /**
     * Moves one tab to the right. From the last tab, for example index 2 of 3, the next index 3 is
     * out of range and nothing changes. With no tab selected the index is -1, and the next index 0
     * is rejected as well.
     */
    public void showNextTab(){
        ActionBar bar = getActionBar();
        int nextIndex = bar.getSelectedNavigationIndex()+1;
        if(nextIndex > 0 && nextIndex < bar.getNavigationItemCount())
            bar.setSelectedNavigationItem(nextIndex);
    }


    // checks every tab in order before saving the confirmation
    public void send() {
        // endTimeDb ends up holding endTime, the current time.
        endTimeDb = "";
        endTimeDb = res.getString(R.string.str_inizio);
        // Ids, end time and pallet count are fixed at the moment of the press, and the
        // confirmation saves these values.
        final String idSpedizione = spe.getSpeditionId();
        final String idSpeUnique = spe.getSpe_unique();
        final String endTime = Utils.getCurrentTime();
        endTimeDb = endTime;
        final String numEpal = getNumEpal();
        // Reloaded on each press; null becomes an empty string so the equals tests below can be
        // called on it.
        namePhotoUnauthorized = BordereauManager.getInstance(getApplicationContext()).getNamePhotoUnauthorized();
        if(namePhotoUnauthorized == null)
            namePhotoUnauthorized = "";
        // accList gathers the confirmed always-mandatory and homology accessories. The HashSet
        // drops entries that are equal under Acc's equals, and its size is compared later with the
        // always-mandatory list.
        Set<Acc> accList  = new HashSet<Acc>();
        ListNoteConfirm = BordereauManager.getInstance(getApplicationContext()).getNoteListConfirm();
        ListAccConfirm = BordereauManager.getInstance(getApplicationContext()).getAccListConfirm();
        ListAccObbligatorySI = BordereauManager.getInstance(getApplicationContext()).getAccListObbligatorySI();
        // Derived from the current accessory confirmations, so it reflects the latest choices.
        ListAccConfirmObbligatorySI = BordereauManager.getInstance(getApplicationContext()).getListAccConfirmObbligatorySI(ListAccConfirm);
        ListAccAlwaysObbligatory = BordereauManager.getInstance(getApplicationContext()).getAccListAlwaysObbligatory();
        ListAccHomologyAlwaysObbligatory = BordereauManager.getInstance(getApplicationContext()).getAccListHomologyAlwaysObbligatory();
        ListAccConfirmHomologyAlwaysObbligatory = BordereauManager.getInstance(getApplicationContext()).getAccListConfirmHomologyAlwaysObbligatory();
        ArrayList<Acc> accListChecked = new ArrayList<>();
        // accList is filled only when an always-mandatory list exists. Example: 3 mandatory
        // accessories, 2 confirmed plus 1 homology entry give a size of 3 and pass the later
        // check.
        if(ListAccAlwaysObbligatory != null && ListAccAlwaysObbligatory.size() > 0) {
            ListAccConfirmAlwaysObbligatory = BordereauManager.getInstance(getApplicationContext()).getAccListConfirmAlwaysObbligatory();
            if(ListAccConfirmAlwaysObbligatory != null) {
                accListChecked.addAll(ListAccConfirmAlwaysObbligatory);
            }
            if(ListAccConfirmHomologyAlwaysObbligatory != null) {
                accListChecked.addAll(ListAccConfirmHomologyAlwaysObbligatory);
            }
            accList.addAll(accListChecked);
        }

        // No outcome chosen yet: go to the result tab and stop. isBlank also covers the empty
        // case.
        if (StringUtils.isEmpty(resultCode) || StringUtils.isBlank(resultCode)) {
           setResultTab();

        } else  {

            // NS shipments skip every other check and are confirmed at once.
            if(spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NS))){
                doConfirmRequest(idSpeUnique, idSpedizione, endTime, numEpal);

            }else {
                // These views are looked up on the whole activity. buttonNo and textRemarks are
                // read below only when the regular-delivery setting is on.
                RadioButton buttonNo = (RadioButton) findViewById(R.id.radio_no_signature);
                RadioButton buttonSi = (RadioButton) findViewById(R.id.radio_si_signature);
                TextView textRemarks = (TextView) findViewById(R.id.txtSignatureRemarks);
                // Example: No checked with remarks " box dented " gives the no resource, a pipe
                // and box dented. Si checked with empty remarks gives the yes resource alone.
                if (SettingsManager.getInstance(getApplicationContext()).isChkconsreg()) {
                    if (buttonNo.isChecked()) {
                        consegnaregolare = res.getString(R.string.str_no) + "|" + textRemarks.getText().toString().trim();
                    } else {

                        consegnaregolare = res.getString(R.string.str_si) + ((!textRemarks.getText().toString().isEmpty()) ? "|" + textRemarks.getText().toString().trim() : "");
                    }
                } else {
                    consegnaregolare = "";
                }

                //CONTROLLO TEMPO FOTO FINE LAVORO

                final DateTime endDateTime = new DateTime(new Date().getTime());
                // Stored start-of-work times are read with this day/month/year hour:minute
                // pattern.
                final DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");

                // The start-of-work record is looked up under the str_inizio type. For TR_RT
                // shipments, a hyphen and the second hyphen-separated part of the shipment type
                // are appended.
                String typeDocFoto=res.getString(R.string.str_inizio);

                if(spe.getSpe_type_originale().equalsIgnoreCase((res.getString(R.string.str_type_TR_RT)))){
                    String split[] = spe.getSpe_type_originale().split("-");
                    typeDocFoto+="-"+split[1];
                }


                String speOraInizioLavoro = SetWorkManager.getInstance(getApplicationContext()).findDataOra(spe.getSpeditionId(), typeDocFoto);

                // Minutes since the start of work. The value stays 0 when no start time is stored.
                long minutes = 0;
                if (speOraInizioLavoro != null) {
                    // Counts whole minutes from the DateTime that oraBetweenSpeOrario returns up
                    // to now.
                    minutes = Minutes.minutesBetween(BordereauManager.getInstance(this.getApplicationContext()).oraBetweenSpeOrario(speOraInizioLavoro, endDateTime, dtf), endDateTime).getMinutes();
                }

                // Listed again because the end-of-work photo may have been taken after onCreate.
                fileListFineLavoroSpe = getApplicationContext().getCacheDir().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.toUpperCase().startsWith(spe.getSpe_tipo_doc_foto_fine_lavoro().toUpperCase()) && name.toUpperCase().contains(spe.getSpeditionId());
                    }
                });

                if (fileListFineLavoroSpe.length == 0 && resultDeliver && namePhotoUnauthorized.equals("") && spe.getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true") && (!spe.getSpe_tipo_doc_foto_fine_lavoro().equals("") && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si))) && ListNoteConfirm != null && _notes.size() > 0 && ListNoteConfirm.size() == _notes.size()) {
                    // From here on, each branch handles one thing still to do and then ends the
                    // press, so the first failing check wins. Tab branches show a popup only when
                    // that tab is already showing. This first branch asks for the end-of-work
                    // photo once every note is confirmed.
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity Chiama FotoActivityFineLavoro per scatto foto per tipo_doc = FOTOFINELAVORO "
                                + " per la spedizione " + spe.getSpeditionNumber());
                    }
                    Intent intentRTInizioLavoro = new Intent(getApplicationContext(), FotoActivity.class);
                    intentRTInizioLavoro.putExtra(TYPE_DOC, res.getString(R.string.str_fotoFineLavoro));
                    intentRTInizioLavoro.putExtra(SPE, spe);
                    startActivity(intentRTInizioLavoro);

                } else if (fotoCASSFatta.equals(false) && spe.getContrassegno().equals("true") && resultDeliver && withdrawalType.equals(res.getString(R.string.str_no))) {
                    // The cash photo is still needed for a delivered cash-on-delivery shipment
                    // with withdrawal NO.
                    if(getActionBar().getSelectedNavigationIndex() == PHOTO_CASS_TAB_INDEX) {
                        showMessagesDialogPopup(res.getString(R.string.request_contrassegno_image));
                    }
                    setPhotoCassTabIndexTab();
                } else if(fotoDDTFatta.equals(false) && spe.getDdtOriginale().equals("true") && spe.getSpeditionType().equals(res.getString(R.string.str_type_SL)) && resultDeliver){
                    // The DDT photo is only required for SL shipments with ddtOriginale.
                    if (getActionBar().getSelectedNavigationIndex() == PHOTO_DDT_TAB_INDEX) {
                        showMessagesDialogPopup(res.getString(R.string.request_ddt_image));
                    }
                    setPhotoDdtTabIndex();
                } else if (ListNoteConfirm != null && _notes.size() > 0 && sACCOBB && resultDeliver && ListNoteConfirm.size() != _notes.size() && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {   //NOTE SI CONFERMA ?
                    // Notes confirmed only in part: this popup appears on every press. Both notes
                    // checks are also gated by sACCOBB.
                    showMessagesDialogPopup(res.getString(R.string.confirm_note));
                    setNoteTab();
                } else if (ListNoteConfirm == null && _notes.size() > 0 && sACCOBB && resultDeliver && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {   //NOTE SI CONFERMA ?
                    // No notes confirmed at all yet.
                    if (getActionBar().getSelectedNavigationIndex() == NOTE_TAB_INDEX) {
                        showMessagesDialogPopup(res.getString(R.string.confirm_note));
                    }
                    setNoteTab();
                } else if(accessories == null && sACCOBB && resultDeliver && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si))) { // ACCESSORI dopo note e prima di firma e foto
                    // No accessories string yet. The popup uses the shipment's own accessory
                    // message when it has one, and the generic request otherwise.
                    if (getActionBar().getSelectedNavigationIndex() == ACC_TAB_INDEX) {
                        if(!spe.getMsg_acc().isEmpty()) {
                            showMessagesDialogPopup(spe.getMsg_acc());
                        } else {
                            showMessagesDialogPopup(res.getString(R.string.request_atleast_note));
                        }
                    }
                    setSAccTab();

                } else if (ListAccObbligatorySI != null && ListAccObbligatorySI.size() != ListAccConfirmObbligatorySI.size() && sACCOBB && resultDeliver && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {  //ACCESSORI SI CONFERMA ?
                    // Fewer SI-mandatory accessories are confirmed than required; this dialog
                    // appears on every press.
                    setSAccTab();
                    ShowDialogConfirmBordereau(res.getString(R.string.confirm_accessory));
                }else if (ListAccAlwaysObbligatory != null && ListAccAlwaysObbligatory.size() > 0 && accList.size() != ListAccAlwaysObbligatory.size() && sACCOBB && resultDeliver && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                    // Always-mandatory accessories: accList, built above, must hold as many
                    // entries as the mandatory list.
                    if (getActionBar().getSelectedNavigationIndex() == ACC_TAB_INDEX) {
                        showMessagesDialogPopup(res.getString(R.string.confirm_homology_obbligatori));
                    }
                    setSAccTab();
                   }else if (ListAccConfirm != null && ListAccConfirm.size() >0 && CheckAlertManagerAccessories.getInstance(getApplicationContext()).getRecordsCount() == 0 && minutes > Long.parseLong(spe.getSpe_limit_minutes_check_acc())) {
                    // Accessories confirmed, no check-alert record yet, and more minutes since the
                    // start of work than the shipment's limit; the limit must be numeric text for
                    // parseLong. checkAlertAcc saves a record and calls send() again. The second
                    // pass moves past this branch as long as getRecordsCount then returns more
                    // than 0.
                    checkAlertAcc();
                }else if(((signature == null || signature.trim().isEmpty()) && spe.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && (sMostraTabfirmaRT || !spe.getSpeditionType().equals(res.getString(R.string.str_type_RT)) && !spe.getSpeditionType().equals(res.getString(R.string.str_type_PR))))) {  // FIRMA SI CONFERMA ? NON MOSTRARE AVVISO PER RT/PR CON TAB FIRMA NON ABILITATO
                    // && binds tighter than ||, so the prompt applies when sMostraTabfirmaRT is on
                    // or the type is neither RT nor PR. An RT shipment with that setting off skips
                    // it.
                    if (getActionBar().getSelectedNavigationIndex() == SIGNATURE_TAB_INDEX) {
                        // A non-consegnato delivery asks for a note to the customer; any other
                        // type asks for the customer's name.
                        if(deliveryType.equalsIgnoreCase(res.getString(R.string.str_nonConsegnato))) {
                            showMessagesDialogPopup(res.getString(R.string.request_note_al_cliente));
                        } else {
                            showMessagesDialogPopup(res.getString(R.string.request_nome_cliente));
                        }
                    }
                    setSignatureTab();
                }else if (SettingsManager.getInstance(getApplicationContext()).isChkconsreg() && buttonNo.isChecked() && textRemarks.getText().toString().equalsIgnoreCase("")) {   // CONSEGNA REGOLARE
                    // A regular-delivery answer of No needs remarks. The popup always shows, but
                    // the signature tab is selected only for a delivered outcome.
                    showMessagesDialogPopup(getString(R.string.message_error_consegna_regolare));
                    if(resultDeliver) {
                        setSignatureTab();

                    }
                } else if (!firmaFatta && sFIRMA && sMostraTabfirmaRT  && spe.getChk_firma_avv_consegna().equals(res.getString(R.string.str_si)) && resultDeliver) {
                    // A drawn signature is required for a delivery when sFIRMA, sMostraTabfirmaRT
                    // and the shipment's chk_firma_avv_consegna are all set.
                    if(getActionBar().getSelectedNavigationIndex() == SIGNATURE_TAB_INDEX) {
                        showMessagesDialogPopup(res.getString(R.string.request_signature));
                    }
                    setSignatureTab();

                }else if (!firmaFatta && sFIRMA && sMostraTabfirmaRT && spe.getChk_firma_mancata_consegna().equals(res.getString(R.string.str_si)) && !resultDeliver) {
                    // Same rule for a failed delivery, driven by chk_firma_mancata_consegna.
                    if(getActionBar().getSelectedNavigationIndex() == SIGNATURE_TAB_INDEX) {
                        showMessagesDialogPopup(res.getString(R.string.request_signature));
                    }
                    setSignatureTab();

                } else {
                    // A completed scan replaces every delivery-photo check.
                    if (!scanFatto) {
                        if(resultDeliver) {
                            if(spe.getChk_foto_avv_consegna().equalsIgnoreCase(res.getString(R.string.str_si))) {       // FOTO POSITIVA
                                // With a mandatory document list and the document-type setting on,
                                // every listed type needs a photo; otherwise any single photo is
                                // enough.
                                if (!spe.getSpe_doc_obb_pos().equalsIgnoreCase("") && SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
                                    if(!checkPhotoObbligatory()) {
                                        return;
                                    }
                                } else if(!fotoFatta){
                                    if(getActionBar().getSelectedNavigationIndex() == PHOTO_TAB_INDEX) {
                                        showMessagesDialogPopup(String.format(res.getString(R.string.request_atleast_image), res.getString(R.string.str_fotoConsegna)));
                                    }
                                    setSFotoTab();
                                    return;
                                }
                            }
                        } else if(spe.getChk_foto_mancata_consegna().equalsIgnoreCase(res.getString(R.string.str_si))){ // foto negativa
                            // The failed-delivery photo follows the same rule, using the negative
                            // mandatory list.
                            if (!spe.getSpe_doc_obb_neg().equalsIgnoreCase("") && SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
                                if(!checkPhotoObbligatory()) {
                                    return;
                                }
                            } else if(!fotoFatta){
                                if (getActionBar().getSelectedNavigationIndex() == PHOTO_TAB_INDEX) {
                                    showMessagesDialogPopup(String.format(res.getString(R.string.request_atleast_image), res.getString(R.string.str_mancataConsegna)));
                                }
                                setSFotoTab();
                                return;
                            }
                        }
                    }
                    // All checks have passed. With neither notes nor accessories confirmed there
                    // is nothing left to compare, so the confirmation is saved.
                    if (ListNoteConfirm == null && accessories == null) {
                        doConfirmRequest(idSpeUnique, idSpedizione, endTime, numEpal);

                    }  else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                        // Both tabs are in use: all notes are confirmed and the mandatory
                        // accessory counts are equal.
                        if (ListNoteConfirm != null && _notes.size() > 0 && _notes.size() == ListNoteConfirm.size() && ListAccObbligatorySI.size() == ListAccConfirmObbligatorySI.size()) {   // CONTROLLO PRECEDENTE FATTO
                            doConfirmRequest(idSpeUnique, idSpedizione, endTime, numEpal);
                        } else if (ListNoteConfirm!= null && _notes.size() != ListNoteConfirm.size()) {
                            // Some notes are still unconfirmed.
                            setNoteTab();
                            ShowDialogConfirmBordereau(res.getString(R.string.confirm_all_note));
                        } else if (ListAccObbligatorySI.size() != ListAccConfirmObbligatorySI.size()) {
                            setSAccTab();
                            ShowDialogConfirmBordereau(res.getString(R.string.confirm_accessory));
                        }else if (ListAccObbligatorySI.size() == ListAccConfirmObbligatorySI.size()) {   // CONTROLLO PRECEDENTE FATTO
                            // Reached when the notes list is null, or when both note counts are 0,
                            // while the accessory counts are equal.
                            doConfirmRequest(idSpeUnique, idSpedizione, endTime, numEpal);
                        }

                    }else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_no))){
                        // Only the accessories tab is in use, so the mandatory accessory counts
                        // decide alone.
                        if (ListAccObbligatorySI.size() == ListAccConfirmObbligatorySI.size()) {   // CONTROLLO PRECEDENTE FATTO
                            doConfirmRequest(idSpeUnique, idSpedizione, endTime, numEpal);
                        } else if (ListAccObbligatorySI.size() != ListAccConfirmObbligatorySI.size()) {
                            setSAccTab();
                            ShowDialogConfirmBordereau(res.getString(R.string.confirm_accessory));
                        }
                    }else if (spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no)) && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si))){
                        // Only the notes tab is in use, so every note must be confirmed.
                        if (_notes.size() == ListNoteConfirm.size()) {   // CONTROLLO PRECEDENTE FATTO
                            doConfirmRequest(idSpeUnique, idSpedizione, endTime, numEpal);
                        } else {
                            setNoteTab();
                            ShowDialogConfirmBordereau(res.getString(R.string.confirm_all_note));
                        }

                    }
                }


            }
        }
    }

    /**
     * Decides whether the accessory time-limit warning is needed. If any confirmed accessory
     * carries the warning flag SI, there is no warning; otherwise the shipment's warning text is
     * shown. Either way, a check-alert record is saved before send() runs again. Cancelling the
     * warning saves nothing and ends the press.
     */
    public void checkAlertAcc() {
        ArrayList<Acc> accList = null;
        // The source list depends on the type: SL and IT filter the general accessory list, and
        // every other type filters the RT list.
        if(spe.getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_SL))) {
            accList = BordereauManager.getInstance(getApplicationContext()).getAccList();

            accList = BordereauManager.getInstance(getApplicationContext()).getAccessoriesSL(accList);
        }else if(spe.getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_IT))) {
            accList = BordereauManager.getInstance(getApplicationContext()).getAccList();

            accList = BordereauManager.getInstance(getApplicationContext()).getAccessoriesIT(accList);
        }else {
            accList = BordereauManager.getInstance(getApplicationContext()).getAccRtList();

            accList = BordereauManager.getInstance(getApplicationContext()).getAccessoriesRIT(accList);
        }
        // Ids of accessories flagged for the warning, next to the ids of the accessories the
        // driver confirmed.
        ArrayList<String> accListIdWarning = BordereauManager.getInstance(getApplicationContext()).getIdAccessoriesWarningSI(accList);

        ArrayList<String> accListSelected = BordereauManager.getInstance(getApplicationContext()).getSpeMultibollaAccesoriesSelected(ListAccConfirm);

        boolean flgAlertInviaMess = false;
        // Stops at the first confirmed id that is also flagged.
        for(int idx=0;idx<accListSelected.size();idx++){
            if(accListIdWarning.contains(accListSelected.get(idx))){
                flgAlertInviaMess = true;
                break;
            }
        }

        if(!flgAlertInviaMess)  {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                        +  " - ConfirmBordereauActivity: La spedizione è stata esitata singolarmente con esito ESEGUITO: . Mostrato messaggio di alert accessori per superamento limite di minuti e per accessorio non inserito");
            }
            showAlertWarningAccSpe(spe.getSpe_warning_limit_acc());
        } else {
            // A flagged accessory was entered, so the check is recorded and send() runs again with
            // no warning.
            CheckAlertManagerAccessories.getInstance(getApplicationContext()).saveCheckAlertAccessories(spe.getSpe_unique(), spe.getSpeditionId(), spe.getSpe_type_originale(), Utils.getTodayDate(), "false");
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                        + " - ConfirmBordereauActivity: La spedizione è stata esitata singolarmente con esito ESEGUITO: Almeno un accessorio impostato a sistema a SI è stato inserito dall'autista. ."
                        + "Registrazione record in tabella check alert accessori e nessun messaggio di warning accessori");
            }
            send();
        }
    }

    private void showAlertWarningAccSpe(String warning) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);

        // OK stores the check-alert record and then reruns send(); Cancel only closes the dialog.
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CheckAlertManagerAccessories.getInstance(getApplicationContext()).saveCheckAlertAccessories(spe.getSpe_unique(), spe.getSpeditionId(), spe.getSpe_type_originale(), Utils.getTodayDate(), "false");
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity: Spedizione singola: registrazione record in tabella check alert accessori");
                }

                dialog.dismiss();
                send();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        builder.setMessage(warning);

        // Stored in dialog so that confermaAvenuta can dismiss it later.
        dialog = builder.create();

        dialog.show();
    }

    /**
     * Returns true only when every mandatory type has a saved photo. The mandatory list is the
     * comma-separated positive or negative document list, and a saved name counts by its text
     * before the first underscore. Example: mandatory A,B with saved names A_1 and C_2 gives
     * prefixes A and C, so B raises a popup and the result is false.
     */
    private boolean checkPhotoObbligatory() {
        ArrayList<String> photoObblig = new ArrayList<String>();
        String [] photoObbligArray;
        boolean ok = false;
         if (resultDeliver) {
            photoObbligArray = spe.getSpe_doc_obb_pos().split(",");
        } else {
            photoObbligArray = spe.getSpe_doc_obb_neg().split(",");
        }
        for (int i = 0; i < photoObbligArray.length;i++){
            photoObblig.add(photoObbligArray[i]);
        }
        // With no photo names at all: show a popup, jump to the photo tab and return false.
        if (photoNamesList != null) {
        ArrayList<String> photoSaved = new ArrayList<String>();
        for(int i=0; i< photoNamesList.size(); i++){
            photoSaved.add(photoNamesList.get(i).split("_")[0]);
        }
        ok = true;
        for(int j=0; j< photoObblig.size(); j++){
            if(photoSaved.contains(photoObblig.get(j))){
                continue;
            } else  {
                // One popup call for each type without a photo; the tab is not switched in this
                // case.
                showMessagesDialogPopup(String.format(res.getString(R.string.request_atleast_image), photoObblig.get(j)));
                ok = false;
            }
        }
        } else  {
            showMessagesDialogPopup(res.getString(R.string.message_foto_Empty_end));
            setSFotoTab();

        }
        return ok;
    }

    public void ShowDialogConfirmBordereau(String _warn) {

        // Closes any dialog held in dialog first, so two alerts are not stacked.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);

        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        builder.setMessage(_warn);

        // The new alert is kept in dialogConfirmBordereau, not in dialog, so confermaAvenuta does
        // not dismiss it.
        dialogConfirmBordereau = builder.create();

        dialogConfirmBordereau.show();
    }


    public void doConfirmRequest(final String idSpedizioneUnique,
                                 final String idSpedizione,
                                 String endTime, final String numEpal) {


        // When the GPS setting is on, the end-of-delivery position is stored before the
        // confirmation.
        if (SettingsManager.getInstance(getApplicationContext()).isChkgps()) {
            doGPSRequest(idSpedizione, operatorCode);
        }

        // Null fields become empty strings, so the save receives text and toUpperCase can run.
        if (signature == null) signature = "";
        if (accessories == null) accessories = "";
        if (resultCode == null) resultCode = "";

        // The end time is the one taken when send() started; the signature name is saved
        // upper-cased.
        ConfirmManager.getInstance(getApplicationContext()).saveConfirm(idSpedizioneUnique, idSpedizione, resultCode, signature.toUpperCase(), startTime, endTime,
                withdrawalType, numEpal, accessories, deliveryType, consegnaregolare, namePhotoUnauthorized, "false");


        confermaAvenuta();

    }

    private void confermaAvenuta() {
        // Marks the shipment as confirmed for the detail screen.
        isDelivered = true;

            BordereauManager.getInstance(getApplicationContext()).setChecked(false);

            // Notes are stored only when the shipment had notes, a confirm list exists and the
            // notes tab is SI.
            if(_notes.size() > 0 && ListNoteConfirm != null && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                doSpeNotRequest(getApplicationContext(), ListNoteConfirm, deviceId);
            }

            // Accessories are stored only when the accessories string is non-empty and the
            // accessories tab is SI.
            if(accessories != null && !accessories.equals("") && spe.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                doSpeAccRequest(getApplicationContext(), ListAccConfirm, deviceId);
            }
        // firma salvata nello smazzamento solo per la mancata consegna
        if(!resultDeliver) {
            // Uses the internal code of the first bordereau in the manager's list, so that list
            // must not be empty.
            SpeSummaryManagerFirma.getInstance(getApplicationContext()).saveSpeSummaryFirma(spe.getSpe_unique(), spe.getSpeditionId(), signature.toUpperCase(), resultCode, Utils.getTodayDate(), ((Brd) BordereauManager.getInstance(getApplicationContext()).getBrdList().get(0)).getBrdIntCode(), "false");
        }


        // Files are moved after the records are saved. A failed PDF copy is only printed, and the
        // flow goes on.
        moveFiles();
        moveFilesFirma();
        try {
            movePDFEditable();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }


        // Clears state, handles alarm records and leaves the screen.
        goToBordereauDetailActivity();

    }

    /**
     * Each confirmed note is written twice, to the notes table and to the summary. The multibolla
     * confirmation saves its notes here too.
     */
    static void doSpeNotRequest(Context context, ArrayList<NoteConfirm> ListNoteConfirm, String deviceId) {
        // Every note is written to both stores with the same shipment, status and reason, and with
        // the same false flag as the other saves in this class.
        for ( int idx=0;idx< ListNoteConfirm.size();idx++) {
            String _idSpedizione = ListNoteConfirm.get(idx).getIdspe();
            String _codNota = ListNoteConfirm.get(idx).getCodNota();
            String _descrizioneNota = ListNoteConfirm.get(idx).getDescrizioneNota();
            String _confermata = ListNoteConfirm.get(idx).getConfermata();
            String _motivazione = ListNoteConfirm.get(idx).getNota_mancata_consegna();

            NoteManager.getInstance(context).saveNote(_codNota, _idSpedizione, deviceId, _confermata,
                    _motivazione, "false");

            // The summary row takes today's date and the first bordereau's internal code, which is
            // read again on each pass of the loop.
            SpeSummaryManagerNotes.getInstance(context).saveSpeSummaryNotes(_idSpedizione, _descrizioneNota, _confermata,
                    _motivazione, Utils.getTodayDate(), ((Brd) BordereauManager.getInstance(context).getBrdList().get(0)).getBrdIntCode(), "false");

        }
    }



    /**
     * Each confirmed accessory is written to the accessories table and to the summary with the
     * same values. The multibolla confirmation saves its accessories here too.
     */
    static void doSpeAccRequest(Context context, ArrayList<AccConfirm> ListAccConfirm, String deviceId) {
        // Every confirmed accessory is written with its quantity, description and SI/NO value; the
        // summary also gets the unique shipment id and the accessory description.
        for ( int idx=0;idx< ListAccConfirm.size();idx++) {
            String _idSpeUnique = ListAccConfirm.get(idx).getIdspeunique();
            String _idSpedizione =  ListAccConfirm.get(idx).getIdspe();
            String _idAcc =  ListAccConfirm.get(idx).getIdAcc();
            String _descrAcc =  ListAccConfirm.get(idx).getDescrizioneAcc();
            String _qtaAcc =  ListAccConfirm.get(idx).getQuantita();
            String _descriptionAcc =  ListAccConfirm.get(idx).getDescrizione();
            String _valoreSINO =  ListAccConfirm.get(idx).getValoreSiNO();

            AccessoriesManager.getInstance(context).saveAccessories(_idAcc, _idSpedizione, deviceId, _qtaAcc,
                    _descriptionAcc, _valoreSINO, "false");

            // Uses today's date and the first bordereau's internal code, so the bordereau list
            // must not be empty.
            SpeSummaryManagerAccessories.getInstance(context).saveSpeSummaryAccessories(_idSpeUnique, _idSpedizione, _idAcc, _descrAcc, _valoreSINO, _qtaAcc, _descriptionAcc, Utils.getTodayDate(), ((Brd) BordereauManager.getInstance(context).getBrdList().get(0)).getBrdIntCode(), "false");

        }
    }


    @Override
    protected void onResume() {

        super.onResume();
    }


    private void doGPSRequest(String idSpedizione, String operatorCode) {
        String speed;
        // Prefers the handler's current fix; otherwise it falls back to the last passive location.
        if (gpsHandler.getCurrentLocation() == null) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // Without location permission, or without a last-known location, no GPS record is
            // saved.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location == null) {
                return;
            }
            gpsHandler.setLatitude(location.getLatitude());
            gpsHandler.setLongitude(location.getLongitude());
            // Speed is formatted with nine decimals and a comma decimal separator is turned into a
            // dot, so 3.5 becomes 3.500000000 under either convention.
            speed = String.valueOf(location.getSpeed()) != null ? String.format("%.9f", location.getSpeed()).replace(",", ".") : "0.0";
            gpsHandler.setSpeed(speed);
            gpsHandler.setAltitude(location.getAltitude());
            gpsHandler.setAccuracy(location.getAccuracy());
        } else {
            gpsHandler.setLatitude(gpsHandler.getCurrentLocation().getLatitude());
            gpsHandler.setLongitude(gpsHandler.getCurrentLocation().getLongitude());
            speed = String.valueOf(gpsHandler.getCurrentLocation().getSpeed()) != null ? String.format("%.9f", gpsHandler.getCurrentLocation().getSpeed()).replace(",", ".") : "0.0";
            gpsHandler.setSpeed(speed);
            gpsHandler.setAltitude(gpsHandler.getCurrentLocation().getAltitude());
            gpsHandler.setAccuracy(gpsHandler.getCurrentLocation().getAccuracy());
        }
        String _operatorCode = operatorCode;
        // A null operator code is stored as an empty string.
        if (_operatorCode == null) _operatorCode = "";
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity: registrazione gps FINE CONSEGNA per spedizione " + idSpedizione);
        }
        // The record carries the str_fine marker and the shipment id alongside the position data.
        GpsManager.getInstance(getApplicationContext()).saveGps(Utils.getDeviceId(getApplication()), gpsHandler.getLatitude(), gpsHandler.getLongitudine(), Utils.getCurrentTimestamp(), gpsHandler.getSpeed(), gpsHandler.getAccuracy(), idSpedizione, _operatorCode, gpsHandler.getAltitude(), res.getString(R.string.str_fine), "false");


    }

    /**
     * Copies each editable PDF of this shipment into the image folder as
     * type_shipmentId_timestamp.pdf. The path list is read by the same index as the document list,
     * and copyFile leaves the source file in place.
     */
    private void movePDFEditable() throws IOException {
        ArrayList<Documents> speDocuments = BordereauManager.getInstance(getApplicationContext()).getDocumentsList();
        ArrayList<Documents> speDocumentsEditable = BordereauManager.getInstance(getApplicationContext()).getDocumentSpeEditable(speDocuments, spe);
        ArrayList<String> pathPDFEditable = BordereauManager.getInstance(getApplicationContext()).getPathPDFEditable(speDocumentsEditable);

        for (int i = 0; i < pathPDFEditable.size(); i++) {
            String nameFilePDF = speDocumentsEditable.get(i).getTypeSpe() + "_" + spe.getSpeditionId() + "_" + Utils.getCurrentTimestampF() + ".pdf";
            File sourcePDFEditable = new File(pathPDFEditable.get(i));
            File destPDFEditable = new File(Utils.getFilesFolder(this, "image"), nameFilePDF);
            // A copy is made only while external storage is mounted; otherwise the file is skipped
            // without notice.
            if (isExternalStorageWritable()) {
                FileUtils.copyFile(sourcePDFEditable, destPDFEditable);
            }
        }
    }


    /**
     * MEDIA_MOUNTED means the storage is mounted with read and write access.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Renames the delivery, cash and DDT photos into the image folder under their names plus .jpg.
     * renameTo reports failure by returning false, which is only logged.
     */
    private void moveFiles() {



        DLog.i(TAG, "moveFiles photoUriList " + photoUriList);
        if (photoUriList != null && photoNamesList != null) {
            int size = photoUriList.size();
            DLog.i(TAG, "photoUriList size " + size);
            // The sizes must match because path i is renamed to name i.
            if (size == photoNamesList.size()) {
                for (int i = 0; i < size; i++) {
                    String photoUri = photoUriList.get(i);
                    String photoName = photoNamesList.get(i);
                    File sourceFile = new File(photoUri);
                    File destFile = new File(Utils.getFilesFolder(this, "image"), photoName + ".jpg");
                    boolean moved = sourceFile.renameTo(destFile);
                    DLog.v(TAG, "moveFiles from " + sourceFile.getAbsolutePath() + " to " + destFile.getAbsolutePath() + " " + moved);
                }
            }
        }
        DLog.i(TAG, "moveFiles photoUriList " + photoUriCASList);
        if (photoUriCASList != null && photoNamesCASList != null) {
            int size = photoUriCASList.size();
            DLog.i(TAG, "photoUriList size " + size);
            if (size == photoNamesCASList.size()) {
                for (int i = 0; i < size; i++) {
                    String photoUri = photoUriCASList.get(i);
                    String photoName = photoNamesCASList.get(i);
                    File sourceFile = new File(photoUri);
                    File destFile = new File(Utils.getFilesFolder(this, "image"), photoName + ".jpg");
                    boolean moved = sourceFile.renameTo(destFile);
                    DLog.v(TAG, "moveFiles from " + sourceFile.getAbsolutePath() + " to " + destFile.getAbsolutePath() + " " + moved);
                }
            }
        }

        DLog.i(TAG, "moveFiles photoUriList " + photoUriDDTList);
        if (photoUriDDTList != null && photoNamesDDTList != null) {
            int size = photoUriDDTList.size();
            DLog.i(TAG, "photoUriList size " + size);
            if (size == photoNamesDDTList.size()) {
                for (int i = 0; i < size; i++) {
                    String photoUri = photoUriDDTList.get(i);
                    String photoName = photoNamesDDTList.get(i);
                    File sourceFile = new File(photoUri);
                    File destFile = new File(Utils.getFilesFolder(this, "image"), photoName + ".jpg");
                    boolean moved = sourceFile.renameTo(destFile);
                    DLog.v(TAG, "moveFiles from " + sourceFile.getAbsolutePath() + " to " + destFile.getAbsolutePath() + " " + moved);
                }
            }
        }


    }

    /**
     * Moves each signature file into the image folder under its own name. When logging is on, it
     * logs whether each move succeeded.
     */
    private void moveFilesFirma() {
        boolean moved;
        if (photoUriListFirma != null) {
            for (String _pathFirma : photoUriListFirma) {
                File sourceFile = new File(_pathFirma);
                File destFile = new File(Utils.getFilesFolder(this, "image"), sourceFile.getName());
                moved = sourceFile.renameTo(destFile);
                if (moved) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity: SPEDIZIONE SINGOLA FINE LAVORO: spostato file firma da " + sourceFile + " a " + destFile);
                    }
                } else {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBordereauActivity: SPEDIZIONE SINGOLA FINE LAVORO: mancato spostamento file firma da " + sourceFile + " a " + destFile);
                    }
                }
            }
        }
    }

    private void goToBordereauDetailActivity() {
    // Clears the confirm lists held by BordereauManager before leaving, so the next shipment
    // starts with none.
    BordereauManager.getInstance(getApplicationContext()).setNoteListConfirm(null);
    BordereauManager.getInstance(getApplicationContext()).setAccListConfirm(null);
    BordereauManager.getInstance(getApplicationContext()).setAccListConfirmAlwaysObbligatory(null);
    BordereauManager.getInstance(getApplicationContext()).setAccListConfirmHomologyAlwaysObbligatory(null);

    // Shipments linked with this one; the list is used for the alarm records and also sent as an
    // extra to the detail screen.
    ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe, null);


    // vedi se esiste record in tassative per la spedizione fatta
    long result = OrarioTaxManager.getInstance(getApplicationContext()).findOrarioTaxSpeID(spe.getSpeditionId());
    // Tax alarm records are handled only when this shipment has one. In a group, other members
    // with a tassativa time get their alarm re-enabled. Any other entry, this shipment included,
    // leads to deleting this shipment's record; repeated deletes return 0 and log nothing.
    if (result > 0) {
        if(listSpeCommitment.size() > 1 && SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) {

            for(int i = 0; i < listSpeCommitment.size();i++ ) {
                if(!listSpeCommitment.get(i).getTassativa_alle_originale().isEmpty() && !listSpeCommitment.get(i).getSpe_unique().equalsIgnoreCase(spe.getSpe_unique())) {
                    //update timealarm a true per le altre sulle altre

                    OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(listSpeCommitment.get(i).getSpeditionId());
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBorederauActivity: Effettuato fine lavoro su spedizione singola, ma la spedizione " + spe.getSpeditionId() + " era in multibolla con la spedizione " + listSpeCommitment.get(i).getSpeditionNumber()
                         + " perciò riattivato l'allarme TAX sulla spedizione " + listSpeCommitment.get(i).getSpeditionNumber());
                    }
                } else {
                    //cancellare record in tax per la singola spedizione su db per la multibolla
                    int deletedSpeTax = OrarioTaxManager.getInstance(getApplicationContext()).deleteSpeTax(spe.getSpeditionId());
                    if(deletedSpeTax>0) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBorederauActivity: Effettuato fine lavoro su spedizione singola " + spe.getSpeditionNumber() + ": cancellato record in tabella tassative, n record cancellati = " + deletedSpeTax);
                        }
                    }
                }
            }
        } else {
            //cancellare record in tax per la singola spedizione su db perchè non ha multibolla
            int deletedSpeTax = OrarioTaxManager.getInstance(getApplicationContext()).deleteSpeTax(spe.getSpeditionId());
            // Single shipment: its tax record is simply deleted.
            if(deletedSpeTax>0) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBorederauActivity: Effettuato fine lavoro su spedizione singola " + spe.getSpeditionNumber() + ": cancellato record in tabella tassative, n record cancellati = " + deletedSpeTax);
                }
            }
        }
    }

    // vedi se esiste record in pre-call per la spedizione fatta
    long resultPre = OrarioPreCallManager.getInstance(getApplicationContext()).findOrarioPreCallSpeID(spe.getSpeditionId());
    // Pre-call records are handled only when this shipment has one. A postponed call on another
    // group member gets its alarm re-enabled at its modified time.
    if (resultPre > 0) {
        if(listSpeCommitment.size() > 1 && SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) {

            for(int i = 0; i < listSpeCommitment.size();i++ ) {
                if(!listSpeCommitment.get(i).getSpe_dalle_pre_call().isEmpty() && !listSpeCommitment.get(i).getSpe_unique().equalsIgnoreCase(spe.getSpe_unique())) {
                    String buttonup = OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(listSpeCommitment.get(i).getSpeditionId());
                    if(buttonup.contains(res.getString(R.string.str_RimandataTelefonata))) {
                        //update timealarm a true per le altre sulle altre
                        String orario = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(listSpeCommitment.get(i).getSpeditionId());
                        OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCallExit(listSpeCommitment.get(i).getSpeditionId(), orario);

                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmBorederauActivity: Effettuato fine lavoro su spedizione singola, ma la spedizione " + listSpeCommitment.get(i).getSpeditionId() + " era in multibolla con la spedizione " + listSpeCommitment.get(i).getSpeditionNumber()
                                    + " perciò riattivato l'allarme PRE-CALL sulla spedizione " + listSpeCommitment.get(i).getSpeditionNumber() + " , pulsante = "+ buttonup );
                        }
                    }
                } else {
                    //cancellare record in pre-call per la singola spedizione su db per la multibolla
                    String buttonup = OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(spe.getSpeditionId());
                    if(buttonup.contains(res.getString(R.string.str_RimandataTelefonata))) {
                        int deletedSpePreCall = OrarioPreCallManager.getInstance(getApplicationContext()).deleteSpePreCall(listSpeCommitment.get(i).getSpeditionId());
                        if(deletedSpePreCall>0) {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Effettuato fine lavoro su spedizione singola " + listSpeCommitment.get(i).getSpeditionNumber() + ": cancellato record in tabella PRE-CALL, n record cancellati = " + deletedSpePreCall
                                        + ", pulsante = "+ buttonup );
                            }
                        }
                    }
                }
            }
        } else {
            //cancellare record in pre-call per la singola spedizione su db perchè non ha multibolla
            int deletedSpePreCall = OrarioPreCallManager.getInstance(getApplicationContext()).deleteSpePreCall(spe.getSpeditionId());
            // Single shipment: its pre-call record is deleted.
            if(deletedSpePreCall>0) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Effettuato fine lavoro su spedizione singola " + spe.getSpeditionNumber() + ": cancellato record in tabella PRE-CALL, n record cancellati = " + deletedSpePreCall);
                }
            }
        }
    }

    // Removes the shipment from the manager's lists, passing the outcome along.
    BordereauManager.getInstance(getApplicationContext()).removeSpe(spe, resultDeliver);

    // The local broadcast ActionSpeAvailable reaches receivers registered for that action within
    // the app.
    Intent intentActionSpeAvailable = new Intent("ActionSpeAvailable");
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentActionSpeAvailable);
    // With this setting on, the detail screen opens with the shipment, its notes, documents,
    // contacts, the group and both outcome flags.
    if (SettingsManager.getInstance(getApplicationContext()).getRchinifinecons()) {

        // porta al dettaglio del bordereau
        Intent intent = new Intent(this, BordereauDetailActivity.class);
        intent.putExtra("Spe", spe);
        intent.putExtra(NoteDetailsFragment.NOTES, BordereauManager.getInstance(getApplicationContext()).getNote(BordereauManager.getInstance(getApplicationContext()).getNoteList(), spe));
        intent.putExtra("Documents", BordereauManager.getInstance(getApplicationContext()).getDocument(
                BordereauManager.getInstance(getApplicationContext()).getDocumentsList(), spe));
        intent.putExtra("Contacts", BordereauManager.getInstance(getApplicationContext()).getContact(BordereauManager.getInstance(getApplicationContext()).getContactsList(), spe));

        intent.putExtra(RESULT_DELIVERED, isDelivered);
        intent.putExtra("ListSpeCommitmentTot", listSpeCommitment);
        intent.putExtra(RESULT_DELIVER, resultDeliver);
        startActivity(intent);
    }
        // The activity finishes in both cases.
        finish();
    }



    @Override
    protected void permissionsOK(int requestCode) {

        DLog.i(TAG, "permissionsOK");
        // Once the camera permission is granted, the fragment found under the photo tag starts the
        // capture if it is a PhotoFragment; any other fragment under that tag is ignored.
        Fragment photo = getSupportFragmentManager().findFragmentByTag(getTabPhotoFragment());
        if(photo instanceof PhotoFragment){
            PhotoFragment frag = (PhotoFragment) photo;
            frag.startCaptureImage(this);
        }
    }

    @Override
    protected void permissionsKO(int requestCode) {
        // A refused permission only shows the camera-permission error dialog.
        showErrorDialog(R.string.error_camera_permission, requestCode, false);

    }

    @Override
    public void onSelectedResultFragment(final String _resultCode, final String _prefissoEsitoFotoAnl, final String _descrizioneEsito) throws UnsupportedEncodingException
    {


            // Forwards a newly chosen outcome: the code and photo prefix go to the photo tab, and
            // the description and code go to the signature tab. A tab whose fragment is not found
            // by its tag is skipped; the off-screen page limit set in onCreate keeps those
            // fragments alive for this lookup.
            final String fragmentPhotoName = getTabPhotoFragment();
            PhotoFragment fragmentPhoto = (PhotoFragment) getSupportFragmentManager().findFragmentByTag(fragmentPhotoName);
            if (fragmentPhoto != null) {
                fragmentPhoto.updateTextField(_resultCode, _prefissoEsitoFotoAnl);
            }

            final String fragmentSignatureName = getTabSignatureFragment();
            SignatureFragment fragmentSignature = (SignatureFragment) getSupportFragmentManager().findFragmentByTag(fragmentSignatureName);
            if (fragmentSignature != null) {
                fragmentSignature.updateTextFields(_descrizioneEsito, _resultCode);
            }

        }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scanner request is handled here; a successful scan runs the check chain again.
        if (requestCode == SCANNER_DOC_ACTIVITY){

            if(resultCode == RESULT_OK) {
                send();
            }
        }
    }





}
