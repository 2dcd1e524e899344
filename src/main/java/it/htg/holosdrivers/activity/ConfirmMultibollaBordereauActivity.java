package it.htg.holosdrivers.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.RecyclerViewAccessoriesAdapter;
import it.htg.holosdrivers.adapter.TabsAdapter;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.fragment.ResultFragment;
import it.htg.holosdrivers.fragment.SignatureFragment;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.CheckAlertManagerAccessories;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.SetWorkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.manager.SpeSummaryManagerFirma;
import it.htg.holosdrivers.model.Acc;
import it.htg.holosdrivers.model.AccConfirm;
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.NoteConfirm;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Conferma multibolla: the multi-shipment twin of ConfirmBordereauActivity. It is opened by
 * BordereauMultibollaActivity (button "Conferma") with the shipments ticked in the group and shows
 * the outcome, notes, accessories and signature tabs once for all of them. On confirm it writes one
 * confirm row per selected shipment, the notes and accessories, marks the shipments in the
 * multibolla table, and goes back to BordereauMultibollaActivity, or first to
 * FotoFineLavoroActivity when end-of-work photos are required.
 */
public class ConfirmMultibollaBordereauActivity extends BaseActivity implements ResultFragment.ResultFragmentListener {

    private final static String TAG = ConfirmMultibollaBordereauActivity.class.getSimpleName();

    /**
     * Extra keys shared with Utils.startConfirmMultibollaBordereau, BordereauMultibollaActivity and
     * FotoFineLavoroActivity. Changing a value breaks the pairing with the other side.
     */
    public static final String SPE = "Spe";
    public static final String LIST_SPE_COMMITMENT_UPDATE = "ListSpeCommitmentUpdate";
    public static final String LIST_SPE_COMMITMENT_TOT = "ListSpeCommitmentTot";
    public static final String NOTES = "Notes";
    public static final String RESULT_DELIVER = "ResultDeliver";
    public static final String RESULT_SIGN = "ResultSign";
    public static final String NUM_EPAL = "NumEpal";
    public static final String START_TIME = "StartTime";
    public static final String WITHDRAWAL_TYPE = "WithdrawalType";
    public static final String DELIVER_TYPE = "DeliveryType";
    public static final String OPERATOR_CODE = "operatorCode";
    public static final String RISPOSTA_ACC = "RispostaAcc";
    public static final String MULTI_BOLLA_TYPE = "MultiBollaType";
    private static final String TYPE_DOC = "TypeDoc";

    private static final int RESULT_TAB_INDEX = 0;

    /**
     * Positions of the optional tabs, set in onCreate in the order the tabs are added. -1 means
     * the tab is not shown.
     */
    private int NOTE_TAB_INDEX = -1;
    private int ACC_TAB_INDEX = -1;
    private int SIGNATURE_TAB_INDEX = -1;

    String TabSignatureFragment;

    public String getTabSignatureFragment() {
        return TabSignatureFragment;
    }

    public void setTabSignatureFragment(String tabSignatureFragment) {
        TabSignatureFragment = tabSignatureFragment;
    }

    private ArrayList<NoteConfirm> ListNoteConfirm = new ArrayList<NoteConfirm>();
    private ArrayList<AccConfirm> ListAccConfirm = new ArrayList<AccConfirm>();
    private ArrayList<AccConfirm> ListAccConfirmObbligatorySI;
    private Set<Acc> ListAccObbligatorySI;
    private ArrayList<Acc> ListAccAlwaysObbligatory;
    private ArrayList<Acc> ListAccConfirmAlwaysObbligatory;
    private ArrayList<Acc> ListAccConfirmHomologyAlwaysObbligatory;

    /**
     * Shipments chosen in BordereauMultibollaActivity, and all the shipments of the group.
     */
    private ArrayList<Spe> listSpeCommitmentUpdate;
    private ArrayList<Spe> listSpeCommitmentTot;
    /**
     * Selected shipments with the accessories tab SI. The accessories entered here are written
     * once for each of them.
     */
    private ArrayList<Spe> listSpeAccSelected = new ArrayList<>();
    /**
     * Kind of accessory catalogue of listSpeAccSelected: str_consegne, str_type_IT or str_ritiri.
     */
    private String typeSpeAcc = "";

    private Spe spe;
    private ArrayList<Note> _notes;
    private String accessories;
    private String signature;
    private String base64SignaturePng;
    private boolean resultDeliver;
    private boolean isMultiBolla;
    private String startTime;
    private String withdrawalType;
    private String operatorCode;
    private String deliveryType;
    private String risposta_acc;
    private String resultCode;
    private String prefissoEsitoFotoAnl;
    /**
     * Static, because SignatureNoActivity reads it after this screen has closed, to prefill the
     * note of a missed delivery. It starts as "" so that decoding it never meets null.
     */
    private static String descrizioneEsito = "";
    private Boolean esitoFotoAbilitato;
    private int numEpal;
    private String deviceId;
    private String consegnaregolare = "";
    private String namePhotoUnauthorized = "";

    private ArrayList<String> photoUriListFirma;

    private Boolean sFIRMA;
    private Boolean sACCOBB;
    private Boolean sMostraTabfirmaRT;
    private Boolean firmaFatta = false;

    private boolean isNoteTab = false;
    private boolean isAccTab = false;
    private boolean isSignatureTab = false;

    TabsAdapter mTabsAdapter;

    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bordereau);
        res = getResources();
        Intent intent = getIntent();

        listSpeCommitmentUpdate = intent.getParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE);
        listSpeCommitmentTot = intent.getParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT);
        // Without the extra the delivery is treated as positive, as in ConfirmBordereauActivity.
        resultDeliver = intent.getBooleanExtra(RESULT_DELIVER, true);
        spe = intent.getParcelableExtra(SPE);
        _notes = intent.getParcelableArrayListExtra(NoteDetailsFragment.NOTES);
        withdrawalType = intent.getStringExtra(WITHDRAWAL_TYPE);
        startTime = intent.getStringExtra(START_TIME);
        numEpal = intent.getIntExtra(NUM_EPAL, 0);
        operatorCode = intent.getStringExtra(OPERATOR_CODE);
        deliveryType = intent.getStringExtra(DELIVER_TYPE);
        risposta_acc = intent.getStringExtra(RISPOSTA_ACC);
        isMultiBolla = intent.getBooleanExtra(MULTI_BOLLA_TYPE, true);
        deviceId = Utils.getDeviceId(this);
        if (_notes == null) _notes = new ArrayList<>();
        if (risposta_acc == null) risposta_acc = res.getString(R.string.str_no);

        sFIRMA = SettingsManager.getInstance(getApplicationContext()).getFirma();
        sACCOBB = SettingsManager.getInstance(getApplicationContext()).getAccobb();
        sMostraTabfirmaRT = SettingsManager.getInstance(getApplicationContext()).getTabfirmart();

        // Accessories are asked here only for a delivery, and only when the selected shipments that
        // have the accessories tab SI all use the same catalogue (deliveries SL/SR, IT, or
        // withdrawals), grouped as BordereauMultibollaActivity groups them. Otherwise they are left
        // to AccessoriesNoActivity from the multibolla screen, one kind at a time.
        ArrayList<String> listTypeAcc = new ArrayList<>();
        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
            Spe speSelected = listSpeCommitmentUpdate.get(i);
            // A shipment listed once per package is counted once.
            if (speSelected.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && !listSpeAccSelected.contains(speSelected)) {
                listSpeAccSelected.add(speSelected);
                if (speSelected.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SL)) ||
                        speSelected.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SR))) {
                    listTypeAcc.add(res.getString(R.string.str_consegne));
                } else if (speSelected.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_IT))) {
                    listTypeAcc.add(res.getString(R.string.str_type_IT));
                } else {
                    listTypeAcc.add(res.getString(R.string.str_ritiri));
                }
            }
        }
        List<String> listTypeAccDistinct = listTypeAcc.stream().distinct().collect(Collectors.toList());
        if (resultDeliver && listTypeAccDistinct.size() == 1) {
            isAccTab = true;
            typeSpeAcc = listTypeAccDistinct.get(0);
        }

        // The notes tab needs at least one note of the selected shipments and one of them with the
        // note tab SI, for a delivery only, as in ConfirmBordereauActivity.
        isNoteTab = resultDeliver && _notes.size() > 0 && listSpeCommitmentUpdate.stream()
                .anyMatch(s -> s.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si)));
        isSignatureTab = listSpeCommitmentUpdate.stream()
                .anyMatch(s -> s.getFirma_tab().equalsIgnoreCase(res.getString(R.string.str_si)));

        final ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.bordereauPager);

        Bundle args1 = new Bundle();
        args1.putBoolean(RESULT_DELIVER, resultDeliver);
        args1.putParcelable(SPE, spe);
        args1.putString(DELIVER_TYPE, deliveryType);
        args1.putParcelableArrayList(NOTES, _notes);
        args1.putParcelableArrayList(LIST_SPE_COMMITMENT_UPDATE, listSpeCommitmentUpdate);
        args1.putBoolean(MULTI_BOLLA_TYPE, isMultiBolla);

        mTabsAdapter = new TabsAdapter(this, mViewPager);

        // Tab positions follow the order of the addTab calls below.
        int tabIndex = RESULT_TAB_INDEX;
        mTabsAdapter.addTab(bar.newTab().setText(R.string.confirm_bordereau_result),
                ResultFragment.class, args1);

        if (isNoteTab) {
            NOTE_TAB_INDEX = ++tabIndex;
            mTabsAdapter.addTab(bar.newTab().setText(R.string.bordereau_tab_detail_note), NoteDetailsFragment.class, args1);
        }

        if (isAccTab) {
            ACC_TAB_INDEX = ++tabIndex;
            mTabsAdapter.addTab(bar.newTab().setText(R.string.confirm_bordereau_accessories),
                    AccessoriesMultibollaFragment.class, args1);
        }

        if (isSignatureTab) {
            SIGNATURE_TAB_INDEX = ++tabIndex;
            mTabsAdapter.addTab(bar.newTab().setText(R.string.confirm_bordereau_signature),
                    SignatureFragment.class, args1);
        }

        // Every tab stays alive, so the answers given in one tab survive moving to the others.
        mViewPager.setOffscreenPageLimit(Math.max(1, tabIndex));

        View container = (View) findViewById(R.id.bordereauContainer);
        if (spe.isReclamation()) {
            container.setBackgroundColor(res.getColor(R.color.reclamation_bg));
        } else {
            container.setBackgroundColor(res.getColor(R.color.activity_bg));
        }

        Button button = (Button) findViewById(R.id.bordereauSend);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Shipment messages pop up only for a positive delivery, one line per selected shipment
        // that has one.
        if (resultDeliver) {
            String msg = "";
            for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                if (listSpeCommitmentUpdate.get(i).getMessage().length() > 0) {
                    msg = msg + listSpeCommitmentUpdate.get(i).getMessage() + "\n";
                }
            }
            if (msg.length() > 0) {
                showMessagesDialogPopup(msg.trim());
            }
        }

        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: aperta conferma per " + listSpeCommitmentUpdate.size()
                    + " spedizioni, resultDeliver = " + resultDeliver + ", tab note = " + isNoteTab + ", tab accessori = " + isAccTab + ", tab firma = " + isSignatureTab);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // app icon in action bar clicked
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Asks before leaving without saving. Yes drops what was entered here (shared confirm lists
     * and signature files) and reopens BordereauMultibollaActivity on the whole group, where the
     * shipments are still ticked in the multibolla table and can be confirmed again.
     */
    @Override
    public void onBackPressed() {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: Premuto tasto INDIETRO, domanda se tornare alla schermata del multibolla senza salvare");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                clearListConfirm();

                // Signature copies not yet moved are deleted, so an abandoned signature does not
                // reach the image folder.
                ArrayList<String> pathFirma = getPathFirmaSpeMultibolla();
                for (String path : pathFirma) {
                    File fileToDelete = new File(path);
                    if (fileToDelete.exists()) {
                        boolean deleted = fileToDelete.delete();
                        DLog.v(TAG, "onBackPressed firma delete " + deleted);
                    }
                }

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: Premuto tasto INDIETRO, torna alla schermata del multibolla senza salvare");
                }

                Utils.startMultibollaBordereau(ConfirmMultibollaBordereauActivity.this, resultDeliver, spe,
                        getNotesTot(), withdrawalType, startTime, numEpal, operatorCode, deliveryType, listSpeCommitmentTot);
                finish();
            }
        });

        builder.setNegativeButton(R.string.btnNo, null);
        builder.setMessage(R.string.message_exit_previous);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onMessagesReceived() {
        // Unlike ConfirmBordereauActivity the notice does not close the screen: the multibolla
        // screen was closed when this one opened, so the driver would lose the confirmation.
        showMessagesDialogPopup(getString(R.string.bordereau_notification_message));
    }

    @Override
    protected void onSpeReceived() {
        DLog.d(TAG, "onSpeReceived");
    }

    @Override
    protected void onFotoScanReceived() {

    }

    @Override
    protected void onTassativeReceived() {

    }

    @Override
    protected void onImageReceived() {

        // The check-image menu item is hidden when checkWsFoto() is true and shown otherwise.
        if (settingsCheckImage != null) {
            if (checkWsFoto()) {
                settingsCheckImage.setVisible(false);
            } else {
                settingsCheckImage.setVisible(true);
            }
        }
    }

    @Override
    protected void permissionsOK(int requestCode) {
        // nothing to do: no tab of this screen asks for permissions
        DLog.i(TAG, "permissionsOK");
    }

    @Override
    protected void permissionsKO(int requestCode) {
        // nothing to do
        DLog.i(TAG, "permissionsKO");
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getPrefissoEsitoFotoAnl() {
        return prefissoEsitoFotoAnl;
    }

    public void setPrefissoEsitoFotoAnl(String prefissoEsitoFotoAnl) {
        this.prefissoEsitoFotoAnl = prefissoEsitoFotoAnl;
    }

    public static String getDescrizioneEsito() {
        return descrizioneEsito;
    }

    public void setDescrizioneEsito(String descrizioneEsito) {
        ConfirmMultibollaBordereauActivity.descrizioneEsito = (descrizioneEsito == null) ? "" : descrizioneEsito;
    }

    /**
     * The field starts null, so call this only after setEsitoFotoAbilitato.
     */
    public boolean getEsitoFotoAbilitato() {
        return esitoFotoAbilitato;
    }

    public void setEsitoFotoAbilitato(boolean esitoFotoAbilitato) {
        this.esitoFotoAbilitato = esitoFotoAbilitato;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setBase64SignaturePng(String base64SignaturePng) {
        this.base64SignaturePng = base64SignaturePng;
    }

    public void setFirmaFatta(boolean firmaFatta) {
        this.firmaFatta = firmaFatta;
    }

    public void setPhotoUriListFirma(ArrayList<String> photoUriListFirma) {
        this.photoUriListFirma = photoUriListFirma;
    }

    public String getAccessories() {
        return accessories;
    }

    public void setAccessories(String accessories) {
        this.accessories = accessories;
    }

    /**
     * Selection changes only when needed, and only to a tab that was added.
     */
    public void setResultTab() {
        ActionBar bar = getActionBar();
        if (bar.getSelectedNavigationIndex() != RESULT_TAB_INDEX) bar.setSelectedNavigationItem(RESULT_TAB_INDEX);
    }

    public void setNoteTab() {
        ActionBar bar = getActionBar();
        if (NOTE_TAB_INDEX >= 0 && bar.getSelectedNavigationIndex() != NOTE_TAB_INDEX) bar.setSelectedNavigationItem(NOTE_TAB_INDEX);
    }

    public void setSAccTab() {
        ActionBar bar = getActionBar();
        if (ACC_TAB_INDEX >= 0 && bar.getSelectedNavigationIndex() != ACC_TAB_INDEX) bar.setSelectedNavigationItem(ACC_TAB_INDEX);
    }

    public void setSignatureTab() {
        ActionBar bar = getActionBar();
        if (SIGNATURE_TAB_INDEX >= 0 && bar.getSelectedNavigationIndex() != SIGNATURE_TAB_INDEX) bar.setSelectedNavigationItem(SIGNATURE_TAB_INDEX);
    }

    /**
     * Selection stays put on the last tab, and when nothing is selected.
     */
    public void showNextTab() {
        ActionBar bar = getActionBar();
        int nextIndex = bar.getSelectedNavigationIndex() + 1;
        if (nextIndex > 0 && nextIndex < bar.getNavigationItemCount())
            bar.setSelectedNavigationItem(nextIndex);
    }

    /**
     * Builds the accessory page shown by AccessoriesMultibollaFragment. The catalogue and its
     * obligatory lists are prepared as AccessoriesNoActivity does, and the adapter runs in
     * multi-shipment mode over listSpeAccSelected, so each answer is recorded once per shipment.
     * The answer is given here, so the adapter gets str_si as risposta_acc.
     */
    public void setAccessoriesView(View view, RecyclerView accListRecycler) {
        ArrayList<String> _accListCodeOmologia = new ArrayList<>();
        Set<Acc> accListObbligatorySI = new HashSet<>();
        ArrayList<Acc> accListHomologyOmologia = new ArrayList<>();
        ArrayList<Acc> accListObbligatoryOmologia = new ArrayList<>();
        ArrayList<Acc> listAccessories;

        View vc = view.findViewById(R.id.containerAcc);

        if (typeSpeAcc.equalsIgnoreCase(res.getString(R.string.str_consegne))) {
            listAccessories = BordereauManager.getInstance(getApplicationContext()).getAccessoriesSL(BordereauManager.getInstance(getApplicationContext()).getAccList());
            vc.setBackgroundColor(res.getColor(R.color.activity_bg));
        } else if (typeSpeAcc.equalsIgnoreCase(res.getString(R.string.str_ritiri))) {
            listAccessories = BordereauManager.getInstance(getApplicationContext()).getAccessoriesRIT(BordereauManager.getInstance(getApplicationContext()).getAccRtList());
            vc.setBackgroundColor(res.getColor(R.color.reclamation_bg));
        } else {
            listAccessories = BordereauManager.getInstance(getApplicationContext()).getAccessoriesIT(BordereauManager.getInstance(getApplicationContext()).getAccList());
            vc.setBackgroundColor(res.getColor(R.color.activity_bg));
        }

        AccessoriesNoActivity.prepareCatalogue(res, listAccessories, _accListCodeOmologia, accListObbligatorySI,
                accListObbligatoryOmologia, accListHomologyOmologia);

        // The title lists the shipments the accessories will be written for.
        TextView m = (TextView) view.findViewById(R.id.txtTitleAccNoActivity);
        if (m != null) {
            String strIt = getString(R.string.spe_acc_no_activity);
            for (int j = 0; j < listSpeAccSelected.size(); j++) {
                strIt = strIt + "\n" + listSpeAccSelected.get(j).getSpe_type_originale() + "-" + listSpeAccSelected.get(j).getSpeditionNumber();
            }
            m.setText(strIt);
            m.setVisibility(View.VISIBLE);
        }

        RecyclerViewAccessoriesAdapter adapterViewAcc = new RecyclerViewAccessoriesAdapter(this, listAccessories, _accListCodeOmologia,
                accListObbligatorySI, accListObbligatoryOmologia, accListHomologyOmologia, listSpeAccSelected,
                this, accListRecycler, res.getString(R.string.str_si));
        accListRecycler.setAdapter(adapterViewAcc);
    }

    /**
     * Checks the tabs in order (outcome, notes, accessories, signature) and saves the confirmation
     * for every selected shipment once they are all complete. Each failed check selects its tab.
     */
    public void send() {
        final String endTime = Utils.getCurrentTime();
        // A missing unauthorized-photo name is treated as "", which the end-of-work photo check
        // relies on.
        namePhotoUnauthorized = BordereauManager.getInstance(getApplicationContext()).getNamePhotoUnauthorized();
        if (namePhotoUnauthorized == null)
            namePhotoUnauthorized = "";

        ListNoteConfirm = BordereauManager.getInstance(getApplicationContext()).getNoteListConfirm();
        ListAccConfirm = BordereauManager.getInstance(getApplicationContext()).getAccListConfirm();
        ListAccObbligatorySI = BordereauManager.getInstance(getApplicationContext()).getAccListObbligatorySI();
        ListAccConfirmObbligatorySI = BordereauManager.getInstance(getApplicationContext()).getListAccConfirmObbligatorySI(ListAccConfirm);
        ListAccAlwaysObbligatory = BordereauManager.getInstance(getApplicationContext()).getAccListAlwaysObbligatory();

        // The adapter adds one confirmation per shipment for every answer, so the obligatory
        // answers are counted per shipment, as AccessoriesNoActivity does. For example 3
        // shipments and 6 confirmed answers give 2.
        int nSizeObbligatorySI = ListAccConfirmObbligatorySI.size();
        if (listSpeAccSelected.size() > 1) {
            nSizeObbligatorySI = ListAccConfirmObbligatorySI.size() / listSpeAccSelected.size();
        }

        Set<Acc> accList = new HashSet<Acc>();
        if (ListAccAlwaysObbligatory != null && ListAccAlwaysObbligatory.size() > 0) {
            ListAccConfirmAlwaysObbligatory = BordereauManager.getInstance(getApplicationContext()).getAccListConfirmAlwaysObbligatory();
            ListAccConfirmHomologyAlwaysObbligatory = BordereauManager.getInstance(getApplicationContext()).getAccListConfirmHomologyAlwaysObbligatory();
            if (ListAccConfirmAlwaysObbligatory != null) {
                accList.addAll(ListAccConfirmAlwaysObbligatory);
            }
            if (ListAccConfirmHomologyAlwaysObbligatory != null) {
                accList.addAll(ListAccConfirmHomologyAlwaysObbligatory);
            }
        }

        if (listSpeCommitmentUpdate == null || listSpeCommitmentUpdate.size() == 0) {
            // No shipment was chosen in the multibolla screen.
            showMessagesDialogPopup(getString(R.string.error_message_multibolla));

        } else if (StringUtils.isEmpty(resultCode) || StringUtils.isBlank(resultCode)) {
            // A missing result code blocks everything else.
            setResultTab();

        } else {
            RadioButton buttonNo = (RadioButton) findViewById(R.id.radio_no_signature);
            TextView textRemarks = (TextView) findViewById(R.id.txtSignatureRemarks);
            // With the regular-delivery setting on, consegnaregolare becomes str_no + "|" +
            // remarks when NO is checked, and str_si, plus "|" + remarks only when remarks exist,
            // otherwise. The radio buttons live in the signature tab.
            if (SettingsManager.getInstance(getApplicationContext()).isChkconsreg() && buttonNo != null && textRemarks != null) {
                if (buttonNo.isChecked()) {
                    consegnaregolare = res.getString(R.string.str_no) + "|" + textRemarks.getText().toString().trim();
                } else {
                    consegnaregolare = res.getString(R.string.str_si) + ((!textRemarks.getText().toString().isEmpty()) ? "|" + textRemarks.getText().toString().trim() : "");
                }
            } else {
                consegnaregolare = "";
            }

            // Minutes from the start of work of the first shipment with accessories to now, for
            // the accessories warning limit.
            long minutes = 0;
            if (isAccTab) {
                final DateTime endDateTime = new DateTime(new Date().getTime());
                final DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
                String speOraInizioLavoro = SetWorkManager.getInstance(getApplicationContext()).findDataOra(listSpeAccSelected.get(0).getSpeditionId(), res.getString(R.string.str_inizio));
                if (speOraInizioLavoro != null) {
                    minutes = Minutes.minutesBetween(BordereauManager.getInstance(getApplicationContext()).oraBetweenSpeOrario(speOraInizioLavoro, endDateTime, dtf), endDateTime).getMinutes();
                }
            }

            // Signatures are not asked for RT/PR shipments when the RT signature tab setting is
            // off, as in ConfirmBordereauActivity.
            boolean isAllRtPr = listSpeCommitmentUpdate.stream().allMatch(s -> s.getSpeditionType().equals(res.getString(R.string.str_type_RT)) || s.getSpeditionType().equals(res.getString(R.string.str_type_PR)));
            boolean isFirmaAvvConsegna = listSpeCommitmentUpdate.stream().anyMatch(s -> s.getChk_firma_avv_consegna().equals(res.getString(R.string.str_si)));
            boolean isFirmaMancataConsegna = listSpeCommitmentUpdate.stream().anyMatch(s -> s.getChk_firma_mancata_consegna().equals(res.getString(R.string.str_si)));

            if (isNoteTab && ListNoteConfirm == null && sACCOBB) {   //NOTE SI CONFERMA ?
                if (getActionBar().getSelectedNavigationIndex() == NOTE_TAB_INDEX) {
                    showMessagesDialogPopup(res.getString(R.string.confirm_note));
                }
                setNoteTab();
            } else if (isNoteTab && ListNoteConfirm != null && ListNoteConfirm.size() != _notes.size()) {
                setNoteTab();
                ShowDialogConfirmBordereau(res.getString(R.string.confirm_all_note));
            } else if (isAccTab && accessories == null && sACCOBB) { // ACCESSORI dopo note e prima di firma
                if (getActionBar().getSelectedNavigationIndex() == ACC_TAB_INDEX) {
                    if (!listSpeAccSelected.get(0).getMsg_acc().isEmpty()) {
                        showMessagesDialogPopup(listSpeAccSelected.get(0).getMsg_acc());
                    } else {
                        showMessagesDialogPopup(res.getString(R.string.request_atleast_note));
                    }
                }
                setSAccTab();
            } else if (isAccTab && (sACCOBB || ListAccConfirm != null) && ListAccObbligatorySI != null && ListAccObbligatorySI.size() != nSizeObbligatorySI) {  //ACCESSORI SI CONFERMA ?
                setSAccTab();
                ShowDialogConfirmBordereau(res.getString(R.string.confirm_accessory));
            } else if (isAccTab && sACCOBB && ListAccAlwaysObbligatory != null && ListAccAlwaysObbligatory.size() > 0 && accList.size() != ListAccAlwaysObbligatory.size()) {
                if (getActionBar().getSelectedNavigationIndex() == ACC_TAB_INDEX) {
                    showMessagesDialogPopup(res.getString(R.string.confirm_homology_obbligatori));
                }
                setSAccTab();
            } else if (isAccTab && ListAccConfirm != null && ListAccConfirm.size() > 0 && CheckAlertManagerAccessories.getInstance(getApplicationContext()).getRecordsCount() == 0
                    && minutes > Long.parseLong(listSpeAccSelected.get(0).getSpe_limit_minutes_check_acc())) {
                checkAlertAcc();
            } else if (isSignatureTab && (signature == null || signature.trim().isEmpty()) && (sMostraTabfirmaRT || !isAllRtPr)) {  // FIRMA SI CONFERMA ?
                if (getActionBar().getSelectedNavigationIndex() == SIGNATURE_TAB_INDEX) {
                    if (deliveryType.equalsIgnoreCase(res.getString(R.string.str_nonConsegnato))) {
                        showMessagesDialogPopup(res.getString(R.string.request_note_al_cliente));
                    } else {
                        showMessagesDialogPopup(res.getString(R.string.request_nome_cliente));
                    }
                }
                setSignatureTab();
            } else if (isSignatureTab && SettingsManager.getInstance(getApplicationContext()).isChkconsreg() && buttonNo != null && buttonNo.isChecked() && textRemarks.getText().toString().equalsIgnoreCase("")) {   // CONSEGNA REGOLARE
                showMessagesDialogPopup(getString(R.string.message_error_consegna_regolare));
                setSignatureTab();
            } else if (isSignatureTab && !firmaFatta && sFIRMA && sMostraTabfirmaRT && isFirmaAvvConsegna && resultDeliver) {
                if (getActionBar().getSelectedNavigationIndex() == SIGNATURE_TAB_INDEX) {
                    showMessagesDialogPopup(res.getString(R.string.request_signature));
                }
                setSignatureTab();
            } else if (isSignatureTab && !firmaFatta && sFIRMA && sMostraTabfirmaRT && isFirmaMancataConsegna && !resultDeliver) {
                if (getActionBar().getSelectedNavigationIndex() == SIGNATURE_TAB_INDEX) {
                    showMessagesDialogPopup(res.getString(R.string.request_signature));
                }
                setSignatureTab();
            } else {
                doConfirmRequest(endTime);
            }
        }
    }

    /**
     * The warning accessories come from the catalogue of the accessories tab. If the driver
     * selected at least one of them, a check-alert record is saved and send() runs again;
     * otherwise the warning of the first shipment with accessories is shown first.
     */
    public void checkAlertAcc() {
        ArrayList<Acc> listAccWarning;
        if (typeSpeAcc.equalsIgnoreCase(res.getString(R.string.str_consegne))) {
            listAccWarning = BordereauManager.getInstance(getApplicationContext()).getAccessoriesSL(BordereauManager.getInstance(getApplicationContext()).getAccList());
        } else if (typeSpeAcc.equalsIgnoreCase(res.getString(R.string.str_ritiri))) {
            listAccWarning = BordereauManager.getInstance(getApplicationContext()).getAccessoriesRIT(BordereauManager.getInstance(getApplicationContext()).getAccRtList());
        } else {
            listAccWarning = BordereauManager.getInstance(getApplicationContext()).getAccessoriesIT(BordereauManager.getInstance(getApplicationContext()).getAccList());
        }
        ArrayList<String> accListIdWarning = BordereauManager.getInstance(getApplicationContext()).getIdAccessoriesWarningSI(listAccWarning);

        List<String> accListSelected = BordereauManager.getInstance(getApplicationContext()).getSpeMultibollaAccesoriesSelected(ListAccConfirm)
                .stream().distinct().collect(Collectors.toList());

        boolean flgAlertInviaMess = false;
        for (int idx = 0; idx < accListSelected.size(); idx++) {
            if (accListIdWarning.contains(accListSelected.get(idx))) {
                flgAlertInviaMess = true;
                break;
            }
        }

        if (!flgAlertInviaMess) {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                        + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: Mostrato messaggio di alert accessori per superamento limite di minuti e per accessorio non inserito");
            }
            showAlertWarningAccSpeMultibolla(listSpeAccSelected.get(0).getSpe_warning_limit_acc());
        } else {
            saveCheckAlertAccessories();
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                        + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: Almeno un accessorio impostato a sistema a SI è stato inserito dall'autista. "
                        + "Registrazione record in tabella check alert accessori e nessun messaggio di warning accessori");
            }
            send();
        }
    }

    /**
     * OK saves the check-alert record and restarts send(). Cancel saves nothing, so the next send
     * shows the warning again.
     */
    private void showAlertWarningAccSpeMultibolla(String warning) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);

        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveCheckAlertAccessories();
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: registrazione record in tabella check alert accessori");
                }
                dialog.dismiss();
                send();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.setMessage(warning);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Only records that the accessories warning was dealt with; the first shipment with
     * accessories stands for the group, as in AccessoriesNoActivity.
     */
    private void saveCheckAlertAccessories() {
        CheckAlertManagerAccessories.getInstance(getApplicationContext()).saveCheckAlertAccessories(listSpeAccSelected.get(0).getSpe_unique(),
                listSpeAccSelected.get(0).getSpeditionId(), listSpeAccSelected.get(0).getSpe_type_originale(), Utils.getTodayDate(), "false");
    }

    /**
     * Any open dialog held in dialog is closed first, so only this warning is on screen.
     */
    public void ShowDialogConfirmBordereau(String _warn) {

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
        dialogConfirmBordereau = builder.create();
        dialogConfirmBordereau.show();
    }

    /**
     * Writes one confirm row per selected shipment with the same outcome, signature, times and
     * delivery type. Each row gets the accessory ids confirmed for its own shipment. The withdrawn
     * epal count is for the whole group, so it goes on the first row only and the others get 0.
     */
    public void doConfirmRequest(String endTime) {

        // After these lines signature and resultCode are non-null for the rest of the
        // confirmation.
        if (signature == null) signature = "";
        if (resultCode == null) resultCode = "";

        String speditionNumberList = "";
        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
            Spe speSelected = listSpeCommitmentUpdate.get(i);
            String numEpalSpe = (i == 0) ? String.valueOf(numEpal) : res.getString(R.string.str_numeroZero);

            ConfirmManager.getInstance(getApplicationContext()).saveConfirm(speSelected.getSpe_unique(), speSelected.getSpeditionId(), resultCode, signature.toUpperCase(), startTime, endTime,
                    withdrawalType, numEpalSpe, getAccessoriesSpe(speSelected), deliveryType, consegnaregolare, namePhotoUnauthorized, "false");

            speditionNumberList = speditionNumberList + speSelected.getSpeditionNumber() + ",";
        }

        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: salvato esito " + resultCode + " sulle spedizioni: " + StringUtils.chop(speditionNumberList));
        }

        confermaAvvenuta();
    }

    /**
     * Accessory ids confirmed in the accessories tab for this shipment, joined with "_" as
     * AccessoriesNoActivity does, for example "12_7". "" when it got none.
     */
    private String getAccessoriesSpe(Spe speSelected) {
        String _listAcc = "";
        if (isAccTab && ListAccConfirm != null) {
            for (int i = 0; i < ListAccConfirm.size(); i++) {
                if (speSelected.getSpeditionId().equalsIgnoreCase(ListAccConfirm.get(i).getIdspe())) {
                    _listAcc = _listAcc + ListAccConfirm.get(i).getIdAcc() + "_";
                }
            }
        }
        return StringUtils.chop(_listAcc);
    }

    /**
     * Order: save notes and accessories, the signature summary, move the signature files, mark the
     * shipments in the multibolla table, then navigate.
     */
    private void confermaAvvenuta() {

        BordereauManager.getInstance(getApplicationContext()).setChecked(false);

        if (isNoteTab && ListNoteConfirm != null) {
            ConfirmBordereauActivity.doSpeNotRequest(getApplicationContext(), ListNoteConfirm, deviceId);
        }

        if (isAccTab && ListAccConfirm != null && ListAccConfirm.size() > 0) {
            ConfirmBordereauActivity.doSpeAccRequest(getApplicationContext(), ListAccConfirm, deviceId);
        }

        // Signature summary for each shipment: the note typed for a missed delivery, or the
        // captured signature image for a delivery. The signature tab itself stores the image only
        // for the shipment it was opened with.
        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
            Spe speSelected = listSpeCommitmentUpdate.get(i);
            if (!resultDeliver && !signature.trim().isEmpty()) {
                SpeSummaryManagerFirma.getInstance(getApplicationContext()).saveSpeSummaryFirma(speSelected.getSpe_unique(), speSelected.getSpeditionId(), signature.toUpperCase(), resultCode,
                        Utils.getTodayDate(), ((Brd) BordereauManager.getInstance(getApplicationContext()).getBrdList().get(0)).getBrdIntCode(), "false");
            } else if (resultDeliver && firmaFatta && base64SignaturePng != null) {
                SpeSummaryManagerFirma.getInstance(getApplicationContext()).saveSpeSummaryFirma(speSelected.getSpe_unique(), speSelected.getSpeditionId(), base64SignaturePng, resultCode,
                        Utils.getTodayDate(), ((Brd) BordereauManager.getInstance(getApplicationContext()).getBrdList().get(0)).getBrdIntCode(), "false");
            }
        }

        moveFilesFirma();

        // The confirmed shipments get rispostaAcc SI and checkspe NO in the multibolla table,
        // their tax and pre-call alarms stay off and they move to the end of the list.
        BordereauManager.getInstance(getApplicationContext()).removeSpeMultibolla(listSpeCommitmentUpdate, resultDeliver);

        // Shipments whose accessories were not asked here keep the received answer (NO), so the
        // multibolla screen asks for them through AccessoriesNoActivity.
        if (resultDeliver) {
            for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                Spe speSelected = listSpeCommitmentUpdate.get(i);
                if (speSelected.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) && !isAccTab) {
                    MultibollaManager.getInstance(getApplicationContext()).saveSpeMultibolla(speSelected.getSpe_unique(), speSelected.getSpeditionId(),
                            risposta_acc, res.getString(R.string.str_no), String.valueOf(resultDeliver), Utils.getTodayDate(), "false");
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: accessori da inserire dalla schermata del multibolla per la spedizione " + speSelected.getSpeditionNumber());
                    }
                }
            }
        }

        clearListConfirm();

        // Local broadcast so that screens listening for "ActionSpeAvailable" can refresh the
        // shipment list.
        Intent intentActionSpeAvailable = new Intent("ActionSpeAvailable");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentActionSpeAvailable);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (isFotoFineLavoroRequested()) {
            goToFotoFineLavoroActivity();
        } else {
            goToBordereauMultibollaActivity();
        }
    }

    /**
     * The signature tab writes one copy of the signature per selected shipment under image/tmp,
     * named "Firma_<speditionId>_<timestamp>.jpg", but lists only the path of the shipment it was
     * opened with. The copies of all the selected shipments are rebuilt from that path.
     */
    private ArrayList<String> getPathFirmaSpeMultibolla() {
        ArrayList<String> pathFirma = new ArrayList<>();
        if (photoUriListFirma != null) {
            for (String _pathFirma : photoUriListFirma) {
                if (_pathFirma == null) continue;
                File sourceFile = new File(_pathFirma);
                String nameFirma = sourceFile.getName();
                String[] nomeFile = nameFirma.split("_");
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    String path = new File(sourceFile.getParentFile(), nameFirma.replace(nomeFile[1], listSpeCommitmentUpdate.get(i).getSpeditionId())).getAbsolutePath();
                    if (!pathFirma.contains(path)) {
                        pathFirma.add(path);
                    }
                }
            }
        }
        return pathFirma;
    }

    /**
     * Signature files keep their own name when moved into the image folder. The outcome is only
     * written to the log.
     */
    private void moveFilesFirma() {
        boolean moved;
        for (String _pathFirma : getPathFirmaSpeMultibolla()) {
            File sourceFile = new File(_pathFirma);
            File destFile = new File(Utils.getFilesFolder(this, "image"), sourceFile.getName());
            moved = sourceFile.renameTo(destFile);
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                if (moved) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity: MULTIBOLLA: spostato file firma da " + sourceFile + " a " + destFile);
                } else {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity: MULTIBOLLA: mancato spostamento file firma da " + sourceFile + " a " + destFile);
                }
            }
        }
    }

    /**
     * BordereauManager is a shared instance and the confirm lists must not carry over to the next
     * confirmation.
     */
    private void clearListConfirm() {
        BordereauManager.getInstance(getApplicationContext()).setNoteListConfirm(null);
        BordereauManager.getInstance(getApplicationContext()).setAccListConfirm(null);
        BordereauManager.getInstance(getApplicationContext()).setAccListConfirmAlwaysObbligatory(null);
        BordereauManager.getInstance(getApplicationContext()).setAccListConfirmHomologyAlwaysObbligatory(null);
    }

    /**
     * End-of-work photos are asked for a delivery when a selected shipment requires them
     * (spe_check_foto_fine_lavoro "true" with a document type), none is in the cache yet for the
     * selected shipments, and nobody was named as refusing photos.
     */
    private boolean isFotoFineLavoroRequested() {
        if (!resultDeliver || !namePhotoUnauthorized.equals("")) {
            return false;
        }
        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
            final Spe speSelected = listSpeCommitmentUpdate.get(i);
            if (speSelected.getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true") && !speSelected.getSpe_tipo_doc_foto_fine_lavoro().equals("")) {
                File[] fileListFineLavoroSpe = getApplicationContext().getCacheDir().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.toUpperCase().startsWith(speSelected.getSpe_tipo_doc_foto_fine_lavoro().toUpperCase()) && name.toUpperCase().contains(speSelected.getSpeditionId());
                    }
                });
                if (fileListFineLavoroSpe == null || fileListFineLavoroSpe.length == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * FotoFineLavoroActivity takes the end-of-work photos for the selected shipments and then
     * opens BordereauMultibollaActivity itself.
     */
    private void goToFotoFineLavoroActivity() {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: Chiama FotoFineLavoroActivity per scatto foto per tipo_doc = "
                    + res.getString(R.string.str_fotoFineLavoroMultibolla));
        }
        Intent intent = new Intent(getApplicationContext(), FotoFineLavoroActivity.class);
        intent.putExtra(SPE, spe);
        intent.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE, listSpeCommitmentUpdate);
        intent.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT, listSpeCommitmentTot);
        intent.putParcelableArrayListExtra(NoteDetailsFragment.NOTES, getNotesTot());
        intent.putExtra(RISPOSTA_ACC, risposta_acc);
        intent.putExtra(WITHDRAWAL_TYPE, withdrawalType);
        intent.putExtra(START_TIME, startTime);
        intent.putExtra(NUM_EPAL, 0);
        intent.putExtra(RESULT_DELIVER, resultDeliver);
        intent.putExtra(OPERATOR_CODE, operatorCode);
        intent.putExtra(RESULT_SIGN, resultCode);
        intent.putExtra(DELIVER_TYPE, deliveryType);
        intent.putExtra(TYPE_DOC, res.getString(R.string.str_fotoFineLavoroMultibolla));
        startActivity(intent);
        finish();
    }

    /**
     * Back to the multibolla screen with the same extras SignatureNoActivity and
     * AccessoriesNoActivity send. The epal count was written with this confirmation, so 0 is sent
     * on.
     */
    private void goToBordereauMultibollaActivity() {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ConfirmMultibollaBordereauActivity MULTIBOLLA: conferma effettuata, torna alla schermata del multibolla");
        }
        Intent intent = new Intent(getApplicationContext(), BordereauMultibollaActivity.class);
        intent.putExtra(SPE, spe);
        intent.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE, listSpeCommitmentUpdate);
        intent.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT, listSpeCommitmentTot);
        intent.putParcelableArrayListExtra(NOTES, getNotesTot());
        intent.putExtra(WITHDRAWAL_TYPE, withdrawalType);
        intent.putExtra(START_TIME, startTime);
        intent.putExtra(NUM_EPAL, 0);
        intent.putExtra(RESULT_DELIVER, resultDeliver);
        intent.putExtra(OPERATOR_CODE, operatorCode);
        intent.putExtra(DELIVER_TYPE, deliveryType);
        intent.putExtra(RESULT_SIGN, resultCode);
        intent.putExtra(RISPOSTA_ACC, risposta_acc);
        intent.putExtra(MULTI_BOLLA_TYPE, isMultiBolla);
        startActivity(intent);
        finish();
    }

    /**
     * The notes of every shipment of the group. This screen receives only those of the selected
     * shipments, while the multibolla screen needs them all for the next selection.
     */
    private ArrayList<Note> getNotesTot() {
        ArrayList<Note> notesTot = new ArrayList<>();
        ArrayList<Note> noteList = BordereauManager.getInstance(getApplicationContext()).getNoteList();
        for (int i = 0; i < listSpeCommitmentTot.size(); i++) {
            notesTot.addAll(BordereauManager.getInstance(getApplicationContext()).getNote(noteList, listSpeCommitmentTot.get(i)));
        }
        return notesTot;
    }

    /**
     * Passes a missed-delivery outcome to the signature tab, found by the tag stored through
     * setTabSignatureFragment. An unset or not yet created tab is skipped.
     */
    @Override
    public void onSelectedResultFragment(final String _resultCode, final String _prefissoEsitoFotoAnl, final String _descrizioneEsito) throws UnsupportedEncodingException {
        final String fragmentSignatureName = getTabSignatureFragment();
        SignatureFragment fragmentSignature = (SignatureFragment) getSupportFragmentManager().findFragmentByTag(fragmentSignatureName);
        if (fragmentSignature != null) {
            fragmentSignature.updateTextFields(_descrizioneEsito, _resultCode);
        }
    }

    /**
     * Accessories tab of the multibolla confirmation. It only holds the page; the host builds the
     * catalogue and the adapter in setAccessoriesView, because the answers are written for all the
     * selected shipments.
     */
    public static class AccessoriesMultibollaFragment extends Fragment {

        private static final String TAG = AccessoriesMultibollaFragment.class.getSimpleName();

        private ConfirmMultibollaBordereauActivity activity;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                activity = (ConfirmMultibollaBordereauActivity) context;
            } catch (ClassCastException e) {
                DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_accessories, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            RecyclerView accListRecycler = (RecyclerView) view.findViewById(R.id.recycler_view);
            accListRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            if (activity != null) {
                activity.setAccessoriesView(view, accListRecycler);
            }
        }
    }
}
