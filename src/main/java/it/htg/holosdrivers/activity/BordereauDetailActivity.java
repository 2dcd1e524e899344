/*
 * Shows one shipment (Spe), received through Intent extras, as a set of ActionBar tabs, and drives
 * its work cycle through two buttons: Btnsetwork confirms the start or the end of work, and
 * sendResult opens the result choice. Starting work goes through showDialogConfirmSetWork and
 * doConfermaInitConsRequest, which send set-work requests for the shipment or its multibolla group
 * and may chain photo prompts into FotoActivity. The result choice fans out through
 * showDialogCommitment, mostraColli, showResultCashDialog and checkEpal into the next screens.
 * State shared with the rest of the app lives in the BordereauManager singleton: its access flag
 * marks an open work session and its speNumber list holds the ticked shipment ids. onResume,
 * setVisibleBtnWorkResult and both back handlers read these to choose button states and to decide
 * whether leaving must first cancel the work through showDialogBackConfirmSetwork.
 */
package it.htg.holosdrivers.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.TabsAdapter;
import it.htg.holosdrivers.fragment.BordereauDetailsFragment;
import it.htg.holosdrivers.fragment.ContactDetailsFragment;
import it.htg.holosdrivers.fragment.DocDetailsFragment;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.fragment.SpeSummaryFotoFragment;
import it.htg.holosdrivers.fragment.SpeSummaryFragment;
import it.htg.holosdrivers.handler.GPSHandler;
import it.htg.holosdrivers.manager.AccessoriesManager;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.CallSpeManager;
import it.htg.holosdrivers.manager.CheckAlertManagerAccessories;
import it.htg.holosdrivers.manager.ConfirmBRDInitManager;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.DocLogManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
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
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Contacts;
import it.htg.holosdrivers.model.Documents;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.OrarioPreCall;
import it.htg.holosdrivers.model.OrarioTax;
import it.htg.holosdrivers.model.PhotoSummary;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Inherits the dialog field that every builder here assigns, the menu item fields shown in
 * onCreateOptionsMenu and the callbacks overridden near the end. It handles clicks on both work
 * buttons itself.
 */
public class BordereauDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = BordereauDetailActivity.class.getSimpleName();

    /**
     * Keys shared by the extras read in onCreate, the Bundle handed to every tab fragment and the
     * Intents started from here. SPE, TYPE_DOC and LIST_SPE_COMMITMENT_UPDATE also go to
     * FotoActivity, and LIST_SPE_COMMITMENT_TOT goes to BordereauMultibollaActivity.
     */
    public static final String SPE = "Spe";
    public static final String OPERATOR_CODE = "OperatorCode";
    public static final String TYPE_DOC = "TypeDoc";
    public static final String VERSIONP_CODE = "VersionP";
    public static final String MULTI_BOLLA_TYPE = "MultibollaType";
    public static final String LIST_SPE_COMMITMENT_UPDATE = "ListSpeCommitmentUpdate";
    public static final String LIST_SPE_COMMITMENT_TOT = "ListSpeCommitmentTot";
    public static final String INDEX_CODE = "indexCode";

    private ViewPager bordereauDetailsPager;
    private TabsAdapter mTabsAdapter;
    private Spe spe;
    private ArrayList<Contacts> contacts;
    private ArrayList<Documents> documents;
    private ArrayList<Note> notes;
    private String[] tipoEsito;
    private String operatorCode;
    private String versionp;
    /**
     * Shipments returned by getSingleSpeditionNumberList for the tax list and for the pre-call
     * list. Both are filled once in onCreate and only read in the Yes handler of
     * showDialogConfirmSetWork. There, an entry whose spe_unique matches this shipment has its
     * alarm record disabled, or inserted already disabled.
     */
    List<Spe> speTax = null;
    List<Spe> spePreCall = null;
    private ArrayList<Brd> brdCard;
    /**
     * Optional group supplied by the caller. When it holds at least one entry,
     * doConfermaInitConsRequest sends one set-work request per entry and skips both the multibolla
     * lookup and the end-of-work bookkeeping.
     */
    private ArrayList<Spe> _listSpeCommitmentUpdate;
    /**
     * Optional group supplied by the caller, and only a size of exactly two changes behaviour. At
     * that size, doCancelInitWork sends to the entries whose spe_unique differs from this
     * shipment, and the end-of-work path also calls doCancelInitWork.
     */
    private ArrayList<Spe> _listSpeCommitmentTot ;
    Resources res;
    /**
     * Work button. The first word of its label, split on a space, becomes the operation code sent
     * to the server in doConfermaInitConsRequest, so the label shown at that moment decides
     * whether a start or an end is recorded.
     */
    private Button Btnsetwork;
    private Button sendResult;
    /**
     * Location source for every request sent from here. Its latitude and longitude are overwritten
     * from the current or last known position just before each set-work or GPS request. They keep
     * their previous values when no fix is available.
     */
    protected GPSHandler gpsHandler;

    private LocalBroadcastManager localBroadcastManager;
    private String codice_spe;
    private String spe_consegnata;
    /**
     * Read from the result_deliverd extra. When true and the shipment is still ticked, back
     * navigation shows the confirm_end popup instead of leaving. It also stops
     * setVisibleBtnWorkResult from switching the buttons between the start and end states.
     */
    private Boolean isDelivered = false;
    /**
     * Passed unchanged to each tab fragment through the shared extras Bundle.
     */
    private Boolean resultDeliver = false;
    private ArrayList<Note> NoteConfirm;
    private Boolean isMultiBolla = false;

    /**
     * Request code passed by startFoto and matched in onActivityResult; other request codes are
     * ignored there.
     */
    private static final int FOTO_ACTIVITY_RESULT = 35;
    private String TabPhotoSummaryFragment; // tag del fragment del riepilogo foto

    /**
     * Position of the documents tab used by setSignatureDoc, adjusted in onCreate to match the
     * tabs actually added. For an undelivered shipment with no photos it stays 2 (details 0, notes
     * 1, documents 2). With the photo summary in front it becomes 3. A missing notes tab subtracts
     * one in either case, giving 1 or 2.
     */
    private int DOC_TAB_INDEX = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads every extra before building the UI. spe, contacts, documents and notes are
        // dereferenced below without null checks, so the caller must supply all four, using empty
        // lists where there is nothing to show.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bordereau_detail);
        this.res = this.getResources();
        gpsHandler = new GPSHandler(this,this);
        spe = this.getIntent().getParcelableExtra(BordereauDetailActivity.SPE);
        contacts = this.getIntent().getParcelableArrayListExtra("Contacts");
        documents = this.getIntent().getParcelableArrayListExtra("Documents");
        notes = this.getIntent().getParcelableArrayListExtra(NoteDetailsFragment.NOTES);
        operatorCode = this.getIntent().getStringExtra(BordereauDetailActivity.OPERATOR_CODE);
        versionp = this.getIntent().getStringExtra(BordereauDetailActivity.VERSIONP_CODE);
        this._listSpeCommitmentUpdate = this.getIntent().getParcelableArrayListExtra(BordereauDetailActivity.LIST_SPE_COMMITMENT_UPDATE);
        this._listSpeCommitmentTot = this.getIntent().getParcelableArrayListExtra(BordereauDetailActivity.LIST_SPE_COMMITMENT_TOT);
        // Cached id and delivered flag. spe_consegnata decides here whether the delivery summary
        // tab appears, and later hides both buttons in setVisibleBtnWorkResult.
        codice_spe = spe.getSpeditionId();
        spe_consegnata = spe.getConsegnata();
        // The caller must use exactly the key result_deliverd; a missing extra reads as false, as
        // does a missing ResultDeliver.
        isDelivered = this.getIntent().getBooleanExtra("result_deliverd",false);
        resultDeliver = this.getIntent().getBooleanExtra("ResultDeliver",false);
        final ActionBar actionBar = this.getActionBar();
        // Tabs are ActionBar navigation tabs that TabsAdapter ties to the ViewPager. The index
        // seen by setSignatureDoc is therefore the order of the addTab calls below.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setTitle(spe.getSpeditionNumber());
        actionBar.setDisplayHomeAsUpEnabled(true);

        bordereauDetailsPager = (ViewPager) this.findViewById(R.id.bordereauDetailPager);
        // The offscreen limit follows the optional tabs added below: 3 by default, 4 with one
        // summary tab, and 5 when both the delivery summary and the photo summary are present.
        bordereauDetailsPager.setOffscreenPageLimit(3);

        // One Bundle is shared as arguments by every tab fragment, so each tab sees the same
        // shipment, lists, operator code and ResultDeliver flag.
        final Bundle extras = new Bundle();
        extras.putString("BordereauType", this.getString(R.string.bordereau_tab_detail_sped));
        extras.putString(BordereauDetailActivity.OPERATOR_CODE, this.operatorCode);
        extras.putString(BordereauDetailActivity.VERSIONP_CODE, this.versionp);
        extras.putParcelable(BordereauDetailActivity.SPE, spe);
        extras.putParcelableArrayList("Contacts", this.contacts);
        extras.putParcelableArrayList("Documents", this.documents);
        extras.putParcelableArrayList(NoteDetailsFragment.NOTES, this.notes);
        extras.putString("BordereauType", this.getString(R.string.bordereau_tab_detail_sped));
        extras.putBoolean("ResultDeliver",this.resultDeliver);
        mTabsAdapter = new TabsAdapter(this, bordereauDetailsPager);

        // *********** Tab riepilogo ********
        // se la spedizione è consegnata appare il riepilogo ************
        if ( spe_consegnata.equalsIgnoreCase(res.getString(R.string.str_si))) {

            // The delivery summary is the first tab whenever spe_consegnata equals the str_si
            // string, ignoring case.
            mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_tab_detail_riepilogo), SpeSummaryFragment.class, extras);

            // setta 4 pagine perché esiste la scheda riepilogo
            bordereauDetailsPager.setOffscreenPageLimit(4);

        }

        // ********  riepilogo foto ********
        // se esistono foto della spedizione appare il riepilogo foto
        String PathFotoShipment = Utils.getFilesFolder(this.getApplicationContext(), "image") + "/Gallery" + Utils.getFolderTR(spe);
        // Photos are looked up in the Gallery subfolder of the image files folder, narrowed by
        // Utils.getFolderTR for this shipment, and matched by spedition id. Any match adds the
        // photo summary tab.
        ArrayList<PhotoSummary> fileFoto = Utils.searchInDirectory(new File(PathFotoShipment), spe.getSpeditionId());
        if (fileFoto.size() > 0) {

            // Added after the optional delivery summary and before the detail tab, which shifts
            // the documents tab one place right for undelivered shipments.
            mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_tab_detail_riepilogo_foto), SpeSummaryFotoFragment.class, extras);

            // setta 5 pagine perché esiste la scheda riepilogo e la scheda riepilogo foto
            if ( spe_consegnata.equalsIgnoreCase(res.getString(R.string.str_si))) {

                bordereauDetailsPager.setOffscreenPageLimit(5);

            } else {

                // in questo caso non cè riepilogo ma solo riepilogo foto: cambia l'indice dei documenti e setta 4 pagine

                DOC_TAB_INDEX = 3;
                bordereauDetailsPager.setOffscreenPageLimit(4);

            }
        }

        // The detail tab is always added, after whichever summary tabs were added above.
        mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_tab_detail_sped), BordereauDetailsFragment.class, extras);

        // ********* Note ********
        if (SettingsManager.getInstance(this.getApplicationContext()).getGestabnote()
                && notes.size() > 0 && spe.getNote_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {

            // Needs the Gestabnote setting, at least one note, and note_tab equal to the str_si
            // string. If any of these fails, the else branch moves DOC_TAB_INDEX one place left,
            // because the documents tab then follows the detail tab directly.
            mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_tab_detail_note), NoteDetailsFragment.class, extras);

        } else {

            // senza la scheda note la scheda documenti scala di una posizione
            DOC_TAB_INDEX = DOC_TAB_INDEX - 1;

        }

        // ********  Documenti ********
        if (SettingsManager.getInstance(this.getApplicationContext()).getGestabdoc() &&
                documents.size() > 0 && spe.getDoc_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {

            // Needs the Gestabdoc setting, at least one document, and doc_tab equal to the str_si
            // string. Skipping this tab does not change DOC_TAB_INDEX.
            mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_tab_detail_doc), DocDetailsFragment.class, extras);

        }

        // ********  contatti ********
        if (SettingsManager.getInstance(this.getApplicationContext()).getGestabcont()
                && contacts.size() > 0) {

            // Contacts come last and need only the Gestabcont setting and a non-empty list.
            mTabsAdapter.addTab(actionBar.newTab().setText(R.string.bordereau_tab_detail_contatti), ContactDetailsFragment.class, extras);

        }

        // Result options for showResultDialog, where index 0 means delivered and 1 means anomaly.
        // If either shipment option is empty, both fall back to the default resource strings; for
        // example, an empty anomaly option also replaces a filled delivered option. The photo
        // dialogs later replace this array.
        tipoEsito = new String[] { spe.getOpzioneConsegnata(), spe.getOpzioneAnomalia() };
        if ((tipoEsito[0].equals("")) || (tipoEsito[1].equals(""))) {
            tipoEsito[0] = res.getString(R.string.str_consegnato);
            tipoEsito[1] = res.getString(R.string.str_anomalia);

        }

        //bottoni
        Btnsetwork = this.findViewById(R.id.Btnsetwork);
        // Both buttons are taken from the layout; their visibility and enabled state are set
        // later, in onResume through setVisibleBtnWorkResult.
        sendResult = this.findViewById(R.id.sendResult);
        // The access flag lives in the BordereauManager singleton, so a work session still open
        // from an earlier visit makes the button read FineLavoro on arrival. That label later
        // makes the end code be sent.
        if (BordereauManager.getInstance(this.getApplicationContext()).getAccess()){
            Btnsetwork.setText(R.string.FineLavoro);
        }
        Btnsetwork.setOnClickListener(this);
        sendResult.setOnClickListener(this);

        // TAX
       speTax = BordereauManager.getInstance(this.getApplicationContext())
               .getSingleSpeditionNumberList(BordereauManager.getInstance(this.getApplicationContext()).getTaxList());

        // PRE_CALL
        spePreCall = BordereauManager.getInstance(this.getApplicationContext())
                .getSingleSpeditionNumberList(BordereauManager.getInstance(this.getApplicationContext()).getPreCallList());

    }

    @Override
    public void onClick(View v) {
        // Both work buttons arrive here; the menu items are handled in onOptionsItemSelected.
        switch (v.getId()) {

            case R.id.Btnsetwork:
                // controlla se cè la spe consegnata
                // se non ci sono fine lavoro nasconde lavoro/risultati
                // query per spe sulla tabella spe_cons
                long speConsegnate = ConfirmManager.getInstance(this).findSpeCons(spe.getSpeditionId());
                if ((speConsegnate > 0) && (!SetWorkManager.getInstance(this).listFine())){
                    Btnsetwork.setVisibility(View.GONE);
                    sendResult.setVisibility(View.GONE);
                }
                // Access true means work has already started, so this click ends it through
                // showSuccessDialog; otherwise the click is a request to start.
                if(BordereauManager.getInstance(this).getAccess()){
                    showSuccessDialog();
                } else {

                    // documenti da leggere obbligatoriamente
                    ArrayList<Documents> lstDocumetnsSpedVisualizedAlways = documentsListReadObbligatory(this.documents);
                    // docRead values of all documents, mandatory or not, used below only through
                    // contains.
                    ArrayList<String> lstReadDocument = documentsListRead(this.documents);
                    // Start is blocked only when all four conditions hold: at least one mandatory
                    // document, no doc log row marked read for this shipment, no document whose
                    // docRead equals the str_si string, and doc_tab equal to the str_si string.
                    // For example, two mandatory documents with one already marked read still let
                    // work start, because contains checks every document.
                    long findDocLogSpe = DocLogManager.getInstance(this.getApplicationContext()).findDocLogReadSpe(spe.getSpeditionId(), "true");

                    // se ci sono documenti obbligatori non ancora letti l'operatore deve leggerli prima dell'inizio lavoro
                    if ( (lstDocumetnsSpedVisualizedAlways.size() > 0) && (findDocLogSpe == 0) && (!lstReadDocument.contains(res.getString(R.string.str_si))) &&
                                                                                                                    spe.getDoc_tab().equalsIgnoreCase(res.getString(R.string.str_si)) ) {

                        if (SettingsManager.getInstance(this.getApplicationContext()).isChklog()) {
                            Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: LISTA DOCUMENTI: " +
                                    "presenti " + lstDocumetnsSpedVisualizedAlways.size() + " istruzioni operative da leggere per la spedizione " + spe.getSpeditionNumber());
                        }

                        // Switches to the documents tab before the popup appears, so the documents
                        // the popup lists are on screen behind it.
                        setSignatureDoc(); // va alla scheda documenti
                        // Starts the popup text with the count and a blank line; each mandatory
                        // document then adds a line starting with a dash and its description.
                        String message = "Sono presenti " + lstDocumetnsSpedVisualizedAlways.size() + " istruzioni operative da leggere: \n\n";

                        for (int i = 0; i < lstDocumetnsSpedVisualizedAlways.size(); i++) {

                            String nameDoc = lstDocumetnsSpedVisualizedAlways.get(i).getDescription();
                            message = message + " - " + nameDoc + "\n";
                        }

                        // fa vedere il messaggio all'utente con la lista dei  documenti da leggere
                        showMessagesDialogPopup(message);

                    }else{

                    // toglie dalla lista le altre spedizioni
                    for (String value : new ArrayList<>(BordereauManager.getInstance(this.getApplicationContext()).getSpeNumber())) {
                        // The loop runs over a copy because it removes from the live list, which
                        // would otherwise throw ConcurrentModificationException. Afterwards the
                        // shared list holds only entries equal to this shipment's id, so other
                        // ticked shipments are dropped before the start is confirmed.
                        if (!Objects.equals(value, spe.getSpeditionId())) {
                            BordereauManager.getInstance(this.getApplicationContext()).getSpeNumber().remove(value);
                        }
                    }
                    //richiede l'invio dell'inizio lavoro
                    showDialogConfirmSetWork();
                }

            }
            break;

            case R.id.sendResult:

                // With the GPS setting on, a point tagged with the str_inizioConsegna operation is
                // saved before the result dialog opens.
                if( SettingsManager.getInstance(this.getApplicationContext()).isChkgps() ) {

                    if (SettingsManager.getInstance(this.getApplicationContext()).isChklog()) {
                        Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Premuto pulsante ESITO su spedizione " +
                                spe.getSpeditionNumber() + " e registrazione gps INIZIO CONSEGNA");
                    }

                    doGPSRequest(operatorCode, res.getString(R.string.str_inizioConsegna));

                }

                // show returns at once, so setAccess(true) runs before any option is picked. The
                // access flag is therefore set even if the operator cancels the result dialog,
                // whose Cancel only re-enables sendResult.
                showResultDialog(Utils.getCurrentTime());
                BordereauManager.getInstance(this.getApplicationContext()).setAccess(true);
                break;

        }
    }

    // nel caso la spedizione abbia documenti obbligatori
    private ArrayList<Documents> documentsListReadObbligatory(ArrayList<Documents> documentsListSpe) {

        // lista dei documenti da leggere obbligatoriamente
        ArrayList<Documents> lstDocumentsObligatory = new ArrayList<>();

        // Keeps input order. An empty document list gives an empty result, which never blocks the
        // start of work.
        for(int i=0; i<documentsListSpe.size(); i++){
            String read_obbligatory = documentsListSpe.get(i).getReadObbligatory();
            if(read_obbligatory.equalsIgnoreCase(res.getString(R.string.str_si))){
                lstDocumentsObligatory.add(documentsListSpe.get(i));
            }

        }

        return lstDocumentsObligatory;

    }


    // salva la lista del campo docRead
    private ArrayList<String> documentsListRead(ArrayList<Documents> documentsListSpe) {

        // lista dei valori docRead dei documenti
        ArrayList<String> lstDocumentsReadSet = new ArrayList<>();

        // One docRead value per document, in the same order, with nulls included. onClick only
        // asks whether any of them equals the str_si string.
        for(int i=0; i<documentsListSpe.size(); i++){
            String read = documentsListSpe.get(i).getDocRead();
            lstDocumentsReadSet.add(read);

        }

        return lstDocumentsReadSet;

    }

    // apre la scheda documenti
    private void setSignatureDoc(){

        // Reads the selected tab and selects DOC_TAB_INDEX only when another tab is showing, so
        // repeated start attempts do not reselect the same tab.
        ActionBar actionBar = this.getActionBar();
        int index = actionBar.getSelectedNavigationIndex();

        // se non cè sul tab documenti apri il tab documenti
        if (index != DOC_TAB_INDEX) {
            actionBar.setSelectedNavigationItem(DOC_TAB_INDEX);
        }

    }


    /**
     * Confirms the end of work, with no cancel path. The OK handler calls
     * doConfermaInitConsRequest before the label is reset, so it reads the label of the open
     * session (FineLavoro when onCreate found access set) and takes the end path. Only after that
     * is access cleared, the label set back to InizioLavoro, the shipment removed from the ticked
     * list and the label stored through setTextwork, before finish closes the screen.
     */
    private void showSuccessDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, (dialog, id) -> {

            // controllo per sbloccare la spunta della spedizione
            doConfermaInitConsRequest();
            BordereauManager.getInstance(this.getApplicationContext()).setAccess(false);
            this.Btnsetwork.setText(R.string.InizioLavoro);
            // tolgo la spe dalla lista dei check dopo che effettua la ri/consegna
            BordereauManager.getInstance(this.getApplicationContext()).getSpeNumber().remove(spe.getSpeditionId());
            // se la lista non è vuota resta spuntata
            if( !BordereauManager.getInstance(this.getApplicationContext()).getSpeNumber().isEmpty() ){
                // The checked state is set to true only when other shipment ids remain in the
                // list; with an empty list it is left as it was.
                BordereauManager.getInstance(this.getApplicationContext()).setChecked(true);
            }
            // controllo lo stato del pulsante
            BordereauManager.getInstance(this.getApplicationContext())
                    .setTextwork(this.Btnsetwork.getText().toString());

            finish();

        });
        builder.setMessage(R.string.confirm_bordereau_success);
        dialog = builder.create();
        dialog.show();

    }

    // se spunto inizio lavoro entra in questo metodo e si mette sulla lista (globale un array di spedizioni spuntate)
    public void showDialogConfirmSetWork() {

        // Asks to confirm the start of work. The message uses the second space-separated token of
        // the spedition number, so the number must contain a space; for example, X 123 shows 123.
        // No closes the dialog without changing any state.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Setting Dialog Title
        builder.setTitle(R.string.attention);
        // Setting Dialog Icon
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Setting Dialog Message
        builder.setCancelable(false);
        // The Yes handler runs in this order: mark data sending as running, send the start through
        // doConfermaInitConsRequest, set the access flag, swap the buttons so only sendResult is
        // usable, store the FineLavoro label and checked state, reduce the ticked list to this
        // shipment, then disable matching tax and pre-call alarms. doConfermaInitConsRequest may
        // open a photo or error dialog. An error dialog's OK, tapped later, undoes the access flag
        // and button swap made here.
        builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                                    + " - BordereauDetailActivity: BLOCCATO L'INVIO DEI DATI AL SERVER");
                        }

                        // Set to true here and back to false either at the end of work in
                        // doConfermaInitConsRequest or on cancel in showDialogBackConfirmSetwork,
                        // bracketing the whole work session.
                        NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(true);

                        doConfermaInitConsRequest();
                        BordereauManager.getInstance(getApplicationContext()).setAccess(true);
                        Btnsetwork.setBackground(ContextCompat.getDrawable(Btnsetwork.getContext(), R.drawable.radius_button_end_work));
                        sendResult.setBackground(ContextCompat.getDrawable(Btnsetwork.getContext(), R.drawable.radius_button));
                        sendResult.setEnabled(true);
                        // The label text is not changed here; the disabled button with the
                        // end-work background is what marks the open session on this screen.
                        Btnsetwork.setEnabled(false);
                        // controllo lo stato del pulsante
                        BordereauManager.getInstance(getApplicationContext()).setTextwork(res.getString(R.string.FineLavoro));
                        BordereauManager.getInstance(getApplicationContext()).setChecked(true);
                        // toglie dalla lista le altre spedizioni
                        ArrayList<String> lista_spe = new ArrayList<>();
                        // Whatever this loop removes, the list is replaced just below by a new one
                        // holding only this shipment's id, so afterwards speNumber contains
                        // exactly that single id.
                        for (String value : new ArrayList<>(BordereauManager.getInstance(getApplicationContext()).getSpeNumber())) {
                            if (value != spe.getSpeditionId()) {
                                BordereauManager.getInstance(getApplicationContext()).getSpeNumber().remove(value);
                            }
                        }
                        lista_spe.add(spe.getSpeditionId());
                        // la lista delle spedizioni spuntate contiene solo quella aperta
                        BordereauManager.getInstance(getApplicationContext()).setSpeNumber(lista_spe);
                        // se cè la spedizione tax che lampeggia controllo la spuntatura dell'inizio lavoro e se cè trovo l'id della spedizione tax modifico il suo campo abilitato ad alert "false" cosi
                        // evito che non mi fa spuntare altre spedizioni ed avere l'inizio lavoro bloccato dalla mancata spuntatura dell'allarme tax
                        for (int i = 0; i < speTax.size(); i++) {
                            // recupero spedizione tax  e mettere le sue informazioni in update
                            if (speTax.get(i).getSpe_unique().equalsIgnoreCase(spe.getSpe_unique())) {
                                // switch su 2 tipi di confronti
                                ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(getApplicationContext())
                                        .setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe,null);
                                // Multibolla case: each group entry with a non-empty tassativa
                                // time is handled, not just this shipment. An existing OrarioTax
                                // record gets abilitato false and rete true, and a missing one is
                                // inserted already disabled by write_db. For example, a group of
                                // three where two have a tassativa time touches those two records.
                                if ((listSpeCommitment.size() > 1) && (SettingsManager.getInstance(getApplicationContext()).isChkmultibolla())) {
                                    // controlla la multibolla se alert tax true
                                    for (int j = 0; j < listSpeCommitment.size(); j++) {
                                        if (!listSpeCommitment.get(j).getTassativa_alle_originale().isEmpty()) {
                                            // controllo se è una spedizione del menu tax appena fatta - vedo se il count è > 0
                                            if (OrarioTaxManager.getInstance(getApplication()).findOrarioTaxSpeID(listSpeCommitment.get(j).getSpeditionId()) > 0) {

                                                // update colonna abilitato = false
                                                int updateAbilit = OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTax(listSpeCommitment.get(j).getSpeditionId());

                                                // update colonna rete = true
                                                int updateRete = OrarioTaxManager.getInstance(getApplicationContext()).updateOrarioTaxRete(listSpeCommitment.get(j).getSpeditionId());

                                                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Conferma inizio lavoro update allarme abilitato tax=false e " +
                                                            "update rete = true su spedizione " + listSpeCommitment.get(j).getSpeditionNumber() + " record modificato abilitato = false: " + updateAbilit + ", record modificato rete = true: " + updateRete);
                                                }

                                            } else { 
                                                // No record yet, so insert one that starts disabled
                                                // and already marked rete true.
                                                write_db(listSpeCommitment.get(j));
                                            }
                                        }
                                    }
                                } else {
                                    // controllo se è una spedizione del menu tax appena fatta - vedo se il count è > 0
                                    if (OrarioTaxManager.getInstance(getApplication()).findOrarioTaxSpeID(speTax.get(i).getSpeditionId()) > 0) {

                                        // mi trovo colonna che corrisponde alla spedizione e faccio un update sulla colonna abilitato = false
                                        int updateAbilit = OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTax(speTax.get(i).getSpeditionId());

                                        // Single shipment: the record found above has only its
                                        // abilitato column updated here, and a missing record is
                                        // inserted through write_db instead.
                                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Conferma inizio lavoro update allarme abilitato tax=false e " +
                                                    "update rete = true su spedizione " + speTax.get(i).getSpeditionNumber());
                                        }

                                    } else { // inserimento

                                        // accede al db e inserisce i dati
                                        write_db(speTax.get(i));


                                    }

                                }
                            }
                        }

                        // se cè la spedizione pre-call che lampeggia controllo la spuntatura dell'inizio lavoro e se cè trovo l'id della spedizione pre-call modifico il suo campo abilitato ad alert "false" cosi
                        // evito che non mi fa spuntare altre spedizioni ed avere l'inizio lavoro bloccato dalla mancata spuntatura dell'allarme tax
                        for (int i = 0; i < spePreCall.size(); i++) {
                            // recupero spedizione pre-call e mettere le sue informazioni in update
                            if (spePreCall.get(i).getSpe_unique().equalsIgnoreCase(spe.getSpe_unique())) {
                                // switch su 2 tipi di confronti
                                ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(getApplicationContext())
                                        .setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe,null);
                                // Same scheme for pre-call alarms, keyed on a non-empty
                                // spe_dalle_pre_call time and handled through OrarioPreCallManager
                                // and write_db_pre_call.
                                if ((listSpeCommitment.size() > 1) && (SettingsManager.getInstance(getApplicationContext()).isChkmultibolla())) {
                                    // controlla la multibolla se alert pre-call true
                                    for (int j = 0; j < listSpeCommitment.size(); j++) {
                                        if (!listSpeCommitment.get(j).getSpe_dalle_pre_call().isEmpty()) {
                                            // controllo se è una spedizione del menu  pre-call appena fatta - vedo se il count è > 0
                                            if (OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(listSpeCommitment.get(j).getSpeditionId()) > 0) {

                                                // update colonna abilitato = false
                                                int updateAbilit = OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCall(listSpeCommitment.get(j).getSpeditionId());

                                                // update colonna rete = true
                                                int updateRete = OrarioPreCallManager.getInstance(getApplicationContext()).updateOrarioPreCallRete(listSpeCommitment.get(j).getSpeditionId());

                                                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Conferma inizio lavoro update allarme abilitato pre-call=false e " +
                                                            "update rete = true su spedizione " + listSpeCommitment.get(j).getSpeditionNumber() + " record modificato abilitato = false: " + updateAbilit + ", record modificato rete = true: " + updateRete);
                                                }


                                            } else {
                                                // controllo multibolla pre-call - accede al db e inserisce i dati
                                                write_db_pre_call(listSpeCommitment.get(j));

                                            }

                                        }

                                    }

                                } else {

                                    // controllo se è una spedizione del menu pre-call appena fatta - vedo se il count è > 0
                                    if (OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(spePreCall.get(i).getSpeditionId()) > 0) {

                                        // mi trovo colonna che corrisponde alla spedizione e faccio un update sulla colonna abilitato = false
                                        int updateAbilit = OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCall(spePreCall.get(i).getSpeditionId());

                                        // Existing single pre-call record: only abilitato is
                                        // updated; a missing one is inserted through
                                        // write_db_pre_call.
                                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Conferma inizio lavoro update allarme abilitato pre-call=false e " +
                                                    "update rete = true su spedizione " + spePreCall.get(i).getSpeditionNumber());
                                        }

                                    } else { // inserimento

                                        // accede al db e inserisce i dati
                                        write_db_pre_call(spePreCall.get(i));

                                    }
                                }

                            }
                        }
                    }

                });
        // A null listener means No just closes the dialog: nothing is sent and the access flag
        // stays as it was.
        builder.setNegativeButton(R.string.btnNo, null);
        // Display string resource and modify with Java data.
        builder.setMessage(String.format(res.getString(R.string.confirm_start), spe.getSpeditionNumber().split(" ")[1]));
        dialog = builder.create();
        dialog.show();
    }


    // inserisce dati su tabella orario_tax
    private void write_db(Spe s){

        // Inserts a disabled OrarioTax row with the spedition id, the device id, the tassativa
        // time as both the new time and the server time, two empty strings, today's date and rete
        // true. The log below lists the same values under their column names. Existing rows are
        // not checked here, so callers look one up first.
        if ( SettingsManager.getInstance(this.getApplicationContext()).isChklog() ) {
            Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: spedizione " + s.getSpeditionNumber() +
                    ", INSERIMENTO sul db:" +
                    "nuovo_orario = " + s.getTassativa_alle_originale() + ", " +
                    "pulsante_premuto = vuoto, " +
                    "telefonata = vuoto, " +
                    "abilitato = false, " +
                    "orariosrv = " + s.getTassativa_alle_originale() + ", " +
                    "rete = true, " +
                    "data = " + Utils.getTodayDate() );
        }

        // inserimento del record con abilitato = false e rete = true
        OrarioTaxManager.getInstance(this.getApplication()).addOrarioTax(new OrarioTax(s.getSpeditionId(),
                Utils.getDeviceId(this.getApplicationContext()),
                s.getTassativa_alle_originale(),
                "",
                "",
                "false", // abilitato
                s.getTassativa_alle_originale(),
                Utils.getTodayDate(),
                "true"));

    }

    // inserisce dati su tabella orario_precall
    private void write_db_pre_call(Spe s){

        // Inserts a disabled OrarioPreCall row like write_db, but built from the pre-call time and
        // carrying an alert counter. Callers look for an existing row first.
        if ( SettingsManager.getInstance(this.getApplicationContext()).isChklog() ) {
            Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: spedizione " + s.getSpeditionNumber() +
                    ", INSERIMENTO sul db:" +
                    "nuovo_orario=vuoto, " +
                    "pulsante_premuto=vuoto, " +
                    "telefonata=vuoto, " +
                    "abilitato=false, " +
                    "orariosrv=" + s.getSpe_dalle_pre_call() + "," +
                    "rete=true, " +
                    "data=" + Utils.getTodayDate() + ","+
                    "nvoltealert= " + 0 );
        }

        // numero di volte dell'alert, almeno 1
        int n =  OrarioPreCallManager.getInstance(this.getApplicationContext()).countPreCallNVolteAlert(s.getSpeditionId());
        // The stored counter is never 0: a count of 0 becomes 1 and any higher count is kept, so 3
        // stays 3.
        if ( n == 0 ){

            n = n + 1;
        }
        // inserimento del record con abilitato = false e rete = true
        OrarioPreCallManager.getInstance(this.getApplication()).addOrarioPreCall(new OrarioPreCall(s.getSpeditionId(),
                Utils.getDeviceId(this.getApplicationContext()),
                s.getSpe_dalle_pre_call(),
                "",
                "",
                "false", // abilitato
                s.getSpe_dalle_pre_call(),
                Utils.getTodayDate(),
                String.valueOf(n),
                "true"));

    }

    // modale se premi indietro dopo l'inizio lavoro
    public void showDialogBackConfirmSetwork() {

        // dialogo per far vedere se vuoi annullare il lavoro oppure no
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Setting Dialog Title
        builder.setTitle(R.string.attention);
        // Setting Dialog Icon
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Setting Dialog Message
        builder.setCancelable(false);
        // Shown when back is pressed while work is open and the shipment is not yet delivered; No
        // leaves the session running. Yes undoes the session: it unblocks data sending, sends the
        // cancel code through doCancelInitWork, clears the accessory lists, photo flags and access
        // flag, re-enables alarms, deletes gallery and cached photos, then opens the shipment
        // list.
        builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                                    + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO, SBLOCCATO L'INVIO DEI DATI AL SERVER");
                        }

                        NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);

                        // annulla l'inizio lavoro
                        doCancelInitWork(getString(R.string.cancelInitWork));
                        // Both accessory confirmation lists held by BordereauManager are reset to
                        // null, so the next shipment does not inherit them.
                        if (BordereauManager.getInstance(getApplicationContext()).getAccListConfirm() != null){
                            BordereauManager.getInstance(getApplicationContext()).setAccListConfirm(null);
                        }

                        if (BordereauManager.getInstance(getApplicationContext()).getAccListConfirmAlwaysObbligatory() != null){

                            BordereauManager.getInstance(getApplicationContext()).setAccListConfirmAlwaysObbligatory(null);
                        }

                        // Resets both static FotoActivity flags together with the access flag and
                        // the unauthorized photo name, returning the shared state to having no
                        // open session.
                        FotoActivity.setFotoFatta(false);
                        FotoActivity.setFotoFattaFineLavoro(false);
                        BordereauManager.getInstance(getApplicationContext()).setAccess(false);
                        BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized("");
                        ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(),spe,null);
                        // Multibolla: each entry with a tassativa time has its tax alarm
                        // re-enabled. A pre-call alarm is re-enabled only when its record exists
                        // and the pressed-button value contains str_RimandataTelefonata, and then
                        // at the modified time stored in that record.
                        if ((listSpeCommitment.size() > 1) && (SettingsManager.getInstance(getApplicationContext()).isChkmultibolla())) {
                            for (int j = 0; j < listSpeCommitment.size(); j++) {
                                if (!listSpeCommitment.get(j).getTassativa_alle_originale().isEmpty()) {
                                    // Re-inserimento dell’alert>>> solo spedizione con alert tax e alert tax multibolla
                                    OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(listSpeCommitment.get(j).getSpeditionId());
                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme TAX per la spedizione " +
                                                listSpeCommitment.get(j).getSpeditionNumber());
                                    }

                                }
                                if (!listSpeCommitment.get(j).getSpe_dalle_pre_call().isEmpty()) {
                                    // Re-inserimento dell’alert>>> solo spedizione con alert pre-call e alert precall multibolla
                                    if (OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(listSpeCommitment.get(j).getSpeditionId()) > 0) {
                                        // Any other pressed-button value leaves the pre-call alarm
                                        // disabled, as it was set at the start of work.
                                        if (OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(listSpeCommitment.get(j).getSpeditionId()).contains(res.getString(R.string.str_RimandataTelefonata))) {
                                            String modifiedTime = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(listSpeCommitment.get(j).getSpeditionId());
                                            // Re-inserimento dell’alert >>> per PRE-CALL lo mette con l'orario rimandato
                                            OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCallExit(listSpeCommitment.get(j).getSpeditionId(), modifiedTime);
                                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme PRE-CALL per la spedizione " +
                                                        listSpeCommitment.get(j).getSpeditionNumber() + " con alert che suonerà alle ore " + modifiedTime);
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            // Re-inserimento dell’alert tax
                            OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(spe.getSpeditionId());
                            // In the single case the tax exit update is issued without checking
                            // whether the shipment has a tassativa time.
                            if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme TAX per la spedizione " +
                                        spe.getSpeditionNumber());
                            }

                            // Same pre-call rule as for group entries: only an existing record
                            // whose pressed-button value contains str_RimandataTelefonata is
                            // re-enabled, at its modified time.
                            if (OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(spe.getSpeditionId()) > 0) {
                                if (OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(spe.getSpeditionId()).contains(res.getString(R.string.str_RimandataTelefonata))) {
                                    String modifiedTime = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(spe.getSpeditionId());
                                    // Re-inserimento dell’alert >>> per PRE-CALL lo mette con l'orario rimandato
                                    OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCallExit(spe.getSpeditionId(), modifiedTime);
                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme PRE-CALL per la spedizione " +
                                                spe.getSpeditionNumber() + " con alert che suonerà alle ore " + modifiedTime);
                                    }
                                }
                            }

                        }

                        // cancella le foto della galleria relative alla spedizione
                        Utils.deleteFileGalleryExit(getApplicationContext(), spe);

                        // cancella le foto della spedizione create in cache
                        if (!spe.getSpe_tipo_doc_foto_rt_inizio_lavoro().equalsIgnoreCase("")) {

                            // cancella i file temporali in cache quando esco dall'activity
                            Utils.deleteFileCacheExit(getApplicationContext(), spe.getSpe_tipo_doc_foto_rt_inizio_lavoro(), spe);

                        }
                        // Cached files are deleted once for each configured photo document type;
                        // an empty type means none was configured, so that deletion is skipped.
                        if (!spe.getSpe_tipo_doc_foto_inizio_lavoro().equalsIgnoreCase("")) {

                            // cancella i file temporali in cache quando esco dall'activity
                            Utils.deleteFileCacheExit(getApplicationContext(), spe.getSpe_tipo_doc_foto_inizio_lavoro(), spe);

                        }
                        if (!spe.getSpe_tipo_doc_foto_fine_lavoro().equalsIgnoreCase("")) {

                            // cancella i file temporali in cache quando esco dall'activity
                            Utils.deleteFileCacheExit(getApplicationContext(), spe.getSpe_tipo_doc_foto_fine_lavoro(), spe);

                        }

                        // log per la cancellazione
                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {

                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                                    + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO" + " su spedizione "
                                    + spe.getSpeditionNumber()
                                    + ", cancellate foto nella cache e torna a BordereauActivity sulla lista delle spedizioni");

                        }

                        // Opens the shipment list with a new Intent; this activity itself is not
                        // finished here.
                        Intent intent = new Intent(getApplication(), BordereauActivity.class);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton(R.string.btnNo, null);
        // Display string resource and modify with Java data.
        builder.setMessage(String.format(res.getString(R.string.confirm_not_save_end), spe.getSpeditionNumber().split(" ")[1]));
        // The message uses the second space-separated token of the spedition number, as in the
        // start dialog.
        dialog = builder.create();
        dialog.show();

    }

    // se premi esci dal lavoro
    public void doCancelInitWork(String startOPE) {

        // Sends the cancel code startOPE for this shipment or its group, each with the current
        // timestamp and coordinates. It uses the handler's current fix when present, otherwise the
        // passive provider's last known position. With no current fix and neither location
        // permission granted, it returns before sending anything.
        if( this.gpsHandler.getCurrentLocation() == null ){
            LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
                // Returning here means no cancel request is sent at all, while the callers carry
                // on resetting their local state.
                return;
            }

            // A null last known location leaves the previous coordinates in gpsHandler, and those
            // are sent as they are.
            Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                this.gpsHandler.setLatitude(location.getLatitude());
                this.gpsHandler.setLongitude(location.getLongitude());
            }

        } else{
            this.gpsHandler.setLatitude(this.gpsHandler.getCurrentLocation().getLatitude());
            this.gpsHandler.setLongitude(this.gpsHandler.getCurrentLocation().getLongitude());

        }

        // variabili nel db , nel caso di multibolla
        if (( this._listSpeCommitmentTot != null ) && ( this._listSpeCommitmentTot.size() == 2 )) {

            // With a caller-supplied group of exactly two, the request goes to every entry whose
            // spe_unique differs from this shipment. That is one request when this shipment is one
            // of the two, and two requests when it is not.
            for (int k = 0; k < this._listSpeCommitmentTot.size(); k ++) {

                // comunicazione al server
                String speditionID = this._listSpeCommitmentTot.get(k).getSpeditionId();

                // The shipment itself is skipped by spe_unique; the request uses the entry's
                // spedition id.
                if( !this._listSpeCommitmentTot.get(k).getSpe_unique().equalsIgnoreCase(spe.getSpe_unique()) ) {

                    CallSpeManager.getInstance(this.getApplicationContext()).doSetWorkRequest(speditionID, startOPE, Utils.getCurrentTimestamp(), this.gpsHandler.getLatitude(),
                            this.gpsHandler.getLongitudine());

                    if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {

                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauDetailActivity: NUMERO SPEDIZIONE MULTIBOLLA: " + _listSpeCommitmentTot.size() +
                                " e annullato l'inizio lavoro sulla spedizione: " + this._listSpeCommitmentTot.get(k).getSpeditionNumber());

                    }

                }

            }

        } else { // search multibolla

            // Any other size of the caller group falls back to a group lookup from the current
            // shipment list. It counts as multibolla only with more than one entry and the
            // multibolla setting on, and then every entry, this shipment included, gets the
            // request.
            ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(this.getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(this.getApplicationContext()).getSpeList(), spe, null);

            if ((listSpeCommitment.size() > 1) && (SettingsManager.getInstance(this.getApplicationContext()).isChkmultibolla())) {

                for (int j = 0; j < listSpeCommitment.size(); j++) {

                    // spedizione multibolla

                    CallSpeManager.getInstance(this.getApplicationContext()).doSetWorkRequest(listSpeCommitment.get(j).getSpeditionId(), startOPE, Utils.getCurrentTimestamp(), this.gpsHandler.getLatitude(),
                            this.gpsHandler.getLongitudine());

                    if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {

                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauDetailActivity: SPEDIZIONE MULTIBOLLA: annullato l'inizio lavoro sulla spedizione: " + listSpeCommitment.get(j).getSpeditionNumber());

                    }

                }


            } else {

                // Fallback: the request goes to this shipment alone.
                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {

                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                            " - BordereauDetailActivity: SPEDIZIONE SINGOLA: annullato l'inizio lavoro sulla spedizione: " + spe.getSpeditionNumber());

                }

                // spedizione singola
                CallSpeManager.getInstance(this.getApplicationContext()).doSetWorkRequest(this.spe.getSpeditionId(), startOPE, Utils.getCurrentTimestamp(), this.gpsHandler.getLatitude(),
                        this.gpsHandler.getLongitudine());

            }

        }

    }

    @Override
    public void onBackPressed() {

        // Back key with three outcomes. Ticked, not delivered, consegnata equal to str_no and no
        // spe_cons row: ask to cancel the open work. Not ticked and not delivered, or consegnata
        // str_si, or a spe_cons row present: clear the accessory list, delete cached photos, clear
        // access and open the list. Ticked and delivered: show confirm_end. Any other case does
        // nothing, and super is never called. spe_cons is queried by spedition id here.
        long findSpeCons = ConfirmManager.getInstance(this).findSpeCons(spe.getSpeditionId());

        if(((BordereauManager.getInstance(this.getApplicationContext()).getSpeNumber().contains(spe.getSpeditionId()) && (!isDelivered) && (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no))) && (findSpeCons == 0))))
        {
            if ( SettingsManager.getInstance(this.getApplicationContext()).isChklog() ){
                Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() +
                        " - BoredereauDetailActivity: Premuto tasto INDIETRO su spedizione " + spe.getSpeditionNumber() + ", domanda sei sicuro di voler tornare indietro? Tutti i dati non verranno salvati.");
            }

            showDialogBackConfirmSetwork();

        }else if(((!BordereauManager.getInstance(this.getApplicationContext()).getSpeNumber().contains(spe.getSpeditionId()) && (!isDelivered)) || ((spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si))) || (findSpeCons > 0))))
        {

            // Only the first accessory list is cleared on this path; the always-mandatory list is
            // cleared only on cancel.
            if( BordereauManager.getInstance(this.getApplicationContext()).getAccListConfirm() != null){
                BordereauManager.getInstance(this.getApplicationContext()).setAccListConfirm(null);
            }

            if ( SettingsManager.getInstance(this.getApplicationContext()).isChklog() ){
                Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() +
                        " - BoredereauDetailActivity: Premuto tasto indietro su spedizione " + spe.getSpeditionNumber() +
                        ", speConsegnate=" + findSpeCons + ", isDelivered=" + isDelivered + ". Torna a BordereauActivity sulla lista delle spedizioni");
            }

            // cancella le foto della spedizione create in cache
            if (!spe.getSpe_tipo_doc_foto_rt_inizio_lavoro().equalsIgnoreCase("")) {

                // cancella i file temporali quando esco dall'activity
                Utils.deleteFileCacheExit(this.getApplicationContext(),spe.getSpe_tipo_doc_foto_rt_inizio_lavoro(),spe);

            }

            // Same cache deletions per document type as in showDialogBackConfirmSetwork, but the
            // gallery photos are kept on this path.
            if (!spe.getSpe_tipo_doc_foto_inizio_lavoro().equalsIgnoreCase("")) {

                // cancella i file temporali quando esco dall'activity
                Utils.deleteFileCacheExit(this.getApplicationContext(),spe.getSpe_tipo_doc_foto_inizio_lavoro(),spe);

            }

            if (!spe.getSpe_tipo_doc_foto_fine_lavoro().equalsIgnoreCase("")) {

                // cancella i file temporali quando esco dall'activity
                Utils.deleteFileCacheExit(this.getApplicationContext(),spe.getSpe_tipo_doc_foto_fine_lavoro(),spe);

            }
            //*******************************************************************************************************************************

            BordereauManager.getInstance(this.getApplicationContext()).setAccess(false);

            // The shipment list is opened explicitly because back never finishes this screen by
            // default.
            Intent intent = new Intent(this.getApplication(), BordereauActivity.class);
            startActivity(intent);

        }else if((BordereauManager.getInstance(this).getSpeNumber().contains(spe.getSpeditionId()) && (isDelivered) )){

            // confirm_end is formatted with the spedition id rather than the spedition number.
            showMessagesDialogPopup(String.format(res.getString(R.string.confirm_end), spe.getSpeditionId()));
        }

    }

    @Override
    protected void onResume() {
        // Sets button state before calling super. With the tabbrd setting on,
        // setVisibleBtnWorkResult runs only once the day has started, that is when the first Brd's
        // start-day flag equals str_si or the operation codes contain str_inizio. Otherwise both
        // buttons are hidden. brdSpe must hold at least one entry whenever the setting is on.
        Boolean isDeliverAccessSpe = BordereauManager.getInstance(this).getAccessSpe();
        ArrayList<Brd> brdSpe = BordereauManager.getInstance(this).getBrdList();
        ArrayList<String> lstOperation = ConfirmBRDInitManager.getInstance(this).getListOperationCode();
        // con la scheda brd attiva i pulsanti appaiono solo se la giornata è iniziata
        if( SettingsManager.getInstance(this.getApplicationContext()).getTabbrd() ){
            // Either condition alone is enough to start the day, so a start operation recorded
            // locally unlocks the buttons even when the Brd flag still reads otherwise.
            if ( (brdSpe.get(0).getStartDayConfirmYesNo().equalsIgnoreCase(res.getString(R.string.str_si))) || (lstOperation.contains(res.getString(R.string.str_inizio))) ){
                setVisibleBtnWorkResult(spe);
            }else {
                // The popup is shown only for undelivered shipments whose original type is not
                // str_type_NN; the buttons are hidden either way.
                if ((spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no))) && !(spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NN)))) {
                    if ((brdSpe.get(0).getStartDayConfirmYesNo().equalsIgnoreCase(res.getString(R.string.str_no))) || !(lstOperation.contains(res.getString(R.string.str_inizio)))) {
                        showMessagesDialogPopup(getString(R.string.brd_init_error_message));
                    }
                }
                Btnsetwork.setVisibility(View.GONE);
                sendResult.setVisibility(View.GONE);
            }
        }else{
            setVisibleBtnWorkResult(spe);
        }
        super.onResume();
    }

    /**
     * Sets visibility, enabled state, label and background of both buttons from database counts
     * and shipment flags. All of it depends on the Rchinifinecons setting except the final check,
     * which hides both buttons whenever the result is not managed, the shipment is delivered, or
     * the original type is str_type_TR_SL with tr_eseguito str_type_ASS. sendResult is never made
     * visible in this class, so once hidden it stays hidden on this screen.
     */
    public void setVisibleBtnWorkResult(Spe spe){

        // spe_cons rows counted by spe_unique. Any row means the operator already delivered, which
        // skips straight to the delivered styling.
        long speConsegnate = ConfirmManager.getInstance(this).findSpeCons(spe.getSpe_unique());
        // se cè la spe consegnata nella tabella spe_cons non modificare l'inizio lavoro
        long findSpeInitWork = SetWorkManager.getInstance(this.getApplicationContext()).findSpeInit(spe.getSpeditionId(),res.getString(R.string.str_inizio));

        // se il parametro è attivo mostra i pulsanti
        if ( SettingsManager.getInstance(this.getApplicationContext()).getRchinifinecons() ) {

            // Btnsetwork is shown first and may be hidden again by the load check or the final
            // check below.
            Btnsetwork.setVisibility(View.VISIBLE);
            boolean isDeliverAccessSpe = BordereauManager.getInstance(this).getAccess();
            // controllo per vedere se cè un inizio lavoro cè altrimenti non appare
            if (speConsegnate == 0) { //

                // mette la lista dei flag_loading ad una variabile che sono abilitati
                long flag_loading_true = FlagLoadingManager.getInstance(this).getListFlagLoadingNoConsegna();

                // conta le spedizioni con getSpe_request_flag_carico a SI non consegnate
                long flag_loading_true_no_consegnate = BordereauManager.getInstance(this).getAllSpeList().stream().filter(o -> o.getSpe_request_flag_carico().equals(res.getString(R.string.str_si)) && (o.getConsegnata().equalsIgnoreCase("NO"))).map(Spe::getSpe_unique).distinct().count();
                List<String> listSpeUnique = BordereauManager.getInstance(this).getAllSpeList().stream().filter(o -> o.getSpe_request_flag_carico().equals(res.getString(R.string.str_si))).map(Spe::getSpe_unique).collect(Collectors.toList());
                // controllo count dei flag_loading a true e le spedizione consegnate a "NO"
                // se diversi allora nasconde pulsante inizio lavoro e risultato
                if (flag_loading_true != flag_loading_true_no_consegnate) {

                    // Each undelivered shipment with load flag str_si, counted once per
                    // spe_unique, must be matched by a flag-loading record; if the two counts
                    // differ, both buttons are hidden. For example, three such shipments but two
                    // records hide the buttons here even when this shipment needs no load.
                    Btnsetwork.setVisibility(View.GONE);
                    sendResult.setVisibility(View.GONE);

                } else {

                   // controllo del flag carico della spedizione
                    if( ((spe.getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_si))) && (FlagLoadingManager.getInstance(this).findSpeFlagLoading(spe.getSpe_unique()) > 0) && FlagLoadingManager.getInstance(this).getValuePulsante(spe.getSpe_unique()).equalsIgnoreCase(res.getString(R.string.str_si))) || (spe.getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_no))) ){

                        // trova multibolla dentro il nodo commitment
                        ArrayList<Spe> listCommitment = BordereauManager.getInstance(this).setSpeListCommitment2(BordereauManager.getInstance(this).getSpeList(), spe,null);
                        // Reached when this shipment needs no load, or needs one and its record
                        // exists with a pulsante value of str_si; every other case hides both
                        // buttons. Below, not started and not delivered gives the start state, and
                        // started but not delivered gives the end state.
                        if (!isDeliverAccessSpe && !isDelivered) {

                            // gestisce l'inizio lavoro
                            if( spe.getSpe_check_pulsante_rt_inizio_lavoro().equalsIgnoreCase("true") || spe.getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true") ){

                                // When a start photo or the rt button is configured, the start
                                // button is offered and sendResult is disabled.
                                this.Btnsetwork.setText(R.string.InizioLavoro);
                                this.Btnsetwork.setEnabled(true);
                                this.sendResult.setEnabled(false);
                                this.Btnsetwork.setBackground(ContextCompat.getDrawable(Btnsetwork.getContext(), R.drawable.radius_button));

                            }else{

                                if (findSpeInitWork == 0) {

                                    // No start record yet: an enabled button keeps the start
                                    // state, while a button already disabled, as left by
                                    // showDialogConfirmSetWork, gets the open-session state with
                                    // sendResult enabled. With a start record present, nothing is
                                    // changed here.
                                    if (this.Btnsetwork.isEnabled()) {

                                        this.Btnsetwork.setText(R.string.InizioLavoro);
                                        this.sendResult.setEnabled(false);
                                        this.Btnsetwork.setEnabled(true);
                                        this.Btnsetwork.setBackground(ContextCompat.getDrawable(Btnsetwork.getContext(), R.drawable.radius_button));

                                    } else {

                                        // The label is set to InizioLavoro even in the
                                        // open-session state, matching what
                                        // showDialogConfirmSetWork leaves on screen.
                                        this.Btnsetwork.setText(R.string.InizioLavoro);
                                        this.sendResult.setEnabled(true);
                                        this.Btnsetwork.setEnabled(false);
                                        this.Btnsetwork.setBackground(ContextCompat.getDrawable(Btnsetwork.getContext(), R.drawable.radius_button_end_work));

                                    }

                                }

                            }



                        } else if (isDeliverAccessSpe && !isDelivered) {

                            // gestisce la fine lavoro
                            this.Btnsetwork.setEnabled(false);
                            // Work open in this session (access set, not delivered): only the
                            // result button is usable, and the label is left as it is.
                            this.sendResult.setEnabled(true);
                            this.Btnsetwork.setBackground(ContextCompat.getDrawable(Btnsetwork.getContext(), R.drawable.radius_button_end_work));

                        }

                    } else {

                        Btnsetwork.setVisibility(View.GONE);
                        sendResult.setVisibility(View.GONE);

                    }

                }

            } else {

                //la spedizione risulta consegnata dall'operatore
                this.sendResult.setEnabled(false);
                // Already delivered: sendResult is disabled and Btnsetwork is only restyled, with
                // its enabled state unchanged.
                this.Btnsetwork.setBackground(ContextCompat.getDrawable(Btnsetwork.getContext(), R.drawable.radius_button_end_work));

            }

        }

        // nasconde i pulsanti se l'esito non è gestito, se la spedizione è consegnata o se è TR-SL con esito ASS
        if ( (spe.getChk_pulsante_esito().equalsIgnoreCase(res.getString(R.string.str_no))) ||
                (spe_consegnata.equals(res.getString(R.string.str_si))) ||
                ( (spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_TR_SL))) && (spe.getSpe_tr_eseguito().equalsIgnoreCase(res.getString(R.string.str_type_ASS))) )  ){

            // This hiding runs last, so it overrides every state set above, whatever the setting.
            Btnsetwork.setVisibility(View.GONE);
            sendResult.setVisibility(View.GONE);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // super builds the menu and the item fields used here, and this method only ever makes
        // items visible. The navigator item depends on Btnsetwork being shown, with all its
        // ancestors visible, at the moment the menu is built.
        super.onCreateOptionsMenu(menu);

        if (this.Btnsetwork.isShown()) {
            this.settingsNavigator.setVisible(true);
        }

        if (SettingsManager.getInstance(this.getApplicationContext()).getFotoestadesi()) {
            this.settingsMachineFoto.setVisible(true);
        }

        if (this.spe != null && SettingsManager.getInstance(this.getApplicationContext()).getCall()) {
            final String callNumber = this.spe.getCallNumber();
            // trim treats a number made only of spaces as missing, so the call item stays hidden
            // for it.
            if (callNumber != null && !callNumber.trim().isEmpty()) {
                this.settingsCall.setVisible(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home mirrors onBackPressed with two differences. spe_cons is counted by spe_unique, and
        // in the leave branch a spe_cons row counts only when listFine is false; cached photos are
        // not deleted here. Home returns true, while the other items break and return super's
        // result.
        switch (item.getItemId()) {

            case android.R.id.home:

                long speConsegnate = ConfirmManager.getInstance(this).findSpeCons(spe.getSpe_unique());
                // Same first condition as the back key: ticked, not delivered, consegnata str_no
                // and no spe_cons row.
                if ((BordereauManager.getInstance(this).getSpeNumber().contains(spe.getSpeditionId()) && (isDelivered == false) && (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no))) && (speConsegnate == 0))) { //
                    if ( SettingsManager.getInstance(this).isChklog() ){
                        Utils.appendLog(this.getApplicationContext(),Utils.getCurrentTimestamp() +
                                "- BordereauDetailActivity: Premuto tasto INDIETRO su spedizione " + spe.getSpeditionNumber() + ", domanda sei sicuro di voler tornare indietro? Tutti i dati non verranno salvati.");
                    }

                    showDialogBackConfirmSetwork();

                } else if ((!BordereauManager.getInstance(this).getSpeNumber().contains(spe.getSpeditionId()) && (isDelivered == false)) || (spe.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si))) || ((speConsegnate > 0) && (!SetWorkManager.getInstance(this).listFine()))) { //

                    if (BordereauManager.getInstance(this).getAccListConfirm() != null) {
                        BordereauManager.getInstance(this).setAccListConfirm(null);
                    }

                    if ( SettingsManager.getInstance(this.getApplicationContext()).isChklog() ){
                        Utils.appendLog(this.getApplicationContext(),Utils.getCurrentTimestamp() +
                                " - BoredereauDetailActivity: Premuto tasto indietro su spedizione " + spe.getSpeditionNumber() +
                                ", speConsegnate=" + speConsegnate + ", isDelivered=" + isDelivered + ". Torna a BordereauActivity sulla lista delle spedizioni");
                    }

                    BordereauManager.getInstance(this).setAccess(false);

                    // The list is started on top without finishing this screen, as with the back
                    // key.
                    Intent intent = new Intent(this.getApplication(), BordereauActivity.class);
                    startActivity(intent);

                } else if((BordereauManager.getInstance(this).getSpeNumber().contains(spe.getSpeditionId()) && (isDelivered))){ // spuntata

                    showMessagesDialogPopup(String.format(res.getString(R.string.confirm_end), spe.getSpeditionId()));

                }

                return true;

            case R.id.settingsNavigator:
                this.startNavigator();
                break;

            case R.id.settingsCall:
                this.startCall();
                break;

            case R.id.settingsFotestadesi:
                this.startFoto(res.getString(R.string.str_fotoTdc), null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a google.navigation query joined by a space: the recipient address and cap/locality
     * for type str_type_SL, otherwise the shipment address and zip. A null spe does nothing.
     */
    private void startNavigator() {
        if (this.spe != null) {
            Intent navigator = null;
            if (this.spe.getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_SL))) {
                navigator = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + this.spe.getDestinatario_indirizzo() + " " + this.spe.getDestinatario_cap_localita_prov()));
            } else {
                navigator = new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + this.spe.getAddress() + " "
                        + this.spe.getZipCodePlaceDistrict()));
            }

            try {
                // With no app able to handle the navigation Intent, the info_app_google_maps popup
                // is shown instead of crashing.
                startActivity(navigator);
            } catch (final ActivityNotFoundException e) {
                showMessagesDialogPopup(res.getString(R.string.info_app_google_maps));
            }
        }
    }

    /**
     * Dials only when checkCallPermissions passes; permissionsOK calls this method again after a
     * grant. A SecurityException from ACTION_CALL is only logged.
     */
    private void startCall() {
        if (this.spe != null && checkCallPermissions()) {
            final Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.spe.getCallNumber()));
            try {
                startActivity(call);
            } catch (final SecurityException e) {
                DLog.e(TAG, "startCall  SecurityException " + e.getMessage());
            }
        }
    }

    /**
     * Opens FotoActivity for a result with the document type, the shipment and the optional group.
     * The group is null for single shipments and for the menu photo item, and onActivityResult
     * reacts to the outcome.
     */
    private void startFoto(final String tipo_doc, final ArrayList<Spe> listSpeCommitmentUpdate) {

        if ( SettingsManager.getInstance(this.getApplicationContext()).isChklog() ) {
            Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() +
                    " - BordereauDetailActivity: Chiama FotoActivity per scatto foto per tipo_doc = " + tipo_doc + " per la spedizione " + spe.getSpeditionId());
        }

        final Intent foto = new Intent(this, FotoActivity.class);
        foto.putExtra(TYPE_DOC,tipo_doc);
        foto.putExtra("Spe", spe);
        // Sent under the LIST_SPE_COMMITMENT_UPDATE key even when the list is null.
        foto.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE, listSpeCommitmentUpdate);

        startActivityForResult(foto,FOTO_ACTIVITY_RESULT);
    }

    /**
     * Saves one GPS point for this shipment with the given operation code, device id, timestamp,
     * speed, accuracy, altitude and rete false. The location refresh is as in doCancelInitWork,
     * but also copies speed, altitude and accuracy; with no current fix and no permission, nothing
     * is saved.
     */
    private void doGPSRequest(String operatorCode,  String startOPE) {

        if( this.gpsHandler.getCurrentLocation() == null ){
            LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
                return;
            }

            Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                this.gpsHandler.setLatitude(location.getLatitude());
                this.gpsHandler.setLongitude(location.getLongitude());
                // Speed is formatted with nine decimals and any comma replaced by a dot, so 1.5
                // becomes 1.500000000 whatever the locale's decimal separator.
                this.gpsHandler.setSpeed(String.valueOf(location.getSpeed()) != null ? String.format("%.9f", location.getSpeed()).replace(",", ".") : "0.0");
                this.gpsHandler.setAltitude(location.getAltitude());
                this.gpsHandler.setAccuracy(location.getAccuracy());
            }

        } else{
            this.gpsHandler.setLatitude(this.gpsHandler.getCurrentLocation().getLatitude());
            this.gpsHandler.setLongitude(this.gpsHandler.getCurrentLocation().getLongitude());
            this.gpsHandler.setSpeed(String.valueOf(this.gpsHandler.getCurrentLocation().getSpeed()) != null ? String.format("%.9f", this.gpsHandler.getCurrentLocation().getSpeed()).replace(",", ".") : "0.0");
            this.gpsHandler.setAltitude(this.gpsHandler.getCurrentLocation().getAltitude());
            this.gpsHandler.setAccuracy(this.gpsHandler.getCurrentLocation().getAccuracy());

        }

        // A null operator code is stored as an empty string.
        if(operatorCode == null){
            operatorCode = "";
        }

       // Save gps
        GpsManager.getInstance(this.getApplicationContext()).saveGps(Utils.getDeviceId(this.getApplication()), this.gpsHandler.getLatitude(), this.gpsHandler.getLongitudine(),
                Utils.getCurrentTimestamp(), this.gpsHandler.getSpeed() , this.gpsHandler.getAccuracy() , this.spe.getSpeditionId() , operatorCode,
                this.gpsHandler.getAltitude() ,startOPE, "false");

    }

    /**
     * Sends the start or end of work and runs the follow-up for that step. With a caller-supplied
     * update list, only those requests are sent. Otherwise the shipment or its group is handled,
     * photo prompts follow a start, and an end also runs the bookkeeping at the bottom. With no
     * current fix and no location permission, it returns at once and nothing is sent or shown.
     */
    private void doConfermaInitConsRequest(){

        DLog.i(TAG,"doConfermaInitConsRequest getCurrentLocation "+ this.gpsHandler.getCurrentLocation());
        if( this.gpsHandler.getCurrentLocation() == null ){
            LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                this.gpsHandler.setLatitude(location.getLatitude());
                this.gpsHandler.setLongitude(location.getLongitude());
            }

        } else{
            this.gpsHandler.setLatitude(this.gpsHandler.getCurrentLocation().getLatitude());
            this.gpsHandler.setLongitude(this.gpsHandler.getCurrentLocation().getLongitude());

        }


        // The operation code is the first word of the label, so callers must call this before
        // changing the label. The branches below test it with contains against str_inizio and
        // str_fine, and a word matching neither sends its request without any follow-up.
        final String startOPE = (this.Btnsetwork.getText().toString().split(" ")[0]);
        if( SettingsManager.getInstance(this.getApplicationContext()).isChklog() ) {
            Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() +
                    " - BoredereauDetailActivity: L'operatore ha premuto " + startOPE + " LAVORO per la spedizione " + spe.getSpeditionNumber());
        }

        // This path sends one request per listed shipment and nothing else, not even the
        // end-of-work bookkeeping.
        if (this._listSpeCommitmentUpdate != null && this._listSpeCommitmentUpdate.size() > 0) {

            for(int i = 0; i < this._listSpeCommitmentUpdate.size(); i++){

                CallSpeManager.getInstance(this.getApplicationContext()).doSetWorkRequest(this._listSpeCommitmentUpdate.get(i).getSpeditionId(), ""+startOPE, Utils.getCurrentTimestamp(), this.gpsHandler.getLatitude(),
                        this.gpsHandler.getLongitudine());

            }

        } else  {

            // For an original type equal to str_type_TR_RT, the text after the first dash is
            // appended with a dash; for example, a type A-B adds -B. Other types add nothing.
            String initStartRt = "";
            // suffisso per le spedizioni TR-RT
            if( spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_TR_RT))){

                initStartRt = "-" + spe.getSpe_type_originale().split("-")[1]; //RT

            }

            // mi prendo la multibolla list speCommitment
            ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(this).setSpeListCommitment2(BordereauManager.getInstance(this).getSpeList(), spe,null);

            // Group of more than one with the multibolla setting on: a start goes to every entry,
            // while an end goes only to this shipment and is followed by doCancelInitWork.
            if ((listSpeCommitment.size() > 1) && (SettingsManager.getInstance(this.getApplicationContext()).isChkmultibolla())) {

                if( startOPE.contains(res.getString(R.string.str_inizio)) ) {

                    for (int k = 0; k < listSpeCommitment.size(); k++) {

                        // spedizione multibolla: invia al server l'inizio lavoro (con suffisso RT se presente)
                        CallSpeManager.getInstance(this.getApplicationContext()).doSetWorkRequest(listSpeCommitment.get(k).getSpeditionId(), startOPE + initStartRt, Utils.getCurrentTimestamp(), this.gpsHandler.getLatitude(),
                                this.gpsHandler.getLongitudine());

                        if (SettingsManager.getInstance(this.getApplicationContext()).isChklog()) {

                            Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() +
                                    " - BordereauDetailActivity: Impostato " + startOPE + initStartRt + " lavoro sulla spedizione: " + listSpeCommitment.get(k).getSpeditionNumber() + " con data " + startOPE + initStartRt + " lavoro: " + Utils.getCurrentTimestamp());

                        }

                    }

                    ArrayList<String> allTDR_RT = new ArrayList<>();
                    ArrayList<String> allTIL_RT_PR = new ArrayList<>();

                    // A non-empty name from checkSameTypeFoto opens the configuration error dialog
                    // naming it, damage photos first. Only one error is shown, and no photo prompt
                    // follows it.
                    String name_rt = BordereauManager.getInstance(this).checkSameTypeFoto(res.getString(R.string.str_danni), listSpeCommitment, this.getApplicationContext());
                    String name_til = BordereauManager.getInstance(this).checkSameTypeFoto(res.getString(R.string.str_iniziolavoro), listSpeCommitment, this.getApplicationContext());

                        if (!name_rt.equals("")) {

                            // allertiamo i messaggio che non sono di tipo congruenti
                            if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- BordereauDetailActivity: Messaggio variabili non congruenti per foto danni ritiri " + name_rt);
                            }
                            showDialogErrorVariabiliFoto(String.format(getString(R.string.message_error_variabili_foto), "FOTO DANNI RITIRI",name_rt,"DEI DANNI"));

                        } else if (!name_til.equals("")) {

                            if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- BordereauDetailActivity: Messaggio variabili non congruenti per foto inizio lavoro " + name_til);
                            }
                            showDialogErrorVariabiliFoto(String.format(getString(R.string.message_error_variabili_foto), "FOTO INIZIO LAVORO",name_til,"DI INIZIO LAVORO"));

                        } else {

                            // Scans the group. A damage prompt is needed when an RT or PR entry
                            // has the rt button set and its rt document type is not the text true.
                            // A start-photo prompt is needed when an entry has the start photo set
                            // and a non-empty document type. The label of the last matching entry
                            // is the one shown.
                            String name_label_popup_rt = "";
                            String name_label_popup_til = "";
                            // allertare l'operatore per la foto danni ritiri e TIL
                            for (int i = 0; i < listSpeCommitment.size(); i++) {

                                // controllo foto danni ritiri
                                // controlla se la spe è di tipo RT o PR
                                if ((listSpeCommitment.get(i).getSpe_check_pulsante_rt_inizio_lavoro().equalsIgnoreCase("true")) && (!(listSpeCommitment.get(i).getSpe_tipo_doc_foto_rt_inizio_lavoro().equals("true")))) {

                                    if ((listSpeCommitment.get(i).getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_RT))) || (listSpeCommitment.get(i).getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_PR)))) {

                                        // The list only records that some entry matched; its size
                                        // is what gates the start-photo prompt below.
                                        allTDR_RT.add(res.getString(R.string.str_si));
                                        name_label_popup_rt = listSpeCommitment.get(i).getSpe_label_popup_rt_inizio_lavoro();

                                    }

                                }

                                // controllo foto inizio lavoro
                                if ((listSpeCommitment.get(i).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                                    if (!(listSpeCommitment.get(i).getSpe_tipo_doc_foto_inizio_lavoro().equals(""))) {

                                        allTIL_RT_PR.add(res.getString(R.string.str_si));
                                        name_label_popup_til = listSpeCommitment.get(i).getSpe_label_popup_foto_inizio_lavoro();

                                    }

                                }

                            }

                            if (allTDR_RT.contains(res.getString(R.string.str_si))) {

                                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto danno ritiri");
                                }

                                showDialogFoto(name_label_popup_rt, res.getString(R.string.str_dnm));

                            }

                            // At most one prompt opens here: the damage prompt when any entry
                            // needs it, whose own handlers can then lead to the start-photo
                            // prompt, otherwise the start-photo prompt.
                            if (allTIL_RT_PR.contains(res.getString(R.string.str_si)) && (allTDR_RT.size() == 0) ) { // solo se non cè il popup foto danni mostra il popup della foto inizio lavoro

                                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                                }

                                showDialogFoto(name_label_popup_til, res.getString(R.string.str_iniziolavoro));

                            }

                        }

                }else if (startOPE.contains(res.getString(R.string.str_fine))){

                    // invia i dati al server
                    CallSpeManager.getInstance(this.getApplicationContext()).doSetWorkRequest(spe.getSpeditionId(), startOPE + initStartRt, Utils.getCurrentTimestamp(), this.gpsHandler.getLatitude(),
                            this.gpsHandler.getLongitudine());

                    // annulla l'inizio lavoro
                    doCancelInitWork(getString(R.string.cancelInitWork));

                }

            } else {

                // invia i dati al server
                CallSpeManager.getInstance(this.getApplicationContext()).doSetWorkRequest(spe.getSpeditionId(), startOPE + initStartRt, Utils.getCurrentTimestamp(), this.gpsHandler.getLatitude(),
                        this.gpsHandler.getLongitudine());

                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                            " - BordereauDetailActivity: Impostato " + startOPE + initStartRt + " lavoro sulla spedizione: " + spe.getSpeditionNumber() + " con data " + startOPE + initStartRt + " lavoro: " + Utils.getCurrentTimestamp());

                }

                // Single shipment start, after the request has already been sent. An RT or PR
                // shipment with the rt button set gets the damage prompt, or the error dialog if
                // its rt document type is empty. Otherwise a configured start photo gets its
                // prompt or its error.
                if ((startOPE.contains(res.getString(R.string.str_inizio))) && (spe.getSpe_check_pulsante_rt_inizio_lavoro().equalsIgnoreCase("true")) && ((spe.getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_RT))) || (spe.getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_PR))))) {

                    // controlla se questo campo  a spe_tipo_doc_foto_rt_inizio_lavoro vuoto
                    if (spe.getSpe_tipo_doc_foto_rt_inizio_lavoro().equals("")) {

                        // allertiamo i messaggio che non sono di tipo congruenti
                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- BordereauDetailActivity: Messaggio variabili non congruenti per foto danni ritiri " + spe.getSpeditionNumber() + "- popup foto danni ritiri = " + spe.getSpe_check_pulsante_rt_inizio_lavoro() + " tipo documento = " + spe.getSpe_tipo_doc_foto_rt_inizio_lavoro());
                        }
                        showDialogErrorVariabiliFoto(String.format(getString(R.string.message_error_variabili_foto),"FOTO DANNI RITIRI",spe.getSpeditionNumber(),"DEI DANNI"));

                    } else {

                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto danno ritiri");
                        }

                        showDialogFoto(spe.getSpe_label_popup_rt_inizio_lavoro(), res.getString(R.string.str_dnm));

                    }

                } else if ((startOPE.contains(res.getString(R.string.str_inizio))) && (spe.getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                    // An empty start-photo document type is reported instead of opening
                    // FotoActivity without a type.
                    if ( spe.getSpe_tipo_doc_foto_inizio_lavoro().equals("")){

                        // allertiamo i messaggio che non sono di tipo congruenti
                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- BordereauDetailActivity: Messaggio variabili non congruenti per foto inizio lavoro " + spe.getSpeditionNumber() +
                                    "- popup foto inizio lavoro = " + spe.getSpe_check_foto_inizio_lavoro() + " tipo documento = " + spe.getSpe_tipo_doc_foto_inizio_lavoro());
                        }
                        showDialogErrorVariabiliFoto(String.format(getString(R.string.message_error_variabili_foto),"FOTO INIZIO LAVORO",spe.getSpeditionNumber(),"DI INIZIO LAVORO"));

                    } else {

                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                        }

                        showDialogFoto(spe.getSpe_label_popup_foto_inizio_lavoro(), res.getString(R.string.str_iniziolavoro));

                    }

                }

            }

            // End-of-work bookkeeping, run for single and group shipments after the end request
            // has been sent.
            if (startOPE.contains(res.getString(R.string.str_fine))) {

                // A caller group of exactly two also gets the cancel code through
                // doCancelInitWork.
                if (( this._listSpeCommitmentTot != null ) && ( this._listSpeCommitmentTot.size() == 2 )) {

                    doCancelInitWork(getString(R.string.cancelInitWork));

                }

                // log per l'invio dei dati al server
                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {

                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                            + " - BordereauDetailActivity: SBLOCCATO L'INVIO DEI DATI AL SERVER");

                }

                // Clears the flag set when work started.
                NetworkManager.getInstance(this.getApplicationContext()).setSendDatiRunning(false);

               // notifica la disponibilità delle immagini da inviare
               Intent intent1 = new Intent("ActionImageAvailable");
               // Broadcasts ActionImageAvailable through LocalBroadcastManager, so receivers in
               // this process learn that images are waiting.
               LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent1);

                if (SettingsManager.getInstance(this.getApplicationContext()).isChkgps()) {
                  GpsManager.getInstance(this.getApplicationContext()).updateRete(spe.getSpeditionId());

                }

                // Marks this shipment's set-work, note and accessory rows by spedition id, and its
                // confirm rows by spe_unique, as rete true.
                SetWorkManager.getInstance(this.getApplicationContext()).updateRete(spe.getSpeditionId());
                NoteManager.getInstance(this.getApplicationContext()).updateRete(spe.getSpeditionId());
                AccessoriesManager.getInstance(this.getApplicationContext()).updateRete(spe.getSpeditionId());
                ConfirmManager.getInstance(this.getApplicationContext()).updateRete(spe.getSpe_unique());


              if (!spe.getTassativa_alle_originale().equalsIgnoreCase("")) {

                  // commitmenti
                  if (SettingsManager.getInstance(this.getApplicationContext()).getAbilalltass()) {

                      // query il database sulla tabella orario_tax
                      ArrayList<Spe> listSpeCommitmentTax = BordereauManager.getInstance(this.getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(this.getApplicationContext()).getSpeList(), spe, null);

                      // With a tassativa time and the Abilalltass setting, each group entry whose
                      // tassativa time differs from this shipment's is postponed by 00:30 through
                      // modTime and updateOrarioMod. Entries with the same time, this shipment
                      // included, are left alone; for example, with this shipment at one time and
                      // a partner at another, only the partner's alarm moves.
                      for (int i = 0; i < listSpeCommitmentTax.size(); i++) {

                          // solo per le spedizioni con orario tassativo diverso
                          if (!spe.getTassativa_alle_originale().equalsIgnoreCase(listSpeCommitmentTax.get(i).getTassativa_alle_originale())) {

                              // mi trovo colonna che corrisponde alla spedizione e faccio un update sulla colonna modified orario
                              // invia 00:30 come tempo di posticipo
                              String new_data = OrarioTaxManager.getInstance(this.getApplicationContext()).modTime("00:30", listSpeCommitmentTax.get(i));

                              // update n allarme su ogni spe commitment
                              int updateOrario = OrarioTaxManager.getInstance(this.getApplicationContext()).updateOrarioMod(listSpeCommitmentTax.get(i).getSpeditionId(), new_data);

                              // The update count is only used to decide whether to log.
                              if ( (updateOrario > 0) && ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) ) {

                                  Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                          " - BordereauDetailActivity: Modificato orario spedizione " + listSpeCommitmentTax.get(i).getSpeditionId() + "orario modificato: " + new_data + ",n record cancellati = " + updateOrario);

                              }

                          }

                      }


                  }

              }

              // segna rete = true e cancella il record sulla tabella check-alert_accessories per la spedizione (spe_unique)
              CheckAlertManagerAccessories.getInstance(this.getApplicationContext()).updateRete(spe.getSpe_unique());
              // The check-alert accessory row for this spe_unique is first marked rete true, then
              // deleted with the true argument; the returned count only drives the log.
              int deleteAccessorio = CheckAlertManagerAccessories.getInstance(this.getApplicationContext()).deleteCheckAlertAccessories(this.getApplicationContext(), spe.getSpe_unique(), "true");

              if ( ( deleteAccessorio > 0) && ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) ) {

                  Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                          " - BordereauDetailActivity: Effettuato fine lavoro su spedizione singola" + spe.getSpeditionNumber() + ": cancellato record tabella check alert accessori, n record cancellati = " + deleteAccessorio);

              }

              // imposta la spedizione su rete = true nelle tabelle del riepilogo
              SpeSummaryManagerNotes.getInstance(this.getApplicationContext()).updateRete(spe.getSpeditionId());
              // Summary notes are keyed by spedition id, while summary accessories and signatures
              // are keyed by spe_unique.
              SpeSummaryManagerAccessories.getInstance(this.getApplicationContext()).updateRete(spe.getSpe_unique());
              SpeSummaryManagerFirma.getInstance(this.getApplicationContext()).updateRete(spe.getSpe_unique());

          // agg. sulla tabella flag_carico_scarico ed imposta la spedizione su rete = true e consegnata
            if (spe.getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_si))) {

                // Load-requiring shipments also get their flag-loading record marked rete true and
                // delivered, but only when such a record exists.
                if(FlagLoadingManager.getInstance(this.getApplicationContext()).findSpeFlagLoading(spe.getSpe_unique()) > 0){

                    FlagLoadingManager.getInstance(this.getApplicationContext()).updateRete(spe.getSpe_unique());
                    FlagLoadingManager.getInstance(this.getApplicationContext()).updateConsegna(spe.getSpe_unique());

                }

            }

                // aggiornamento rapido per "segnare" la spe come consegnata nella lista senza ricaricare tutto da zero
                List<Spe> spedizioni_push = BordereauManager.getInstance(this.getApplicationContext()).getAllSpeList();
                // Marks every entry in the in-memory list with this spe_unique as consegnata
                // str_si, so the list shows it as delivered without reloading.
                for (int m = 0; m < spedizioni_push.size(); m++) {

                    if (spedizioni_push.get(m).getSpe_unique().equalsIgnoreCase(spe.getSpe_unique())) {
                        spedizioni_push.get(m).setConsegnata(res.getString(R.string.str_si));

                    }

                }

                // rinomina e sposta le foto in cache
                File[] lstFileSpeList = getCacheDir().listFiles();
                // Renaming must come before the move, so files leave the cache under their final
                // names.
                Utils.renameFileCache(lstFileSpeList,this.getApplicationContext(),spe);

                // The cache is listed again because renameFileCache changed the file names; the
                // move works on this fresh listing.
                File[] fileFatteCache = getCacheDir().listFiles();
                Utils.moveFilesFotoCache(fileFatteCache,this.getApplicationContext());

                // se il palmare è online invia i dati al server
                if( NetworkManager.getInstance(this.getApplicationContext()).isOnline() ) {

                    if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauDetailActivity: " + " palmare ONLINE, chiama metodo inviaFotoChiamataPhp per spedire le immagini al server");
                    }
                    // Online only: setLog(true), then sendDati and inviaFotoChiamataPhp are
                    // called. Offline, the files are still renamed and moved, but nothing is sent
                    // from here.
                    BordereauManager.getInstance(this.getApplicationContext()).setLog(true);
                    NetworkManager.getInstance(this.getApplicationContext()).sendDati();

                    NetworkManager.getInstance(this.getApplicationContext()).inviaFotoChiamataPhp();

                }else {

                    if ( SettingsManager.getInstance(getApplicationContext()).isChklog()) {

                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                " - BordereauDetailActivity: palmare OFFLINE, NON chiama metodo inviaFotoChiamataPhp per spedire le immagini al server");

                    }

                }

                // Runs online or offline after the move, and clears the unauthorized photo name as
                // the cancel path does.
                Utils.deleteFileCache(getApplicationContext());
                BordereauManager.getInstance(this.getApplicationContext()).setNamePhotoUnauthorized("");
        }

     }

    }

    // mostra l'errore di configurazione delle foto e riporta il pulsante all'inizio lavoro
    private void showDialogErrorVariabiliFoto(String message) {

        // Dismisses any open dialog so that only this error is on screen. Its OK runs on a later
        // tap, after showDialogConfirmSetWork has set access and swapped the buttons, so the
        // resets below win: the button returns to the start state and access is cleared. The start
        // request already sent is not withdrawn.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        // A lambda here, so dialog is the parameter, not the inherited field reassigned below.
        builder.setNeutralButton(R.string.ok, (dialog, which) -> {

            this.Btnsetwork.setText(R.string.InizioLavoro);
            this.Btnsetwork.setEnabled(true);
            this.sendResult.setEnabled(false);
            this.Btnsetwork.setBackground(ContextCompat.getDrawable(Btnsetwork.getContext(), R.drawable.radius_button));
            BordereauManager.getInstance(this.getApplicationContext()).setAccess(false);
            dialog.dismiss();

        });
        builder.setMessage(message);
        this.dialog = builder.create();
        this.dialog.show();

    }

    /**
     * Lists cache files whose names start with the prefix, both compared in upper case, so the
     * prefix abc matches ABC_1. File.listFiles returns null when the directory cannot be read.
     */
    private File[] getlistFileCache(String prefisso_foto) {
        File file = getCacheDir();
        return file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toUpperCase().startsWith(prefisso_foto.toUpperCase());
            }
        });
    }

    /**
     * Builds new names without touching the files, one per file and in the same order.
     */
    public ArrayList<String> createNameFotoSpeMultibollaCache(File[] listUriFotoFatte,String spe_id_multibolla, String getSpe_tipo_doc_foto_rt_inizio_lavoro){

        ArrayList<String> types_foto_rt_multibolla = new ArrayList<>();

        for(int i=0; i<listUriFotoFatte.length; i++ ){

            // The part before the first underscore is kept; a name without an underscore keeps its
            // whole name.
            String cd_ds = listUriFotoFatte[i].getName().split("_")[0];

            // The index is appended after the timestamp so names built within the same timestamp
            // stay distinct. For example, file X_999_a with id 123 gives X_123_, the timestamp,
            // then 0.
            String urlToLoad = cd_ds + "_" + spe_id_multibolla + "_" + Utils.getCurrentTimestampF() + i;

            types_foto_rt_multibolla.add(urlToLoad);

        }

        return types_foto_rt_multibolla;

    }

    //metodo che sposta i file dalla cache nella directory image
    private void moveFilesFotoCache(File[] fileFatteCache){

        for (int i = 0; i < fileFatteCache.length; i++) {

            if (fileFatteCache[i].isFile()) {

                // Moves each regular file to the image folder with .jpg appended to its name.
                // renameTo returns false instead of throwing when a move fails, and only
                // successful moves are logged.
                File copyImageSource = new File(String.valueOf(fileFatteCache[i]));
                // aggiunge l'estensione jpg al nome del file
                File copyImageDest = new File(Utils.getFilesFolder(this, "image"), fileFatteCache[i].getName() +".jpg");

                // sposta i file
                boolean filesMove = copyImageSource.renameTo(copyImageDest);

                if ( ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) && (filesMove) ) {
                    Utils.appendLog(this.getApplicationContext(), Utils.getCurrentTimestamp() +
                            " - BordereauDetailActivity: foto spostata da "+ copyImageSource + " a "+ copyImageDest);
                }
            }
        }

    }


    /**
     * Result choice with no item preselected. Picking one dismisses the dialog and goes to the
     * group dialog, the single delivered path or the single anomaly path.
     */
    private void showResultDialog(final String startTime) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.bordereau_detail_result_title);
        builder.setCancelable(false)
                .setSingleChoiceItems(tipoEsito, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // con una sola opzione l'esito è ricavato dal testo dell'opzione (0 = eseguito, 1 = anomalia)
                        dialog.dismiss();
                        // With the one-element array left by the photo dialogs, the choice comes
                        // from the text: 0 when it equals the delivered option ignoring case,
                        // otherwise 1. The anomaly-only array therefore yields 1 unless both
                        // option texts match. With two options, the tapped row is used.
                        int choice = (tipoEsito.length < 2) ? (tipoEsito[0].toUpperCase().equalsIgnoreCase(spe.getOpzioneConsegnata().toUpperCase()) ? 0 : 1) : which;

                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                                    + " - BordereauDetailActivity: L'operatore ha scelto l'esito sulla spedizione "
                                    + spe.getSpeditionNumber()
                                    + ", esito = " + choice + ", 0 = eseguito, 1 = anomalia");
                        }

                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                                    + " - BordereauDetailActivity: Verifica spedizioni in multibolla per spedizione "
                                    + spe.getSpeditionNumber());
                        }

                        // mi prendo la multibolla
                        final ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(getApplicationContext())
                                .setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe, null);

                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                                    + " - BordereauDetailActivity: Spedizioni in multibolla su spedizione "
                                    + spe.getSpeditionNumber()
                                    + ", listSpeCommitment.size()= " + listSpeCommitment.size()
                                    + " - dopo chiede domanda se SI o NO gestione multibolla solo se listSpeCommitment.size() > 1");
                        }

                        // controlla se cè 1 multibolla e chkmultibolla è in true
                        if ((listSpeCommitment.size() > 1) && (SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) &&
                                ((listSpeCommitment.size() != 2) || (choice != 1) || (BordereauManager.getInstance(getApplicationContext()).checkSameType(listSpeCommitment))) ) {

                                    // The group dialog is skipped only for exactly two entries
                                    // with an anomaly choice whose types differ according to
                                    // checkSameType; those are handled singly. For example, two
                                    // entries, choice 1 and checkSameType false take the single
                                    // path, while three entries with the setting on always reach
                                    // the group dialog.
                                    showDialogCommitment(choice, startTime, String.valueOf(listSpeCommitment.size()), listSpeCommitment);

                        } else {

                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
                                        + " - BordereauDetailActivity: La spedizione sarà gestita singolarmente poichè non è in multibolla "
                                        + spe.getSpeditionNumber());
                            }

                            // Single path. Delivered: reclamation shipments are confirmed at once
                            // as str_ritirato; the others go to package scanning when Colscan is
                            // on, otherwise to the cash dialog when a receivable is due, otherwise
                            // to checkEpal with NA. Anomaly is confirmed as NON CONSEGNATO.
                            if (choice == 0) {

                                if (!spe.isReclamation()) {

                                    // controllo il parametro colscan
                                    if (SettingsManager.getInstance(getApplicationContext()).getColscan()) {

                                        mostraColli(startTime);

                                    } else {
                                        if (spe.getTotalReceivable() > 0) {
                                            showResultCashDialog(startTime);
                                        } else {
                                            checkEpal("NA", startTime);
                                        }
                                    }

                                } else {

                                    Utils.startConfirmBordereau(BordereauDetailActivity.this, true, spe, notes, "NA", startTime, spe.getEpal(),
                                            operatorCode, res.getString(R.string.str_ritirato)); // CONSEGNATO/RITIRATO

                                }

                            } else {

                                Utils.startConfirmBordereau(BordereauDetailActivity.this, false, spe, notes, "NA", startTime, spe.getEpal(),
                                        operatorCode, "NON CONSEGNATO"); // NON CONSEGNATO
                            }
                        }

                    }
                })
                // l'operatore non fa la consegna, riabilita il pulsante esito
                .setNeutralButton(R.string.cancel, (dialog, id) -> {
                    // Cancel only re-enables the result button; the access flag set in onClick
                    // stays set.
                    BordereauDetailActivity.this.sendResult.setEnabled(true);
                });
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Photo prompt for the damage kind (str_dnm) or the start-work kind (str_iniziolavoro). The
     * start-work kind uses its own button labels. The group is read once when the prompt is built
     * and shared by both handlers.
     */
    private void showDialogFoto(String name_label_popup_rt_til, final String tipoFoto) {

        // mi prendo la multibolla
        final ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(this.getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(this.getApplicationContext()).getSpeList(), spe,null);

        String positiveFoto = "";
        String negativeFoto = "";

        // The kind is compared ignoring case; any kind other than start-work gets the plain Yes
        // and No labels.
        if(tipoFoto.equalsIgnoreCase(res.getString(R.string.str_iniziolavoro))){
            positiveFoto = getString(R.string.btnYesFotoInizioLavoro);
            negativeFoto = getString(R.string.btnNoFotoInizioLavoro);
        }else{
            positiveFoto = getString(R.string.btnYes);
            negativeFoto = getString(R.string.btnNo);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Setting Dialog Title
        builder.setTitle(R.string.attention);
        // Setting Dialog Icon
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Setting Dialog Message
        builder.setCancelable(false);
        builder.setPositiveButton(positiveFoto, (dialog, which) -> {

                    // Yes on the start-work prompt restores both result options, which an earlier
                    // No may have cut down to the anomaly option.
                    if (tipoFoto.equalsIgnoreCase(res.getString(R.string.str_iniziolavoro))) {
                        tipoEsito = new String[]{spe.getOpzioneConsegnata(), spe.getOpzioneAnomalia()};
                    }

                    if (tipoFoto.equalsIgnoreCase(res.getString(R.string.str_dnm))) {

                        // Damage kind: Yes first asks confirmFotoDanni, using the shipment's own
                        // confirm label when non-empty and confirm_foto_danni otherwise.
                        confirmFotoDanni(spe.getSpe_label_popup_confirm_rt_inizio_lavoro() != null && !spe.getSpe_label_popup_confirm_rt_inizio_lavoro().isEmpty() ? spe.getSpe_label_popup_confirm_rt_inizio_lavoro() : getString(R.string.confirm_foto_danni),tipoFoto);

                    } else {

                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                    " - BordereauDetailActivity: Premuto OK popup foto " + tipoFoto + ", chiama FotoActivity per scatto foto " + tipoFoto + " per la spedizione " + spe.getSpeditionNumber());
                        }

                        // primo caso se è multibolla
                        String tipo_doc = "";
                        // The document type is FOTO plus the kind, with str_multibolla appended
                        // for a multibolla group; for example, kind K in a group gives FOTOK
                        // followed by that suffix.
                        if ((listSpeCommitment.size() > 1) && (SettingsManager.getInstance(getApplicationContext()).isChkmultibolla())) {
                            tipo_doc = "FOTO" + tipoFoto + res.getString(R.string.str_multibolla);
                        } else {
                            // secondo caso se è spedizione singola
                            tipo_doc = "FOTO" + tipoFoto;
                        }

                        //show foto TIL multibolla if exist
                        if (listSpeCommitment.size() > 0) {

                            for (int i = 0; i < listSpeCommitment.size(); i++) {

                                // foto danni ritiro
                                if ((tipoFoto.equalsIgnoreCase(res.getString(R.string.str_dnm))) && (listSpeCommitment.get(i).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                                    if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                                    }

                                    showDialogFoto(listSpeCommitment.get(i).getSpe_label_popup_foto_inizio_lavoro(), res.getString(R.string.str_iniziolavoro));

                                    // si esce dal ciclo dopo il primo messaggio di foto inizio lavoro sulla multibolla
                                    break;

                                }

                            }

                            // A non-empty group, even with a single entry, is passed to
                            // FotoActivity with the document type built above.
                            startFoto(tipo_doc, listSpeCommitment);

                        } else {//se non si tratta di multibolla , potrebbe essere singolobolla

                            //show foto TIL singola if exist all'interno della spe
                            if ((tipoFoto.equalsIgnoreCase(res.getString(R.string.str_dnm))) && (spe.getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                                }

                                showDialogFoto(spe.getSpe_label_popup_foto_inizio_lavoro(), res.getString(R.string.str_iniziolavoro));

                            }

                            // With an empty group, FotoActivity gets no list.
                            startFoto(tipo_doc, null);

                        }

                    }

        });
         builder.setNegativeButton(negativeFoto, (dialog, whichButton) -> {

                // senza foto inizio lavoro l'unico esito possibile è l'anomalia
                if (tipoFoto.equalsIgnoreCase(res.getString(R.string.str_iniziolavoro))) {
                    // No on the start-work prompt leaves only the anomaly option, so
                    // showResultDialog will record an anomaly.
                    tipoEsito = new String[]{spe.getOpzioneAnomalia()};
                }

               if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Premuto NO foto " + tipoFoto + " per la spedizione " + spe.getSpeditionNumber());
                }

                // No on the damage prompt moves on to the start-photo prompt for each group entry
                // that has one. Each call dismisses the previous prompt, so with several such
                // entries only the last one stays visible.
                if (listSpeCommitment.size() > 0) {

                    for (int i = 0; i < listSpeCommitment.size(); i++) {

                        // foto danni ritiro
                        if ((tipoFoto.equalsIgnoreCase(res.getString(R.string.str_dnm))) && (listSpeCommitment.get(i).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                            if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                            }

                            showDialogFoto(listSpeCommitment.get(i).getSpe_label_popup_foto_inizio_lavoro(), res.getString(R.string.str_iniziolavoro));

                        }

                    }

                } else { // foto danno ritiri

                    if ((tipoFoto.equalsIgnoreCase(res.getString(R.string.str_dnm))) && (spe.getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                        }

                        showDialogFoto(spe.getSpe_label_popup_foto_inizio_lavoro(), res.getString(R.string.str_iniziolavoro));
                    }

                }

        });
        builder.setMessage(name_label_popup_rt_til);
        // chiude il dialogo precedente se ancora visibile
        if (this.dialog != null && this.dialog.isShowing()) {
            // Dismissing the current dialog before replacing the field keeps one prompt on screen
            // even when these prompts are opened from each other's handlers.
            this.dialog.dismiss();
        }
        this.dialog = builder.create();
        this.dialog.show();
    }

    //metodo che chiede se si ha scattato la foto danni prima di proseguire al fine lavoro
    private void confirmFotoDanni(String message, final String tipoFoto) {
        // mi prendo la multibolla
        final ArrayList<Spe> listSpeCommitment = BordereauManager.getInstance(this.getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(this.getApplicationContext()).getSpeList(), spe,null);
        // Asks whether the damage photo is wanted before FotoActivity opens. Yes builds the
        // document type as showDialogFoto does, queues the start-photo prompt for the first group
        // entry that has one (or for the shipment when the group is empty), then opens
        // FotoActivity, so the prompt is waiting on return.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        // The start-work test inside only matters if this is called with that kind; showDialogFoto
        // calls it with the damage kind.
        builder.setPositiveButton(R.string.btnYes, (dialog, which) -> {

                    if (tipoFoto.equalsIgnoreCase(res.getString(R.string.str_iniziolavoro))) {
                        tipoEsito = new String[] { spe.getOpzioneConsegnata(), spe.getOpzioneAnomalia() };
                    }

                    if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Premuto OK popup foto " + tipoFoto + ", chiama FotoActivity per scatto foto " + tipoFoto + " per la spedizione " + spe.getSpeditionNumber());
                    }

                    // primo caso se è multibolla
                    String tipo_doc = "";
                    if ((listSpeCommitment.size() > 1) && (SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) ) {
                        tipo_doc = "FOTO" + tipoFoto + res.getString(R.string.str_multibolla);
                    } else {
                      // secondo caso se è spedizione singola
                        tipo_doc = "FOTO" + tipoFoto;
                    }

                    //show foto TIL multibolla if exist
                    if (listSpeCommitment.size() > 0) {

                        for (int i = 0; i < listSpeCommitment.size(); i++) {

                            // foto danni ritiro
                            if ((tipoFoto.equalsIgnoreCase(res.getString(R.string.str_dnm))) && (listSpeCommitment.get(i).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                                }

                                showDialogFoto(listSpeCommitment.get(i).getSpe_label_popup_foto_inizio_lavoro(), res.getString(R.string.str_iniziolavoro));

                                // si esce dal ciclo dopo il primo messaggio di foto inizio lavoro sulla multibolla
                                break;

                            }

                        }

                        // FotoActivity is opened after the start-photo prompt is shown, not
                        // instead of it.
                        startFoto(tipo_doc, listSpeCommitment);

                    } else {//se non si tratta di multibolla , potrebbe essere singolobolla

                        //show foto TIL singola if exist all'interno della spe
                        if ((tipoFoto.equalsIgnoreCase(res.getString(R.string.str_dnm))) && (spe.getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                            if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                            }

                            showDialogFoto(spe.getSpe_label_popup_foto_inizio_lavoro(), res.getString(R.string.str_iniziolavoro));

                        }

                        startFoto(tipo_doc, null);

                    }

            });
        // No skips the damage photo but still opens the start-photo prompt for each entry that has
        // one, the last one ending up on screen.
        builder.setNegativeButton(R.string.btnNo, (dialog, whichButton) -> {

                // senza foto inizio lavoro l'unico esito possibile è l'anomalia
                if (tipoFoto.equalsIgnoreCase(res.getString(R.string.str_iniziolavoro))) {
                    // Cuts the result options to the anomaly only, as the start-work prompt's No
                    // does.
                    tipoEsito = new String[] { spe.getOpzioneAnomalia() };
                }

                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - Premuto NO foto " + tipoFoto + " per la spedizione " + spe.getSpeditionNumber());
                }

                if (listSpeCommitment.size() > 0) {

                    for (int i = 0; i < listSpeCommitment.size(); i++) {

                        // foto danni ritiro
                        if ((tipoFoto.equalsIgnoreCase(res.getString(R.string.str_dnm))) && (listSpeCommitment.get(i).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                            if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                            }

                            showDialogFoto(listSpeCommitment.get(i).getSpe_label_popup_foto_inizio_lavoro(), res.getString(R.string.str_iniziolavoro));

                        }

                    }

                } else { // foto danno ritiri

                    if ((tipoFoto.equalsIgnoreCase(res.getString(R.string.str_dnm))) && (spe.getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true"))) {

                        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity: Avviso popup foto inizio lavoro");
                        }

                        showDialogFoto(spe.getSpe_label_popup_foto_inizio_lavoro(), res.getString(R.string.str_iniziolavoro));
                    }

                }

        });

        builder.setMessage(message);
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = builder.create();
        this.dialog.show();

    }

    private void showDialogCommitment(final int index, final String startTime, final String CommitmentNumber, final ArrayList<Spe> listSpeCommitment) {

        // Asks whether to close the whole group of CommitmentNumber shipments together. Dismissing
        // first keeps a single dialog on screen.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(String.format(getString(R.string.message_spe_commitment), CommitmentNumber, spe.getSenderReference()));

        builder.setPositiveButton(R.string.btnYes, (dialog, whichButton) -> {

                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BoredereauDetailActivity: Fatta domanda per il multibolla: l'operatore ha premuto SI");
                }

                // note delle spedizioni in multibolla
                ArrayList<Note> appoNote = BordereauManager.getInstance(getApplicationContext()).getNoteList();

                // Collects the group's notes from BordereauManager's list by matching idspe
                // against each entry's id, ignoring case. A null list leaves commitNote empty.
                ArrayList<Note> commitNote = new ArrayList<Note>();

                if (appoNote != null){

                    for (int i = 0; i < listSpeCommitment.size(); i++) {

                        for (int j = 0; j < appoNote.size(); j++) {

                            if (listSpeCommitment.get(i).getSpeditionId().equalsIgnoreCase(appoNote.get(j).getIdspe())) {

                                commitNote.add(appoNote.get(j));

                            }

                        }

                    }

                }

                // Yes with delivered: a non-reclamation group goes to BordereauMultibollaActivity
                // with the full list and ResultDeliver true, while a reclamation group goes to
                // Utils.startMultibollaBordereau as str_ritirato. Anomaly goes there as NON
                // CONSEGNATO. This screen finishes in every Yes case.
                if (index == 0) {

                    if (!spe.isReclamation()) {

                        Intent allPacket = new Intent(BordereauDetailActivity.this, BordereauMultibollaActivity.class);

                        // The full group travels under LIST_SPE_COMMITMENT_TOT, the key this
                        // activity itself reads on creation.
                        allPacket.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT, listSpeCommitment); //parametro di tutti i numeri spe

                        //Setto result a true per dire che la consegna è avvenuta sulla spedizione
                        allPacket.putExtra("ResultDeliver", true);

                        allPacket.putExtra(BordereauDetailActivity.SPE, spe);

                        allPacket.putExtra(NoteDetailsFragment.NOTES, commitNote);
                        allPacket.putExtra("WithdrawalType", "NA");
                        allPacket.putExtra("StartTime", startTime);
                        allPacket.putExtra("NumEpal", this.spe.getEpal());
                        allPacket.putExtra("operatorCode", operatorCode);
                        allPacket.putExtra("DeliveryType", "CONSEGNATO");
                        allPacket.putExtra("MultiBollaType", true);

                        startActivity(allPacket);

                        // reimposta il testo del pulsante
                        BordereauDetailActivity.this.Btnsetwork.setText(R.string.InizioLavoro);

                    } else {

                        //Spedizione ritiro
                        Utils.startMultibollaBordereau(BordereauDetailActivity.this, true, spe, commitNote, "NA", startTime, spe.getEpal(),
                                operatorCode, res.getString(R.string.str_ritirato), listSpeCommitment);
                    }

                    finish();

                } else {

                    Utils.startMultibollaBordereau(BordereauDetailActivity.this, false, spe, commitNote, "NA", startTime, spe.getEpal(),
                            operatorCode, "NON CONSEGNATO", listSpeCommitment);
                }

                finish();

        });
        builder.setNegativeButton(R.string.btnNo, (dialog, whichButton) -> {

                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BoredereauDetailActivity: fatta domanda per il multibolla: l'operatore ha premuto NO, quindi chiude la spedizione singolarmente");
                }

                // No handles the shipment alone with the same routing as showResultDialog's single
                // path.
                if (index == 0) {

                    if (!spe.isReclamation()) {

                        //se val true allora viene impostato il parametro col_scan
                        if (SettingsManager.getInstance(getApplicationContext()).getColscan()) {
                            mostraColli(startTime);
                        } else {

                            if (spe.getTotalReceivable() > 0) {

                                showResultCashDialog(startTime);

                            } else {

                                checkEpal("NA", startTime);
                            }

                        }

                    } else {

                        //Spedizione ritiro
                        Utils.startConfirmBordereau(BordereauDetailActivity.this, true, spe, notes, "NA", startTime, spe.getEpal(),
                                operatorCode, res.getString(R.string.str_ritirato)); // CONSEGNATO/RITIRATO

                    }

                } else {

                    Utils.startConfirmBordereau(BordereauDetailActivity.this, false, spe, notes, "NA", startTime, spe.getEpal(),
                            operatorCode, "NON CONSEGNATO"); // NON CONSEGNATO
                }

        });
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Cash question titled with the receivable amount. The first row gives withdrawal type SI and
     * any other row gives NO; both continue to checkEpal. Cancel only closes the dialog.
     */
    private void showResultCashDialog(final String startTime) {

        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        String contrassegno = getString(R.string.bordereau_detail_result_cash_title, spe.getTotalReceivable().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(contrassegno)
        .setSingleChoiceItems(R.array.bordereau_results_cash, -1, (dialog, which) -> {
                String withdrawalType;
                dialog.dismiss();
                // Only row 0 maps to SI, so the order of the bordereau_results_cash array decides
                // the meaning of each row.
                if (which == 0) {
                    withdrawalType = "SI";
                } else {
                    withdrawalType = "NO";
                }

                if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- BordereauDetailActivity: Totale contrassegno maggiore > 0. Entra nel metodo checkEpal con il parametro withdrawalType="+ withdrawalType);
                }

                // prosegue con il tipo di incasso scelto
                checkEpal(withdrawalType, startTime);

        }).setNeutralButton(R.string.cancel, null);
        dialog = builder.create();
        dialog.show();

    }

    private void mostraColli(final String startTime){

        if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- BordereauDetailActivity: Parametro configurazione getColscan() = true");
        }

        // Package scanning screen for a delivery, given the shipment, start time, operator code
        // and notes. Its key OperatorCode differs in case from the operatorCode key used for
        // EpalActivity.
        Intent intent = new Intent(this, PackagesActivity.class);
        intent.putExtra(BordereauDetailActivity.SPE, spe);
        intent.putExtra("StartTime", startTime);
        intent.putExtra("OperatorCode", operatorCode);
        intent.putExtra("Notes", notes);
        intent.putExtra("DeliveryType", "CONSEGNATO");
        startActivity(intent);

    }

   private void checkEpal(String withdrawalType, String startTime){
        DLog.d(TAG, "checkEpal getEpal " + spe.getEpal());

       if ( SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
           Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                   " - BordereauDetailActivity: Epal spedizione: "+ spe.getEpal()+". Se è > 0 va in EpalActivity altrimenti in ConfirmBordereau");
       }
        // A positive epal count goes to EpalActivity first; with 0, the delivery is confirmed
        // directly as CONSEGNATO with the given withdrawal type.
        if (spe.getEpal() > 0) {
            Intent epalDialog = new Intent(this, EpalActivity.class);

            epalDialog.putExtra(BordereauDetailActivity.SPE, spe);
            epalDialog.putExtra("WithdrawalType", withdrawalType);
            epalDialog.putExtra("StartTime", startTime);
            epalDialog.putExtra("operatorCode", operatorCode);
            epalDialog.putExtra("Notes", notes);
            epalDialog.putExtra("DeliveryType", "CONSEGNATO");
            startActivity(epalDialog);

        } else {

            Utils.startConfirmBordereau(this, true, spe,notes, withdrawalType , startTime, spe.getEpal(), operatorCode,
                    "CONSEGNATO"); // CONSEGNATO/RITIRATO

        }

    }
    @Override
    protected void onMessagesReceived() {
       showMessagesDialog();
   }

    @Override
    protected void onSpeReceived() {
        DLog.d(TAG, "onSpeReceived");
        // Closes this screen when the refreshed shipment list no longer contains this shipment, as
        // decided by Spe.equals.
        if ( !BordereauManager.getInstance(this.getApplicationContext()).getShipmentsList().contains(spe)) {
            this.finish();
        }
    }

    @Override
    protected void onImageReceived() {
        if (this.settingsCheckImage != null) {
            // The check image item is shown while checkWsFoto reports false and hidden once it
            // reports true; a null item is left alone.
            if ( !checkWsFoto() ) {
                this.settingsCheckImage.setVisible(true);
            } else {
                this.settingsCheckImage.setVisible(false);
            }
        }
    }

    @Override
    protected void permissionsOK(final int requestCode) {
        // Runs after the call permission is granted, retrying the call.
        this.startCall();
    }

    @Override
    protected void permissionsKO(final int requestCode) {
        // A refused permission shows error_call_permission for that request code.
        this.showErrorDialog(R.string.error_call_permission, requestCode, false);
    }

    @Override
    protected void onFotoScanReceived() {}

    @Override
    protected void onTassativeReceived() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only FotoActivity results, after super has seen them.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FOTO_ACTIVITY_RESULT) {

            if( resultCode == RESULT_CANCELED ) {

                // A cancel without a TYPE_DOC extra clears access and closes this screen, while a
                // cancel carrying one keeps the session. data must be non-null on cancel because
                // it is read directly.
                if ( data.getStringExtra(BordereauDetailActivity.TYPE_DOC) == null ) {

                    BordereauManager.getInstance(this.getApplicationContext()).setAccess(false);
                    finish();
                }

            }
            if (resultCode == RESULT_OK) {
                // tag del fragment del riepilogo foto
                String tabFragment = getTabPhotoSummaryFragment();
                // RESULT_OK reloads the photo summary fragment found under the stored tag, if one
                // is present.
                SpeSummaryFotoFragment fragment = (SpeSummaryFotoFragment) getSupportFragmentManager().findFragmentByTag(tabFragment);
                // se il fragment esiste ricarica il riepilogo foto
                if (fragment != null) {
                    fragment.reloadSpeImageSummary();
                }

            }

        }

    }


    public String getTabPhotoSummaryFragment() {
        // Tag of the photo summary fragment looked up in onActivityResult; null until the setter
        // is called.
        return TabPhotoSummaryFragment;
    }

    public void setTabPhotoSummaryFragment(String tabPhotoSummaryFragment) {
        TabPhotoSummaryFragment = tabPhotoSummaryFragment;
    }

}
