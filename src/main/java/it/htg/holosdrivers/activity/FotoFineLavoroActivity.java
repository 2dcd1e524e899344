/*
 * Runs the end-of-work photo screen for a group of shipments and then hands over to the
 * multi-waybill page. onCreate reads the shipments and options from the launching intent and
 * clears the two static photo lists. It takes the titles, the minimum photo count and the optional
 * "photos not authorized" button from the first shipment in listSpeCommitmentUpdate that is
 * flagged for each setting, then wires the buttons. Photos come from the system camera
 * (startCaptureImage, then onActivityResult appends to the path and name lists) or from the
 * scanner SDK flow (scanFromCamera). The confirm button checks the photo count against the
 * minimum, unless a refusing person's name was entered, and starts BordereauMultibollaActivity;
 * returning from it finishes this screen.
 */
package it.htg.holosdrivers.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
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

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.geniusscansdk.core.LicenseException;
import com.geniusscansdk.scanflow.ScanConfiguration;
import com.geniusscansdk.scanflow.ScanFlow;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.PhotoAdapter;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.Tdc;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Back press and the action-bar home button only show a message through checkFoto, so leaving this
 * screen normally goes through confirm and the return from the multi-waybill activity.
 */
public class FotoFineLavoroActivity extends BaseActivity {
    private static final String TAG = FotoFineLavoroActivity.class.getSimpleName();

    private static final String SPE = "Spe";
    /**
     * Extra key under which a tapped photo's file path is passed to ViewFotoActivity.
     */
    private static final String URI = "Uri";

    public static final String RESULT_DELIVER = "resultDeliver";

    /**
     * Request code for the camera intent; onActivityResult compares it with
     * BORDEREAU_ACTIVITY_MULTIBOLLA_ID (1) to tell a camera result from the return of the
     * multi-waybill page.
     */
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 10;
    /**
     * Bundle keys used by onSaveInstanceState and onCreate so that onActivityResult still finds
     * the photo path and name prefix if the activity is recreated while the camera app is open.
     */
    private static final String STATE_CURRENT_PHOTO_PATH = "CurrentPhotoPath";
    private static final String STATE_PHOTO_FILE = "PhotoFile";
    private static final String TYPE_DOC = "TypeDoc";

    private ArrayList<Note> _notes;

    private ListView photoList;
    private PhotoAdapter adapter;
    /**
     * Static and parallel to photoNamesList: entry i of one list belongs to entry i of the other.
     * Both are added to together in onActivityResult and removed from together in showDeleteDialog
     * or the unauthorized-photo dialog. Because they are static, other classes read them through
     * the static getters; onCreate clears them on every start.
     */
    private static ArrayList<String> photoUriList = new ArrayList<>();
    private static ArrayList<String> photoNamesList = new ArrayList<>();
    private TextView labelPhotoChooser;
    private Spinner spinner;
    protected AlertDialog dialog = null;
    /**
     * Name prefix built in createImageFile. File.createTempFile adds random characters and ".jpg"
     * to it, so photoNamesList stores this prefix rather than the exact file name.
     */
    private String photoFile = null;
    private Button photoDocNonRichiestoButton;
    private Button photoScanButton;
    private Button photoNonObbligatorieButton;
    private TextView photoEsito;

    private Spe spe;
    private ArrayList<Spe> listSpeCommitmentTot;
    private ArrayList<Spe> listSpeCommitmentUpdate;

    private Resources res;
    private String currentPhotoPath;
    /**
     * Moves with the photo count: incremented when a photo is added, decremented when one is
     * deleted, reset to 0 in onCreate.
     */
    private int index = 0;
    ArrayList<Tdc> tdcList;
    /**
     * Filled from the spinner selection, except tdcCode, which onCreate also sets from the
     * shipments. The empty-string defaults let the equalsIgnoreCase calls run before any selection
     * is made.
     */
    private String tdcCode = "", tdcDescription = "", tdcAttivaScanner = "", tdcAttivaPulsanteDocNonRichiesto = "", tdcDescrizionePulsanteDocNonRichiesto = "";
    private Button btnInviaTdc;
    /**
     * Document codes compared case-insensitively against tdcCode; the "document not required"
     * button removes matches from it.
     */
    private ArrayList<String> photoObb = new ArrayList<String>();
    /**
     * Kept as text and parsed with Integer.parseInt when confirming and in checkFoto. If no
     * shipment is flagged for end-of-work photos, it stays empty and the parse throws
     * NumberFormatException.
     */
    private String numMinFoto = "";
    /**
     * Both come from the first shipment whose button flag is "true". checFotoNoObb decides whether
     * photoNonObbligatorieButton is shown, and descFotoNoObb becomes its label.
     */
    private String checFotoNoObb = "";
    private String descFotoNoObb = "";
    private String primo_titolo = "";
    private String secondo_titolo = "";
    private String tipo_doc;
    private String risposta_acc;
    private String withdrawalType;
    private String startTime;
    private int nEpalSelected;
    /**
     * Defaults to true when the intent has no "ResultDeliver" extra; it is only forwarded to the
     * multi-waybill activity.
     */
    boolean resultDeliver;
    private String operatorCode;
    private String resultCode;
    private String deliveryType;
    private View tdcContainer;
    /**
     * Request code for BordereauMultibollaActivity; any result for it resets
     * fotoFattaFineLavoroMultibolla and finishes this activity.
     */
    private static final int BORDEREAU_ACTIVITY_MULTIBOLLA_ID = 1;
    /**
     * Static flag read through getFotoFattaFineLavoroMultibolla. It is set to true when the camera
     * is launched and reset to false on return from the multi-waybill page.
     */
    private static boolean fotoFattaFineLavoroMultibolla = false;

    /**
     * Name of the person refusing photos. It stays null until the dialog's confirm or cancel
     * button sets it, or a camera photo resets it to "". checkFoto treats null and "" differently,
     * and any non-empty value lets confirm proceed below the minimum photo count.
     */
    private String _valueItemPhotoUnauthorized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_photo_tdc);
        ActionBar actionBar = getActionBar();
        // Shows the home arrow; onOptionsItemSelected routes its click to checkFoto.
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        res = this.getResources();

        // Restores only the photo path and name prefix; the photo lists are static and are cleared
        // a few lines below anyway.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString(STATE_CURRENT_PHOTO_PATH);
            photoFile = savedInstanceState.getString(STATE_PHOTO_FILE);
        }

        // listSpeCommitmentUpdate must be present, because the loops below and titleDescSpe call
        // size() on it without a null check.
        listSpeCommitmentTot = intent.getParcelableArrayListExtra("ListSpeCommitmentTot");
        listSpeCommitmentUpdate = intent.getParcelableArrayListExtra("ListSpeCommitmentUpdate");
        _notes = intent.getParcelableArrayListExtra(NoteDetailsFragment.NOTES);
        risposta_acc = intent.getStringExtra("RispostaAcc");
        withdrawalType = intent.getStringExtra("WithdrawalType");
        startTime = intent.getStringExtra("StartTime");
        nEpalSelected = intent.getIntExtra("NumEpal", 0);
        resultDeliver = intent.getBooleanExtra("ResultDeliver", true);
        operatorCode = intent.getStringExtra("operatorCode");
        resultCode = intent.getStringExtra("ResultSign");
        deliveryType = intent.getStringExtra("DeliveryType");
        tipo_doc = intent.getStringExtra("TypeDoc");
        spe = intent.getParcelableExtra("Spe");

        tdcContainer = findViewById(R.id.tdcContainer);
        tdcContainer.setVisibility(View.VISIBLE);

        // Task-type list from the BordereauManager singleton; it becomes the spinner's data.
        tdcList = BordereauManager.getInstance(getApplicationContext()).getTdcList();

        // Clears the static lists so photos from an earlier run of this screen are neither shown
        // nor counted toward the minimum.
        photoUriList.clear();
        photoNamesList.clear();

        photoEsito = (TextView) findViewById(R.id.photoEsito);

        // The first shipment flagged "true" supplies the titles and minimum count; break stops
        // there, so later flagged shipments are ignored for these three values.
        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
            if (listSpeCommitmentUpdate.get(i).getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true")) {
                primo_titolo = listSpeCommitmentUpdate.get(i).getSpe_primo_titolo_foto_fine_lavoro();
                secondo_titolo = listSpeCommitmentUpdate.get(i).getSpe_secondo_titolo_foto_fine_lavoro();
                numMinFoto = listSpeCommitmentUpdate.get(i).getSpe_num_min_foto_fine_lavoro();
                break;
            }
        }

        // Same first-match rule as above, applied to the "photos not authorized" button flag and
        // label.
        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
            if (listSpeCommitmentUpdate.get(i).getSpe_check_pulsante_foto_obb_fine_lavoro().equalsIgnoreCase("true")) {
                checFotoNoObb = listSpeCommitmentUpdate.get(i).getSpe_check_pulsante_foto_obb_fine_lavoro();
                descFotoNoObb = listSpeCommitmentUpdate.get(i).getSpe_desc_pulsante_foto_obb_fine_lavoro();
                break;
            }
        }

        setTitle(primo_titolo);
        // Header combining the shipment and DDT summary from titleDescSpe with the second title
        // and a fixed info string.
        photoEsito.setText(String.format(res.getString(R.string.intestazione_fine_lavoro), titleDescSpe(), secondo_titolo, getString(R.string.info_foto)));
        btnInviaTdc = (Button) findViewById(R.id.fototdcSend);
        btnInviaTdc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: Premuto pulsante conferma foto fine lavoro , foto scattate = " + photoUriList.size() + ", numero minimo foto da fare = " + numMinFoto);
                }

                //sblocco asynctask invia foto prima di iniziare
                NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(false);

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity:Premuto pulsante conferma foto fine lavoro. SBLOCCATO ASYNCTASK INVIAPHOTOTASK");
                }

                // Example with numMinFoto "2" and one photo: with no name entered, the
                // minimum-photo popup appears; once a name such as "X" is confirmed, the flow
                // proceeds even with zero photos.
                if ((photoUriList.size()) < Integer.parseInt(numMinFoto) && (_valueItemPhotoUnauthorized == null || _valueItemPhotoUnauthorized.equals(""))) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: Premuto pulsante conferma foto fine lavoro , messaggio errore numero minimo foto");
                    }
                    showMessagesDialogPopup(String.format(res.getString(R.string.message_min_foto), numMinFoto));
                } else {
                    //Rendo visibili le foto in galleria prima di inviare la pagina multibolla
                    Utils.createDirectoryAndAddJpgs(Utils.getFilesFolder(FotoFineLavoroActivity.this.getApplicationContext(), "image") + "/Gallery",
                            Utils.getlistFileCache(tdcCode, getApplicationContext()), getApplicationContext(), spe);

                    // Started for a result with BORDEREAU_ACTIVITY_MULTIBOLLA_ID, so
                    // onActivityResult finishes this screen when it returns. WithdrawalType is
                    // forced to "NA" and NumEpal to the zero string resource, whatever this
                    // activity received.
                    Intent intent = new Intent(getApplicationContext(), BordereauMultibollaActivity.class);
                    intent.putExtra("Spe", spe);
                    intent.putParcelableArrayListExtra("ListSpeCommitmentUpdate", listSpeCommitmentUpdate);
                    intent.putParcelableArrayListExtra("ListSpeCommitmentTot", listSpeCommitmentTot);
                    intent.putExtra("Notes", _notes);
                    intent.putExtra("WithdrawalType", "NA");
                    intent.putExtra("StartTime", startTime);
                    intent.putExtra("NumEpal", res.getString(R.string.str_numeroZero));
                    intent.putExtra("ResultDeliver", resultDeliver);
                    intent.putExtra("operatorCode", operatorCode);
                    intent.putExtra("DeliveryType", deliveryType);
                    intent.putExtra("ResultSign", resultCode);

                    FotoFineLavoroActivity.this.startActivityForResult(intent, BORDEREAU_ACTIVITY_MULTIBOLLA_ID);
                }
            }
        });
        // Confirm starts disabled. Launching the camera, adding a photo or confirming a refusing
        // person's name enables it.
        btnInviaTdc.setEnabled(false);

        index = 0;

        tdcList = BordereauManager.getInstance(getApplicationContext()).getTdcList();

        // The adapter is given the same static list objects, so later add/remove calls followed by
        // notifyDataSetChanged are reflected on screen.
        adapter = new PhotoAdapter(this, photoUriList, photoNamesList);
        photoList = (ListView) findViewById(R.id.photoList);
        photoList.setAdapter(adapter);
        // A tap opens the photo at that position in ViewFotoActivity, passing its file path.
        photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String item = photoUriList.get(position);

                Intent intent = new Intent(getApplicationContext(),
                        ViewFotoActivity.class);
                intent.putExtra(URI, item);
                FotoFineLavoroActivity.this.startActivity(intent);

            }
        });

        // A long press asks to delete the photo. Returning true consumes the event, so the tap
        // listener does not also fire.
        photoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                String item = photoUriList.get(position);
                showDeleteDialog(item);
                return true;
            }
        });

        photoNonObbligatorieButton = (Button) findViewById(R.id.photoNonObbligatorieButton);

        // Hidden by default and shown with the configured label only when the shipment flag read
        // above is "true".
        photoNonObbligatorieButton.setVisibility(View.GONE);

        if (checFotoNoObb.equalsIgnoreCase("true")) {
            photoNonObbligatorieButton.setVisibility(View.VISIBLE);
            photoNonObbligatorieButton.setText(descFotoNoObb);
        }

        photoNonObbligatorieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: premuto pulsante FOTO NON AUTORIZZATE per tipo_doc = " + tipo_doc + ", per la spedizione " + spe.getSpeditionNumber() + ". Visualizzazione popup per inserire il nominativo della persona che non autorizza le foto");
                }

                // The dialog decides whether photos are skipped; pressing this button alone
                // changes no state.
                ShowDialogPhotoUnauthorized();
            }
        });

        photoDocNonRichiestoButton = (Button) findViewById(R.id.photoDocNonRichiestoButton);
        // Marks the currently selected document type as not required. It removes tdcCode from
        // photoObb and disables itself until a new spinner selection re-enables it.
        photoDocNonRichiestoButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: premuto pulsante DOCUMENTO NON RICHIESTO su tdcCode = " + tdcCode + ", per tipo_doc = " + tipo_doc + ", per la spedizione " + spe.getSpeditionNumber());
                }

                for (int i = 0; i < photoObb.size(); i++) {
                    if (tdcCode.equalsIgnoreCase(photoObb.get(i))) {
                        photoObb.remove(i);
                    }
                }

                photoDocNonRichiestoButton.setEnabled(false);
                showMessagesDialogPopup(String.format(res.getString(R.string.photo_doc_no_obbligatory), tdcDescription));
            }
        });

        photoScanButton = (Button) findViewById(R.id.photoScanButton);
        // Before choosing a source, sets the photo-sending flag in NetworkManager to running.
        // Confirm and back set it to false again.
        photoScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //blocco dell'asynctask invia foto fino a che non ho scattato le foto da camera quindi finche non termino la scansione
                NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(true);
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: premuto pulsante SCATTA FOTO, spedizione " + spe.getSpeditionNumber() + ", per la spedizione " + spe.getSpeditionNumber() + ". BLOCCATO ASYNCTASK INVIAPHOTOTASK");
                }

                // The selected task type decides the source: the scanner SDK when its scanner flag
                // equals the "si" string resource, otherwise the system camera.
                if (tdcAttivaScanner.equalsIgnoreCase(res.getString(R.string.str_si))) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: premuto pulsante SCATTA FOTO SCANNER, spedizione " + spe.getSpeditionNumber());
                    }

                    scanFromCamera();
                } else {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: premuto pulsante SCATTA FOTOCAMERA NORMALE, spedizione " + spe.getSpeditionNumber());
                    }

                    startCaptureImage();
                }
            }
        });

        labelPhotoChooser = (TextView) findViewById(R.id.labelPhotoChooser);
        spinner = (Spinner) findViewById(R.id.photoChooser);
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);

        // The spinner shows each Tdc with ArrayAdapter's default text, which is the object's
        // toString.
        ArrayAdapter<Tdc> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tdcList);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Copies the chosen Tdc's fields into the tdc* fields. These fields drive file naming,
            // the choice between scanner and camera, and the "document not required" button.
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                Tdc selectedItem = (Tdc) parentView.getSelectedItem();

                tdcCode = selectedItem.getCode();
                tdcDescription = selectedItem.getDescription();
                tdcAttivaScanner = selectedItem.getAttiva_scanner();
                tdcAttivaPulsanteDocNonRichiesto = selectedItem.getAttiva_pulsante_doc_non_richiestto();
                tdcDescrizionePulsanteDocNonRichiesto = selectedItem.getDescrizione_pulsante_doc_non_richiestto();

                // Hidden on every selection and shown again, enabled and relabeled, only when the
                // selected type's flag equals "si".
                photoDocNonRichiestoButton.setVisibility(View.GONE);

                if (tdcAttivaPulsanteDocNonRichiesto.equalsIgnoreCase(res.getString(R.string.str_si))) {
                    photoDocNonRichiestoButton.setVisibility(View.VISIBLE);
                    photoDocNonRichiestoButton.setEnabled(true);
                    photoDocNonRichiestoButton.setText(tdcDescrizionePulsanteDocNonRichiesto);
                }

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: selezionato tdcCode = " + tdcCode + " per tipo_doc = " + tipo_doc + ", spedizione = " + spe.getSpeditionNumber() + ", attivaScanner = " + tdcAttivaScanner + ", AttivaDocNonRichiesto = " + tdcAttivaPulsanteDocNonRichiesto);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {

                // Shown when the spinner loses its selection.
                Toast.makeText(FotoFineLavoroActivity.this, "Nothing selected.", Toast.LENGTH_LONG).show();
            }

        });

        //Inizializzo tdcCode con il tipo doc delle spedizioni che richiedono foto fine lavoro
        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {
            // Unlike the earlier loops this one has no break, so the last flagged shipment wins.
            // Example: if shipments 0 and 2 are flagged, titles and minimum come from shipment 0
            // but tdcCode comes from shipment 2.
            if (listSpeCommitmentUpdate.get(i).getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true")) {
                tdcCode = listSpeCommitmentUpdate.get(i).getSpe_tipo_doc_foto_fine_lavoro();
            }
        }

        // The chooser and its label are hidden, so on this screen tdcCode comes from the loop
        // above rather than from the user.
        labelPhotoChooser.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        photoDocNonRichiestoButton.setVisibility(View.GONE);

        btnInviaTdc.setText(R.string.conferma_button);
    }

    /**
     * Builds the refusing-person dialog, pre-filled with the current name. Confirm stores the
     * trimmed name, enables confirm and, when tdcCode is set, deletes this shipment's cached
     * photos and disables the camera button. Cancel clears the name and re-enables the camera
     * button. Back only stores the typed text in BordereauManager.
     */
    public void ShowDialogPhotoUnauthorized() {

        AlertDialog.Builder dialogBuilderPhotoUnauthorized = new AlertDialog.Builder(this);
        LayoutInflater inflaterPhotoUnauthorized = LayoutInflater.from(this);
        View dialogViewPhotoUnauthorized = inflaterPhotoUnauthorized.inflate(R.layout.popup_confirm_photo_unauthorized, null);

        Button cancelButtonNameUnauthorized = (Button) dialogViewPhotoUnauthorized.findViewById(R.id.cancelButtonNameUnauthorized);
        Button confirmButtonNameUnauthorized = (Button) dialogViewPhotoUnauthorized.findViewById(R.id.confirmButtonNameUnauthorized);
        Button backButtonNameUnauthorized = (Button) dialogViewPhotoUnauthorized.findViewById(R.id.backButtonNameUnauthorized);

        final EditText itemPhotoUnauthorized = (EditText) dialogViewPhotoUnauthorized.findViewById(R.id.itemPhotoUnauthorized);
        // A null name leaves the field empty.
        itemPhotoUnauthorized.setText(_valueItemPhotoUnauthorized);

        dialogBuilderPhotoUnauthorized.setView(dialogViewPhotoUnauthorized);
        dialogBuilderPhotoUnauthorized.setTitle(R.string.dialog_confirm_photo_unauthorized_title);
        // Not cancelable, so only the three buttons close the dialog.
        dialogBuilderPhotoUnauthorized.setCancelable(false);

        final AlertDialog dialogPhotoUnauthorized = dialogBuilderPhotoUnauthorized.create();
        dialogPhotoUnauthorized.show();

        confirmButtonNameUnauthorized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trimming makes input of only spaces count as empty, which leads to the error
                // popup instead of acceptance.
                _valueItemPhotoUnauthorized = itemPhotoUnauthorized.getText().toString().trim();

                if (!_valueItemPhotoUnauthorized.equalsIgnoreCase("")) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: inserito nominativo foto non autorizzate per foto fine lavoro " + _valueItemPhotoUnauthorized);
                    }

                    // The name is stored in the BordereauManager singleton so the bordereau page
                    // sent later carries it.
                    BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized(_valueItemPhotoUnauthorized);

                    btnInviaTdc.setEnabled(true);

                    dialogPhotoUnauthorized.dismiss();

                    // With no task type set there is nothing to delete from the cache, so photos
                    // and the camera button are left as they are.
                    if (!tdcCode.equalsIgnoreCase("")) {
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: inserito nominativo foto non autorizzate per foto fine lavoro: " + _valueItemPhotoUnauthorized + ", pulsante scatta foto non pi\u00f9 visibile e cancellate foto dalla cache del palmare ");
                        }

                        //cancellare la/e foto dalla cache quando si seleziona che la foto non viene dal cliente
                        Utils.deleteFileCacheExit(getApplicationContext(), tdcCode, spe);

                        // The lists are cleared after their files are deleted, so no path remains
                        // for a file that no longer exists, and the minimum check then sees zero
                        // photos.
                        photoNamesList.clear();
                        photoUriList.clear();

                        //disabilito pulsante premi foto
                        photoScanButton.setEnabled(false);
                    }

                } else {

                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: errore, premuto il pulsante conferma foto non autorizzate fine lavoro ma non \u00e8 presente il nominativo foto non autorizzate");
                    }
                    showMessagesDialogPopup(getString(R.string.confirm_photo_unauthorized));

                }
            }
        });

        cancelButtonNameUnauthorized.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: premuto il pulsante cancella per foto non autorizzate fine lavoro");
                }

                //reimposto a vuoto il nominativo foto non autorizzate
                _valueItemPhotoUnauthorized = "";

                // Keeps the singleton consistent with the cleared field, so a cancelled name is
                // not sent.
                BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized("");
                photoScanButton.setEnabled(true);

                dialogPhotoUnauthorized.dismiss();
            }
        });

        backButtonNameUnauthorized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), "FotoFineLavoroActivity: premuto il pulsante indietro per foto non autorizzate fine lavoro - " + Utils.getCurrentTimestamp());
                }

                // Stores the untrimmed text in the singleton but leaves
                // _valueItemPhotoUnauthorized unchanged, so the confirm and checkFoto checks still
                // use the previous value.
                BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized(itemPhotoUnauthorized.getText().toString());

                dialogPhotoUnauthorized.dismiss();
            }
        });

    }

    /**
     * Any exception while building the configuration or starting the flow is only written to the
     * log when logging is enabled; the user sees no message.
     */
    private void scanFromCamera() {

        try {

            ScanConfiguration configuration = createBaseConfiguration();
            configuration.source = ScanConfiguration.Source.CAMERA;
            startScanning(configuration);

        } catch (Exception e) {

            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), "FotoFineLavoroActivity: errore scanner FotoFineLavoroActivity per spedizione " + spe.getSpeditionNumber() + ", errore = " + e.getMessage() + "-" + Utils.getCurrentTimestamp());
            }
        }
    }

    /**
     * Initializes the scanner SDK with the licence key from SettingsManager. On LicenseException
     * it shows a dialog whose OK finishes the activity; execution still continues to
     * scanWithConfiguration.
     */
    private void startScanning(ScanConfiguration scanConfiguration) {

        try {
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

        ScanFlow.scanWithConfiguration(this, scanConfiguration);
    }

    /**
     * Multi-page capture with a colour filter, rotate and filter-edit steps after capture, auto
     * flash, JPEG quality 100, PDF pages fitted to the scan and at most 2000 px per side; colours
     * come from the app theme.
     */
    private ScanConfiguration createBaseConfiguration() {
        ScanConfiguration configuration = new ScanConfiguration();
        configuration.multiPage = true;
        configuration.pdfPageSize = ScanConfiguration.PdfPageSize.FIT;
        configuration.pdfMaxScanDimension = 2000;
        configuration.jpegQuality = 100;
        configuration.postProcessingActions = EnumSet.of(ScanConfiguration.Action.ROTATE, ScanConfiguration.Action.EDIT_FILTER);
        configuration.flashButtonHidden = false;
        configuration.defaultFlashMode = ScanConfiguration.FlashMode.AUTO;
        configuration.backgroundColor = Color.WHITE;
        configuration.defaultFilter = ScanConfiguration.Filter.COLOR;
        configuration.foregroundColor = ContextCompat.getColor(this, R.color.colorPrimary);
        configuration.highlightColor = ContextCompat.getColor(this, R.color.colorAccent);
        return configuration;
    }

    /**
     * Confirming deletes the file if it exists and removes its entries from both lists. Because
     * another dialog may be up, a new dialog is shown only when getDialog has none showing.
     */
    private void showDeleteDialog(final String uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                File file = new File(uri);
                if (file.exists()) {
                    DLog.v(TAG, "showDeleteDialog photo delete " + file.delete());
                }

                // The index must be looked up before the path is removed. Example: paths [a,b,c]
                // and names [na,nb,nc]; deleting b finds index 1, leaving names [na,nc] and paths
                // [a,c].
                int indexUri = photoUriList.indexOf(uri);
                photoNamesList.remove(indexUri);
                photoUriList.remove(uri);

                index--;

                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setMessage(R.string.photo_delete);
        AlertDialog dialog = getDialog();
        if (null == dialog || !dialog.isShowing()) {
            setDialog(builder.show());
        }
    }

    public static ArrayList<String> getPhotoNamesList() {
        return photoNamesList;
    }

    /**
     * Instance setters that assign the static fields; onActivityResult passes the same objects
     * back, so the lists keep their identity.
     */
    public void setPhotoNamesList(ArrayList<String> photoNamesList) {
        FotoFineLavoroActivity.photoNamesList = photoNamesList;
    }

    public static ArrayList<String> getPhotoUriList() {
        return photoUriList;
    }

    public void setPhotoUriList(ArrayList<String> photoUriList) {
        FotoFineLavoroActivity.photoUriList = photoUriList;
    }

    public void setFotoFattaFineLavoroMultibolla(boolean fotoFattaFineLavoroMultibolla) {
        FotoFineLavoroActivity.fotoFattaFineLavoroMultibolla = fotoFattaFineLavoroMultibolla;
    }

    public static boolean getFotoFattaFineLavoroMultibolla() {
        return fotoFattaFineLavoroMultibolla;
    }

    /**
     * Requires camera permission and an app that can handle ACTION_IMAGE_CAPTURE; otherwise
     * nothing happens. The full-size image is written to a temp file in the cache directory, and
     * the photo flag and confirm button are set when the camera is launched, before any result.
     */
    private void startCaptureImage() {
        if (checkCameraPermissions()) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile(this);
                } catch (IOException ex) {
                    DLog.e(TAG, "startCaptureImage IOException " + ex.getMessage());
                }

                if (photoFile != null) {
                    currentPhotoPath = photoFile.getAbsolutePath();
                    // A FileProvider content URI is needed so the camera app can write into this
                    // app's cache directory.
                    Uri photoURI = FileProvider.getUriForFile(this, "it.htg.holosdrivers.provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, CAPTURE_IMAGE_REQUEST_CODE);

                    //ABBIAMO SCATTATO LA FOTO
                    fotoFattaFineLavoroMultibolla = true;
                    btnInviaTdc.setEnabled(true);
                }
            }
        }
    }

    /**
     * Builds the prefix tdcCode_speditionId_timestamp and keeps it in photoFile for the name list.
     * Example with tdcCode "FL" and shipment id 42: the prefix is "FL_42_" plus the timestamp, and
     * the file gets random characters and ".jpg" after it.
     */
    private File createImageFile(Context context) throws IOException {
        photoFile = tdcCode + "_" + spe.getSpeditionId() + "_" + Utils.getCurrentTimestampF();
        File storageDir = context.getCacheDir();
        File image = File.createTempFile(photoFile, ".jpg", storageDir);
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a camera result of -1 (Activity.RESULT_OK) goes on to record the photo; other
        // results for this request code are ignored.
        if (requestCode == CAPTURE_IMAGE_REQUEST_CODE && resultCode == -1) {

            //0
            if (resultCode == 0) {
                //Utente ha selezionato Annulla

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), "FotoFineLavoroActivity: onActivityResult foto PREMUTO TASTO ANNULLA SULLA FOTOCAMERA NORMALE, spedizione " + spe.getSpeditionNumber() + ", requestCode = " + requestCode + "-" + Utils.getCurrentTimestamp());
                }

                //-1
                else if (resultCode == -1 && SettingsManager.getInstance(getApplicationContext()).isChklog()) {

                    //Utente ha selezionato Fatto
                    Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), "FotoFineLavoroActivity: onActivityResult foto PREMUTO TASTO FATTO SULLA FOTOCAMERA NORMALE, spedizione " + spe.getSpeditionNumber() + ", requestCode = " + requestCode + "-" + Utils.getCurrentTimestamp());
                }
            }

            // Relies on currentPhotoPath, which onCreate restores from the saved state if the
            // activity was recreated while the camera was open.
            File filePhoto = new File(currentPhotoPath);

            //Se file creato
            boolean delete = false;
            try {
                // The path is recorded only when Utils.deleteEmptyFileCache returns true; an
                // IOException there is rethrown unchecked.
                delete = Utils.deleteEmptyFileCache(filePhoto, getApplicationContext());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (delete) {

                photoUriList.add(currentPhotoPath);
                photoNamesList.add(photoFile);
                btnInviaTdc.setEnabled(true);

                //dopo aver scattato la foto disabilito il pulsante, la foto proviene sicuramente dal cliente
                photoNonObbligatorieButton.setEnabled(false);

                //reimposto a vuoto la stringa foto non autorizzate per inviare correttamente la pagina bordereau
                _valueItemPhotoUnauthorized = "";
                // Clears the stored name in the singleton too, so a photo taken after a refusal
                // supersedes it.
                BordereauManager.getInstance(getApplicationContext()).setNamePhotoUnauthorized(_valueItemPhotoUnauthorized);

                adapter.notifyDataSetChanged();
                // Keeps index in step with the lists after this append.
                index++;

                setPhotoUriList(photoUriList);
                setPhotoNamesList(photoNamesList);
                setFotoFattaFineLavoroMultibolla(fotoFattaFineLavoroMultibolla);

            }
        }

        else if (requestCode == BORDEREAU_ACTIVITY_MULTIBOLLA_ID) {
            //Ritornato dal multibolla

            fotoFattaFineLavoroMultibolla = false;
            // Any return from the multi-waybill page, whatever its result code, resets the photo
            // flag and closes this screen.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity can finish handling the camera result in
        // onActivityResult.
        outState.putString(STATE_CURRENT_PHOTO_PATH, currentPhotoPath);
        outState.putString(STATE_PHOTO_FILE, photoFile);
    }

    /**
     * These BaseActivity callbacks need no action on this screen, so their bodies are empty.
     */
    @Override
    protected void onMessagesReceived() {
    }

    @Override
    protected void onFotoScanReceived() {
    }

    @Override
    protected void permissionsOK(int permssionToCheck) {
    }

    @Override
    protected void permissionsKO(int permssionToCheck) {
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

    /**
     * Non-cancelable error dialog. A network problem shows msgnet with a positive OK; any other
     * error shows msgServer with a neutral OK. Both buttons only close the dialog.
     */
    @Override
    public void showErrorDialog(VolleyError error, String msgnet, String msgServer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setCancelable(false);

        if (NetworkManager.isNetworkProblem(error))
        {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                }
            });

            builder.setMessage(msgnet);
        }
        else
        {
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Fine gestione errore PDA
                }
            });

            builder.setMessage(msgServer);
        }

        android.app.AlertDialog errorDialog = builder.create();

        errorDialog.show();
    }

    /**
     * Reads the spinner's current Tdc and passes it to displayUserData, which only builds a code
     * and description string locally.
     */
    public void getSelectedUser(View v) {
        Tdc user = (Tdc) spinner.getSelectedItem();
        displayUserData(user);
    }

    private void displayUserData(Tdc user) {
        String messageToDisplay = "Code: " + user.getCode() + "\nDescription: " + user.getDescription();
    }

    /**
     * The action-bar home arrow behaves like back and shows checkFoto's message; returning true
     * marks it handled. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                checkFoto();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Chooses which message to show and never closes the screen. Name null with no photos shows
     * the "answer no" message; null with photos, or any non-empty name, shows the generic message.
     * Name "" with fewer photos than numMinFoto shows the minimum message, for example 1 photo
     * when the minimum is 3; with enough photos it shows the generic message.
     */
    private void checkFoto() {

        //Messaggio diverso in base alla presenza del nominativo foto non autorizzate
        if (_valueItemPhotoUnauthorized == null || !_valueItemPhotoUnauthorized.equals("")) {
            if (_valueItemPhotoUnauthorized == null && photoNamesList.size() == 0) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), "FotoFineLavoroActivity: messaggio onBackPressed" + getString(R.string.message_error_foto_fine_lavoro_risposta_no) + "-" + Utils.getTodayDate());
                }
                showMessagesDialogPopup(getString(R.string.message_error_foto_fine_lavoro_risposta_no));
            } else
            {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), "FotoFineLavoroActivity: messaggio onBackPressed" + getString(R.string.message_error_foto_fine_lavoro) + "-" + Utils.getTodayDate());
                }
                showMessagesDialogPopup(getString(R.string.message_error_foto_fine_lavoro));
            }
        } else {
            if (photoUriList.size() < Integer.parseInt(numMinFoto)) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), "FotoFineLavoroActivity: messaggio onBackPressed " + String.format(res.getString(R.string.message_min_foto), numMinFoto) + "-" + Utils.getTodayDate());
                }
                showMessagesDialogPopup(String.format(res.getString(R.string.message_min_foto), numMinFoto));
            } else {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), "FotoFineLavoroActivity: messaggio onBackPressed" + getString(R.string.message_error_foto_fine_lavoro) + "-" + Utils.getTodayDate());
                }
                showMessagesDialogPopup(getString(R.string.message_error_foto_fine_lavoro));
            }

        }
    }

    /**
     * Builds the header's shipment text from every shipment in listSpeCommitmentUpdate. Example:
     * shipment 123 with Ddt1 "A" and shipment 456 with empty Ddt1 and Ddt2 "B" give "123, Ddt:
     * A\n456, Ddt2: B". Only the Ddt1 branch appends a newline.
     */
    public String titleDescSpe() {
        String titleDesc = "";

        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++) {

            titleDesc = titleDesc + listSpeCommitmentUpdate.get(i).getSpeditionNumber() + ", ";

            if (listSpeCommitmentUpdate.get(i).getDdt1().equalsIgnoreCase("")) {
                titleDesc = titleDesc + "Ddt2: " + listSpeCommitmentUpdate.get(i).getDdt2();
            } else {
                titleDesc = titleDesc + "Ddt: " + listSpeCommitmentUpdate.get(i).getDdt1() + "\n";
            }

        }

        return titleDesc;
    }

    /**
     * Does not call super, so the back key shows checkFoto's message instead of leaving. It first
     * resets the photo-sending flag, as confirm does.
     */
    @Override
    public void onBackPressed() {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(FotoFineLavoroActivity.this.getApplicationContext(), "FotoFineLavoroActivity: Premuto tasto INDIETRO, spedizione = " + spe.getSpeditionNumber() + ", foto scattate operatore = " + photoUriList.size() + ", numero minimo foto richieste = " + numMinFoto + "-" + Utils.getTodayDate());
        }

        //sblocco asynctask invia foto prima di iniziare
        NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(false);

        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - FotoFineLavoroActivity: Premuto tasto INDIETRO, spedizione = " + spe.getSpeditionNumber() + ". SBLOCCATO ASYNCTASK INVIAPHOTOTASK");
        }

        checkFoto();
    }
}
