/*
 * Runs the screen where several Spe records are handled together. onCreate reads the full group
 * and the selected subset from the launching Intent, totals their positive receivables and epal
 * counts, and sets the label and visibility of one action button from confirmation state held in
 * ConfirmManager, MultibollaManager and AccessoriesManager. The button's click handler branches on
 * that label: it confirms the selection and hands off to Utils.startConfirmMultibollaBordereau,
 * opens AccessoriesNoActivity, opens SignatureNoActivity, or runs showSuccessDialog, whose OK
 * button closes the work. Closing the work updates the managers' records, moves photo, signature
 * and PDF files, and sends data when online. The lists, total views, picker and button are shared
 * with the adapter. onBackPressed either rolls back the started work for the whole group or blocks
 * with a message, depending on MultibollaManager rows and the current label.
 */
package it.htg.holosdrivers.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.RecyclerViewMultibollaAdapter;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.manager.AccessoriesManager;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.CallSpeManager;
import it.htg.holosdrivers.manager.CheckAlertManagerAccessories;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.manager.GpsManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.NoteManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
import it.htg.holosdrivers.manager.SetWorkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.manager.SpeSummaryManagerAccessories;
import it.htg.holosdrivers.manager.SpeSummaryManagerFirma;
import it.htg.holosdrivers.manager.SpeSummaryManagerNotes;
import it.htg.holosdrivers.model.Documents;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.SpeConfirmAcc;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class BordereauMultibollaActivity extends BaseActivity  {

    /**
     * Log tag for DLog calls, taken from the class's simple name.
     */
    private final static String TAG = BordereauMultibollaActivity.class.getSimpleName();

    /**
     * Intent extra keys. onCreate reads most of them, and the accessory and signature paths write
     * them when starting AccessoriesNoActivity and SignatureNoActivity, so sender and receiver
     * must use the same constant.
     */
    public static final String TYPE_SPE_ACC_SELECTED = "TypeSpeAccSelected";
    public static final String LIST_SPE_COMMITMENT_CONFIRM_ACC = "ListSpeCommitmentConfirmAcc";
    public static final String LIST_SPE_COMMITMENT_UPDATE = "ListSpeCommitmentUpdate";
    public static final String LIST_SPE_COMMITMENT_TOT = "ListSpeCommitmentTot";
    public static final String SIGNATURE = "Signature";
    public static final String NUM_EPAL = "NumEpal";
    public static final String NOTES = "Notes";
    public static final String RESULT_SIGN = "ResultSign";
    public static final String OPERATOR_CODE = "operatorCode";
    public static final String DELIVER_TYPE = "DeliveryType";
    public static final String START_TIME = "StartTime";
    public static final String SPE = "Spe";
    public static final String WITHDRAWAL_TYPE = "WithdrawalType";
    public static final String RESULT_DELIVER = "ResultDeliver";
    public static final String RISPOSTA_ACC = "RispostaAcc";
    public static final String DELIVER_TYPE_OK = "CONSEGNATO";
    public static final String DELIVER_TYPE_KO = "NON CONSEGNATO";
    public static final String WITHDRAWAL_CHEQUE = "NO";
    public static final String WITHDRAWAL_CASH = "SI";
    public static final String WITHDRAWAL_NONE = "NA";
    /**
     * Read into isMultiBolla with true as the default, and only passed on to
     * Utils.startConfirmMultibollaBordereau.
     */
    public static final String MULTI_BOLLA_TYPE = "MultiBollaType";

    private RecyclerView _multibollaListRecycler;

    /**
     * The one action button, whose text works as the screen's state. The click handler and
     * onBackPressed compare it with string resources to decide what to do, so renaming one of
     * those resources, or setting a label that matches none of them, changes behaviour. The same
     * instance is given to the adapter.
     */
    private Button ConfirmMultibollaButton;

    /**
     * View that onResume hides together with totaleEpalDaRitirare when there is no epal to handle.
     */
    private RelativeLayout totaleEpalRitirati;

    private Resources res;

    private TextView totaleEpalDaRitirare;

    private TextView totaleContrassegnoMultibolla;

    private TextView title_multibolla_accessori;

    /**
     * Chooses how many epal were withdrawn; onCreate limits it to 0..totalEpal, and setEpal reads
     * its value.
     */
    private NumberPicker epalMultibollaWithdrawnNumber;

    private RecyclerViewMultibollaAdapter adapterViewMultibolla = null;

    /**
     * Confirmed Spe. It is null until the confirm branch of the click handler fills it from
     * listSpeCommitmentTot. updateSpeTaxAbilitato, updateSpePreCallAbilitato and showAccSameType
     * read it, so they depend on that branch having run first.
     */
    private ArrayList<Spe> listSpeCommitmentUpdate;
    /**
     * Selected subset from the LIST_SPE_COMMITMENT_UPDATE extra. onCreate allows it to be null,
     * while showSuccessDialog, the photo helpers and moveFilesFirma use it directly.
     */
    private ArrayList<Spe> listSpeCommitmentSelected;
    /**
     * Every Spe of the group, from the LIST_SPE_COMMITMENT_TOT extra. onCreate calls size() on it
     * at once, so the extra must be present.
     */
    private ArrayList<Spe> listSpeCommitmentTot;
    /**
     * Entries picked for accessory entry. They are copied from BordereauManager.getListAccSelected
     * when the accessories label is clicked and passed to AccessoriesNoActivity.
     */
    private ArrayList<SpeConfirmAcc> listSpeAccSelected;

    /**
     * Notes of the confirmed Spe, built together with listSpeCommitmentUpdate and passed to
     * Utils.startConfirmMultibollaBordereau.
     */
    private ArrayList<Note> listNoteCommitmentUpdate;
    /**
     * All notes received in the NOTES extra. They are forwarded unchanged to the next screens and
     * are the source for listNoteCommitmentUpdate.
     */
    private ArrayList<Note> _notes;

    private String signature;
    private String startTime;
    private String deliveryType;
    private String deviceId;
    private String operatorCode;
    private String withdrawalType;

    private String risposta_acc;
    /**
     * Value of the RESULT_SIGN extra, forwarded to the adapter and to both next activities.
     */
    private String resultCode;
    /**
     * Chooses between the delivered and not-delivered flow, and is true when the extra is missing.
     * It changes the rules for the initial button label, where IT-type Spe are grouped on confirm,
     * how photos and MultibollaManager rows are handled at end of work, and whether the Spe leave
     * the list at once.
     */
    private boolean resultDeliver;
    private boolean isMultiBolla;

    /**
     * Single Spe from the SPE extra. It is forwarded to the next screens and also drives
     * setSpeListCommitment2, Utils.deleteFileGalleryExit, and the lookup and naming of editable
     * PDFs in movePDFEditable.
     */
    private Spe spe;

    /**
     * Sum of the positive receivables of the whole group, computed once in onCreate; zero makes
     * onResume hide the receivable total.
     */
    private double totContrassegno;
    /**
     * Epal count from the NUM_EPAL extra, 0 when missing. When it is 0, onResume hides the epal
     * views; the value is forwarded unchanged to the next screens.
     */
    private int nEpalSelected;
    /**
     * Sum of the positive epal counts of the whole group. It is the picker's maximum and start
     * value, and 0 makes onResume hide the epal views.
     */
    private int totalEpal = 0;
    /**
     * Default for the NUM_EPAL extra.
     */
    private static final int N_SPE_MULTIBOLLL = 0;

    private static final int REQUEST_END = 10;

    /**
     * Builds the whole screen from the launching Intent. Order matters: the totals are computed
     * before the picker range is set and before the adapter is built. The two button passes run in
     * sequence, so the selection pass, when listSpeCommitmentSelected is present, can override the
     * label and visibility chosen by the accessories pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bordereau_multibolla);
        // Kept in a field because the click handler, the dialogs and the helpers compare many
        // values with string resources.
        res = this.getResources();
        Intent i = getIntent();
        // No null check follows: the totals loop calls size() on this list straight away.
        this.listSpeCommitmentTot = i.getParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT);
        this.listSpeCommitmentSelected = i.getParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE);
        this.resultDeliver = i.getBooleanExtra(RESULT_DELIVER, true);
        this.spe = i.getParcelableExtra(SPE);
        this._notes = i.getParcelableArrayListExtra(NOTES);
        this.withdrawalType = i.getStringExtra(WITHDRAWAL_TYPE);
        this.startTime = i.getStringExtra(START_TIME);
        this.deviceId = Utils.getDeviceId(this);
        this.nEpalSelected = i.getIntExtra(NUM_EPAL, N_SPE_MULTIBOLLL);
        this.operatorCode = i.getStringExtra(OPERATOR_CODE);
        this.deliveryType = i.getStringExtra(DELIVER_TYPE);
        this.resultCode = i.getStringExtra(RESULT_SIGN);
        this.risposta_acc = i.getStringExtra(RISPOSTA_ACC);
        this.isMultiBolla = i.getBooleanExtra(MULTI_BOLLA_TYPE, true);

        this.totaleEpalRitirati = findViewById(R.id.totaleEpalRitirati);
        this.totaleContrassegnoMultibolla = findViewById(R.id.totaleContrassegnoMultibollaSelected);
        this.totaleEpalDaRitirare = findViewById(R.id.totaleEpalDaRitirare);

        // Only positive amounts are added, so zero or negative values leave the totals unchanged.
        // Example: receivables 10.5, 0 and -3 with epal 2, 0 and 3 give totContrassegno 10.5 and
        // totalEpal 5.
        for(int j = 0; j < listSpeCommitmentTot.size(); j++){
            if (listSpeCommitmentTot.get(j).getTotalReceivable() > 0) {
                totContrassegno = totContrassegno + listSpeCommitmentTot.get(j).getTotalReceivable();
            }
            if (listSpeCommitmentTot.get(j).getEpal() > 0) {
                totalEpal = totalEpal + listSpeCommitmentTot.get(j).getEpal();
            }
        }

        // The resource pattern receives a double here and an int below, so its format specifiers
        // must suit those types.
        this.totaleContrassegnoMultibolla.setText(String.format(getString(R.string.totale_cass_multibolla),
                totContrassegno));
        this.totaleEpalDaRitirare.setText(String.format(getString(R.string.totale_epal_da_ritirare_multibolla),
                totalEpal));

        this.epalMultibollaWithdrawnNumber = findViewById(R.id.epalMultibollaWithdrawnNumber);
        // The picker offers 0..totalEpal and starts at the maximum, so by default all epal of the
        // group count as withdrawn; with wrapping off, scrolling past the top does not jump back
        // to 0. Example: totalEpal 5 gives choices 0 to 5 with 5 preselected, and totalEpal 0
        // leaves 0 as the only choice.
        epalMultibollaWithdrawnNumber.setMinValue(0);
        epalMultibollaWithdrawnNumber.setMaxValue(totalEpal);
        epalMultibollaWithdrawnNumber.setValue(totalEpal);
        epalMultibollaWithdrawnNumber.setWrapSelectorWheel(false);

        this.ConfirmMultibollaButton = findViewById(R.id.BtnConfirmMultibolla);

        this.title_multibolla_accessori = findViewById(R.id.title_multibolla_accessori);
        // The accessory title starts hidden. It is shown at the first Spe whose acc_tab equals
        // str_si and for which findSpeMultibollaCheck(spe_unique, str_no, str_no, "true") is above
        // 0, and the break stops the scan there. The button is then relabelled for accessories but
        // hidden, and the selection pass below may still make it visible with another label.
        title_multibolla_accessori.setVisibility(View.GONE);
        //faccio vedere il titolo se c'è almeno una spe con accessori
        for(int s = 0; s < listSpeCommitmentTot.size(); s++) {
            if (listSpeCommitmentTot.get(s).getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
                boolean isOnMultibolla = MultibollaManager.getInstance(getApplication())
                        .findSpeMultibollaCheck(listSpeCommitmentTot.get(s).getSpe_unique(),
                                res.getString(R.string.str_no),
                                res.getString(R.string.str_no), "true") > 0;
                if (isOnMultibolla) {
                    title_multibolla_accessori.setVisibility(View.VISIBLE);
                    ConfirmMultibollaButton.setText(R.string.btn_confirm_accessories);
                    ConfirmMultibollaButton.setVisibility(View.GONE);
                    break;
                }
            }
        }
        // Runs only when a selection was passed. It first counts the selected Spe whose
        // ConfirmManager result is non-empty for accessories and for notes; an empty string counts
        // as not confirmed.
        if (listSpeCommitmentSelected != null) {
            int confirmedAcc = 0;
            int confirmedNote = 0;
            for(int i1 = 0; i1 < listSpeCommitmentSelected.size(); i1++) {
                //COSTRUZIONE MODALITA' VISIBILITA' ACCESSORI/FIRMA/FINE LAVORO (resultDeliver == true)
                //sommo gli accessori confermati e le note confermate di tutti le spe selezionate
                String resultFindConfirmAcc = ConfirmManager.getInstance(getApplication())
                        .findConfirmAccessories(listSpeCommitmentSelected.get(i1).getSpe_unique());
                if (!resultFindConfirmAcc.equalsIgnoreCase(""))
                    confirmedAcc++;
                String resultFindConfirmNote = ConfirmManager.getInstance(getApplication())
                        .findConfirmNotes(listSpeCommitmentSelected.get(i1).getSpe_unique());
                if (!resultFindConfirmNote.equalsIgnoreCase(""))
                    confirmedNote++;
            }
            // Delivered flow. If any selected Spe has acc_tab equal to str_no, the decision rests
            // on AccessoriesManager's confirmations of the str_si Spe and on confirmedNote.
            // Otherwise it rests on confirmedAcc and confirmedNote compared with the selection
            // size.
            if (resultDeliver) {
                //controllo se sono presenti accessori S/N (accessoriSN = true) sulle spe selezionate per la multibolla
                ArrayList<String> listType = new ArrayList<>();
                for(int r = 0; r < listSpeCommitmentSelected.size(); r++) {
                    listType.add(listSpeCommitmentSelected.get(r).getAcc_tab());
                }
                // The distinct step keeps one copy of each acc_tab value; accessoriSN only asks
                // whether str_no is among them.
                List<String> speListTypeDistinct = listType.stream().distinct().collect(Collectors.toList());
                boolean accessoriSN = speListTypeDistinct.contains(res.getString(R.string.str_no));
                if (accessoriSN) {
                    //verifico che gli accessori S/S (acc_tab = Si) siano stati confermati
                    //(quindi presi i riferimenti nella tabella 'accessorisi)
                    List <Spe> listSpeAccSiSelected = listSpeCommitmentSelected.stream().
                            filter(f->f.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si))).
                            collect(Collectors.toList());
                    // Counts the selected str_si Spe that AccessoriesManager.getAccessoriesSI
                    // reports as confirmed, looked up by spedition id.
                    int accSiConfirmed = 0;
                    for(int l = 0; l < listSpeAccSiSelected.size(); l++) {
                        boolean accSS_confirmed =
                                AccessoriesManager.getInstance(getApplicationContext()).
                                        getAccessoriesSI(listSpeAccSiSelected.get(l).getSpeditionId());
                        if(accSS_confirmed)
                            accSiConfirmed ++;
                    }
                    // Example: three selected str_si Spe with two confirmed gives 3 != 2, so
                    // neither branch runs and the button keeps its earlier state. With all
                    // confirmed, no confirmed note leads to the signature label and at least one
                    // leads to end work. When no selected Spe has acc_tab str_si the list is
                    // empty, 0 == 0 holds, and the notes alone decide.
                    if (listSpeAccSiSelected.size() == accSiConfirmed && confirmedNote == 0) {
                        ConfirmMultibollaButton.setVisibility(View.VISIBLE);
                        ConfirmMultibollaButton.setText(R.string.btn_confirm_signature);
                    } else if (listSpeAccSiSelected.size() == accSiConfirmed && confirmedNote != 0) {
                        ConfirmMultibollaButton.setVisibility(View.VISIBLE);
                        ConfirmMultibollaButton.setText(R.string.bordereau_detail_end_work);
                    }
                } else if (confirmedAcc == listSpeCommitmentSelected.size()
                        && confirmedNote != listSpeCommitmentSelected.size()) {
                    // Reached when no selected Spe has acc_tab str_no. Example with three
                    // selected: confirmedAcc 3 and confirmedNote 1 give the signature label,
                    // confirmedNote 3 gives end work, and confirmedAcc 2 leaves the button as it
                    // was.
                    ConfirmMultibollaButton.setVisibility(View.VISIBLE);
                    ConfirmMultibollaButton.setText(R.string.btn_confirm_signature);
                } else if (confirmedAcc == listSpeCommitmentSelected.size()
                        && confirmedNote == listSpeCommitmentSelected.size()) {
                    ConfirmMultibollaButton.setVisibility(View.VISIBLE);
                    ConfirmMultibollaButton.setText(R.string.bordereau_detail_end_work);
                }
            } else {
                //COSTRUZIONE MODALITA' VISIBILITA' TASTI CONFERMA E FINE LAVORO (resultDeliver == false)
                if (confirmedNote != listSpeCommitmentSelected.size()) {
                    // Not-delivered flow, where accessories are not checked. The two conditions
                    // cover every case, so the button is shown here: the signature label while any
                    // selected Spe lacks a confirmed note, end work once all have one.
                    ConfirmMultibollaButton.setVisibility(View.VISIBLE);
                    ConfirmMultibollaButton.setText(R.string.btn_confirm_signature);
                } else if (confirmedNote == listSpeCommitmentSelected.size()) {
                    ConfirmMultibollaButton.setVisibility(View.VISIBLE);
                    ConfirmMultibollaButton.setText(R.string.bordereau_detail_end_work);
                }
            }
        }

        // Vertical list of the group. The adapter gets the lists, totals, total views, picker,
        // title and button, so it works on the same objects this activity reads later.
        this._multibollaListRecycler = findViewById(R.id.recycler_view_multibolla);
        this._multibollaListRecycler.setLayoutManager(new LinearLayoutManager(this));

        adapterViewMultibolla = new RecyclerViewMultibollaAdapter(this,
                listSpeCommitmentTot,
                listSpeCommitmentSelected,
                _notes, totContrassegno, totaleContrassegnoMultibolla,
                totalEpal, nEpalSelected,
                totaleEpalDaRitirare,
                epalMultibollaWithdrawnNumber,
                this.operatorCode, this.signature, this.resultCode, this.deliveryType, this.resultDeliver,
                this.startTime, this.withdrawalType,
                title_multibolla_accessori, ConfirmMultibollaButton);

        this._multibollaListRecycler.setAdapter(adapterViewMultibolla);

        // Dispatches on the current label, uppercased and compared case-insensitively with four
        // resources in order: conferma_button, btn_confirm_accessories, btn_confirm_signature,
        // bordereau_detail_end_work. A label matching none of them does nothing.
        ConfirmMultibollaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String buttonText = ConfirmMultibollaButton.getText().toString().toUpperCase();
                // Confirm branch. The confirmed set is recomputed on every click from
                // MultibollaManager rather than taken from the Intent, and the notes are filtered
                // to match it.
                if (buttonText.equalsIgnoreCase(getString(R.string.conferma_button))) {
                    //aggiorno la lista delle spe confermate e delle relative note
                    listSpeCommitmentUpdate = setListSpeCommitmentConfirm(listSpeCommitmentTot);
                    listNoteCommitmentUpdate = setListSpeNoteCommitmentTot(listSpeCommitmentUpdate, _notes);
                    // Each spedition number is appended with a trailing comma; StringUtils.chop
                    // drops the last character before logging, so "...: 101,102," is logged as
                    // "...: 101,102".
                    String speditionNumberList = Utils.getCurrentTimestamp() +  " - BordereauMultibollaActivity MULTIBOLLA: premuto pulsante CONFERMA su spedizioni: ";
                    // Groups the confirmed Spe by spe_type_originale: SL or SR, RT or PR, and IT.
                    // An IT Spe joins its own group when delivered but the SL/SR group when not
                    // delivered, and a Spe of another type is added to no group.
                    ArrayList<Spe> listSpeTypeSlSr = new ArrayList<>();
                    ArrayList<Spe> listSpeTypeRtPr = new ArrayList<>();
                    ArrayList<Spe> listSpeTypeIt = new ArrayList<>();
                    // With a non-empty confirmation the checks run in order and the first that
                    // applies wins. They are: pending accessories anywhere in the group; a lone
                    // confirmed Spe when findSpeCheck(str_no) is 0; all confirmed Spe in one
                    // group, which starts the flow; in the delivered flow a confirmation dialog;
                    // otherwise an error popup.
                    if (listSpeCommitmentUpdate.size() > 0) {
                        for(int h = 0; h < listSpeCommitmentUpdate.size(); h++) {
                            speditionNumberList = speditionNumberList + listSpeCommitmentUpdate.get(h).getSpeditionNumber() + ",";
                            //controlli da fare sulla resultDeliver == false/true
                            //caso Spe types = SL/SR   caso Spe types = RT/PR
                            if (listSpeCommitmentUpdate.get(h).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SL)) ||
                                    listSpeCommitmentUpdate.get(h).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SR))) {
                                listSpeTypeSlSr.add(listSpeCommitmentUpdate.get(h));
                            }
                            if (listSpeCommitmentUpdate.get(h).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_RT)) ||
                                    listSpeCommitmentUpdate.get(h).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_PR))) {
                                listSpeTypeRtPr.add(listSpeCommitmentUpdate.get(h));
                            }
                            //Caso IT con resultDeliver=true
                            if (resultDeliver) {
                                if(listSpeCommitmentUpdate.get(h).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_IT))) {
                                    listSpeTypeIt.add(listSpeCommitmentUpdate.get(h));
                                }
                            }
                            //Caso IT con resultDeliver=false
                            if (!resultDeliver) {
                                if(listSpeCommitmentUpdate.get(h).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_IT))) {
                                    listSpeTypeSlSr.add(listSpeCommitmentUpdate.get(h));
                                }
                            }
                        }
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), StringUtils.chop(speditionNumberList) + "-" + Utils.getCurrentTimestamp());
                        //controllo se c'è almeno un accessorio non confermato
                        boolean accessoriSN = false;
                        // Scans the whole group, not only the confirmed Spe, with the same
                        // (str_no, str_no, "true") test onCreate uses for the accessory title; one
                        // hit is enough to block.
                        for(int i4 = 0; i4 < listSpeCommitmentTot.size(); i4++) {
                            boolean isOnMultibolla = MultibollaManager.getInstance(getApplicationContext())
                                    .findSpeMultibollaCheck(listSpeCommitmentTot.get(i4).getSpe_unique(),
                                            res.getString(R.string.str_no),
                                            res.getString(R.string.str_no),"true") > 0;
                            if (isOnMultibolla) {
                                accessoriSN = true;
                                break;
                            }
                        }
                        if (accessoriSN) {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity MULTIBOLLA: mostrato popup errore " + getString(R.string.message_acc_no_confirm));
                            showMessagesDialogPopup(getString(R.string.message_acc_no_confirm));
                        } else if (listSpeCommitmentUpdate.size() == 1 &&
                                MultibollaManager.getInstance(getApplicationContext()).findSpeCheck(res.getString(R.string.str_no)) == 0) {
                            // A single confirmed Spe is refused when
                            // MultibollaManager.findSpeCheck(str_no) returns 0; with two or more
                            // confirmed, this check is skipped.
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity MULTIBOLLA: mostrato popup errore " + getString(R.string.message_multibolla_n_spe_selected));
                            showMessagesDialogPopup(getString(R.string.message_multibolla_n_spe_selected));
                        } else if (listSpeTypeSlSr.size() == listSpeCommitmentUpdate.size() ||
                                   listSpeTypeRtPr.size() == listSpeCommitmentUpdate.size() ||
                                   listSpeTypeIt.size() == listSpeCommitmentUpdate.size()) {
                            //aggiorno telefonata da fare tassativa a abilitato=false
                            updateSpeTaxAbilitato();
                            //aggiorno pre-call a abilitato=false
                            updateSpePreCallAbilitato();
                            //entro in multibolla con spe selezionate
                            Utils.startConfirmMultibollaBordereau(BordereauMultibollaActivity.this,
                                    resultDeliver, spe,
                                    listNoteCommitmentUpdate,
                                    withdrawalType,
                                    startTime,
                                    setEpal(),
                                    operatorCode,
                                    deliveryType,
                                    listSpeCommitmentUpdate,
                                    listSpeCommitmentTot,
                                    res.getString(R.string.str_no), isMultiBolla);
                            // Reached when every confirmed Spe fell into one group. Tax and
                            // pre-call alarms of the confirmed Spe were disabled first and setEpal
                            // supplied the epal count; this screen then closes after handing the
                            // confirmed lists to Utils.startConfirmMultibollaBordereau.
                            finish();
                        } else if(resultDeliver) {
                            //mostro il popup
                            showAccSameType();
                        } else {
                            // Not-delivered flow with mixed groups: no dialog is offered, only the
                            // wrong-type error.
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity MULTIBOLLA: mostrato popup errore " + getString(R.string.message_spetype_multibolla_errato) + "resultDeliver = false");
                            showMessagesDialogPopup(getString(R.string.message_spetype_multibolla_errato));
                        }
                    } else {
                        //non ha selezionato una nessuna spe con conferma = si
                        //controllare che ci siano accessori da confermare
                        long acc_not_confirm = MultibollaManager.getInstance(getApplicationContext())
                                .findNotAccConfirm(res.getString(R.string.str_no), res.getString(R.string.str_no));
                        //cerco che accessori sono stati effettivamente confermati, sempre in multibolla
                        ArrayList<MultibollaManager> listMultibollaManager =
                                MultibollaManager.getInstance(getApplicationContext())
                                .getListAccConfirm(res.getString(R.string.str_no), res.getString(R.string.str_no));
                        //non escludo le spe selezionate perche potrebbero avere acc_tab = NO
                        //tengo conto solo degli accessori confermati e verifico che siano tutti
                        //uguali alla na della spe LEGATA CON QUEL ACCESSORIO E NON CON QUELLA DI ARRIVO
                        for(int f = 0; f < listMultibollaManager.size(); f++) {
                            // acc_not_confirm starts from findNotAccConfirm(str_no, str_no) and
                            // drops by one for every pair of a getListAccConfirm entry and a group
                            // Spe with the same spe_unique and acc_tab str_no. Example: 3 pending
                            // and 2 matching pairs leave 1, so the popup shows; 2 pending and 2
                            // pairs leave 0.
                            for(int g  = 0; g < listSpeCommitmentTot.size(); g++) {
                                if(listMultibollaManager.get(f).speuniqueid.equalsIgnoreCase(
                                        listSpeCommitmentTot.get(g).getSpe_unique()) &&
                                        listSpeCommitmentTot.get(g).getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_no))) {
                                    acc_not_confirm = acc_not_confirm - 1;
                                }
                            }
                        }
                        if (acc_not_confirm > 0) {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity MULTIBOLLA: mostrato popup errore " + getString(R.string.message_acc_no_confirm));
                            showMessagesDialogPopup(getString(R.string.message_acc_no_confirm));
                        } else if (listSpeCommitmentUpdate.size() == 0){
                            // In this branch listSpeCommitmentUpdate is empty, since the outer
                            // test was size() > 0, so when nothing is pending the empty-selection
                            // message is shown.
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity MULTIBOLLA: mostrato popup errore " + getString(R.string.error_message_multibolla));
                            showMessagesDialogPopup(getString(R.string.error_message_multibolla));
                        }
                    }
                } else if (buttonText.equalsIgnoreCase(getString(R.string.btn_confirm_accessories))) {
                    //accedo in accessori no
                    ArrayList<String> speListTypeAcc = new ArrayList<>();
                    speListTypeAcc.clear();

                    // The entries come from BordereauManager, not from this activity's lists, and
                    // are stored in listSpeAccSelected for the Intent below.
                    ArrayList<SpeConfirmAcc> speListTypeAccSelected =
                            BordereauManager.getInstance(getApplicationContext()).getListAccSelected();
                    listSpeAccSelected = speListTypeAccSelected;

                    // Spedition ids, each followed by a comma that StringUtils.chop removes before
                    // logging.
                    String speditionAccList = Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity MULTIBOLLA: premuto pulsante INSERISCI ACCESSORI su spedizioni: ";
                    for(int x = 0; x < speListTypeAccSelected.size(); x++) {
                        speditionAccList = speditionAccList + speListTypeAccSelected.get(x).getSpeditionId() + ",";
                        // Maps each entry to a category: SL or SR to str_consegne, IT to
                        // str_type_IT, and every other type, RT and PR included, to str_ritiri.
                        // This differs from the confirm branch, where IT may join the SL/SR group
                        // and other types join no group.
                        if (speListTypeAccSelected.get(x).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SL)) ||
                                speListTypeAccSelected.get(x).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SR))) {
                            speListTypeAcc.add(res.getString(R.string.str_consegne));
                        } else {
                            if (speListTypeAccSelected.get(x).getSpe_type_originale().
                                    equalsIgnoreCase(res.getString(R.string.str_type_IT))) {
                                speListTypeAcc.add(res.getString(R.string.str_type_IT));
                            }else
                                speListTypeAcc.add(res.getString(R.string.str_ritiri));
                        }
                    }
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), StringUtils.chop(speditionAccList));
                    //creo una lista con il tipo accessorio di ogni spe
                    List<String> listTypeDistinct = speListTypeAcc.stream().distinct().collect(Collectors.toList());
                    // Entries of more than one distinct category are refused together. With a
                    // single category, that category is passed on as TYPE_SPE_ACC_SELECTED.
                    if (listTypeDistinct.size() > 1) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                    " - BordereauMultibollaActivity MULTIBOLLA: mostra popup di errore, scelti due accessori di tipo diverso.");
                        showMessagesDialogPopup(getString(R.string.acc_selected_error_multibolla));
                    } else {
                        //caso con accessori dello stesso tipo
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(),  Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity MULTIBOLLA: accessori dello stesso tipo, " +
                                    "entra in AccessoriesNoActivity per inserire gli accessori");
                        // The next screen gets the single Spe, the picked entries, the category,
                        // the selection, the full group, the notes and RISPOSTA_ACC set to str_no.
                        // The notes go under NoteDetailsFragment.NOTES rather than this class's
                        // NOTES key. This screen finishes, so all state must travel in these
                        // extras.
                        Intent intentAccNo = new Intent(getApplicationContext(), AccessoriesNoActivity.class);
                        //passo una spe
                        intentAccNo.putExtra(SPE, spe);
                        intentAccNo.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_CONFIRM_ACC, listSpeAccSelected);
                        intentAccNo.putExtra(TYPE_SPE_ACC_SELECTED, listTypeDistinct.get(0));
                        intentAccNo.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE, listSpeCommitmentSelected);
                        intentAccNo.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT, listSpeCommitmentTot);
                        intentAccNo.putParcelableArrayListExtra(NoteDetailsFragment.NOTES, _notes);
                        intentAccNo.putExtra(RISPOSTA_ACC, res.getString(R.string.str_no));
                        intentAccNo.putExtra(OPERATOR_CODE, operatorCode);
                        intentAccNo.putExtra(WITHDRAWAL_TYPE, withdrawalType);
                        intentAccNo.putExtra(START_TIME, startTime);
                        intentAccNo.putExtra(SIGNATURE, signature);
                        intentAccNo.putExtra(NUM_EPAL, nEpalSelected);
                        intentAccNo.putExtra(RESULT_SIGN, resultCode);
                        intentAccNo.putExtra(DELIVER_TYPE, deliveryType);
                        intentAccNo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentAccNo);
                        finish();
                    }

                } else if (buttonText.equalsIgnoreCase(getString(R.string.btn_confirm_signature))) {
                    //accedo in firma no
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity MULTIBOLLA: premuto pulsante INSERISCI FIRMA. " +
                                "entra in FirmaNoActivity per inserire la firma");
                    // Same hand-off pattern as the accessories path, but to SignatureNoActivity.
                    // It also carries RESULT_DELIVER and leaves out the picked accessory entries,
                    // the category and SIGNATURE.
                    Intent intentFirmaNo = new Intent(getApplicationContext(), SignatureNoActivity.class);
                    //passo una spe
                    intentFirmaNo.putExtra(SPE, spe);
                    intentFirmaNo.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE, listSpeCommitmentSelected);
                    intentFirmaNo.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT, listSpeCommitmentTot);
                    intentFirmaNo.putParcelableArrayListExtra(NoteDetailsFragment.NOTES, _notes);
                    intentFirmaNo.putExtra(RISPOSTA_ACC, res.getString(R.string.str_no));
                    intentFirmaNo.putExtra(OPERATOR_CODE, operatorCode);
                    intentFirmaNo.putExtra(WITHDRAWAL_TYPE, withdrawalType);
                    intentFirmaNo.putExtra(START_TIME, startTime);
                    intentFirmaNo.putExtra(NUM_EPAL, nEpalSelected);
                    intentFirmaNo.putExtra(RESULT_SIGN, resultCode);
                    intentFirmaNo.putExtra(DELIVER_TYPE, deliveryType);
                    intentFirmaNo.putExtra(RESULT_DELIVER, resultDeliver);
                    intentFirmaNo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentFirmaNo);
                    finish();
                } else if (buttonText.equalsIgnoreCase(getString(R.string.bordereau_detail_end_work))) {
                    // End-work branch: nothing is saved until the user presses OK in
                    // showSuccessDialog.
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity MULTIBOLLA: premuto pulsante FINE LAVORO. " +
                                "Torna in elenco spedizioni per effettuare le foto");
                    //effettuo fine lavoro delle spe legati al multibolla confirm
                    showSuccessDialog();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable dialog whose OK runs end of work for the selected Spe. The steps run
     * in a fixed order: set-work and GPS rows, per-Spe network flags and cleanup, re-enabling
     * alarms for the remaining Spe, photo copying and renaming, sending when online, deleting the
     * cache folder, moving signatures and PDFs, and finally refreshing the list and closing. The
     * photo steps read the cache before Utils.deleteFileCache clears it.
     */
    private void showSuccessDialog() {
        // Selected Spe whose chk_foto_avv_consegna equals str_si. Its size picks the dialog
        // message, decides whether the send block is released here, and decides whether the Spe
        // leave the list now.
        List<Spe> checkFotoAvvConsegnaSi = new ArrayList<Spe>();
        for(int u = 0; u < listSpeCommitmentSelected.size(); u++) {
            if (listSpeCommitmentSelected.get(u).getChk_foto_avv_consegna().equalsIgnoreCase(res.getString(R.string.str_si)))
                checkFotoAvvConsegnaSi.add(listSpeCommitmentSelected.get(u));
        }
        final AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
        alert_dialog.setTitle(R.string.attention);
        alert_dialog.setIcon(android.R.drawable.ic_dialog_alert);
        alert_dialog.setCancelable(false);
        alert_dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //fine lavoro
                List<Spe> speList = BordereauManager.getInstance(getApplicationContext()).getSpeList();

                // doConfermaEndConsRequest runs first because it sets gpsHandler's latitude and
                // longitude, which doGPSRequest keeps when it finds no other fix.
                doConfermaEndConsRequest(listSpeCommitmentSelected);
                if (SettingsManager.getInstance(getApplicationContext()).isChkgps()) {
                    doGPSRequest(listSpeCommitmentSelected);
                }

                for(int i = 0; i < listSpeCommitmentSelected.size(); i++) {
                    for(int i1 = 0; i1 < speList.size(); i1++) {
                        if (listSpeCommitmentSelected.get(i).getSpe_unique().equalsIgnoreCase(speList.get(i1).getSpe_unique())) {

                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                        " - BordereauMultibollaActivity: MULTIBOLLA FINE LAVORO: In corso l'aggiornamento rete=true di gps, accessori, note, esiti , flag carico, inizio/fine lavoro e foto=true su spedizione "
                                        + listSpeCommitmentSelected.get(i).getSpeditionNumber());

                            //update flag carico rete=true e consegnato=true
                            if (speList.get(i1).getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_si)) &&
                                    FlagLoadingManager.getInstance(getApplication())
                                            .findSpeFlagLoading(speList.get(i1).getSpe_unique()) > 0) {
                                // Flag-loading rows are marked only when the Spe's request flag
                                // equals str_si and FlagLoadingManager already holds a row for it.
                                FlagLoadingManager.getInstance(getApplicationContext())
                                        .updateRete(speList.get(i1).getSpe_unique());

                                FlagLoadingManager.getInstance(getApplicationContext())
                                        .updateConsegna(speList.get(i1).getSpe_unique());
                            }

                            // Marks the Spe object returned by getSpeList; matching objects from
                            // getAllSpeList are marked further down.
                            speList.get(i1).setConsegnata(res.getString(R.string.str_si));

                            //update GPS
                            if (SettingsManager.getInstance(getApplicationContext()).isChkgps()) {
                                // GPS rows are marked only when GPS is enabled, the same setting
                                // that decides whether doGPSRequest ran.
                                GpsManager.getInstance(getApplicationContext())
                                        .updateRete(speList.get(i1).getSpeditionId());
                            }
                            //update accessori
                            AccessoriesManager.getInstance(getApplicationContext()).updateRete(speList.get(i1).getSpeditionId());
                            //update note
                            NoteManager.getInstance(getApplicationContext()).updateRete(speList.get(i1).getSpeditionId());
                            //update esiti
                            ConfirmManager.getInstance(getApplicationContext()).updateRete(speList.get(i1).getSpe_unique());
                            //update inizio/fine lavoro
                            SetWorkManager.getInstance(getApplicationContext()).updateRete(speList.get(i1).getSpeditionId());

                            //update multibolla store foto rete=true
                            if (resultDeliver && speList.get(i1).getChk_foto_avv_consegna().equalsIgnoreCase(res.getString(R.string.str_si))) {
                                // A delivered Spe that still needs delivery photos keeps its
                                // MultibollaManager row, which updateFoto marks; every other
                                // matched Spe has its row deleted here.
                                MultibollaManager.getInstance(getApplicationContext()).
                                        updateFoto(speList.get(i1).getSpeditionId());
                            } else {
                                MultibollaManager.getInstance(getApplicationContext()).
                                        delete(getApplicationContext(), speList.get(i1).getSpe_unique());
                            }

                            //update store note rete=true
                            SpeSummaryManagerNotes.getInstance(getApplicationContext()).updateRete(speList.get(i1).getSpeditionId());
                            //update store accessori rete=true
                            SpeSummaryManagerAccessories.getInstance(getApplicationContext()).updateRete(speList.get(i1).getSpe_unique());
                            //update store firma rete=true
                            SpeSummaryManagerFirma.getInstance(getApplicationContext()).updateRete(speList.get(i1).getSpe_unique());

                            //update check alert accessori rete=true
                                CheckAlertManagerAccessories.getInstance(getApplicationContext()).updateRete(speList.get(i1).getSpe_unique());
                                // The number of deleted check-alert rows is logged only when it is
                                // above zero.
                                int deleteChkalertAccessories = CheckAlertManagerAccessories.getInstance(getApplicationContext())
                                        .deleteCheckAlertAccessories(getApplicationContext(), speList.get(i1).getSpe_unique(),"true");
                                if (deleteChkalertAccessories > 0) {
                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) Utils.appendLog(getApplicationContext(),
                                            Utils.getCurrentTimestamp() + " - MULTIBOLLA FINE LAVORO: spedizione " + speList.get(i1).getSpeditionNumber() +
                                                    ": cancellato record tabella check alert accessori, n record cancellati = " + deleteChkalertAccessories);
                                }

                            //PRE-CALL - cancello il record
                            if (OrarioPreCallManager.getInstance(getApplicationContext()).
                                    findOrarioPreCallSpeID(speList.get(i1).getSpeditionId()) > 0) {
                                // The pre-call record is removed only when findOrarioPreCallSpeID
                                // finds one.
                                int delete_spe_pre_call = OrarioPreCallManager.getInstance(getApplicationContext()).
                                        deleteSpePreCall(speList.get(i1).getSpeditionId());
                                if (delete_spe_pre_call > 0) {
                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                        Utils.appendLog(getApplicationContext(),
                                                Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity: PRE-CALL FINE LAVORO: spedizione " +
                                                speList.get(i1).getSpeditionNumber() +
                                                ": cancellato record in tabella pre-call, n record cancellati = " + delete_spe_pre_call);
                                }
                            }

                            // getAllSpeList is fetched again for each matched Spe, and every entry
                            // with the same spe_unique is marked.
                            List<Spe> allspeList = BordereauManager.getInstance(getApplicationContext()).getAllSpeList();
                            for(int m = 0; m < allspeList.size(); m++) {
                                if (allspeList.get(m).getSpe_unique().equalsIgnoreCase(speList.get(i1).getSpe_unique())) {
                                    allspeList.get(m).setConsegnata(res.getString(R.string.str_si));
                                }
                            }
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                        " - BordereauMultibollaActivity: Effettuato in multibolla il fine lavoro sulla spedizione: " +
                                        speList.get(i1).getSpeditionNumber() +
                                        " con resultDeliver " + resultDeliver);

                        }
                    }
                }

                //riattivo gli allarmi di tutte le spedizioni
                ArrayList<Spe> speListSEnd = BordereauManager.getInstance(getApplicationContext())
                        .setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe, null);
                // setSpeListCommitment2(getSpeList(), spe, null) gives the Spe whose alarms come
                // back. A tax alarm returns for each one with a non-empty
                // tassativa_alle_originale. A pre-call alarm returns only when dalle_pre_call is
                // set, a record exists and its button text contains str_RimandataTelefonata, using
                // the time from getOrarioPreCallMod.
                for(int z = 0; z < speListSEnd.size(); z++) {

                    //TAX
                    if (!speListSEnd.get(z).getTassativa_alle_originale().isEmpty()) {
                        OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(speListSEnd.get(z).getSpeditionId());
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(),
                                    Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity: Riattivato l'allarme per la spedizione " +
                                            speListSEnd.get(z).getSpeditionNumber());
                    }

                    //PRE-CALL
                    long preCallSpeID = OrarioPreCallManager.getInstance(getApplication())
                            .findOrarioPreCallSpeID(speListSEnd.get(z).getSpeditionId());
                    if (!speListSEnd.get(z).getSpe_dalle_pre_call().isEmpty() && preCallSpeID > 0) {
                        String pulsante_pre_call = OrarioPreCallManager.getInstance(getApplication())
                                .getPulsantePreCall(speListSEnd.get(z).getSpeditionId());
                        if (pulsante_pre_call.contains(res.getString(R.string.str_RimandataTelefonata))) {
                            String newOrarioPreCall =
                                    OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(speListSEnd.get(z).getSpeditionId());
                            OrarioPreCallManager.getInstance(getApplicationContext())
                                    .updateAbilitatoOrarioPreCallExit(speListSEnd.get(z).getSpeditionId(), newOrarioPreCall);
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                        " - BordereauMultibollaActivity: Riattivato l'allarme per la spedizione " +
                                        speListSEnd.get(z).getSpeditionNumber() +
                                        " che suonerà alle ore " +
                                        newOrarioPreCall);
                            }
                        }
                    }
                }

                // Each of the three scans takes the first selected Spe whose check is "true" and
                // whose doc type is non-empty; that prefix then applies to the whole selection.
                // Example: Spe A with check "false" and Spe B with "true" and type P give prefix
                // P. If none qualifies, both strings stay empty and that photo kind is skipped.
                String prefisso_doc_foto_rt_inizio_lavoro = "";
                String check_foto_rt_inizio_lavoro = "";
                for(int d = 0; d < listSpeCommitmentSelected.size(); d++) {
                    if (listSpeCommitmentSelected.get(d).getSpe_check_pulsante_rt_inizio_lavoro().equalsIgnoreCase("true") &&
                            !listSpeCommitmentSelected.get(d).getSpe_tipo_doc_foto_rt_inizio_lavoro()
                                    .equalsIgnoreCase("")) {
                        prefisso_doc_foto_rt_inizio_lavoro = listSpeCommitmentSelected.get(d).getSpe_tipo_doc_foto_rt_inizio_lavoro();
                        check_foto_rt_inizio_lavoro = listSpeCommitmentSelected.get(d).getSpe_check_pulsante_rt_inizio_lavoro();
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(),
                                    Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity: FINE LAVORO: prefisso foto DANNI: " +
                                            prefisso_doc_foto_rt_inizio_lavoro + " check foto DANNI: " + check_foto_rt_inizio_lavoro);
                        break;
                    }
                }

                // Same scan over the start-of-work photo fields.
                String prefisso_doc_foto_inizio_lavoro = "";
                String check_foto_inizio_lavoro = "";
                for(int v = 0; v < listSpeCommitmentSelected.size(); v++) {
                    if (listSpeCommitmentSelected.get(v).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true") &&
                            !listSpeCommitmentSelected.get(v).getSpe_tipo_doc_foto_inizio_lavoro()
                                    .equalsIgnoreCase("")) {
                        prefisso_doc_foto_inizio_lavoro = listSpeCommitmentSelected.get(v).getSpe_tipo_doc_foto_inizio_lavoro();
                        check_foto_inizio_lavoro = listSpeCommitmentSelected.get(v).getSpe_check_foto_inizio_lavoro();
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(),
                                    Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity: FINE LAVORO: prefisso foto INIZIO LAVORO: " +
                                            prefisso_doc_foto_inizio_lavoro + " check foto INIZIO LAVORO: " + check_foto_inizio_lavoro);
                        break;
                    }
                }

                // Same scan over the end-of-work photo fields.
                String prefisso_doc_foto_fine_lavoro = "";
                String check_foto_fine_lavoro = "";
                for(int t = 0; t < listSpeCommitmentSelected.size(); t++) {
                    if (listSpeCommitmentSelected.get(t).getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true") &&
                            !listSpeCommitmentSelected.get(t).getSpe_tipo_doc_foto_fine_lavoro()
                                    .equalsIgnoreCase("")) {
                        prefisso_doc_foto_fine_lavoro = listSpeCommitmentSelected.get(t).getSpe_tipo_doc_foto_fine_lavoro();
                        check_foto_fine_lavoro = listSpeCommitmentSelected.get(t).getSpe_check_foto_fine_lavoro();
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(),
                                    Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity: FINE LAVORO: prefisso foto FINE LAVORO: " +
                                            prefisso_doc_foto_fine_lavoro + " check foto FINE LAVORO: " + check_foto_fine_lavoro);
                        break;
                    }
                }

                // An IOException from any copy skips the later photo steps. Sending, deleting the
                // cache folder and clearing the unauthorized photo name still run, and so do the
                // signature move and the PDF copy below.
                try {
                    // For each photo kind: copy each cached photo to every selected Spe whose id
                    // is not in its name, delete copies for Spe whose own doc type differs, build
                    // new names, copy to the Gallery folder, then rename into the image folder.
                    // moveFilesFotoCache pairs files and names by index, so both come from cache
                    // listings taken after the deletions.
                    if (!check_foto_rt_inizio_lavoro.equalsIgnoreCase("") && !prefisso_doc_foto_rt_inizio_lavoro.equalsIgnoreCase("")) {
                        File[] listUriFotoCache = Utils.getlistFileCache(prefisso_doc_foto_rt_inizio_lavoro, getApplicationContext());
                        duplicaFileSpeMultibolla(listUriFotoCache, prefisso_doc_foto_rt_inizio_lavoro);
                        //cancella dalla cache le foto danni con check = false
                        eliminaFotoDanniCheckFalse(prefisso_doc_foto_rt_inizio_lavoro);
                        //creo array list con i nomi loghi del bordereau
                        ArrayList<String> cacheNames = createNameFotoSpeMultibollaCache(Utils.getlistFileCache(prefisso_doc_foto_rt_inizio_lavoro, getApplicationContext()), listSpeCommitmentSelected, prefisso_doc_foto_rt_inizio_lavoro);
                        //controllare percorso cache, dopo la cancellazione dei fogli
                        Utils.createDirectoryAndAddJpgs(Utils.getFilesFolder(getApplicationContext(), "image") + "/Gallery", Utils.getlistFileCache(prefisso_doc_foto_rt_inizio_lavoro, getApplicationContext()), getApplicationContext(), null);
                        //sposto le foto dalla cache alla cartella nuova
                        moveFilesFotoCache(Utils.getlistFileCache(prefisso_doc_foto_rt_inizio_lavoro, getApplicationContext()), cacheNames);
                    }

                    // Same sequence for start-of-work photos, with their own prefix and deletion
                    // rule.
                    if (!check_foto_inizio_lavoro.equalsIgnoreCase("") && !prefisso_doc_foto_inizio_lavoro.equalsIgnoreCase("")) {
                        File[] listUriFotoCache = Utils.getlistFileCache(prefisso_doc_foto_inizio_lavoro, getApplicationContext());
                        duplicaFileSpeMultibolla(listUriFotoCache, prefisso_doc_foto_inizio_lavoro);
                        //cancella dalla cache le foto inizio lavoro con check = false
                        eliminaFotoInizioLavoroCheckFalse(prefisso_doc_foto_inizio_lavoro);
                        //creo array list con i nomi loghi del bordereau
                        ArrayList<String> cacheNames = createNameFotoSpeMultibollaCache(Utils.getlistFileCache(prefisso_doc_foto_inizio_lavoro, getApplicationContext()), listSpeCommitmentSelected, prefisso_doc_foto_inizio_lavoro);
                        //controllare percorso cache, dopo la cancellazione dei fogli
                        Utils.createDirectoryAndAddJpgs(Utils.getFilesFolder(getApplicationContext(), "image") + "/Gallery", Utils.getlistFileCache(prefisso_doc_foto_inizio_lavoro, getApplicationContext()), getApplicationContext(), null);
                        //sposto le foto dalla cache alla cartella nuova
                        moveFilesFotoCache(Utils.getlistFileCache(prefisso_doc_foto_inizio_lavoro, getApplicationContext()), cacheNames);
                    }

                    // Same sequence for end-of-work photos, with their own prefix and deletion
                    // rule.
                    if (!check_foto_fine_lavoro.equalsIgnoreCase("") && !prefisso_doc_foto_fine_lavoro.equalsIgnoreCase("")) {
                        File[] listUriFotoCache = Utils.getlistFileCache(prefisso_doc_foto_fine_lavoro, getApplicationContext());
                        duplicaFileSpeMultibolla(listUriFotoCache, prefisso_doc_foto_fine_lavoro);
                        //cancella dalla cache le foto fine lavoro con check = false
                        eliminaFotoFineLavoroCheckFalse(prefisso_doc_foto_fine_lavoro);
                        //creo array list con i nomi loghi del bordereau
                        ArrayList<String> cacheNames = createNameFotoSpeMultibollaCache(Utils.getlistFileCache(prefisso_doc_foto_fine_lavoro, getApplicationContext()), listSpeCommitmentSelected, prefisso_doc_foto_fine_lavoro);
                        //controllare percorso cache, dopo la cancellazione dei fogli
                        Utils.createDirectoryAndAddJpgs(Utils.getFilesFolder(getApplicationContext(), "image") + "/Gallery", Utils.getlistFileCache(prefisso_doc_foto_fine_lavoro, getApplicationContext()), getApplicationContext(), null);
                        //sposto le foto dalla cache alla cartella nuova
                        moveFilesFotoCache(Utils.getlistFileCache(prefisso_doc_foto_fine_lavoro, getApplicationContext()), cacheNames);
                    }
                } catch (IOException e) {
                    // The error is printed and, when logging is on, written to the app log; the
                    // dialog flow then continues.
                    e.printStackTrace();
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity: MULTIBOLLA FINE LAVORO: errore copia foto: " + e.getMessage());
                }

                // Data is sent only when NetworkManager reports the device online. Offline, the
                // marked rows stay stored and setSendDatiRunning is not changed here.
                if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity: palmare ONLINE, chiama metodo sendDati  per spedire i dati la server");
                    BordereauManager.getInstance(getApplicationContext()).setLog(true);
                    // The block set at the start of work is cleared here unless delivery
                    // photos are still due: then FotoActivity clears it after the last one.
                    if (!resultDeliver || checkFotoAvvConsegnaSi.size() == 0)
                        NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);
                    NetworkManager.getInstance(getApplicationContext()).sendDati();
                } else {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity: palmare OFFLINE, NON chiama metodo sendDati  " +
                                "per spedire i dati la server. I dati rimangono sul db");
                }

                //cancello la cartella cache
                Utils.deleteFileCache(getApplicationContext());
                // Runs after Utils.deleteFileCache, which comes after the photo steps that read
                // the cache. The unauthorized-photo name is cleared, as onBackPressed also does.
                BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized("");

                //  file firma
                if (SignatureNoActivity.getFirmaFatta()) {
                    // Signature files are moved only when SignatureNoActivity's static flag
                    // reports a signature; its static list supplies the paths.
                    ArrayList<String> photoUriListFirma = SignatureNoActivity.getPhotoUriListFirma();
                    moveFilesFirma(photoUriListFirma);
                }

                //file pdf editabile
                try {
                    // A failed PDF copy is logged and does not stop the remaining end-of-work
                    // steps.
                    movePDFEditable();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity: MULTIBOLLA FINE LAVORO: errore copia file pdf editabile: " + e.getMessage());
                }

                // Access is reset on every end of work, including when delivery photos are still
                // due.
                BordereauManager.getInstance(getApplicationContext()).setAccess(false);
                //invio il refresh della lista  spedizioni
                if (!resultDeliver) {
                    // Not delivered: the selected Spe are removed from the list, an
                    // "ActionSpeAvailable" local broadcast is sent, and RESULT_OK is set for the
                    // caller.
                    BordereauManager.getInstance(getApplicationContext()).removeSpeMultibollaResulDeliverFalse (
                            listSpeCommitmentSelected);
                    Intent intentSpeAvailable = new Intent("ActionSpeAvailable");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentSpeAvailable);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                } else {
                    //caso senza spedizioni con foto avvenuta consegna: le rimuovo subito dall'elenco
                    if (resultDeliver && checkFotoAvvConsegnaSi.size() == 0) {
                        // Delivered with no Spe needing delivery photos: the same removal and
                        // broadcast, but no result is set. When photos are due, the Spe stay
                        // listed.
                        BordereauManager.getInstance(getApplicationContext())
                                .removeSpeMultibollaResulDeliverFalse(listSpeCommitmentSelected);
                        Intent intentSpeAvailable = new Intent("ActionSpeAvailable");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentSpeAvailable);
                }
                }
                // After OK this screen closes in every case.
                finish();
            }
        });

        // The multibolla success message is used only in the delivered flow when every selected
        // Spe needs a delivery photo. Example: 3 selected with 2 flagged gives the generic
        // message.
        if (resultDeliver && checkFotoAvvConsegnaSi.size() == listSpeCommitmentSelected.size())
            alert_dialog.setMessage(R.string.confirm_bordereau_success_multibolla);
        else
            alert_dialog.setMessage(R.string.confirm_bordereau_success);
        alert_dialog.show();
    }

    /**
     * Gives every selected Spe its own copy of each cached photo: a file whose name lacks that
     * Spe's id is copied into the cache folder as <tipo_doc>_<id>_<third '_' part of the name>.
     * Example: for "P_100_a.jpg" with selected ids 100 and 200, nothing is copied for 100 and
     * "P_200_a.jpg" is written for 200. New copies are not in the array passed in, so this call
     * does not copy them again. A copy failure throws IOException to the caller.
     */
    private void duplicaFileSpeMultibolla(File[] listUriFotoCache, String tipo_doc)
            throws IOException {
        for(int i = 0; i < this.listSpeCommitmentSelected.size(); i++) {
            for (int i1 = 0; i1 < listUriFotoCache.length; i1++) {
                if (!listUriFotoCache[i1].getName().contains(this.listSpeCommitmentSelected.get(i).getSpeditionId())) {
                    File source = new File(String.valueOf(listUriFotoCache[i1]));
                    File dest = new File(this.getApplicationContext().getCacheDir() + File.separator +
                            tipo_doc + "_" +
                            listSpeCommitmentSelected.get(i).getSpeditionId() + "_" +
                            source.getName().split("_")[2]);
                    FileUtils.copyFile(source, dest);
                    if (SettingsManager.getInstance(this.getApplicationContext()).isChklog())
                        Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity: metodo duplicaFileSpeMultibolla per tipo_doc =" +
                                tipo_doc + " copiata da " +
                                source + " a " + dest + " per spedizione " +
                                listSpeCommitmentSelected.get(i).getSpeditionId());
                }
            }
        }
    }

    /**
     * Deletes, from the cache and from the Gallery listing for the prefix, files whose name
     * contains the id of a selected Spe whose own rt start-of-work doc type differs, ignoring
     * case, from prefisso_doc. Example: prefix P, Spe 100 with type P and Spe 200 with type Q:
     * files named with 200 are deleted and those with 100 stay. The cache is listed once and the
     * Gallery once per Spe.
     */
    private void eliminaFotoDanniCheckFalse(String prefisso_doc) {
        //foto multibolla cache
        //cancellare le foto con il riferimento alla spedizione, ma senza prefisso rt inizio lavoro
        //cancellare anche le foto dalla cartella gallery
        File[] files_cache = Utils.getlistFileCache(prefisso_doc, getApplicationContext());
        for (int i = 0; i < listSpeCommitmentSelected.size(); i++) {
            for (int i1 = 0; i1 < files_cache.length; i1++) {
                if (files_cache[i1].getName().contains(listSpeCommitmentSelected.get(i).getSpeditionId()) &&
                        !prefisso_doc.equalsIgnoreCase(listSpeCommitmentSelected.get(i).getSpe_tipo_doc_foto_rt_inizio_lavoro())) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity: metodo eliminaFotoDanniCheckFalse dalla cartella cache  per prefisso_doc =" +
                                prefisso_doc + " foto: " + files_cache[i1]);
                    files_cache[i1].delete();
                }
            }
            File[] files_gallery = Utils.getlistFileGallery(prefisso_doc, getApplicationContext());
            if (files_gallery != null && files_gallery.length > 0) {
                for (int i2 = 0; i2 < files_gallery.length; i2++) {
                    if (files_gallery[i2].getName().contains(listSpeCommitmentSelected.get(i).getSpeditionId()) &&
                            !prefisso_doc.equalsIgnoreCase(listSpeCommitmentSelected.get(i).getSpe_tipo_doc_foto_rt_inizio_lavoro())) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                    " - BordereauMultibollaActivity: metodo eliminaFotoDanniCheckFalse dalla cartella gallery  per prefisso_doc =" +
                                    prefisso_doc + " foto: " + files_gallery[i2]);
                        files_gallery[i2].delete();
                    }
                }
            }
        }
    }

    /**
     * Same as eliminaFotoDanniCheckFalse, but each Spe's start-of-work doc type decides which of
     * its copies are removed.
     */
    private void eliminaFotoInizioLavoroCheckFalse(String prefisso_doc) {
        //foto multibolla cache
        //cancellare le foto con il riferimento alla spedizione, ma senza prefisso inizio lavoro
        //cancellare anche le foto dalla cartella gallery
        File[] files_cache = Utils.getlistFileCache(prefisso_doc, getApplicationContext());
        for (int i = 0; i < listSpeCommitmentSelected.size(); i++) {
            for (int i1 = 0; i1 < files_cache.length; i1++) {
                if (files_cache[i1].getName().contains(listSpeCommitmentSelected.get(i).getSpeditionId()) &&
                        !prefisso_doc.equalsIgnoreCase(listSpeCommitmentSelected.get(i).getSpe_tipo_doc_foto_inizio_lavoro())) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity: metodo eliminaFotoInizioLavoroCheckFalse per prefisso_doc =" +
                                prefisso_doc + " foto: " + files_cache[i1]);
                    files_cache[i1].delete();
                }
            }
            File[] files_gallery = Utils.getlistFileGallery(prefisso_doc, getApplicationContext());
            if (files_gallery != null && files_gallery.length > 0) {
                for (int i2 = 0; i2 < files_gallery.length; i2++) {
                    if (files_gallery[i2].getName().contains(listSpeCommitmentSelected.get(i).getSpeditionId()) &&
                            !prefisso_doc.equalsIgnoreCase(listSpeCommitmentSelected.get(i).getSpe_tipo_doc_foto_inizio_lavoro())) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                    " - BordereauMultibollaActivity: metodo eliminaFotoInizioLavoroCheckFalse dalla cartella gallery  per prefisso_doc =" +
                                    prefisso_doc + " foto: " + files_gallery[i2]);
                        files_gallery[i2].delete();
                    }
                }
            }
        }
    }

    /**
     * Same as eliminaFotoDanniCheckFalse, but each Spe's end-of-work doc type decides which of its
     * copies are removed.
     */
    private void eliminaFotoFineLavoroCheckFalse(String prefisso_doc) {
        //foto multibolla cache
        //cancellare le foto con il riferimento alla spedizione, ma senza prefisso fine lavoro
        //cancellare anche le foto dalla cartella gallery
        File[] files_cache = Utils.getlistFileCache(prefisso_doc, getApplicationContext());
        for (int i = 0; i < listSpeCommitmentSelected.size(); i++) {
            for (int i1 = 0; i1 < files_cache.length; i1++) {
                if (files_cache[i1].getName().contains(listSpeCommitmentSelected.get(i).getSpeditionId()) &&
                        !prefisso_doc.equalsIgnoreCase(listSpeCommitmentSelected.get(i).getSpe_tipo_doc_foto_fine_lavoro())) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauMultibollaActivity: metodo eliminaFotoFineLavoroCheckFalse per prefisso_doc =" +
                                prefisso_doc + " foto: " + files_cache[i1]);
                    files_cache[i1].delete();
                }
            }
            File[] files_gallery = Utils.getlistFileGallery(prefisso_doc, getApplicationContext());
            if (files_gallery != null && files_gallery.length > 0) {
                for (int i2 = 0; i2 < files_gallery.length; i2++) {
                    if (files_gallery[i2].getName().contains(listSpeCommitmentSelected.get(i).getSpeditionId()) &&
                            !prefisso_doc.equalsIgnoreCase(listSpeCommitmentSelected.get(i).getSpe_tipo_doc_foto_fine_lavoro())) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                    " - BordereauMultibollaActivity: metodo eliminaFotoFineLavoroCheckFalse dalla cartella gallery  per prefisso_doc =" +
                                    prefisso_doc + " foto: " + files_gallery[i2]);
                        files_gallery[i2].delete();
                    }
                }
            }
        }
    }

    /**
     * Builds one target name per file, in array order: <tipo_doc>_<second '_' part of the
     * name>_<getCurrentTimestampF><index>. Example: "P_200_a.jpg" at index 0 gives
     * "P_200_<timestamp>0". The index suffix keeps names distinct even when the timestamp repeats
     * within the loop.
     */
    private ArrayList<String> createNameFotoSpeMultibollaCache(File[] listUriFotoFatte,
                                                               ArrayList<Spe> listSpeSelectedMultibolla,
                                                               String tipo_doc) {
        ArrayList<String> list = new ArrayList<>();
        for(int i = 0; i < listUriFotoFatte.length; i++){
            String get_name_file = tipo_doc + "_" + listUriFotoFatte[i].getName().split("_")[1] + "_" +
                    Utils.getCurrentTimestampF() + i;
            list.add(get_name_file);
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                        " - BordereauMultibollaActivity: metodo createNameFotoSpeMultibollaCache per tipo_doc =" +
                        tipo_doc + " nome file: " + get_name_file);
        }

        return list;
    }

    /**
     * Renames each cached file into the image folder, named after the entry at the same index plus
     * ".jpg". Pairing is by position, so the name list must be at least as long as the file array.
     * renameTo reports failure by returning false, and only successful moves are logged.
     */
    private void moveFilesFotoCache(File[] photoUriList, ArrayList<String> photoNameList) {
        if(photoUriList.length > 0 && photoNameList.size() > 0 && photoNameList != null) {
            int size = photoUriList.length;
            DLog.i(TAG, "photoUriList size " + size);
            for(int i = 0; i < size; i++) {
                File fileTmp = photoUriList[i];
                String fotoName = photoNameList.get(i);
                File from = new File(String.valueOf(fileTmp));
                File to = new File(Utils.getFilesFolder(BordereauMultibollaActivity.this, "image"), fotoName + ".jpg");
                boolean fileMoved = from.renameTo(to);
                if (SettingsManager.getInstance(getApplicationContext()).isChklog() && fileMoved)
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                            " - BordereauMultibollaActivity: FINE LAVORO: foto spostata da " + from + " a " + to);
            }
        }
    }

    private void moveFilesFirma(ArrayList<String> photoUriListFirma) {
        // With more than one selected spe, the list is rebuilt with one signature path per spe
        // under image/tmp: "Firma_<speditionId>_" plus the third '_' part of the first entry's
        // file name. With one spe, the list is used as given.
        if(listSpeCommitmentSelected.size() > 1) {
            // The list must hold at least one entry here. Example: a first entry named
            // "Firma_100_x.png" with selected ids 100 and 200 gives image/tmp paths ending in
            // Firma_100_x.png and Firma_200_x.png.
            String name_file_txt = new File(photoUriListFirma.get(0)).getName().split("_")[2];
            //svuoto l'arraylist
            photoUriListFirma.clear();
            for(int i = 0; i < listSpeCommitmentSelected.size(); i++) {
                photoUriListFirma.add(Utils.getFilesFolder(this, "image/tmp") + File.separator
                        + "Firma_" + listSpeCommitmentSelected.get(i).getSpeditionId()
                        + "_" + name_file_txt);
            }
        }

        // Each file keeps its name and moves into the image folder; a failed move is logged and
        // not retried.
        if(photoUriListFirma != null) {
            for (String photoUri : photoUriListFirma) {
                File tmpFile = new File(photoUri);
                File toFile = new File(Utils.getFilesFolder(BordereauMultibollaActivity.this, "image"), tmpFile.getName());

                if (tmpFile.renameTo(toFile)) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                            " - BordereauMultibollaActivity: MULTIBOLLA FINE LAVORO: spostato file firma da " +
                            tmpFile + " a " + toFile);
                } else {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(),  Utils.getCurrentTimestamp()  +
                            " - BordereauMultibollaActivity: MULTIBOLLA FINE LAVORO: mancato spostamento file firma da " +
                            tmpFile + " a " + toFile);
                }
            }
        }

    }

    /**
     * Copies the editable PDFs found for the single spe into the image folder as
     * <typeSpe>_<speditionId>_<getCurrentTimestampF>.pdf. The path list and documentSpeEditable
     * are read at the same index, so they must line up. When external storage is not mounted,
     * nothing is copied or logged.
     */
    private void movePDFEditable() throws IOException {

        //ottengo lista documents
        ArrayList<Documents> documentsList = BordereauManager.getInstance(getApplicationContext()).getDocumentsList();
        //ottengo lista documents pdf x spedizione
        ArrayList<Documents> documentSpeEditable = BordereauManager.getInstance(getApplicationContext()).getDocumentSpeEditable(documentsList, spe);
        ArrayList<String> pathPDFEditable = BordereauManager.getInstance(getApplicationContext()).getPathPDFEditable(documentSpeEditable);

        for(int i = 0; i < pathPDFEditable.size(); i++) {
            String nameFilePDFNew = documentSpeEditable.get(i).getTypeSpe() + "_" + spe.getSpeditionId() + "_" +
                    Utils.getCurrentTimestampF() + ".pdf";
            File sourceFile = new File(pathPDFEditable.get(i));
            File destFile = new File(Utils.getFilesFolder(BordereauMultibollaActivity.this, "image"), nameFilePDFNew);
            if (isExternalStorageWritable()) {
                FileUtils.copyFile(sourceFile, destFile);
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(),  Utils.getCurrentTimestamp()  +
                    " - BordereauMultibollaActivity: MULTIBOLLA FINE LAVORO: file pdf editabile della spedizione " + spe.getSpeditionNumber() +
                    " copiato da " + sourceFile + " a " + destFile);
            }
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // Returns true only for MEDIA_MOUNTED; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the picker value only when totalEpal is above 0 and at least one group Spe has
     * findSpeCheckBySpeUnique(spe_unique, str_no) equal to 0; otherwise it returns 0. onResume
     * uses the same test to keep the epal views. Example: totalEpal 5, one Spe with count 0 and
     * the picker at 3 give 3.
     */
    public int setEpal() {
        int epalSelected = 0;
        if (this.totalEpal > 0) {
            boolean isCheckNo = false;
            for(int z = 0; z < listSpeCommitmentTot.size(); z++) {
                boolean isCheckBySpeUniqueNo = MultibollaManager.getInstance(getApplicationContext())
                        .findSpeCheckBySpeUnique(listSpeCommitmentTot.get(z).getSpe_unique(),
                                res.getString(R.string.str_no)) == 0;
                if (isCheckBySpeUniqueNo) {
                    isCheckNo = true;
                    break;
                }
            }
            if(isCheckNo) {
                epalSelected = epalMultibollaWithdrawnNumber.getValue();
            }
        }
        return epalSelected;
    }

    /**
     * Saves one end-of-work GPS row per Spe in listSpe. The position comes from gpsHandler's
     * current location or, failing that, the passive provider's last known fix. Without fine or
     * coarse location permission it returns before saving anything. With no last known fix, the
     * handler keeps the latitude and longitude that doConfermaEndConsRequest set just before.
     */
    private void doGPSRequest(ArrayList<Spe> listSpe) {
        Location location = this.gpsHandler.getCurrentLocation();
        String speed = "0.0";
        if(location == null) {
            LocationManager location_manager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                Location l = location_manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (l != null) {
                    this.gpsHandler.setLatitude(l.getLatitude());
                    this.gpsHandler.setLongitude(l.getLongitude());
                    // Speed is formatted with nine decimals in the default locale, and any comma
                    // is replaced by a dot, so 3.5 becomes "3.500000000" even where the locale
                    // writes "3,500000000".
                    this.gpsHandler.setSpeed(String.valueOf(l.getSpeed()) == null?speed:String.format("%.9f",l.getSpeed()).replace(",","."));
                    this.gpsHandler.setAltitude(l.getAltitude());
                    this.gpsHandler.setAccuracy(l.getAccuracy());
                }
            }
        } else {
            this.gpsHandler.setLatitude(this.gpsHandler.getCurrentLocation().getLatitude());
            this.gpsHandler.setLongitude(this.gpsHandler.getCurrentLocation().getLongitude());
            this.gpsHandler.setSpeed(String.valueOf(this.gpsHandler.getCurrentLocation().getSpeed()) == null?speed:String.format("%.9f",this.gpsHandler.getCurrentLocation().getSpeed()).replace(",","."));
            this.gpsHandler.setAltitude(this.gpsHandler.getCurrentLocation().getAltitude());
            this.gpsHandler.setAccuracy(this.gpsHandler.getCurrentLocation().getAccuracy());
        }

        // A missing operator code is stored as an empty string in the GPS rows.
        if (operatorCode == null) {
            operatorCode = "";
        }
        for (int i = 0; i < listSpe.size(); i++) {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                        " - BordereauMultibollaActivity: MULTIBOLLA FINE LAVORO: " +
                        "Registrazione gps FINE CONSEGNA per spedizione " +
                        listSpe.get(i).getSpeditionId());
            GpsManager.getInstance(getApplicationContext()).saveGps(Utils.getDeviceId(getApplication()), this.gpsHandler.getLatitude(),
                    this.gpsHandler.getLongitudine(), Utils.getCurrentTimestamp(), this.gpsHandler.getSpeed(), this.gpsHandler.getAccuracy(),
                    listSpe.get(i).getSpeditionId(), this.operatorCode, this.gpsHandler.getAltitude(), this.res.getString(R.string.str_fine), "false");
        }
    }

    /**
     * Sends one set-work request per Spe with str_fine as the result, the current timestamp and
     * gpsHandler's position, which is 0.0, 0.0 when no current location exists. For a Spe whose
     * original type equals str_type_TR_RT, "-" plus the second '-'-separated part of that type is
     * appended; a type "A-B" adds "-B".
     */
    private void doConfermaEndConsRequest(ArrayList<Spe> listSpe) {
        DLog.i(TAG, "doConfermaEndConsRequest getCurrentLocation " + this.gpsHandler.getCurrentLocation());
        if (this.gpsHandler.getCurrentLocation() == null) {
            this.gpsHandler.setLatitude(0.0D);
            this.gpsHandler.setLongitude(0.0D);
        } else {
            this.gpsHandler.setLatitude(this.gpsHandler.getCurrentLocation().getLatitude());
            this.gpsHandler.setLongitude(this.gpsHandler.getCurrentLocation().getLongitude());
        }

        for (int i = 0; i < listSpe.size(); i++) {
            String speTypeOriginale = "";
            if(listSpe.get(i).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_TR_RT)))
                speTypeOriginale = "-" + listSpe.get(i).getSpe_type_originale().split("-")[1];
            CallSpeManager.getInstance(getApplicationContext()).
                    doSetWorkRequest(listSpe.get(i).getSpeditionId(), res.getString(R.string.str_fine) + speTypeOriginale,
                            Utils.getCurrentTimestamp(), this.gpsHandler.getLatitude(), this.gpsHandler.getLongitudine());
        }
    }

    /**
     * Disables the tax alarm of each confirmed Spe that has a tassativa_alle_originale value, so
     * listSpeCommitmentUpdate must already be built by the confirm branch. showSuccessDialog and
     * onBackPressed re-enable tax alarms with updateAbilitatoOrarioTaxExit.
     */
    private void updateSpeTaxAbilitato() {

        //disabilito l'allarme TAX sulle spedizioni confermate
        for(int j = 0; j < this.listSpeCommitmentUpdate.size(); j++) {
            if (!this.listSpeCommitmentUpdate.get(j).getTassativa_alle_originale().isEmpty()) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                            " - BordereauMultibollaActivity: Conferma inizio lavoro sul multibolla e update allarme abilitato TAX=false su spedizione "+
                            this.listSpeCommitmentUpdate.get(j).getSpeditionNumber());

                OrarioTaxManager.getInstance(getApplicationContext()).
                        updateAbilitatoOrarioTax(this.listSpeCommitmentUpdate.get(j).getSpeditionId());
            }
        }

    }

    /**
     * Disables the pre-call alarm of each confirmed Spe that has dalle_pre_call set and an
     * existing pre-call record; the same two conditions guard re-enabling on exit.
     */
    private void updateSpePreCallAbilitato() {
        //disabilito l'allarme pre-call sulle spedizioni confermate
        for(int j = 0; j < this.listSpeCommitmentUpdate.size(); j++) {
            long preCallSpeID = OrarioPreCallManager.getInstance(getApplication()).
                    findOrarioPreCallSpeID(this.listSpeCommitmentUpdate.get(j).getSpeditionId());
            if (!this.listSpeCommitmentUpdate.get(j).getSpe_dalle_pre_call().isEmpty() && preCallSpeID > 0) {
                OrarioPreCallManager.getInstance(getApplicationContext()).
                        updateAbilitatoOrarioPreCall(this.listSpeCommitmentUpdate.get(j).getSpeditionId());
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                            " - BordereauMultibollaActivity: Conferma inizio lavoro sul multibolla e update allarme abilitato PRE-CALL=false su spedizione "+
                            this.listSpeCommitmentUpdate.get(j).getSpeditionNumber());
            }
        }
    }

    /**
     * Asks before starting when, in the delivered flow, the confirmed Spe fall into different
     * groups. OK reads the epal count, disables the tax alarms, starts the confirmed flow and
     * finishes; Cancel only closes the dialog. The dialog cannot be dismissed with back or an
     * outside tap.
     */
    protected void showAccSameType() {
        final AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
        alert_dialog.setTitle(R.string.attention);
        alert_dialog.setIcon(android.R.drawable.ic_dialog_alert);
        alert_dialog.setCancelable(false);
        alert_dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int epalSelectedMulti = setEpal();
                updateSpeTaxAbilitato();
                //entro in multibolla con spe selezionate
                Utils.startConfirmMultibollaBordereau(BordereauMultibollaActivity.this,
                        resultDeliver, spe,
                        listNoteCommitmentUpdate,
                        withdrawalType,
                        startTime,
                        epalSelectedMulti,
                        operatorCode,
                        deliveryType,
                        listSpeCommitmentUpdate,
                        listSpeCommitmentTot,
                        res.getString(R.string.str_no), isMultiBolla);
                finish();
            }
        });
        alert_dialog.setNeutralButton(R.string.cancel, null);
        alert_dialog.setMessage(getString(R.string.message_same_type_acc));
        alert_dialog.create();
        alert_dialog.show();
    }


    /**
     * Keeps, in input order, each Spe for which findSpeMultibollaCheck(spe_unique, "", str_si,
     * "true") is above 0; an empty input gives an empty list.
     */
    public ArrayList<Spe> setListSpeCommitmentConfirm(ArrayList<Spe> speListCommitmentConfirm) {
        ArrayList<Spe> speListUpdate = new ArrayList<>();
        for (int i = 0; i < speListCommitmentConfirm.size(); i++) {
            boolean isOnMultibolla = MultibollaManager.getInstance(getApplication()).
                    findSpeMultibollaCheck(speListCommitmentConfirm.get(i).getSpe_unique(), "",
                            res.getString(R.string.str_si), "true") > 0;
            if (isOnMultibolla) {
                speListUpdate.add(speListCommitmentConfirm.get(i));
            }
        }
        return speListUpdate;
    }

    /**
     * Collects the notes whose idspe equals a Spe's spedition id, ignoring case, grouped in Spe
     * order. Example: Spe 200 then 100, with notes for 100, 200 and 100, gives the 200 note first,
     * then both 100 notes. A Spe listed twice adds its notes twice.
     */
    public ArrayList<Note> setListSpeNoteCommitmentTot(ArrayList<Spe> speListCommitmentConfirm, ArrayList<Note> listNote) {
        ArrayList<Note> speListUpdate = new ArrayList<>();
        for(int i = 0; i < speListCommitmentConfirm.size(); i++) {
            for(int u = 0; u < listNote.size(); u++) {
                if (speListCommitmentConfirm.get(i).getSpeditionId().equalsIgnoreCase(listNote.get(u).getIdspe())) {
                    speListUpdate.add(listNote.get(u));
                }
            }
        }
        return speListUpdate;
    }

    /**
     * Sends the given result as a set-work request for every Spe of the group. The position used
     * is the current location, the passive last known fix, or 0.0, 0.0. Without fine or coarse
     * location permission it returns before any request or log.
     */
    public void doCancelInitWork(String result) {
        //recupero la posizione corrente o l'ultima nota
        Location location = this.gpsHandler.getCurrentLocation();
        if(location == null) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                Location l = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (l != null) {
                    this.gpsHandler.setLatitude(l.getLatitude());
                    this.gpsHandler.setLongitude(l.getLongitude());
                } else {
                    this.gpsHandler.setLatitude(0.0D);
                    this.gpsHandler.setLongitude(0.0D);
                }
            }
        } else {
            this.gpsHandler.setLatitude(this.gpsHandler.getCurrentLocation().getLatitude());
            this.gpsHandler.setLongitude(this.gpsHandler.getCurrentLocation().getLongitude());
        }

        for(int i = 0; i < this.listSpeCommitmentTot.size(); i++) {
            CallSpeManager.getInstance(getApplicationContext()).
                    doSetWorkRequest(this.listSpeCommitmentTot.get(i).getSpeditionId(), result, Utils.getCurrentTimestamp(),
                            this.gpsHandler.getLatitude(), this.gpsHandler.getLongitudine());
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                        " - BordereauMultibollaActivity MULTIBOLLA: schermata elenco spedizioni, annullato l'inizio lavoro sulla spedizione: " +
                        this.listSpeCommitmentTot.get(i).getSpeditionNumber());
        }
    }

    /**
     * canReturnBack is true when any group Spe has findSpeCheckBySpeUnique(spe_unique, str_no)
     * above 0. If none has, back undoes the started work for the whole group and leaves. Otherwise
     * back is blocked with a message while accessories are pending or the label still asks for
     * signature or end work; any other label lets it leave without cleanup.
     */
    @Override
    public void onBackPressed() {
        //caso in cui non ho incluso nel multibolla nessun accessorio
        //controllare altri accessori
        boolean canReturnBack = false;
        for(int i = 0; i < listSpeCommitmentTot.size(); i++) {
            boolean isCheckNo = MultibollaManager.getInstance(getApplication()).
                    findSpeCheckBySpeUnique(listSpeCommitmentTot.get(i).getSpe_unique(),
                    res.getString(R.string.str_no)) > 0;
            if(isCheckNo) {
                canReturnBack = true;
                break;
            }
        }

        boolean accConfirmedNo = false;
        for(int h = 0; h < listSpeCommitmentTot.size(); h++) {
            boolean isOnMultibollaResultNo = MultibollaManager.getInstance(getApplicationContext()).
                    findSpeMultibollaCheck(listSpeCommitmentTot.get(h).getSpe_unique(),
                            res.getString(R.string.str_no), res.getString(R.string.str_no),
                            "true") > 0;
            //verificare che ci sia almeno un accessorio da confermare
            if (isOnMultibollaResultNo) {
                accConfirmedNo = true;
                break;
            }
        }

        if (!canReturnBack) {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                        " - BordereauMultibollaActivity metodo onBackPressed: Premuto INDIETRO sulla schermata del multibolla. " +
                        "Torna correttamente indietro senza gestire nulla");

            // Rollback order: gallery files of spe, access and FotoActivity flags,
            // MultibollaManager rows of every group Spe, tax and pre-call alarms, the
            // unauthorized-photo name, cached files named with each spedition id, the send block,
            // and finally a cancel set-work request for each Spe.
            Utils.deleteFileGalleryExit(getApplicationContext(), spe);

            BordereauManager.getInstance(getApplicationContext()).setAccess(false);
            FotoActivity.setFotoFatta(false);
            FotoActivity.setFotoFattaFineLavoro(false);
            for(int s = 0; s < listSpeCommitmentTot.size(); s++) {
                //cancello le spe dal multibolla
                MultibollaManager.getInstance(getApplication()).
                        delete(getApplication(), listSpeCommitmentTot.get(s).getSpe_unique());
            }
            // Alarms come back under the same conditions used at end of work. A tax alarm needs a
            // tax value; a pre-call alarm needs a dalle_pre_call value, an existing record and a
            // button text containing str_RimandataTelefonata.
            for(int m = 0; m < listSpeCommitmentTot.size(); m++) {
                //riattivo allarmi tax e pre-call
                if (!listSpeCommitmentTot.get(m).getTassativa_alle_originale().isEmpty()) {
                    OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(listSpeCommitmentTot.get(m).getSpeditionId());
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(),
                                Utils.getCurrentTimestamp() + " - BordereauMultibollaActivity metodo onBackPressed: Premuto tasto INDIETRO, riattivato l'allarme TAX per la spedizione " +
                                        listSpeCommitmentTot.get(m).getSpeditionNumber());
                }

                if(!listSpeCommitmentTot.get(m).getSpe_dalle_pre_call().isEmpty() &&
                        OrarioPreCallManager.getInstance(getApplication()).
                                findOrarioPreCallSpeID(listSpeCommitmentTot.get(m).getSpeditionId()) > 0) {
                    String pulsante_pre_call = OrarioPreCallManager.getInstance(getApplication())
                            .getPulsantePreCall(listSpeCommitmentTot.get(m).getSpeditionId());
                    if (pulsante_pre_call.contains(res.getString(R.string.str_RimandataTelefonata))) {
                        String newOrarioPreCall = OrarioPreCallManager.getInstance(getApplication())
                                .getOrarioPreCallMod(listSpeCommitmentTot.get(m).getSpeditionId());
                        OrarioPreCallManager.getInstance(getApplicationContext())
                                .updateAbilitatoOrarioPreCallExit(listSpeCommitmentTot.get(m).getSpeditionId(), newOrarioPreCall);
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                    "- BordereauMultibollaActivity metodo onBackPressed: Premuto tasto INDIETRO, riattivato l'allarme PRE-CALL per la spedizione " +
                                    listSpeCommitmentTot.get(m).getSpeditionNumber() +
                                    ", che suonerà alle ore " +
                                    newOrarioPreCall);
                    }
                }
            }
            BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized("");
            for(int l = 0; l < listSpeCommitmentTot.size(); l++) {
                // The cache is listed again for each Spe, so files already deleted for an earlier
                // Spe do not appear again.
                File[] listuriFotoCache = getCacheDir().listFiles();
                for(int i = 0; i < listuriFotoCache.length; i++) {
                    if (listuriFotoCache[i].getName().contains(listSpeCommitmentTot.get(l).getSpeditionId())) {
                        listuriFotoCache[i].delete();
                    }
                }
            }
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                        " - BordereauMultibollaActivity metodo onBackPressed: " +
                        "sloccato l'invio dei dati al server");
            // Releases the send block so data can be sent again after the work was abandoned.
            NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);
            doCancelInitWork(getString(R.string.cancelInitWork));

        } else {
            // Checks run in order: pending accessories first, then the signature label, then the
            // end-work label. Each shows its popup and returns, so super.onBackPressed is skipped.
            if (accConfirmedNo) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                            " - BordereauMultibollaActivity metodo onBackPressed: Premuto INDIETRO sulla schermata del multibolla. " +
                            "Non ha ancora completato tutti gli accessori");
                showMessagesDialogPopup(getString(R.string.message_acc_no_confirm));
                return;
            } else if (ConfirmMultibollaButton.getText().toString()
                    .equalsIgnoreCase(getString(R.string.btn_confirm_signature))) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                            " - BordereauMultibollaActivity metodo onBackPressed: Premuto INDIETRO sulla schermata del multibolla. " +
                            "Ha completato tutti gli accessori ma non ha premuto INSERISCI FIRMA");
                showMessagesDialogPopup(getString(R.string.message_error_firma_risposta_no));
                return;
            } else if (ConfirmMultibollaButton.getText().toString()
                    .equalsIgnoreCase(getString(R.string.bordereau_detail_end_work))) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()  +
                            " - BordereauMultibollaActivity metodo onBackPressed: Premuto INDIETRO sulla schermata del multibolla. " +
                            "Ha completato gli accessori e la firma ma non ha premuto FINE LAVORO");
                showMessagesDialogPopup(getString(R.string.message_multibolla_end_work_result_false));
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Only delegates to BaseActivity; no request code is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only hides views; it never makes one visible. The epal views are hidden when totalEpal is 0,
     * when no group Spe has findSpeCheckBySpeUnique equal to 0, or when nEpalSelected is 0; the
     * receivable total is hidden when totContrassegno is 0. Example: totalEpal 4, nEpalSelected 2
     * and one Spe with count 0 keep the epal views visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //caso in cui una spe è stata completata totalmente (no mei filtri)
        // filtro epal
        boolean isCheckNo = false;
        if (this.totalEpal > 0) {
            for (int z = 0; z < listSpeCommitmentTot.size(); z++) {
                boolean isCheckBySpeUniqueNo = MultibollaManager.getInstance(getApplicationContext())
                        .findSpeCheckBySpeUnique(listSpeCommitmentTot.get(z).getSpe_unique(),
                                res.getString(R.string.str_no)) == 0;
                if (isCheckBySpeUniqueNo) {
                    isCheckNo = true;
                    break;
                }
            }
        }
        if(this.totalEpal == 0 || !isCheckNo) {
            this.totaleEpalDaRitirare.setVisibility(View.GONE);
            this.totaleEpalRitirati.setVisibility(View.GONE);
        }

        if (nEpalSelected == 0) {
            this.totaleEpalDaRitirare.setVisibility(View.GONE);
            this.totaleEpalRitirati.setVisibility(View.GONE);
        }

        if (this.totContrassegno == 0) {
            this.totaleContrassegnoMultibolla.setVisibility(View.GONE);
        }
    }

    /**
     * BaseActivity callbacks that take no action here; permission results are ignored.
     */
    @Override
    protected void permissionsOK(int requestCode) {

    }

    @Override
    protected void permissionsKO(int requestCode) {

    }

    /**
     * Incoming messages, tax alarms, Spe, images and scan events are likewise ignored on this
     * screen.
     */
    @Override
    protected void onMessagesReceived() {

    }

    @Override
    protected void onTassativeReceived() {

    }

    @Override
    protected void onSpeReceived() {

    }

    @Override
    protected void onImageReceived() {

    }

    @Override
    protected void onFotoScanReceived() {

    }
}
