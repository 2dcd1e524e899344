/*
 * Drives the photo step for one shipment (Spe) under the document type passed in the intent.
 * Photos come either from the system camera, written to a cache temp file through FileProvider, or
 * from the ScanFlow document scanner (request code 42), whose pages are copied into the cache.
 * Each kept photo adds its path and name, at the same index, to two static lists shown through
 * PhotoAdapter and read by other classes through static getters. Confirm checks the minimum count
 * and the required document codes, clears multibolla and mandatory-time rows, copies cache files
 * to the gallery and, for some types, uploads when online. Back asks for confirmation, undoes the
 * start of work, re-arms TAX and pre-call alarms and deletes cached photos. The NetworkManager
 * photo-sending flag is set when a capture starts and cleared on confirm or back.
 */
package it.htg.holosdrivers.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.geniusscansdk.core.LicenseException;
import com.geniusscansdk.scanflow.ScanConfiguration;
import com.geniusscansdk.scanflow.ScanFlow;
import com.geniusscansdk.scanflow.ScanResult;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.PhotoAdapter;
import it.htg.holosdrivers.adapter.RecyclerViewPhotoSummaryAdapter;
import it.htg.holosdrivers.adapter.TabsAdapter;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.CallSpeManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
import it.htg.holosdrivers.manager.SetWorkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.Tdc;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class FotoActivity extends BaseActivity {

    /**
     * Request code for the system camera; onActivityResult treats the literal 42 as the scanner's
     * request code and everything else as camera.
     */
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 10;
    public static final String RESULT_DELIVER = "resultDeliver";
    /**
     * Intent extra key for the document type; its value drives every switch below
     * ("FOTOINIZIOLAVORO", "TDC", "MULTIBOLLA" and so on) and is also compared against string
     * resources with equalsIgnoreCase.
     */
    public static final String TYPE_DOC = "TypeDoc";
    private static final String TAG = FotoActivity.class.getSimpleName();
    /**
     * Holds the back-confirmation dialog so both back paths can dismiss a showing one before
     * building a new one.
     */
    protected AlertDialog dialog = null;
    private PhotoAdapter adapter;
    /**
     * Absolute file paths of kept photos, index-aligned with photoNamesList: the same position in
     * both lists describes the same photo, and showDeleteDialog removes both entries together.
     * Static, so callers of getPhotoUriList see and clear the same list the adapter shows.
     */
    private static ArrayList<String> photoUriList = new ArrayList<>();
    /**
     * Photo names, index-aligned with photoUriList; checkPhotoObbligatory reads the part before
     * the first "_" of each name as its document code.
     */
    private static ArrayList<String> photoNamesList = new ArrayList<>();
    /**
     * Incremented when a camera photo is kept and decremented when one is deleted; the scanner
     * path leaves it unchanged.
     */
    private int index;
    /**
     * Absolute path of the temp file given to the camera; saved in onSaveInstanceState so the
     * result handler still finds the file if the activity is recreated while the camera app runs.
     */
    private String currentPhotoPath;
    private static final String CURRENT_PHOTO_PATH = "CurrentPhotoPath";
    private static final String PHOTO_FILE = "PhotoFile";
    /**
     * Enabled state of the confirm button just before the camera is launched, restored when the
     * capture is cancelled.
     */
    private boolean btnInviaTdcAbilitato = false;
    /**
     * Static "photo taken" flags, one for end-of-work photos and one for every other type; set on
     * launch and on a kept photo, reset on cancel with no photos and on back.
     */
    private static boolean fotoFatta = false;
    private static boolean fotoFattaFineLavoro = false;
    /**
     * Name prefix passed to File.createTempFile and stored in photoNamesList; the real file name
     * also carries the random digits and ".jpg" that createTempFile adds.
     */
    private String photoFile = null;
    private static final String URI = "Uri";
    private static final String SPE = "Spe";
    private Spinner spinner;
    /**
     * Prefix put before tdcCode in photo file names; setLayoutFoto sets it to "Foto", to "" for
     * work and damage photos, or to the TDC string resource.
     */
    private String sFoto = "";
    private Spe spe;
    private Button btnInviaTdc;
    private TextView photoEsito;
    private ListView photoList;
    private Button photoNonObbligatorieButton, photoDocNonRichiestoButton, photoScanButton;
    private TextView labelPhotoChooser;
    private String tipo_doc;
    private View tdcContainer;
    /**
     * Document types shown in the spinner, taken from BordereauManager.
     */
    ArrayList<Tdc> tdcList;
    /**
     * Document code of the photos being taken: from the spinner selection, or set from the Spe
     * fields by setLayoutFoto when the spinner is hidden. It is the second part of every photo
     * name and the key for cache deletion.
     */
    private String tdcCode = "";
    /**
     * Every code chosen in the spinner, appended on each selection, repeats included; confirm
     * copies the cached files of each listed code to the gallery.
     */
    private List<String> arrTdcCode = new ArrayList<>();
    /**
     * Linked shipments passed by the caller; read only by the multibolla document types to find
     * the first shipment with a given flag or text.
     */
    private ArrayList<Spe> listSpeCommitmentUpdate;
    private String tdcDescription = "";
    private String tdcAttivaScanner = "";
    private String tdcAttivaPulsanteDocNonRichiesto = "";
    private String tdcDescrizionePulsanteDocNonRichiesto = "";
    /**
     * True when the multibolla row marks this shipment as delivered; assigned only when such a row
     * exists, otherwise it keeps the default false and the negative required-document list is
     * used.
     */
    boolean resultDeliver;
    /**
     * Name of the person who refused the photos; while non-empty it waives the minimum photo count
     * and makes confirm delete the cached photos. A newly kept photo resets it to "".
     */
    private String _valueItemPhotoUnauthorized = "";
    /**
     * Required document codes, filled on the first checkPhotoObbligatory call from the shipment's
     * comma-separated list and shrunk by the "document not requested" button.
     */
    private ArrayList<String> photoObb = new ArrayList<String>();
    private TabsAdapter mTabsAdapter;
    private Resources res;

    private RecyclerViewPhotoSummaryAdapter recyclerViewPhotoSummaryAdapter;

    /**
     * Reads the shipment, type and linked shipments from the intent, wires the confirm, delete,
     * scan, refusal and spinner handlers, then adjusts the layout for the type. The saved path and
     * name are restored before anything can use them in onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO_PATH);
            photoFile = savedInstanceState.getString(PHOTO_FILE);
        }
        setContentView(R.layout.fragment_photo_tdc);
        // Shows the action-bar home arrow; its press is handled in onOptionsItemSelected with the
        // same confirmation as back.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        res = getResources();
        spe = intent.getParcelableExtra(SPE);
        listSpeCommitmentUpdate = getIntent().getParcelableArrayListExtra("ListSpeCommitmentUpdate");
        tipo_doc = intent.getStringExtra(TYPE_DOC);
        tdcContainer = findViewById(R.id.tdcContainer);
        tdcContainer.setVisibility(View.VISIBLE);
        tdcList = BordereauManager.getInstance(getApplicationContext()).getTdcList();
        photoEsito = findViewById(R.id.photoEsito);
        // The lists are static, so without this, photos from an earlier visit would still be
        // listed and counted. A recreation also passes here, so only the path and name survive it.
        photoUriList.clear();
        photoNamesList.clear();
        //Imposto titolo e descrizione in base al tipo documento
        setTitle(setTitleActivity(tipo_doc));
        String info = setLabel(tipo_doc, getString(R.string.info_foto));
        photoEsito.setText(info);

        // A value above zero means this shipment has a row in the multibolla store; kept final so
        // the confirm handler can use it.
        final long idSpeMultibolla = MultibollaManager.getInstance(getApplication()).findSpeMultibolla(spe.getSpe_unique());
        if (idSpeMultibolla > 0) { //se si è una spedizione multibolla, controllo se si è in consegna oppure in diniego
            resultDeliver = MultibollaManager.getInstance(getApplication()).findSpeMultibollaDeliver(spe.getSpe_unique()) == 0;
        }

        btnInviaTdc = findViewById(R.id.fototdcSend);
        // Stays disabled until a photo is kept, a refusal name is confirmed or a document is
        // marked not requested.
        btnInviaTdc.setEnabled(false);
        btnInviaTdc.setText(R.string.conferma_button);
        btnInviaTdc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot repeat the work; the paths that stop early
                // leave it disabled until a new photo or dialog enables it again.
                btnInviaTdc.setEnabled(false);
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: Premuto pulsante invia foto per spedizione " + spe.getSpeditionNumber() + ", nSpeMultibolla= " + idSpeMultibolla + ", tipo_doc= " + tipo_doc);
                //Controllo il numero minimo di foto
                if (controlloMinimoFoto(getNumMinFoto(tipo_doc))) {
                    // For multibolla photos with required codes and document-type selection on, a
                    // missing required code stops here; checkPhotoObbligatory has already shown
                    // the message listing the codes.
                    if (idSpeMultibolla > 0 && tipo_doc.equalsIgnoreCase(res.getString(R.string.str_multibolla))) {
                        if (resultDeliver) { //parametri positivi
                            if (spe.getChk_foto_avv_consegna().equalsIgnoreCase(res.getString(R.string.str_si)) && !spe.getSpe_doc_obb_pos().equalsIgnoreCase("")
                                    && SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
                                if (!checkPhotoObbligatory())
                                    return;
                            }
                        } else { //parametri negativi
                            if (spe.getChk_foto_mancata_consegna().equalsIgnoreCase(res.getString(R.string.str_si)) && !spe.getSpe_doc_obb_neg().equalsIgnoreCase("")
                                    && SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
                                if (!checkPhotoObbligatory())
                                    return;
                            }
                        }
                    }

                    if (idSpeMultibolla > 0 && tipo_doc.equalsIgnoreCase(res.getString(R.string.str_multibolla))) {
                        // The returned count only selects which log line is written; the rest of
                        // the cleanup runs either way.
                        int cancellaRecordMultibolla = MultibollaManager.getInstance(getApplicationContext()).delete(getApplicationContext(), spe.getSpe_unique());
                        //Cancello la spedizione multibolla dal database di Multibolla
                        if (cancellaRecordMultibolla == 1) {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: gestita spedizione ed effettuata la foto. CancellazionedbMultibolla: speUnique= " + spe.getSpe_unique() + ", spedizioneid= " + spe.getSpeditionId());
                        } else {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: cancellaRecordMultibolla=" + cancellaRecordMultibolla + ", speUnique= " + spe.getSpe_unique() + ", spedizioneid= " + spe.getSpeditionId());
                        }
                        // The count is read after the delete above, so zero means this was the
                        // last multibolla shipment still waiting for photos.
                        MultibollaManager.getInstance(getApplicationContext()).listRowdb();
                        if (MultibollaManager.getInstance(getApplicationContext()).getRecordsCount() == 0 && tipo_doc.equalsIgnoreCase(res.getString(R.string.str_multibolla))) {
                            //Tutte le spedizioni multibolla sono state cancellate dal database: sblocco l'invio dei dati
                            NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: tutte le foto del multibolla sono state scattate. SBLOCCATO L'INVIO DEI DATI AL SERVER");
                            // Listeners of "ActionImageAvailable" are told photos can now go out,
                            // since the data-sending block is lifted.
                            Intent intent = new Intent("ActionImageAvailable");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else {
                            //Restano spedizioni multibolla: blocco l'invio dei dati
                            NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(true);
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: NON tutte le foto del multibolla sono state scattate. BLOCCATO L'INVIO DEI DATI AL SERVER");
                        }
                        //Se esiste un record tassativa per la spedizione lo cancello
                        if (OrarioTaxManager.getInstance(getApplicationContext()).findOrarioTaxSpeID(spe.getSpeditionId()) > 0) {
                            int cancellaRecordTax = OrarioTaxManager.getInstance(getApplicationContext()).deleteSpeTax(spe.getSpeditionId());
                            if (cancellaRecordTax > 0 && SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity MULTIBOLLA FINE LAVORO: effettuate le foto su spedizione " + spe.getSpeditionNumber() + ": cancellato record in tabella tassative,n record cancellati = " + cancellaRecordTax);
                        }
                        // Removes the shipment from the bordereau with its outcome, then
                        // "ActionSpeAvailable" lets listeners refresh. The result set here is set
                        // again before finish below.
                        BordereauManager.getInstance(getApplicationContext()).removeSpe(spe, resultDeliver);
                        Intent intent = new Intent("ActionSpeAvailable");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        intent = new Intent();
                        setResult(RESULT_OK, intent);
                    }

                    // With a refusal name, the photos cached for the current code are deleted
                    // before the gallery copy below.
                    if ((_valueItemPhotoUnauthorized != null && !_valueItemPhotoUnauthorized.equals("")) && !tdcCode.equalsIgnoreCase("")) {
                        //Foto non autorizzate: cancello le foto scattate dalla cache
                        Utils.deleteFileCacheExit(getApplicationContext(), tdcCode, spe);
                    }

                    // An empty list means the spinner never reported a selection, so the single
                    // tdcCode from setLayoutFoto is used; otherwise each selected code, repeats
                    // included, is copied.
                    if (arrTdcCode != null && arrTdcCode.size() == 0) {
                        // Qui devo leggere le foto e inserirle su file presente nel device
                        Utils.createDirectoryAndAddJpgs(Utils.getFilesFolder(getApplicationContext(), "image") + "/Gallery", Utils.getlistFileCache(tdcCode, getApplicationContext()), getApplicationContext(), spe);
                    } else {
                        for (int i = 0; i < arrTdcCode.size(); i++) {
                            // Qui devo leggere le foto e inserirle su file presente nel device
                            Utils.createDirectoryAndAddJpgs(Utils.getFilesFolder(getApplicationContext(), "image") + "/Gallery", Utils.getlistFileCache(arrTdcCode.get(i), getApplicationContext()), getApplicationContext(), spe);
                        }
                    }

                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: Premuto pulsante invia foto. SBLOCCATO ASYNCTASK INVIAPHOTOTASK");
                    // Clears the photo-sending flag set when the capture started, whichever branch
                    // follows.
                    NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(false);
                    //Le foto DMN multibolla, fine lavoro, fine lavoro multibolla e inizio lavoro multibolla non vengono inviate qui
                    if (!tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoDmnMultibolla)) &&
                            !tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoFineLavoro)) &&
                            !tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoFineLavoroMultibolla)) &&
                            !tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoInizioLavoroMultibolla))
                    ) {
                        // Cache files are renamed for the shipment first and only then moved, so
                        // the move sees the renamed files; offline they stay on the device for a
                        // later send.
                        Utils.renameFileCache(getApplicationContext().getCacheDir().listFiles(), getApplicationContext(), spe);
                        Utils.moveFilesFotoCache(getCacheDir().listFiles(), getApplicationContext());
                        if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {
                            NetworkManager.getInstance(FotoActivity.this).inviaFotoChiamataPhp();
                        } else {
                            //Lo zio rimane salvato sul dispositivo.
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: OFFLINE, NON chiama metodo inviaFotoChiamataPhp e sendDati. Lo zio rimane sul dispositivo");
                        }
                    }
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: Premuto pulsante conferma foto per tipo_doc =" + tipo_doc + ", messaggio errore numero minimo foto");
                    // The message is filled with the same minimum that failed the check.
                    showMessagesDialogPopup(String.format(res.getString(R.string.message_min_foto), getNumMinFoto(tipo_doc)));
                }
            }

        });
        index = 0;

        tdcList = BordereauManager.getInstance(getApplicationContext()).getTdcList();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: Entrato in FotoActivity parametri: tipo_doc = " + tipo_doc + ", spedizione = " + spe.getSpeditionNumber() + ", size tdcList= " + tdcList.size() + ", idSpeMultibolla = " + idSpeMultibolla);

        // The adapter is bound to the static lists themselves, so every change to them needs
        // notifyDataSetChanged to show.
        adapter = new PhotoAdapter(this, photoUriList, photoNamesList);
        photoList = findViewById(R.id.photoList);
        photoList.setAdapter(adapter);

        //click breve su una foto: apre la foto selezionata
        photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list holds file paths; the viewer receives one under the "Uri" extra key.
                String uri = photoUriList.get(position);
                Intent intent = new Intent(getApplicationContext(), ViewFotoActivity.class);
                intent.putExtra(URI, uri);
                startActivity(intent);
            }
        });
        //click lungo su una foto: chiede conferma per cancellarla
        photoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String uri = photoUriList.get(position);
                // Returns true so the long press is consumed and the short-click handler does not
                // also open the photo.
                showDeleteDialog(uri);
                return true;
            }
        });

        photoNonObbligatorieButton = findViewById(R.id.photoNonObbligatorieButton);
        // Hidden by default; setLayoutFoto shows it only for start-of-work and end-of-work types
        // whose shipment flag is "true".
        photoNonObbligatorieButton.setVisibility(View.GONE);
        photoNonObbligatorieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto pulsante FOTO NON AUTORIZZATE per tipo_doc = " + tipo_doc + ", per la spedizione " + spe.getSpeditionNumber() + ". Visualizzazione popup per inserire il nominativo della persona che non autorizza le foto");
                ShowDialogPhotoUnauthorized();
            }
        });

        //Quando viene premuto il pulsante, il tipo documento selezionato viene tolto dalla lista delle foto obbligatorie
        photoDocNonRichiestoButton = findViewById(R.id.photoDocNonRichiestoButton);
        photoDocNonRichiestoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto pulsante DOCUMENTO NON RICHIESTO su tdcCode = " + tdcCode + ", per tipo_doc = " + tipo_doc + ", per la spedizione " + spe.getSpeditionNumber());
                // Drops the current code, ignoring case, from the required list, so
                // checkPhotoObbligatory stops asking for it; the confirm button is then enabled
                // even with no photos.
                for (int i = 0; i < photoObb.size(); i++) {
                    if (tdcCode.equalsIgnoreCase(photoObb.get(i))) {
                        photoObb.remove(i);
                    }
                }
                photoDocNonRichiestoButton.setEnabled(false);
                btnInviaTdc.setEnabled(true);
                showMessagesDialogPopup(String.format(res.getString(R.string.photo_doc_no_obbligatory), tdcDescription));
            }
        });

        photoScanButton = findViewById(R.id.photoScanButton);
        photoScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks the background photo sending while a capture is in progress. Confirm,
                // back and home release it.
                NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(true);
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto pulsante SCATTA FOTO per tipo_doc = " + tipo_doc + ", per la spedizione " + spe.getSpeditionNumber() + ". BLOCCATO ASYNCTASK INVIAPHOTOTASK");

                // The selected document type decides the source: the scanner when its scanner flag
                // equals the "yes" resource, otherwise the system camera.
                if (tdcAttivaScanner.equalsIgnoreCase(res.getString(R.string.str_si))) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto pulsante SCATTA FOTO SCANNER per tipo_doc = " + tipo_doc + ", per la spedizione " + spe.getSpeditionNumber());
                    scanFromCamera();
                } else {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto pulsante SCATTA FOTOCAMERA NORMALE per tipo_doc = " + tipo_doc + ", per la spedizione " + spe.getSpeditionNumber());
                    startCaptureImage();
                }
            }
        });

        labelPhotoChooser = findViewById(R.id.labelPhotoChooser);
        // Inizio codice Spinner
        // Get reference of widgets from XML layout
        spinner = findViewById(R.id.photoChooser);

        // If set to true, allows focus in the TextView
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);

        // Spinner labels come from Tdc.toString().
        final ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<Tdc>(
                this, android.R.layout.simple_spinner_item, tdcList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Copies the chosen type's code, description, scanner flag and "not requested"
                // button settings into the fields the other handlers read; each call appends the
                // code to arrTdcCode.
                Tdc tdcG = ((Tdc) parentView.getSelectedItem());
                tdcCode = tdcG.getCode();
                arrTdcCode.add(tdcCode);
                tdcDescription = tdcG.getDescription();
                tdcAttivaScanner = tdcG.getAttiva_scanner();
                tdcAttivaPulsanteDocNonRichiesto = tdcG.getAttiva_pulsante_doc_non_richiestto();
                tdcDescrizionePulsanteDocNonRichiesto = tdcG.getDescrizione_pulsante_doc_non_richiestto();
                // Hidden first, then shown and re-enabled only if the new type allows it, so a
                // button disabled for an earlier type becomes usable again.
                photoDocNonRichiestoButton.setVisibility(View.GONE);
                if (tdcAttivaPulsanteDocNonRichiesto.equalsIgnoreCase(res.getString(R.string.str_si))) {
                    photoDocNonRichiestoButton.setVisibility(View.VISIBLE);
                    photoDocNonRichiestoButton.setEnabled(true);
                    photoDocNonRichiestoButton.setText(tdcDescrizionePulsanteDocNonRichiesto);
                }
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: selezionato tdcCode = " + tdcCode + " per tipo_doc = " + tipo_doc + ", spedizione = " + spe.getSpeditionNumber() + ", attivaScanner = " + tdcAttivaScanner + ", AttivaDocNonRichiesto = " + tdcAttivaPulsanteDocNonRichiesto);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Toast.makeText(FotoActivity.this, "Nothing selected.",
                        Toast.LENGTH_LONG).show();
            }

        });
        // Fine codice Spinner

        setLayoutFoto(tipo_doc);

        // On opening a multibolla screen the required codes are loaded and, when none of the
        // required photos exist yet, listed to the driver at once.
        if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_multibolla)))
            controlloFotoObb(resultDeliver, spe);
    }

    /**
     * Result of checkPhotoObbligatory is not used; its effects are filling photoObb and showing
     * the popup listing the required codes. Runs only when photo-on-delivery (or on failed
     * delivery) is "yes", the matching required list is non-empty and document-type selection is
     * on.
     */
    private void controlloFotoObb(boolean resultDeliver, Spe spe) {
        if (resultDeliver) { //parametri positivi
            if (spe.getChk_foto_avv_consegna().equalsIgnoreCase(res.getString(R.string.str_si)) && !spe.getSpe_doc_obb_pos().equalsIgnoreCase("")
                    && SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
                if (!checkPhotoObbligatory())
                    return;
            }
        } else { //parametri negativi
            if (spe.getChk_foto_mancata_consegna().equalsIgnoreCase(res.getString(R.string.str_si)) && !spe.getSpe_doc_obb_neg().equalsIgnoreCase("")
                    && SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
                if (!checkPhotoObbligatory())
                    return;
            }
        }
    }

    // Mostra un Dialog per scrivere il nome della persona che ha impedito le foto
    public void ShowDialogPhotoUnauthorized() {

        // The dialog is not cancelable, so it closes only through its three buttons; show() runs
        // before the listeners are attached because the buttons live in the inflated view, not in
        // the dialog's own button slots.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View confirmPhotoUnauthorized = inflater.inflate(R.layout.popup_confirm_photo_unauthorized, null);

        // Imposta il riferimento all'EditText
        final EditText itemPhotoUnauthorized = confirmPhotoUnauthorized.findViewById(R.id.itemPhotoUnauthorized);
        // Prefills the name entered earlier, so reopening the dialog lets the driver edit it.
        itemPhotoUnauthorized.setText(_valueItemPhotoUnauthorized);
        builder.setView(confirmPhotoUnauthorized);

        builder.setTitle(R.string.dialog_confirm_photo_unauthorized_title);
        builder.setCancelable(false);

        final AlertDialog dialogPhotoUnauthorized = builder.create();
        dialogPhotoUnauthorized.show();

        final Button okay = confirmPhotoUnauthorized.findViewById(R.id.confirmButtonNameUnauthorized);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trimmed, so a name made only of spaces counts as missing and shows the error
                // popup.
                _valueItemPhotoUnauthorized = itemPhotoUnauthorized.getText().toString().trim(); //inserito nominativo

                if (!_valueItemPhotoUnauthorized.equalsIgnoreCase("")) { //È stato inserito il nominativo
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- FotoActivity: inserito nominativo foto non autorizzate per foto inizio lavoro" + _valueItemPhotoUnauthorized);
                    // The name is stored in BordereauManager and the confirm button enabled, since
                    // controlloMinimoFoto waives the minimum while the name is set.
                    BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized(_valueItemPhotoUnauthorized);
                    btnInviaTdc.setEnabled(true);
                    dialogPhotoUnauthorized.dismiss();
                    //Cancello le foto salvate nella cache del dispositivo
                    if (!tdcCode.equalsIgnoreCase("")) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- FotoActivity: inserito nominativo foto non autorizzate per foto inizio lavoro: " + _valueItemPhotoUnauthorized + ", pulsante scatta foto non più visibile e cancellate foto dalla cache del palmare ");
                        Utils.deleteFileCacheExit(getApplicationContext(), tdcCode, spe);
                        photoNamesList.clear();
                        photoUriList.clear();
                        photoScanButton.setEnabled(false);
                    }
                } else { //Non è stato inserito il nominativo
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: errore, premuto il pulsante conferma foto non autorizzate inizio lavoro ma non è presente il nominativo foto non autorizzate");
                    showMessagesDialogPopup(getString(R.string.confirm_photo_unauthorized));
                }
            }
        });

        final Button cancel = confirmPhotoUnauthorized.findViewById(R.id.cancelButtonNameUnauthorized);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto il pulsante cancella per foto non autorizzate inizio lavoro e cancellato nominativo");
                // Cancel withdraws the refusal everywhere and re-enables scanning.
                _valueItemPhotoUnauthorized = "";
                BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized(_valueItemPhotoUnauthorized);
                photoScanButton.setEnabled(true);
                dialogPhotoUnauthorized.dismiss();

            }
        });

        final Button back = confirmPhotoUnauthorized.findViewById(R.id.backButtonNameUnauthorized);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto il pulsante indietro per FOTO NON AUTORIZZATE INIZIO LAVORO");
                // Back stores the raw, untrimmed text in BordereauManager but leaves
                // _valueItemPhotoUnauthorized as it was.
                BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized(itemPhotoUnauthorized.getText().toString());
                dialogPhotoUnauthorized.dismiss();
            }
        });
    }

    //Metodo per scansionare il documento
    private void scanFromCamera() {
        try {
            ScanConfiguration config = createBaseConfiguration();
            config.source = ScanConfiguration.Source.CAMERA;
            startScanning(config);
        } catch (Exception e) {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- FotoActivity: errore scanner FotoActivity per tipo_doc = " + tipo_doc + "per spedizione " + spe.getSpeditionNumber() + ", errore = " + e.getMessage());
        }
    }

    //Metodo che quando viene premuto scansiona il documento
    private void startScanning(ScanConfiguration config) {
        try {
            // The license key comes from the settings; on LicenseException a dialog offers OK to
            // finish the activity, but the method does not stop and scanWithConfiguration below
            // still runs.
            ScanFlow.init(this, SettingsManager.getInstance(getApplicationContext()).getChiavelicenzascanner());
        } catch (LicenseException e) {
            new AlertDialog.Builder(this)
                    .setMessage("This version is not valid anymore. Please update to the latest version.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        // The result comes back through onActivityResult, which handles it under request code 42.
        ScanFlow.scanWithConfiguration(this, config);
    }

    //Imposto le configurazioni per il plugin dello scanner documentale
    private ScanConfiguration createBaseConfiguration() {

        ScanConfiguration config = new ScanConfiguration();
        config.multiPage = true;
        config.pdfPageSize = ScanConfiguration.PdfPageSize.FIT;
        config.pdfMaxScanDimension = 2000;
        config.jpegQuality = 100;
        config.postProcessingActions = EnumSet.of(ScanConfiguration.Action.ROTATE, ScanConfiguration.Action.EDIT_FILTER);

        // Flash
        config.flashButtonHidden = false;
        config.defaultFlashMode = ScanConfiguration.FlashMode.AUTO;

        // Colors
        config.backgroundColor = Color.WHITE;
        config.defaultFilter = ScanConfiguration.Filter.COLOR;
        config.foregroundColor = ContextCompat.getColor(this, R.color.colorPrimary);
        config.highlightColor = ContextCompat.getColor(this, R.color.colorAccent);

        return config;
    }

    //restituisce true se le foto obbligatoria sono state fatte, altrimenti false
    private boolean checkPhotoObbligatory() {
        boolean esito = true;
        String message = res.getString(R.string.request_atleast_image_2);
        if (photoObb.size() == 0) {
            String[] doctype;
            if (resultDeliver) {
                doctype = spe.getSpe_doc_obb_pos().split(",");
            } else {
                doctype = spe.getSpe_doc_obb_neg().split(",");
            }
            // A blank required list splits to a single "" element, so nothing is added and the
            // requirement is empty.
            if (!doctype[0].equalsIgnoreCase("")) {
                for (int i = 0; i < doctype.length; i++) {
                    photoObb.add(doctype[i]);
                }

                for (int i = 0; i < photoObb.size(); i++) {
                    esito = true;
                    for (int j = 0; j < photoNamesList.size(); j++) {
                        // With sFoto "" a name looks like "DNM_123_…", so the prefix is "DNM";
                        // with the "Foto" prefix it would read "FotoDNM" and match no code.
                        String s = photoNamesList.get(j).split("_")[0]; //Prelevo la sigla del tipo documento es DNM_445455545645 e devo prendere solo DNM e scartare anche il resto (ad esempio l'id) nel nome
                        if (s.equalsIgnoreCase(photoObb.get(i))) {
                            esito = true;
                            break;
                        } else {
                            esito = false;
                        }
                    }
                    // Each code is appended with a trailing comma; StringUtils.chop removes the
                    // last one when the message is shown, e.g. base text + "DNM,CMR".
                    message += photoObb.get(i) + ",";
                }
            }
        } else {
            // Every match is collected, then duplicates removed: with photoObb [DNM, CMR] and
            // photos "DNM_1_a", "DNM_1_b", the matches [DNM, DNM] become [DNM], size 1 ≠ 2, so the
            // result is false.
            List<String> appoggio = new ArrayList<>();

            for (int i = 0; i < photoObb.size(); i++) {
                for (int j = 0; j < photoNamesList.size(); j++) {
                    String s = photoNamesList.get(j).split("_")[0]; //Prelevo la sigla del tipo documento es DNM_445455545645 e devo prendere solo DNM e scartare anche il resto (ad esempio l'id) nel nome
                    if (s.equalsIgnoreCase(photoObb.get(i))) {
                        esito = true;
                        appoggio.add(s);
                    }
                }
                message += photoObb.get(i) + ",";
            }
            List<String> distinctList = appoggio.stream().distinct().collect(Collectors.toList());
            if (distinctList.size() != photoObb.size()) {
                esito = false;
            }
        }

        // No photos at all can never satisfy a non-empty requirement, whatever the loops left in
        // esito.
        if (photoNamesList.size() == 0 && photoObb.size() > 0) {
            esito = false;
        }

        if (!esito || (photoNamesList.size() == 0 && photoObb.size() > 0)) {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: Messaggio foto obbligatoria per spedizione " + spe.getSpeditionNumber() + ", resultDeliver= " + resultDeliver);
            showMessagesDialogPopup(StringUtils.chop(message));
        }
        return esito;
    }

    /**
     * The uri argument is a file path. The file is deleted if it exists, and the name at the same
     * position goes with it; indexOf runs before the path is removed, otherwise the position would
     * be lost. Name removal is by index and path removal by value.
     */
    private void showDeleteDialog(final String uri) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.attention);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(uri);
                if (file.exists()) {
                    boolean delete = file.delete();
                    DLog.v(TAG, "showDeleteDialog photo delete " + delete);
                }
                int i = photoUriList.indexOf(uri);
                photoNamesList.remove(i);
                photoUriList.remove(uri);
                index--;

                adapter.notifyDataSetChanged();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setMessage(R.string.photo_delete);
        // A new dialog is shown only if the one held through getDialog is absent or closed, so
        // repeated long presses do not stack dialogs.
        AlertDialog alertDialog = getDialog();
        if (alertDialog == null || !alertDialog.isShowing()) {
            setDialog(alertDialogBuilder.show());
        }
    }

    //Sposta le foto dalla cache alla cartella delle immagini
    private void moveFiles() {
        DLog.i(TAG, "moveFiles photoUriList " + photoUriList);
        if (photoUriList != null && photoNamesList != null) {
            int len = photoUriList.size();
            DLog.i(TAG, "photoUriList size " + len);
            if (len == photoNamesList.size()) {
                for (int i = 0; i < len; i++) {
                    String uri = photoUriList.get(i);
                    String name = photoNamesList.get(i);
                    File from = new File(uri);
                    File to = new File(Utils.getFilesFolder(this, "image"), name + ".jpg");
                    boolean ok = from.renameTo(to);
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        if (ok)
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: onActivityResult moveFiles per tipo_doc = " + tipo_doc + ", foto " + sFoto + " spostata da " + from + " a " + to + " per spedizione " + spe.getSpeditionNumber());
                    }
                }
            }
        }
    }

    //Imposta la visibilità dei campi e il codice documento in base al tipo documento
    private void setLayoutFoto(String tipo_doc) {
        sFoto = "Foto";
        // With document-type selection off, the chooser and the "not requested" button are hidden
        // for every type.
        if (!SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
            labelPhotoChooser.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            photoDocNonRichiestoButton.setVisibility(View.GONE);
        }
        switch (tipo_doc) {
            case "FOTOINIZIOLAVORO": //foto inzio lavoro
                sFoto = "";
                labelPhotoChooser.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                photoDocNonRichiestoButton.setVisibility(View.GONE);
                // The refusal button appears only when the shipment's flag is exactly "true",
                // ignoring case, and uses the shipment's own label.
                if (spe.getSpe_check_pulsante_foto_obb_inizio_lavoro().equalsIgnoreCase("true")) { //foto inizio lavoro e vado a controllare se è incluso il pulsante no autorizzo per le foto
                    photoNonObbligatorieButton.setVisibility(View.VISIBLE);
                    photoNonObbligatorieButton.setText(spe.getSpe_desc_pulsante_foto_obb_inizio_lavoro());
                }
                tdcCode = spe.getSpe_tipo_doc_foto_inizio_lavoro();
                break;
            case "FOTOINIZIOLAVOROMULTIBOLLA": //foto inizio multibolla
                sFoto = "";
                // The shipment's code is the fallback; it is replaced by the code of the first
                // linked shipment whose start-of-work photo flag is "true".
                tdcCode = spe.getSpe_tipo_doc_foto_inizio_lavoro();
                labelPhotoChooser.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                photoDocNonRichiestoButton.setVisibility(View.GONE);
                // The first linked shipment whose refusal flag is "true" provides the button text;
                // later ones are not checked.
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    if (listSpeCommitmentUpdate.get(i).getSpe_check_pulsante_foto_obb_inizio_lavoro().equalsIgnoreCase("true")) { //foto inizio lavoro e vado a controllare se è incluso il pulsante no autorizzo per le foto
                        photoNonObbligatorieButton.setVisibility(View.VISIBLE);
                        photoNonObbligatorieButton.setText(listSpeCommitmentUpdate.get(i).getSpe_desc_pulsante_foto_obb_inizio_lavoro());
                        break;
                    }
                }
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    if (listSpeCommitmentUpdate.get(i).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true")) {
                        tdcCode = listSpeCommitmentUpdate.get(i).getSpe_tipo_doc_foto_inizio_lavoro();
                        break;
                    }
                }
                break;
            case "FOTOFINELAVORO": //foto fine lavoro
                sFoto = "";
                tdcCode = spe.getSpe_tipo_doc_foto_fine_lavoro();
                labelPhotoChooser.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                photoDocNonRichiestoButton.setVisibility(View.GONE);
                if (spe.getSpe_check_pulsante_foto_obb_fine_lavoro().equalsIgnoreCase("true")) { //foto fine lavoro e vado a controllare se è incluso il pulsante no autorizzo per le foto
                    photoNonObbligatorieButton.setVisibility(View.VISIBLE);
                    photoNonObbligatorieButton.setText(spe.getSpe_desc_pulsante_foto_obb_fine_lavoro());
                }
                break;
            case "MULTIBOLLA":
                //Foto multibolla: con la richiesta del tipo documento il nome foto non ha prefisso
                if (SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype())
                    sFoto = "";
                break;
            case "FOTODNM": //foto danni rimorchio
                sFoto = "";
                labelPhotoChooser.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                photoDocNonRichiestoButton.setVisibility(View.GONE);
                tdcCode = spe.getSpe_tipo_doc_foto_rt_inizio_lavoro();
                break;
            case "FOTODNMMULTIBOLLA": //foto danni rimorchio multibolla
                sFoto = "";
                labelPhotoChooser.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                photoDocNonRichiestoButton.setVisibility(View.GONE);
                // The code comes from the first linked shipment whose trailer-damage flag is
                // "true"; if none has it, tdcCode keeps its previous value, "" on a fresh screen.
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    if (listSpeCommitmentUpdate.get(i).getSpe_check_pulsante_rt_inizio_lavoro().equalsIgnoreCase("true")) {
                        tdcCode = listSpeCommitmentUpdate.get(i).getSpe_tipo_doc_foto_rt_inizio_lavoro();
                        break;
                    }
                }
                break;
            case "TDC":
                sFoto = res.getString(R.string.str_fotoTdc);
                break;
            default:
                break;
        }
    }

    //Selezione del titolo con la foto da scattare
    private String setTitleActivity(String tipo_doc) {
        String titolo = "";
        switch (tipo_doc) {
            case "FOTOINIZIOLAVORO": { //foto inizio lavoro
                titolo = spe.getSpe_primo_titolo_foto_inizio_lavoro();
                break;
            }
            case "FOTOFINELAVORO": //foto fine lavoro
                titolo = spe.getSpe_primo_titolo_foto_fine_lavoro();
                break;
            case "FOTODNM": //foto danni rimorchio
                titolo = spe.getSpe_primo_titolo_foto_danni();
                break;
            case "MULTIBOLLA":
                titolo = "FOTO MULTIBOLLA";
                break;
            case "FOTOINIZIOLAVOROMULTIBOLLA":
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    if (!listSpeCommitmentUpdate.get(i).getSpe_primo_titolo_foto_inizio_lavoro().equalsIgnoreCase("")) {
                        titolo = listSpeCommitmentUpdate.get(i).getSpe_primo_titolo_foto_inizio_lavoro();
                        break;
                    }
                }
                break;
            case "FOTODNMMULTIBOLLA": //foto danni rimorchio multibolla
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    if (!listSpeCommitmentUpdate.get(i).getSpe_primo_titolo_foto_danni().equalsIgnoreCase("")) {
                        titolo = listSpeCommitmentUpdate.get(i).getSpe_primo_titolo_foto_danni();
                        break;
                    }
                }

                break;
            default:
                titolo = "FOTO";
                break;
        }
        return titolo;
    }

    //Selezione della label con la foto da scattare
    private String setLabel(String tipo_doc, String info) {
        String label = "";
        switch (tipo_doc) {
            case "FOTOINIZIOLAVORO": //foto inzio lavoro
                label = spe.getSpe_secondo_titolo_foto_inizio_lavoro() + info;
                break;
            case "FOTOFINELAVORO": //foto fine lavoro
                label = spe.getSpe_secondo_titolo_foto_fine_lavoro() + info;
                break;
            case "FOTODNM": //foto danni rimorchio
                label = spe.getSpe_secondo_titolo_foto_danni() + info;
                break;
            case "FOTOINIZIOLAVOROMULTIBOLLA": //foto inizio lavoro multibolla
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    if (!listSpeCommitmentUpdate.get(i).getSpe_secondo_titolo_foto_inizio_lavoro().equalsIgnoreCase("")) {
                        label = listSpeCommitmentUpdate.get(i).getSpe_secondo_titolo_foto_inizio_lavoro() + info;
                        break;
                    }
                }
                break;
            case "FOTODNMMULTIBOLLA": //foto danni rimorchio multibolla
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    if (!listSpeCommitmentUpdate.get(i).getSpe_secondo_titolo_foto_danni().equalsIgnoreCase("")) {
                        label = listSpeCommitmentUpdate.get(i).getSpe_secondo_titolo_foto_danni() + info;
                        break;
                    }
                }
                break;
            default:
                label = info;
                break;
        }
        return spe.toString() + "\n"
                +
                "\n" + label;
    }

    /**
     * Minimums are stored as strings on the shipment, so a non-numeric value throws
     * NumberFormatException here. TDC, MULTIBOLLA and unknown types return 0, as do multibolla
     * types when no linked shipment has the flag.
     */
    private int getNumMinFoto(String tipo_doc) {
        int numMinFoto = 0;
        switch (tipo_doc) {
            case "FOTOINIZIOLAVORO": //foto inzio lavoro
                numMinFoto = Integer.parseInt(spe.getSpe_num_min_foto_inizio_lavoro());
                break;
            case "FOTOFINELAVORO": //foto fine lavoro
                numMinFoto = Integer.parseInt(spe.getSpe_num_min_foto_fine_lavoro());
                break;
            case "FOTODNM": //foto danni rimorchio
                numMinFoto = Integer.parseInt(spe.getSpe_num_min_foto_rt_inizio_lavoro());
                break;
            case "TDC":
                break;
            case "FOTOINIZIOLAVOROMULTIBOLLA": //foto inizio lavoro per multibolla
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    if (listSpeCommitmentUpdate.get(i).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true")) {
                        numMinFoto = Integer.parseInt(listSpeCommitmentUpdate.get(i).getSpe_num_min_foto_inizio_lavoro());
                        break;
                    }
                }
                break;
            case "FOTODNMMULTIBOLLA": //foto danni rimorchio multibolla
                for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
                    if (listSpeCommitmentUpdate.get(i).getSpe_check_pulsante_rt_inizio_lavoro().equalsIgnoreCase("true")) {
                        numMinFoto = Integer.parseInt(listSpeCommitmentUpdate.get(i).getSpe_num_min_foto_rt_inizio_lavoro());
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return numMinFoto;
    }

    //Controlla se è stato scattato il numero minimo di foto (TDC e multibolla non hanno minimo)
    private boolean controlloMinimoFoto(int numMinFotoInizioLavoro) {
        return tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoTdc)) ||
                tipo_doc.equalsIgnoreCase(res.getString(R.string.str_multibolla)) ||
                photoUriList.size() >= numMinFotoInizioLavoro ||
                !_valueItemPhotoUnauthorized.equals(""); //In caso di foto non autorizzate il minimo non è richiesto
    }

    /**
     * Returns the live static list, not a copy, so a caller's clear() empties what this screen
     * shows.
     */
    public static ArrayList<String> getPhotoNamesList() {
        return photoNamesList;
    }

    /**
     * Instance setter that replaces the static list; the calls in onActivityResult pass the same
     * list back, so the reference does not change.
     */
    public void setPhotoNamesList(ArrayList<String> photoNamesList) {
        FotoActivity.photoNamesList = photoNamesList;
    }

    public static ArrayList<String> getPhotoUriList() {
        return photoUriList;
    }

    public void setPhotoUriList(ArrayList<String> photoUriList) {
        FotoActivity.photoUriList = photoUriList;
    }

    public static void setFotoFatta(boolean fotofatta) {
        FotoActivity.fotoFatta = fotofatta;
    }

    public static void setFotoFattaFineLavoro(boolean fotofattafinelavoro) {
        FotoActivity.fotoFattaFineLavoro = fotofattafinelavoro;
    }

    public static boolean getFotoFatta() {
        return fotoFatta;
    }

    public static boolean getFotoFattaFineLavoro() {
        return fotoFattaFineLavoro;
    }


    /**
     * Nothing happens when checkCameraPermissions reports false or no app handles the capture
     * intent; if the temp file cannot be created the camera is not launched.
     */
    private void startCaptureImage() {
        if (!checkCameraPermissions()) {
            return;
        }
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photo = null;
            try {
                photo = createImageFile(this);
            } catch (IOException ex) {
                DLog.e(TAG, "startCaptureImage IOException " + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photo != null) {
                currentPhotoPath = photo.getAbsolutePath();
                // FileProvider gives the camera a content Uri for the cache file; the authority
                // must match the provider declared in the manifest or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "it.htg.holosdrivers.provider", photo);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, CAPTURE_IMAGE_REQUEST_CODE);
                btnInviaTdcAbilitato = btnInviaTdc.isEnabled();
                // The taken flag and the send button are set as soon as the camera is launched,
                // before the result comes back. A cancelled capture restores them.
                if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoFineLavoro))) { //foto fine lavoro
                    setFotoFattaFineLavoro(true);
                } else {
                    setFotoFatta(true);
                }
                // One of the two flags was just set, so this always enables the button once the
                // camera is launched.
                if (fotoFatta || fotoFattaFineLavoro) {
                    btnInviaTdc.setEnabled(true);
                }
            }
        }
    }

    /**
     * E.g. sFoto "", tdcCode "DNM" and shipment id 123 give the prefix "DNM_123_<timestamp>";
     * createTempFile adds random digits and ".jpg", so the file on disk is longer than the name
     * kept in photoFile.
     */
    private File createImageFile(Context context) throws IOException {
        // Create an image file name
        photoFile = sFoto + tdcCode + "_" + spe.getSpeditionId() + "_" + Utils.getCurrentTimestampF();
        File storageDir = context.getCacheDir();
        File image = File.createTempFile(photoFile, ".jpg", storageDir);
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 42) { //scanner documentale
            if (resultCode == RESULT_CANCELED) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: onActivityResult foto PREMUTO TASTO ANNULLA SULLO SCANNER per tipo_doc = " + tipo_doc + ", spedizione " + spe.getSpeditionNumber() + ", requestCode = " + requestCode);
            } else if (resultCode == RESULT_OK) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: onActivityResult foto PREMUTO TASTO FATTO SULLO SCANNER per tipo_doc = " + tipo_doc + ", spedizione " + spe.getSpeditionNumber() + ", requestCode = " + requestCode);
            }

        } else {
            if (resultCode == RESULT_CANCELED) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: onActivityResult foto PREMUTO TASTO ANNULLA SULLA FOTOCAMERA NORMALE per tipo_doc = " + tipo_doc + ", spedizione " + spe.getSpeditionNumber() + ", requestCode = " + requestCode);
                // A cancelled camera restores the button's earlier state and clears the taken flag
                // only if no photo exists yet, so earlier photos still count.
                if (requestCode == CAPTURE_IMAGE_REQUEST_CODE) {
                    btnInviaTdc.setEnabled(btnInviaTdcAbilitato);
                    if (photoUriList.isEmpty()) {
                        if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoFineLavoro))) {
                            setFotoFattaFineLavoro(false);
                        } else {
                            setFotoFatta(false);
                        }
                    }
                }
                // The camera leaves the temp file behind even when cancelled, so an empty one is
                // removed; a null path throws inside the try and is only logged.
                try {
                    //Aggiunto controllo dimensione Foto
                    if (!Utils.deleteEmptyFileCache(new File(currentPhotoPath), getApplicationContext())) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: onActivityResult: Foto " + currentPhotoPath + "cancellata per dimensione di 0KB");
                    }
                } catch (Exception e) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: onActivityResult foto PREMUTO TASTO ANNULLA SULLA FOTOCAMERA NORMALE per tipo_doc = " + tipo_doc + ", spedizione " + spe.getSpeditionNumber() + ", requestCode = " + requestCode + " - Eccezione: " + e.getMessage());
                }
            } else if (resultCode == RESULT_OK) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: onActivityResult foto PREMUTO TASTO FATTO SULLA FOTOCAMERA NORMALE per tipo_doc = " + tipo_doc + ", spedizione " + spe.getSpeditionNumber() + ", requestCode = " + requestCode);
            }
        }

        // Scanner pages are copied out of the library's folder into the app cache before being
        // renamed, so they are not lost when the library cleans up its own files.
        if (requestCode == 42 && resultCode == RESULT_OK) {
            if (data != null) {
                //Converte l'activity result in un oggetto della libreria
                try {
                    ScanResult scanResult = ScanFlow.getScanResultFromActivityResult(data);
                    List<ScanResult.Scan> scans = scanResult.scans;

                    try {
                        //Copio i file di cache della libreria altrimenti tutti i file verrebbero cancellati
                        for (int i = 0; i < scans.size(); i++) {
                            File from = new File(String.valueOf(scans.get(i).enhancedImageFile.getAbsoluteFile()));
                            File to = new File(getApplicationContext().getCacheDir() + File.separator + scans.get(i).enhancedImageFile.getName());
                            FileUtils.copyFile(from, to);
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: onActivityResult scanner metodo copyFile per tipo_doc =" + tipo_doc + ", foto " + sFoto + " copiata da " + from + " a " + to + " per spedizione " + spe.getSpeditionNumber());
                        }

                        //Rinomino i file copiati sopra con il nome foto della spedizione
                        for (int i = 0; i < scans.size(); i++) {
                            // The loop index is appended to the timestamp so pages scanned in the
                            // same instant get distinct names, e.g. "<ts>0", "<ts>1"; the names
                            // carry no extension.
                            String nameTimeStamp = Utils.getCurrentTimestampF() + i;
                            File from = new File(getApplicationContext().getCacheDir() + File.separator + scans.get(i).enhancedImageFile.getName());
                            File to = new File(getApplicationContext().getCacheDir() + File.separator + sFoto + tdcCode + "_" + spe.getSpeditionId() + "_" + nameTimeStamp);
                            boolean ok = from.renameTo(to);
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                if (ok)
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: onActivityResult scanner metodo renameTo per tipo_doc =" + tipo_doc + ", foto " + sFoto + " spostata da " + from + " a " + to + " per spedizione " + spe.getSpeditionNumber());

                            //Aggiunto controllo dimensione Foto
                            if (Utils.deleteEmptyFileCache(to, getApplicationContext())) {
                                photoUriList.add(to.getAbsolutePath());
                                photoNamesList.add(to.getName());
                            }
                        }

                        // Tests the whole list, so pages from an earlier scan also count when this
                        // scan added none.
                        if (photoUriList.size() > 0) {
                            adapter.notifyDataSetChanged();
                            if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoFineLavoro))) { //foto FineLavoro
                                fotoFattaFineLavoro = true;
                            } else {
                                fotoFatta = true;
                            }
                            //quando uno scatta foto allora può inviare le foto al server
                            if (fotoFatta || fotoFattaFineLavoro) {
                                btnInviaTdc.setEnabled(true);
                                photoNonObbligatorieButton.setEnabled(false);
                                // A kept photo withdraws any refusal: the name is cleared locally
                                // and in BordereauManager and the refusal button disabled.
                                _valueItemPhotoUnauthorized = "";
                                BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized(_valueItemPhotoUnauthorized);
                            }
                            setPhotoUriList(photoUriList);
                            setPhotoNamesList(photoNamesList);
                            setFotoFatta(fotoFatta);
                            setFotoFattaFineLavoro(fotoFattaFineLavoro);
                        }
                    } catch (Exception ex) {
                        DLog.e(TAG, "startCaptureImage IOException " + ex.getMessage());
                    }

                } catch (Exception ex) {
                    if (SettingsManager.getInstance(this).isChklog()) {
                        Utils.appendLog(this, Utils.getCurrentTimestamp() + "- FotoActivity: errore durante lo scanner del documento tipo_doc = " + tipo_doc + ": " + ex.getMessage());
                    }
                }

            }
        } else {
            try {
                // The list keeps photoFile as the name, the prefix without createTempFile's random
                // suffix, while the path points at the real file.
                if (requestCode == CAPTURE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
                    //Aggiunto controllo dimensione Foto
                    if (Utils.deleteEmptyFileCache(new File(currentPhotoPath), getApplicationContext())) {
                        photoUriList.add(currentPhotoPath);
                        photoNamesList.add(photoFile);
                        btnInviaTdc.setEnabled(true);
                        photoNonObbligatorieButton.setEnabled(false);
                        _valueItemPhotoUnauthorized = "";
                        BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized(_valueItemPhotoUnauthorized);
                        adapter.notifyDataSetChanged();
                        index++;
                        if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoFineLavoro))) { //foto FineLavoro
                            fotoFattaFineLavoro = true;
                        } else {
                            fotoFatta = true;
                        }
                        setPhotoUriList(photoUriList);
                        setPhotoNamesList(photoNamesList);
                        setFotoFatta(fotoFatta);
                        setFotoFattaFineLavoro(fotoFattaFineLavoro);
                    }
                }
            } catch (IOException e) {
                // An IOException from the size check is rethrown unchecked instead of being
                // logged.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_PHOTO_PATH, currentPhotoPath);
        outState.putString(PHOTO_FILE, photoFile);
    }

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

    //Call this method from button click in the xml layout
    public void getSelectedUser(View view) {

        Tdc selectUser = (Tdc) spinner.getSelectedItem();
        displayUserData(selectUser);
    }

    //Compone i dati del tipo documento selezionato
    private void displayUserData(Tdc selectUser) {
        String user_data = "Code: " + selectUser.getCode() + "\n";
        user_data += "Description: " + selectUser.getDescription();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.attention);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto tasto CONFERMA su torna indietro per tipo_doc = " + tipo_doc + ", spedizione = " + spe.getSpeditionNumber());
                        NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(false);

                        // Start-of-work and damage photos belong to a start of work in progress,
                        // so leaving lifts the data-sending block and sends a cancel-start request
                        // for the shipment or its group.
                        if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoInizioLavoroMultibolla)) ||
                                tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoInizioLavoro)) ||
                                tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoDmn)) ||
                                tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoDmnMultibolla))
                        ) {
                            //Foto inizio lavoro o foto DNM: sblocco l'invio dei dati e annullo l'inizio lavoro
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity metodo onOptionsItemSelected: Premuto tasto torna INDIETRO, SBLOCCATO L'INVIO DEI DATI AL SERVER");
                            NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- FotoActivity metodo onOptionsItemSelected: premuto tasto torna INDIETRO ANNULLA INIZIO LAVORO per tipo_doc = " + tipo_doc + ", spedizione = " + spe.getSpeditionNumber());
                            doCancelInitWork(getString(R.string.cancelInitWork));
                        }
                        // A list of more than one shipment with multibolla enabled is handled as a
                        // group: TAX alarms are re-armed only for shipments with an original
                        // mandatory time, pre-call alarms only where a pre-call window exists, a
                        // record is found and its button text contains the "postponed call"
                        // string.
                        ArrayList<Spe> appoggio = BordereauManager.getInstance(getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe, null);
                        if (appoggio.size() > 1 && SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) {
                            //Multibolla: riattivo gli allarmi TAX e PRE-CALL per tutte le spedizioni collegate
                            for (int i = 0; i < appoggio.size(); i++) {
                                if (!appoggio.get(i).getTassativa_alle_originale().isEmpty()) { //se non si è fatto ancora inizio lavoro non devo eseguire la seguente riga
                                    OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(appoggio.get(i).getSpeditionId());
                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: Premuto tasto INDIETRO riattivato l'allarme TAX per la spedizione " + appoggio.get(i).getSpeditionNumber());
                                }

                                //Pre-call
                                long esitoPreCallID = OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(appoggio.get(i).getSpeditionId());
                                if (!appoggio.get(i).getSpe_dalle_pre_call().isEmpty() &&
                                        esitoPreCallID > 0 &&
                                        OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(appoggio.get(i).getSpeditionId()).contains(res.getString(R.string.str_RimandataTelefonata))
                                ) {
                                    String orarioPreCallMod = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(appoggio.get(i).getSpeditionId());
                                    //Reimposto l'allarme
                                    OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCallExit(appoggio.get(i).getSpeditionId(), orarioPreCallMod);
                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme PRE-CALL per la spedizione " + appoggio.get(i).getSpeditionNumber() + " con alert che suonerà alle ore " + orarioPreCallMod);
                                }
                            }
                        } else {
                            //Spedizione singola: riattivo gli allarmi TAX e PRE-CALL
                            OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(spe.getSpeditionId());
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: Premuto tasto INDIETRO riattivato l'allarme TAX per la spedizione " + spe.getSpeditionNumber());

                            //Pre-call
                            long esitoPreCallID = OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(spe.getSpeditionId());
                            if (!spe.getSpe_dalle_pre_call().isEmpty() &&
                                    esitoPreCallID > 0 &&
                                    OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(spe.getSpeditionId()).contains(res.getString(R.string.str_RimandataTelefonata))
                            ) {
                                String orarioPreCallMod = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(spe.getSpeditionId());
                                //Reimposto l'allarme
                                OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCallExit(spe.getSpeditionId(), orarioPreCallMod);
                                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme PRE-CALL per la spedizione " + spe.getSpeditionNumber() + " con alert che suonerà alle ore " + orarioPreCallMod);
                            }
                        }

                        setFotoFatta(false);
                        setFotoFattaFineLavoro(false);

                        //resetto la variabile globale per le photo non autorizzate
                        BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized("");
                        arrTdcCode.clear();
                        if (!tdcCode.equalsIgnoreCase("")) {
                            //Per le foto TDC uso come codice la sigla TDC
                            if (sFoto.equalsIgnoreCase(getString(R.string.str_fotoTdc))) {
                                tdcCode = getString(R.string.str_fotoTdc);
                            }

                            //Cancello le foto scattate per il tipo documento della spedizione
                            Utils.deleteFileCacheExit(getApplicationContext(), tdcCode, spe);
                            if (!sFoto.equalsIgnoreCase(getString(R.string.str_fotoTdc))) {
                                Utils.deleteFileGalleryExit(getApplicationContext(), spe);
                            }

                            //Cancello tutte le foto per tipo documento e id spedizione dal nome nella memoria del palmare
                            FotoActivity.getPhotoNamesList().clear();
                            FotoActivity.getPhotoUriList().clear();
                        }
                        // Non-TDC types also remove the stored start-of-work record and finish
                        // with RESULT_CANCELED; TDC returns the type in the "TypeDoc" extra
                        // instead.
                        if (!tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoTdc))) {
                            //Se non è un tipo di documento TDC cancello il record nel database se esiste come tipo Inizio
                            if (SetWorkManager.getInstance(getApplicationContext()).findSpeInit(spe.getSpeditionId(), res.getString(R.string.str_inizio)) > 0) {
                                SetWorkManager.getInstance(getApplicationContext()).delete(getApplicationContext(), spe.getSpeditionId(), res.getString(R.string.str_inizio));
                            }
                            Intent intent = new Intent();
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("TypeDoc", tipo_doc);
                            setResult(RESULT_CANCELED, intent);
                            // FotoActivity.super calls the parent's back handling directly, so
                            // this class's onBackPressed and its dialog are not run again.
                            FotoActivity.super.onBackPressed();
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.cancel, null);
                alertDialogBuilder.setMessage(R.string.message_exit_previous);
                dialog = alertDialogBuilder.create();
                dialog.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the given work state with the best available position for the shipment or, when the
     * list from setSpeListCommitment2 has more than one shipment and multibolla is enabled, for
     * each of them.
     */
    public void doCancelInitWork(String stato) {

        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: annullato l'inizio lavoro sulla spedizione: " + spe.getSpeditionNumber());
        //Se non c'è una posizione corrente uso l'ultima posizione nota
        if (gpsHandler.getCurrentLocation() == null) {
            LocationManager locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location locations = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (locations != null) {
                gpsHandler.setLatitude(locations.getLatitude());
                gpsHandler.setLongitude(locations.getLongitude());
            }
        } else {
            gpsHandler.setLatitude(gpsHandler.getCurrentLocation().getLatitude());
            gpsHandler.setLongitude(gpsHandler.getCurrentLocation().getLongitude());
        }
        //Multibolla: annullo l'inizio lavoro per tutte le spedizioni collegate

        ArrayList<Spe> appoggio = BordereauManager.getInstance(getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe, null);
        if (appoggio.size() > 1 && SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) {
            for (int i = 0; i < appoggio.size(); i++) {
                CallSpeManager.getInstance(getApplicationContext()).doSetWorkRequest(appoggio.get(i).getSpeditionId(), stato, Utils.getCurrentTimestamp(), gpsHandler.getLatitude(), gpsHandler.getLongitudine());
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: SPEDIZIONE MULTIBOLLA: annullato l'inizio lavoro sulla spedizione: " + appoggio.get(i).getSpeditionNumber());
            }
        } else {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: SPEDIZIONE SINGOLA: annullato l'inizio lavoro sulla spedizione: " + spe.getSpeditionNumber());
            CallSpeManager.getInstance(getApplicationContext()).doSetWorkRequest(spe.getSpeditionId(), stato, Utils.getCurrentTimestamp(), gpsHandler.getLatitude(), gpsHandler.getLongitudine());
        }
    }

    @Override
    public void onBackPressed() {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto tasto INDIETRO per tipo_doc = " + tipo_doc + ", spedizione = " + spe.getSpeditionNumber());

        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: premuto tasto CONFERMA su torna indietro. SBLOCCATO ASYNCTASK INVIAPHOTOTASK");
        NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(false);
        // End-of-work photos leave at once without a dialog or result: their cached photos are
        // deleted, the lists cleared and the flags and refusal name reset.
        if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoFineLavoro))) {
            //Cancello le foto scattate per il tipo documento della spedizione
            if (!tdcCode.equalsIgnoreCase("")) {
                Utils.deleteFileCacheExit(getApplicationContext(), tdcCode, spe);

                //Cancello tutte le foto per tipo documento e id spedizione dal nome nella memoria del palmare
                FotoActivity.getPhotoNamesList().clear();
                FotoActivity.getPhotoUriList().clear();
            }
            setFotoFatta(false);
            setFotoFattaFineLavoro(false);
            //resetto la variabile globale per le photo non autorizzate
            BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized("");
            super.onBackPressed();

        } else {

            // Every other type asks first; OK runs the same steps as the home arrow in
            // onOptionsItemSelected.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.attention);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity metodo onBackPressed: premuto tasto CONFERMA su torna indietro per tipo_doc = " + tipo_doc + ", spedizione = " + spe.getSpeditionNumber());
                    if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoInizioLavoroMultibolla)) ||
                            tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoInizioLavoro)) ||
                            tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoDmn)) ||
                            tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoDmnMultibolla))
                    ) {
                        //Foto inizio lavoro o foto DNM: sblocco l'invio dei dati e annullo l'inizio lavoro
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity metodo onBackPressed: Premuto tasto INDIETRO, SBLOCCATO L'INVIO DEI DATI AL SERVER");
                        NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity metodo onBackPressed: premuto tasto torna indietro ANNULLA INIZIO LAVORO per tipo_doc = " + tipo_doc + ", spedizione = " + spe.getSpeditionNumber());
                        doCancelInitWork(getString(R.string.cancelInitWork));
                    }
                    ArrayList<Spe> appoggio = BordereauManager.getInstance(getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe, null);
                    if (appoggio.size() > 1 && SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) {
                        //Multibolla: riattivo gli allarmi TAX e PRE-CALL per tutte le spedizioni collegate
                        for (int i = 0; i < appoggio.size(); i++) {
                            if (!appoggio.get(i).getTassativa_alle_originale().isEmpty()) { //se non si è fatto ancora inizio lavoro non devo eseguire la seguente riga
                                OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(appoggio.get(i).getSpeditionId());
                                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: Premuto tasto INDIETRO riattivato l'allarme TAX per la spedizione " + appoggio.get(i).getSpeditionNumber());
                            }
                            //Pre-call
                            long esitoPreCallID = OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(appoggio.get(i).getSpeditionId());
                            if (!appoggio.get(i).getSpe_dalle_pre_call().isEmpty() &&
                                    esitoPreCallID > 0 &&
                                    OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(appoggio.get(i).getSpeditionId()).contains(res.getString(R.string.str_RimandataTelefonata))
                            ) {
                                String orarioPreCallMod = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(appoggio.get(i).getSpeditionId());
                                //Reimposto l'allarme
                                OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCallExit(appoggio.get(i).getSpeditionId(), orarioPreCallMod);
                                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme PRE-CALL per la spedizione " + appoggio.get(i).getSpeditionNumber() + " con alert che suonerà alle ore " + orarioPreCallMod);
                            }
                        }

                    } else {
                        //Spedizione singola: riattivo gli allarmi TAX e PRE-CALL
                        OrarioTaxManager.getInstance(getApplicationContext()).updateAbilitatoOrarioTaxExit(spe.getSpeditionId());
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoActivity: Premuto tasto INDIETRO riattivato l'allarme TAX per la spedizione " + spe.getSpeditionNumber());

                        //Pre-call
                        long esitoPreCallID = OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(spe.getSpeditionId());
                        if (!spe.getSpe_dalle_pre_call().isEmpty() &&
                                esitoPreCallID > 0 &&
                                OrarioPreCallManager.getInstance(getApplication()).getPulsantePreCall(spe.getSpeditionId()).contains(res.getString(R.string.str_RimandataTelefonata))
                        ) {
                            String orarioPreCallMod = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(spe.getSpeditionId());
                            //Reimposto l'allarme
                            OrarioPreCallManager.getInstance(getApplicationContext()).updateAbilitatoOrarioPreCallExit(spe.getSpeditionId(), orarioPreCallMod);
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauDetailActivity onBackPressed metodo showDialogBackConfirmSetwork: Premuto tasto INDIETRO riattivato l'allarme PRE-CALL per la spedizione " + spe.getSpeditionNumber() + " con alert che suonerà alle ore " + orarioPreCallMod);
                        }
                    }

                    setFotoFatta(false);
                    setFotoFattaFineLavoro(false);
                    //resetto la variabile globale per le photo non autorizzate
                    BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized("");
                    arrTdcCode.clear();
                    if (!tdcCode.equalsIgnoreCase("")) {
                        //Per le foto TDC uso come codice la sigla TDC
                        if (sFoto.equalsIgnoreCase(getString(R.string.str_fotoTdc))) {
                            tdcCode = getString(R.string.str_fotoTdc);
                        }

                        //Cancello le foto scattate per il tipo documento della spedizione
                        Utils.deleteFileCacheExit(getApplicationContext(), tdcCode, spe);
                        if (!sFoto.equalsIgnoreCase(getString(R.string.str_fotoTdc))) {
                            Utils.deleteFileGalleryExit(getApplicationContext(), spe);
                        }

                        //Cancello tutte le foto per tipo documento e id spedizione dal nome nella memoria del palmare
                        FotoActivity.getPhotoNamesList().clear();
                        FotoActivity.getPhotoUriList().clear();
                    }
                    if (!tipo_doc.equalsIgnoreCase(res.getString(R.string.str_fotoTdc))) {
                        //Se non è un tipo di documento TDC cancello il record nel database se esiste come tipo Inizio
                        if (SetWorkManager.getInstance(getApplicationContext()).findSpeInit(spe.getSpeditionId(), res.getString(R.string.str_inizio)) > 0) {
                            SetWorkManager.getInstance(getApplicationContext()).delete(getApplicationContext(), spe.getSpeditionId(), res.getString(R.string.str_inizio));
                        }
                        Intent intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("TypeDoc", tipo_doc);
                        setResult(RESULT_CANCELED, intent);
                        FotoActivity.super.onBackPressed();
                    }
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, null);
            alertDialogBuilder.setMessage(R.string.message_exit_previous);
            dialog = alertDialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * BaseActivity callbacks for incoming mandatory times, messages, scans and shipments; this
     * screen takes no action on them.
     */
    @java.lang.Override
    protected void onTassativeReceived() {

    }

    @java.lang.Override
    protected void onMessagesReceived() {

    }

    @java.lang.Override
    protected void onFotoScanReceived() {

    }

    @java.lang.Override
    protected void onSpeReceived() {

    }

    /**
     * Permission results from BaseActivity are not acted on here; startCaptureImage simply returns
     * while checkCameraPermissions reports false.
     */
    @java.lang.Override
    protected void permissionsOK(int requestCode) {

    }

    @java.lang.Override
    protected void permissionsKO(int requestCode) {

    }
}
