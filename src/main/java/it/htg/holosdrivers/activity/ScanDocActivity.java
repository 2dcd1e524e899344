/*
 * Collects camera photos or multi-page scans of documents for one shipment, received as the "Spe"
 * intent extra, and allows sending only when every mandatory document code has a photo. onCreate
 * reads the extras and wires the list, the buttons and the document-type spinner. A spinner
 * selection sets the current code and chooses between the scanner SDK and the system camera.
 * onActivityResult stores each capture in the cache dir and adds it to two parallel lists of paths
 * and names. The send button runs checkPhotoObbligatory, then moveFiles, then returns RESULT_OK.
 * The NetworkManager flag setInvioFotoRunning is raised when a capture starts and lowered on send
 * or back.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.geniusscansdk.core.LicenseException;
import com.geniusscansdk.scanflow.ScanConfiguration;
import com.geniusscansdk.scanflow.ScanFlow;
import com.geniusscansdk.scanflow.ScanResult;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.PhotoAdapter;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.NetworkManager;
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

public class ScanDocActivity extends BaseActivity {

    private static final String TAG = "ScanDocActivity";
    private static final String URI = "Uri";
    /**
     * Chooses which mandatory-document list of the shipment applies: the positive one when true,
     * the negative one when false. It defaults to true when the intent has no "resultDeliver"
     * extra.
     */
    private boolean resultDeliver;
    private Spe spe;
    private ArrayList<Tdc> tdcList;
    private Spinner spinner;
    private View ContainerScan;
    /**
     * Counts camera photos only. It goes up on each camera result and down on each delete, but
     * scanner pages do not change it.
     */
    private int index;
    private TextView labelPhotoChooser;
    private Button btnInviaScan, photoScanDocNonRichiestoButton;
    private Boolean fotoFatta = false;
    private Boolean scanFatto = false;
    /**
     * Prefix put before camera file names. It stays empty unless setLayoutFoto finds document-type
     * selection disabled, and then it becomes "Foto".
     */
    private String sFoto = "";
    /**
     * Tells camera results apart from scanner results in onActivityResult, which uses request code
     * 42 for the scanner.
     */
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 10;
    /**
     * Code of the selected document type. It is the first "_"-separated token of every saved file
     * name, and checkPhotoObbligatory matches on that token.
     */
    private String tdcCode = "";
    /**
     * Set by createImageFile just before the camera launches, and read back when the result
     * arrives, so both fields are kept across recreation in onSaveInstanceState.
     */
    private String fileName;
    private String currentPhotoPath;
    private PhotoAdapter adapter;
    /**
     * Parallel to photoUriList: entry i is the target file name for path i. moveFiles relies on
     * both lists having the same size and order.
     */
    private ArrayList<String> photoNamesList = new ArrayList<String>();
    /**
     * Static, so it outlives one instance and other classes can read it through getPhotoUriList.
     * onCreate clears it so entries from a previous shipment do not show.
     */
    private static ArrayList<String> photoUriList = new ArrayList<String>();
    private ListView photoList;
    private TextView photoEsitoScan;
    private Resources res;
    private String tdcDescription = "";
    private String tdcAttivaScanner = "";
    private String tdcAttivaPulsanteDocNonRichiesto = "";
    private String tdcDescrizionePulsanteDocNonRichiesto = "";
    /**
     * Document codes still required before send. It is filled from the shipment only on the first
     * check, so later checks reuse it, including after codes have been removed by the not-required
     * button.
     */
    private ArrayList<String> photoObb = new ArrayList<>();
    /**
     * True once photoObb has been filled from the shipment, so the comma list is split and loaded
     * only on the first check.
     */
    private boolean photoObbCaricato = false;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Empty: a permission grant does not resume the capture, so the user has to tap the capture
     * button again.
     */
    @Override
    protected void permissionsOK(int requestCode) {
    }

    @Override
    protected void permissionsKO(int requestCode) {
    }

    /**
     * Stores the pending camera file path and name, because the activity can be recreated while
     * the external camera app is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", currentPhotoPath);
        outState.putString("fileName", fileName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending capture so that a CAPTURE_IMAGE_REQUEST_CODE result still finds its
        // file after recreation.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            fileName = savedInstanceState.getString("fileName");
        }
        setContentView(R.layout.fragment_photo_scan);
        Intent intent = getIntent();
        res = getResources();
        spe = intent.getParcelableExtra("Spe");
        // A missing extra counts as a successful delivery, which selects the positive list of
        // mandatory documents.
        resultDeliver = intent.getBooleanExtra("resultDeliver", true);

        photoEsitoScan = findViewById(R.id.photoEsitoScan);
        photoEsitoScan.setText(getString(R.string.info_foto));

        ContainerScan = findViewById(R.id.ContainerScan);
        ContainerScan.setVisibility(View.VISIBLE);
        tdcList = BordereauManager.getInstance(getApplicationContext()).getTdcList();

        // Clearing is required because photoUriList is static and would otherwise still hold files
        // from an earlier shipment.
        photoNamesList.clear();
        photoUriList.clear();

        btnInviaScan = (Button) findViewById(R.id.fotoScanSend);
        btnInviaScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a double tap cannot run the send twice. If the mandatory
                // check fails, the button stays disabled until a new photo arrives or the
                // not-required button is pressed.
                btnInviaScan.setEnabled(false);
                if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                            "Premuto pulsante invia foto per spedizione "+spe.getSpeditionNumber()+",resultDeliver = "+resultDeliver);
                }
                // A false result also shows a popup listing the required codes, so this handler
                // adds no message of its own.
                boolean abilitaPreInvio = checkPhotoObbligatory();
                if (abilitaPreInvio) {
                    BordereauManager.getInstance(getApplicationContext()).setFotoScan(false);
                    if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ConfirmBordereauActivity metodo onActivityResult: " +
                                "SBLOCCATO ASYNCTASK INVIAPHOTOTASK");
                    }
                    // Lowers the flag that the capture button raised, before the files are moved
                    // and the activity finishes.
                    NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(false);
                    // The files are moved out of the cache before finish, so they are already in
                    // the image folder when the caller handles RESULT_OK.
                    moveFiles();
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // Starts disabled: a photo result or the not-required button enables it.
        btnInviaScan.setEnabled(false);

        getSharedPreferences("PrefHolosDrivers", 0);


        if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                    "entrato in ScanDocActivity parametri spedizione = "+spe.getSpeditionNumber()+", size tdcList= "+tdcList.size());
        }

        index = 0;
        // The adapter is built on the same list objects that onActivityResult and showDeleteDialog
        // change, so notifyDataSetChanged is enough to refresh the rows.
        adapter = new PhotoAdapter(this, photoUriList, photoNamesList);
        photoList = (ListView) findViewById(R.id.photoList);
        photoList.setAdapter(adapter);
        photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes photoUriList directly because the adapter was built on that
                // list. ViewFotoActivity receives the path under the "Uri" key.
                String uri = photoUriList.get(position);

                Intent intent = new Intent(ScanDocActivity.this.getApplicationContext(), ViewFotoActivity.class);
                intent.putExtra(URI, uri);
                startActivity(intent);
            }
        });
        // Returning true consumes the long press, so the normal click that opens the viewer does
        // not also fire.
        photoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String uri = photoUriList.get(position);
                showDeleteDialog(uri);
                return true;
            }
        });

        photoScanDocNonRichiestoButton = (Button) findViewById(R.id.photoScanDocNonRichiestoButton);
        photoScanDocNonRichiestoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                            "premuto pulsante DOCUMENTO NON RICHIESTO su tdcCode = "+tdcCode+" per la spedizione "+spe.getSpeditionNumber());
                }
                // Drops the selected code from the still-required list, comparing
                // case-insensitively. For example, with photoObb [CMR, DDT] and tdcCode "ddt", it
                // becomes [CMR]. Only codes already loaded by an earlier checkPhotoObbligatory
                // call can be removed.
                for (int i = 0; i < photoObb.size(); i++) {

                    if (tdcCode.equalsIgnoreCase(photoObb.get(i))) {
                        photoObb.remove(i);
                    }
                }

                // The button disables itself for this selection and enables send even with no
                // photos taken. A new spinner selection enables it again.
                photoScanDocNonRichiestoButton.setEnabled(false);
                btnInviaScan.setEnabled(true);
                showMessagesDialogPopup(String.format(res.getString(R.string.photo_doc_no_obbligatory), tdcDescription));
            }
        });

        final Button photoScanButton = (Button) findViewById(R.id.photoScanButton);
        photoScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                            "premuto pulsante SCATTA FOTO per la spedizione "+spe.getSpeditionNumber()+". BLOCCATO ASYNCTASK INVIAPHOTOTASK");
                }
                // Raised before either capture path starts, and lowered again by the send button
                // or by onBackPressed.
                NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(true);

                // A type whose scanner flag equals the str_si string opens the scanner SDK. Any
                // other value, including empty, uses the system camera intent.
                if (tdcAttivaScanner.equalsIgnoreCase(res.getString(R.string.str_si))) {
                    if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                                "premuto pulsante SCATTA FOTO SCANNER per la spedizione "+spe.getSpeditionNumber());
                    }
                    scanFromCamera();
                } else {
                    if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                                "premuto pulsante SCATTA FOTOCAMERA NORMALE per la spedizione "+spe.getSpeditionNumber());
                    }
                    startCaptureImage();
                }


            }
        });

        labelPhotoChooser = (TextView) findViewById(R.id.labelPhotoChooser);
        spinner = (Spinner) findViewById(R.id.photoChooserScan);

        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);
        // ArrayAdapter labels each row with Tdc.toString().
        ArrayAdapter ad = new ArrayAdapter(this, android.R.layout.simple_spinner_item, tdcList);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(ad);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {


                Tdc tdc = (Tdc) parentView.getSelectedItem();
                // An empty type code is replaced by the str_tdcBolla string, so file names never
                // start with "_" and still carry a code token.
                tdcCode = (tdc.getCode().equals("") ? res.getString(R.string.str_tdcBolla) : tdc.getCode());
                tdcDescription = tdc.getDescription();
                tdcAttivaScanner = tdc.getAttiva_scanner();

                tdcAttivaPulsanteDocNonRichiesto = tdc.getAttiva_pulsante_doc_non_richiestto();
                tdcDescrizionePulsanteDocNonRichiesto = tdc.getDescrizione_pulsante_doc_non_richiestto();
                // Hidden first on every selection, then shown and enabled again only when this
                // type's flag equals str_si, with the type's own label.
                photoScanDocNonRichiestoButton.setVisibility(View.GONE);
                if (tdcAttivaPulsanteDocNonRichiesto.equalsIgnoreCase(res.getString(R.string.str_si))) {
                    photoScanDocNonRichiestoButton.setVisibility(View.VISIBLE);
                    photoScanDocNonRichiestoButton.setEnabled(true);
                    photoScanDocNonRichiestoButton.setText(tdcDescrizionePulsanteDocNonRichiesto);

                }
                if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                            "selezionato tdcCode = "+tdcCode+", spedizione = "+spe.getSpeditionNumber()+", attivaScanner = "+tdcAttivaScanner+", AttivaDocNonRichiesto = "+tdcAttivaPulsanteDocNonRichiesto);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Toast.makeText(ScanDocActivity.this, "Nothing selected.", Toast.LENGTH_LONG).show();            }
        });


        // setLayoutFoto must run first: it sets sFoto and hides the chooser before the mandatory
        // check can show its popup.
        setLayoutFoto();
        controlloFotoObb(resultDeliver, spe);

    }



    /**
     * When document-type selection is off, it hides the chooser and the not-required button. It
     * also sets the "Foto" prefix for camera file names. In that mode checkPhotoObbligatory always
     * returns true, so no code matching happens.
     */
    private void setLayoutFoto(){
        if (!SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
            sFoto = "Foto";
            labelPhotoChooser.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            photoScanDocNonRichiestoButton.setVisibility(View.GONE);
        }
    }
    /**
     * Runs the mandatory check once at startup, so the missing-documents popup appears early. It
     * does this only when the shipment's flag for that outcome equals str_si, its code list is
     * non-empty and document-type selection is on. This first call is also what loads photoObb.
     */
    private void controlloFotoObb(boolean resultDeliver, Spe spe){
        //CONTROLLO FOTO OBBLIGATORIE IN FUNZIONE DEL RISULTATO CONSEGNA
        if (resultDeliver == true) {
            if (spe.getChk_foto_avv_consegna().equalsIgnoreCase(res.getString(R.string.str_si)) && !spe.getSpe_doc_obb_pos().equalsIgnoreCase("") && SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
                if (!checkPhotoObbligatory()) return;
            }
        } else {
            if (spe.getChk_foto_mancata_consegna().equalsIgnoreCase(res.getString(R.string.str_si)) && !spe.getSpe_doc_obb_neg().equalsIgnoreCase("") && SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
                if (!checkPhotoObbligatory()) return;
            }
        }
    }

    /**
     * Returns true at once when document-type selection is off. Otherwise it takes the first "_"
     * token of each photo name and keeps those that equal a required code, ignoring case. It
     * enables sending only when the number of distinct matches equals the number of required
     * codes. Example: required "CMR,DDT" with names ["CMR_12_a.jpg", "CMR_12_b.jpg"] gives matches
     * [CMR, CMR], one distinct against two required, so it returns false.
     */
    private boolean checkPhotoObbligatory() {
        String messaggio = "";
        boolean abilita = true;
        if (SettingsManager.getInstance(getApplicationContext()).isRequestpanedoctype()) {
            String[] doc_obb = null;
            // The popup text is this resource followed by each required code and a comma.
            // StringUtils.chop later removes the final comma, giving for example "<text>CMR,DDT".
            String request_atleast_image = res.getString(R.string.request_atleast_image_2);
            if(!photoObbCaricato) {
                photoObbCaricato = true;
                if (resultDeliver == true)
                    doc_obb = spe.getSpe_doc_obb_pos().split(",");
                else
                    doc_obb = spe.getSpe_doc_obb_neg().split(",");
                // "".split(",") yields one empty element, so an empty code list leaves photoObb
                // empty. Later checks then compare 0 with 0 and pass.
                if (doc_obb[0].equalsIgnoreCase("")) {

                    abilita = true;
                }
                else {

                    // Codes are copied exactly as split, without trimming, so "CMR, DDT" stores "
                    // DDT" with its leading space.
                    for (int i = 0; i < doc_obb.length; i++)
                        photoObb.add(doc_obb[i]);

                    ArrayList<String>  obbTrovatoIniziale = new ArrayList<>();
                    for (int i = 0; i < photoObb.size(); i++) {
                        for (int j = 0; j < photoNamesList.size(); j++) {

                            if (photoNamesList.get(j).split("_")[0].equalsIgnoreCase(photoObb.get(i))) {
                                obbTrovatoIniziale.add(photoNamesList.get(j).split("_")[0]);
                            }
                        }
                        request_atleast_image += photoObb.get(i) + ",";

                    }
                    if (obbTrovatoIniziale.stream().distinct().count() != photoObb.size()) {
                        abilita = false;
                    }

                }
            }
            else {
                // Rebuilt from the current photo names on every call, so deleting a photo makes
                // its code required again.
                ArrayList<String>  obbTrovato = new ArrayList<>();
                for (int i = 0; i < photoObb.size(); i++) {
                    for (int j = 0; j < photoNamesList.size(); j++) {
                        if (photoNamesList.get(j).split("_")[0].equalsIgnoreCase(photoObb.get(i))) {
                            obbTrovato.add(photoNamesList.get(j).split("_")[0]);
                        }

                    }

                    request_atleast_image += photoObb.get(i) + ",";


                }
                List<String> obbDistinti = obbTrovato.stream().distinct().collect(Collectors.toList());
                if(obbDistinti.size()!= photoObb.size()){
                    abilita = false;
                }

            }
            if(!abilita){
                messaggio = request_atleast_image;
                if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                            "messaggio= "+StringUtils.chop(messaggio));
                }
                // The popup appears only when sending is blocked; a passing check shows nothing.
                showMessagesDialogPopup(StringUtils.chop(messaggio));
            }

        }
        return abilita;
    }


    /**
     * Asks for confirmation, then deletes the file if it still exists and removes its entry from
     * both lists. The position is looked up before photoUriList changes, so the same position is
     * removed from photoNamesList and the two lists stay aligned.
     */
    private void showDeleteDialog(final String uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(uri);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DLog.v(TAG, "showDeleteDialog photo delete " + deleted);
                }
                int position = photoUriList.indexOf(uri);
                photoNamesList.remove(position);
                photoUriList.remove(uri);
                index--;
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setMessage(R.string.photo_delete);
        // A new dialog is shown only when none is stored through setDialog or the stored one is no
        // longer visible, so repeated long presses do not stack dialogs.
        AlertDialog dialog = getDialog();
        if (dialog == null || !dialog.isShowing()) {
            setDialog(builder.show());
        }
    }

    // Scanning with UI
    // Launching the scan from the button using the camera as a source
    private void scanFromCamera() {
        // Any failure while building the configuration or launching the scanner is only logged,
        // and only when chklog is on. The user sees no message.
        try {
            ScanConfiguration configuration = createBaseConfiguration();
            configuration.source = ScanConfiguration.Source.CAMERA;
            startScanning(configuration);
        } catch (Exception e) {
            if(SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                        "errore scanner per spedizione "+spe.getSpeditionNumber()+", errore = "+e.getMessage());
            }
        }
    }

    /**
     * Initialises the scanner SDK with the license key from settings, then opens the scan flow. A
     * LicenseException shows a dialog whose OK button finishes this activity.
     */
    private void startScanning(ScanConfiguration configuration) {
        try {
            ScanFlow.init(this, SettingsManager.getInstance(getApplicationContext()).getChiavelicenzascanner());
        } catch (LicenseException e) {
            new AlertDialog.Builder(this).setMessage("This version is not valid anymore. Please update to the latest version.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
        ScanFlow.scanWithConfiguration(this, configuration);
    }

    /**
     * Multi-page scanning with rotate and filter-edit steps, automatic flash, colour filter, JPEG
     * quality 100 and a PDF scan dimension cap of 2000. The toolbar colours come from the app's
     * primary and accent colours.
     */
    private ScanConfiguration createBaseConfiguration() {
        ScanConfiguration config = new ScanConfiguration();
        config.multiPage = true;
        config.pdfPageSize = ScanConfiguration.PdfPageSize.FIT;
        config.pdfMaxScanDimension = 2000;
        config.jpegQuality = 100;
        config.postProcessingActions = EnumSet.of(ScanConfiguration.Action.ROTATE, ScanConfiguration.Action.EDIT_FILTER);
        config.flashButtonHidden = false;
        config.defaultFlashMode = ScanConfiguration.FlashMode.AUTO;
        config.backgroundColor = Color.WHITE;
        config.defaultFilter = ScanConfiguration.Filter.COLOR;
        config.foregroundColor = ContextCompat.getColor(this, R.color.colorPrimary);
        config.highlightColor = ContextCompat.getColor(this, R.color.colorAccent);
        return config;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 42 = request code of the scanner flow
        if (requestCode == 42) {
            if (resultCode == RESULT_CANCELED) {
                // Unlike most logs here, these four outcome logs are written whether or not chklog
                // is on.
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: onActivityResult foto " +
                        "PREMUTO TASTO ANNULLA SULLO SCANNER per spedizione "+spe.getSpeditionNumber()+", requestCode = "+requestCode);
            } else if (resultCode == RESULT_OK) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: onActivityResult foto " +
                        "PREMUTO TASTO FATTO SULLO SCANNER per spedizione "+spe.getSpeditionNumber()+", requestCode = "+requestCode);
            }
        } else {

            if (resultCode == RESULT_CANCELED) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: onActivityResult foto " +
                        "PREMUTO TASTO ANNULLA SULLA FOTOCAMERA NORMALE per spedizione "+spe.getSpeditionNumber()+", requestCode = "+requestCode);
            } else if (resultCode == RESULT_OK) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: onActivityResult foto " +
                        "PREMUTO TASTO FATTO SULLA FOTOCAMERA NORMALE per spedizione "+spe.getSpeditionNumber()+", requestCode = "+requestCode);
            }


        }
        // Scanner path. Every returned page is first copied into the cache dir under its SDK file
        // name. The second loop then renames each copy to tdcCode_speditionId_timestamp plus the
        // page index, with a .jpg extension.
        if (requestCode == 42 && resultCode == RESULT_OK) {
            if (data != null) {
                try {

                    ScanResult result = ScanFlow.getScanResultFromActivityResult(data);
                    List<ScanResult.Scan> scans = result.scans;

                    try {
                        for (int i = 0; i < scans.size(); i++) {
                            File file = new File(String.valueOf(scans.get(i).enhancedImageFile.getAbsoluteFile()));
                            File fileDest = new File(getApplicationContext().getCacheDir() + File.separator + scans.get(i).enhancedImageFile.getName());
                            FileUtils.copyFile(file, fileDest);
                            if(SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                                        "onActivityResult scanner foto spedizione singola copiata da "+file+" a "+fileDest+" per spedizione "+spe.getSpeditionNumber());
                            }
                        }


                        for (int j = 0; j < scans.size(); j++) {

                            // Adding the page index keeps names distinct when several pages get
                            // the same timestamp. With timestamp T and three pages the suffixes
                            // are T0, T1 and T2.
                            String currentDate = Utils.getCurrentTimestampF() + j;
                            File file = new File(getApplicationContext().getCacheDir() + File.separator + scans.get(j).enhancedImageFile.getName());
                            File file1 = new File(getApplicationContext().getCacheDir() + File.separator + tdcCode + "_" + spe.getSpeditionId() + "_" + currentDate + ".jpg");
                            boolean b = file.renameTo(file1);
                            if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
                                if(b) {
                                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: " +
                                            "onActivityResult scanner foto spedizione singola spostata da "+file+" a "+file1+" per spedizione "+spe.getSpeditionNumber());
                                }
                            }
                            // A page is listed only when Utils.deleteEmptyFileCache returns true
                            // for the renamed file.
                            boolean deleted = Utils.deleteEmptyFileCache(file1,getApplicationContext());
                            if(deleted) {
                                photoUriList.add(file1.getAbsolutePath());
                                photoNamesList.add(file1.getName());
                            }
                        }
                        // Send is enabled whenever either list is non-empty after this scan,
                        // including photos from earlier captures.
                        if(photoUriList.size()>0) {
                            adapter.notifyDataSetChanged();
                            fotoFatta = true;
                            btnInviaScan.setEnabled(true);
                            setPhotoUriList(photoUriList);
                            setPhotoNamesList(photoNamesList);
                            setFotoFatta(fotoFatta);

                        }
                    } catch (Exception e) {
                        // A failed copy or rename stops the remaining pages; pages already listed
                        // stay in the lists.
                        DLog.e(TAG, "startCaptureImage IOException " + e.getMessage());
                    }


                } catch (Exception e) {
                    if (SettingsManager.getInstance(this).isChklog()) {
                        Utils.appendLog(this, Utils.getCurrentTimestamp() + " - ScanDocActivity: errore durante lo scanner del documento " + e.getMessage());
                    }
                }
            }
           } else if (requestCode == CAPTURE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
               try {
                // currentPhotoPath is the temp file the camera wrote, set in startCaptureImage or
                // restored from saved state.
                boolean deleted = Utils.deleteEmptyFileCache(new File(currentPhotoPath),getApplicationContext());
                if(deleted) {
                    photoUriList.add(currentPhotoPath);
                    // File.createTempFile inserts generated characters between prefix and suffix,
                    // so the file on disk is named differently. This listed name, fileName plus
                    // ".jpg", is what moveFiles renames it to and what the mandatory check reads.
                    photoNamesList.add(fileName + ".jpg");
                    adapter.notifyDataSetChanged();
                    index++;
                    fotoFatta = true;
                    btnInviaScan.setEnabled(true);
                    setPhotoUriList(photoUriList);
                    setPhotoNamesList(photoNamesList);
                    setFotoFatta(fotoFatta);
                }

           } catch (IOException e) {
               // An IOException from the cache check is rethrown unchecked rather than logged.
               throw new RuntimeException(e);
           }

        }
    }
    /**
     * Renames each cached file into the app's "image" folder under the name at the same position
     * in photoNamesList. Each moved file is then handed to Utils.createDirectoryAndAddJpgs for the
     * "Gallery" subfolder. Nothing is moved when the two lists differ in size, and a failed rename
     * is not logged.
     */
    private void moveFiles(){

        DLog.i(TAG, "moveFiles photoUriList " + photoUriList);
        if (photoUriList != null && photoNamesList != null) {
            int size = photoUriList.size();
            DLog.i(TAG, "photoUriList size " + size);
            if (size == photoNamesList.size()) {
                for (int i = 0; i < size; i++) {
                    String uri = photoUriList.get(i);
                    String fileName = photoNamesList.get(i);
                    File source = new File(uri);
                    File newFile = new File(Utils.getFilesFolder(this, "image"), fileName);
                    boolean b = source.renameTo(newFile);


                    if(SettingsManager.getInstance(getApplicationContext()).isChklog() ) {
                        if (b) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - ScanDocActivity: onActivityResult moveFiles foto spostata da " + source + " a " + newFile + " per spedizione " + spe.getSpeditionNumber());
                        }
                    }
                    // Wrapped in a one-element array so each file is added to the gallery as soon
                    // as it has been moved.
                    File[] list=new File[]{newFile};
                    Utils.createDirectoryAndAddJpgs(Utils.getFilesFolder(getApplicationContext(), "image")+"/Gallery",list, getApplicationContext(),spe);



                }
            }

        }
    }

    /**
     * Launches the system camera only when camera permission is present and some app handles
     * ACTION_IMAGE_CAPTURE. Otherwise it does nothing. If the temp file cannot be created, the
     * error is logged and no camera opens.
     */
    public void startCaptureImage() {
        if (checkCameraPermissions()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            //controllo se l'intent si puo fare
            if (takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile(getApplicationContext());
                } catch (IOException e) {
                    DLog.e(TAG, "startCaptureImage IOException " + e.getMessage());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Save a file: path for use with ACTION_VIEW intents
                    currentPhotoPath = photoFile.getAbsolutePath();
                    // The authority must match a FileProvider declared in the manifest, which
                    // grants the camera app write access to the cache file.
                    Uri photo = FileProvider.getUriForFile(getApplicationContext(), "it.htg.holosdrivers.provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photo);
                    startActivityForResult(takePictureIntent, CAPTURE_IMAGE_REQUEST_CODE);
                }
            }
        }
    }
    /**
     * Builds the prefix as sFoto + tdcCode + "_" + speditionId + "_" + timestamp, for example
     * "CMR_12_<ts>", whose first "_" token "CMR" is what checkPhotoObbligatory matches. It also
     * stores that prefix in fileName for the result handler.
     */
    private File createImageFile(Context context) throws IOException {
        // Create an image file name
        fileName = sFoto + tdcCode + "_" + spe.getSpeditionId() + "_" + Utils.getCurrentTimestampF();
        // Save a file: path for use with ACTION_VIEW intents
        File storageDir = context.getCacheDir();
        File image = File.createTempFile(
                fileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );



        return image;
    }

    /**
     * Replaces the static list shared by every instance and read through getPhotoUriList.
     */
    public void setPhotoUriList(ArrayList<String> uris) {
        ScanDocActivity.photoUriList = uris;
    }

    public static ArrayList<String> getPhotoUriList() {
        return photoUriList;
    }

    public void setPhotoNamesList(ArrayList<String> photoNameList) {
        this.photoNamesList = photoNameList;
    }


    public void setScanFatto(boolean scanFatto) {
        this.scanFatto = scanFatto;
    }

    public void setFotoFatta(boolean v){
        this.fotoFatta = v;
    }


    /**
     * super.onBackPressed finishes without setResult, so the caller receives RESULT_CANCELED.
     * Afterwards the FotoActivity photo flags are reset and Utils.deleteJpgGalleryOnBackPressed is
     * called with the listed paths. Last, the flag raised by the capture button is lowered.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reset dei flag foto di FotoActivity
        FotoActivity.setFotoFatta(false);
        FotoActivity.setFotoFattaFineLavoro(false);
        if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity: Premuto tasto INDIETRO su schermata ScanDocActivity per la spedizione = "+spe.getSpeditionNumber()+" ed eliminati file dalla cache");
        }

        Utils.deleteJpgGalleryOnBackPressed(photoUriList,getApplicationContext());
        if(SettingsManager.getInstance(getApplicationContext()).isChklog() ){
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - ScanDocActivity metodo onBackPressed: " +
                    "SBLOCCATO ASYNCTASK INVIAPHOTOTASK");
        }
        NetworkManager.getInstance(getApplicationContext()).setInvioFotoRunning(false);
    }


    @Override
    protected void onSpeReceived() {

    }

    @Override
    protected void onMessagesReceived() {

    }
    /**
     * Shows the settingsCheckImage menu item when checkWsFoto returns false and hides it when it
     * returns true, if the item exists.
     */
    @Override
    protected void onImageReceived() {
        if (settingsCheckImage != null) {
            if (!checkWsFoto()) {
                settingsCheckImage.setVisible(Boolean.TRUE);
            } else {
                settingsCheckImage.setVisible(Boolean.FALSE);
            }
        }
    }
    @Override
    protected void onTassativeReceived() {
    }
    @Override
    protected void onFotoScanReceived() {
    }


}
