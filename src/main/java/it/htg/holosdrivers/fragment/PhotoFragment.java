/*
 * Lets the driver attach photos to one shipment (Spe), either through the camera app or by
 * launching ScanDocActivity, and on a successful result marks the host ConfirmBordereauActivity as
 * scanned and asks it to send. The host is cached in onAttach, and onCreate uses it to read a
 * photo counter from shared preferences, so attachment must come before creation, as it does in
 * the fragment lifecycle. When the document-type panel setting is on, a spinner of Tdc entries
 * sets itemPhotoCode, and createImageFile uses that code as the file-name prefix. Long-pressing a
 * listed photo opens a confirmation dialog that deletes the file and drops its entry from the two
 * parallel lists behind the adapter.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.ConfirmBordereauActivity;
import it.htg.holosdrivers.activity.ScanDocActivity;
import it.htg.holosdrivers.adapter.PhotoAdapter;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.Tdc;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoFragment extends Fragment {

    private static final String TAG = "PhotoFragment";

    /**
     * Both request codes are handled the same way in onActivityResult.
     */
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 10;
    private static final int SCANNER_DOC_ACTIVITY = 30;

    public static final String SPE = "Spe";
    public static final String RESULT_DELIVER = "resultDeliver";
    private static final String TYPE_DOC = "TypeDoc";

    public static final String ACTIVITY_DOC_SCAN = "ActivityDocScan";
    /**
     * File-name prefix: createImageFile reassigns it on every capture, and updateTextField sets it
     * only when the result is not a delivery.
     */
    private String sFoto = "Foto";
    private Resources res;
    private String sEsito = "";
    private Boolean fotoFatta = false;
    private Boolean scanFatto = fotoFatta;

    /**
     * Stays true when no arguments are passed, and is forwarded to ScanDocActivity as an extra.
     */
    private boolean resultDeliver = true;
    private String resultCode = "";
    /**
     * photoNamesList and photoUriList are parallel: the same position in both describes one photo,
     * and showDeleteDialog relies on this to remove the pair.
     */
    private ArrayList<String> photoNamesList = new ArrayList<>();
    private ArrayList<String> photoUriList = new ArrayList<>();
    /**
     * Loaded only when the document-type panel setting is on, so it stays null otherwise.
     */
    private ArrayList<Tdc> itemPhotoList;
    private PhotoAdapter adapter;
    private ListView photoList;
    private Spe spe;
    private Spinner spinner;
    /**
     * Photo counter read from preferences with a default of 1, and lowered by one on each
     * confirmed deletion.
     */
    private int index;
    /**
     * Name generated by the most recent createImageFile call; the delete dialog tests this value,
     * not the name of the photo being deleted.
     */
    private String fileName;
    private String itemPhotoCode;
    private String currentPhotoPath;
    /**
     * Set in onAttach; it stays null if the host is not a ConfirmBordereauActivity, and
     * startCaptureImage then returns without doing anything.
     */
    private ConfirmBordereauActivity activity;
    private LinearLayout  panelTDCPhoto;
    /**
     * Holds the end-of-work warning so that a new one can dismiss the previous one instead of
     * stacking dialogs.
     */
    protected AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        res = getResources();
        Bundle extras = getArguments();
        if (extras != null) {
            spe = extras.getParcelable(SPE);
            resultDeliver = extras.getBoolean("ResultDeliver");
        }
        // activity is already set here because onAttach runs before onCreate.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
                "PrefHolosDrivers", Activity.MODE_PRIVATE);
        index = sharedPreferences.getInt("PrefPhotoIndex", 1);
    }

    /**
     * The res parameter hides the Resources field and is not read; only the prefix argument is
     * used, and only when the result is not a delivery.
     */
    public void updateTextField(String res, String prefissoFotoEsitoAnl) {
        if (!resultDeliver) {
            sFoto = prefissoFotoEsitoAnl;
        }
    }

    @Override
    public void onDestroy() {
        DLog.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DLog.i(TAG, "onCreateView");

        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Controllo di appartenenza alla tab photo
        String currentTabTag = getTag();
        ((ConfirmBordereauActivity) getActivity()).setTabPhotoFragment(currentTabTag);

        DLog.i(TAG, "onViewCreated");

        // The adapter gets the same list instances, so changes to the lists appear after
        // notifyDataSetChanged.
        adapter = new PhotoAdapter(getActivity(), photoUriList, photoNamesList);

        panelTDCPhoto = (LinearLayout) v.findViewById(R.id.panelTDCPhoto);

        photoList = (ListView) v.findViewById(R.id.photoList);
        photoList.setAdapter(adapter);
        photoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                showDeleteDialog(photoUriList.get(position));
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // If getTdcList returns null, the panel is still shown but the spinner gets no adapter and
        // no listener, so itemPhotoCode stays unset.
        if (SettingsManager.getInstance(getContext()).isRequestpanedoctype()) {
            // carica tab dei TDC da Tabella documenti x Foto
            itemPhotoList = BordereauManager.getInstance(getContext()).getTdcList();

            // abilitazione panel dei TDC
            panelTDCPhoto.setVisibility(View.VISIBLE);

            // Crea un controllo Spinner
            if (itemPhotoList != null) {
                spinner = (Spinner) v.findViewById(R.id.photoChooser);
                spinner.setFocusable(true);
                spinner.setFocusableInTouchMode(true);
                // Crea un ArrayAdapter utilizzando la lista di stringhe personalizzata
                ArrayAdapter<Tdc> adapter = new ArrayAdapter<Tdc>(getActivity(), android.R.layout.simple_spinner_item, itemPhotoList);
                // Definisce il layout dell'elenco delle opzioni
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Assegna l'adapter al controllo spinner
                spinner.setAdapter(adapter);
                // Funzione chiamata quando si seleziona un elemento nel controllo Spinner
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id){
                        Tdc selectedUser = (Tdc) parentView.getSelectedItem();
                        displayUserData(selectedUser);
                        // createImageFile reads this code on the next capture to pick the
                        // file-name prefix.
                        itemPhotoCode = selectedUser.getCode();   //  fattta copia nella variabile globale
                    }
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Azione se nessun elemento è stato selezionato
                    }
                });
            }
        }


        Button scanButton = v.findViewById(R.id.photoScanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // infologs
                SettingsManager settingsManager = SettingsManager.getInstance(getContext());
                if (settingsManager.isChklog())
                    Utils.appendLog(getContext(),Utils.getCurrentTimestamp() + " - PhotoFragment");

                // Uses the host cached in onAttach; startCaptureImage returns early if it is null.
                startCaptureImage(activity);
            }
        });

        Button photoDocScanButton = v.findViewById(R.id.photoDocScanButton);
        photoDocScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Warns when the end-of-work flag and the document type disagree. For example,
                // flag "TRUE" with an empty type shows the dialog, and so does flag "false" with a
                // non-empty type. Flag "false" with an empty type, or "true" with a type, both go
                // on to the scan.
                if ((!spe.getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true") && !spe.getSpe_tipo_doc_foto_fine_lavoro().equals("")) ||
                        (spe.getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true") && spe.getSpe_tipo_doc_foto_fine_lavoro().equals(""))) {
                    // infologs
                    SettingsManager settingsManager = SettingsManager.getInstance(getContext());
                    if (settingsManager.isChklog())
                        Utils.appendLog(getContext(),Utils.getCurrentTimestamp() + " - Messaggio variabili non congruenti per foto fine lavoro " + spe.getSpeditionNumber() + "- popup foto fine lavoro = " + spe.getSpe_check_foto_fine_lavoro() + " tipo documento = "+ spe.getSpe_tipo_doc_foto_fine_lavoro());
                    showMessagesDialogFotoFineLavoro(String.format(getString(R.string.message_error_variabili_foto), res.getString(R.string.str_fotoFineLavoroDesc), spe.getSpeditionNumber(), res.getString(R.string.str_diFineLavoroDesc)));
                } else {

                    // The manager's scan flag is set before the scan activity is launched.
                    BordereauManager.getInstance(getContext()).setFotoScan(true);
                    // infologs
                    SettingsManager settingsManager = SettingsManager.getInstance(getContext());
                    if (settingsManager.isChklog())
                        Utils.appendLog(getContext(),Utils.getCurrentTimestamp() + " - PhotoFragment: chiama ScanDocActivity per scatto foto spedizione singola "+spe.getSpeditionNumber());

                    Intent i = new Intent(getContext(),
                            ScanDocActivity.class);
                    i.putExtra("resultDeliver", resultDeliver);
                    i.putExtra("Spe", spe);
                    // Started from the fragment rather than the activity, so the result comes back
                    // to this fragment's onActivityResult.
                    PhotoFragment.this.startActivityForResult(i, SCANNER_DOC_ACTIVITY);
                }
            }
        });

    }

    /**
     * The dialog cannot be cancelled and has only an OK button, so the driver must acknowledge it.
     */
    protected void showMessagesDialogFotoFineLavoro(String messages) {

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setMessage(messages);

        dialog = builder.create();
        dialog.show();

    }//showMessagesDialogFotoFineLavoro

    private void displayUserData(Tdc utente) {
        String userData = "Code: " + utente.getCode() + "\n" +
                "Description: " + utente.getDescription();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled capture, is ignored and leaves the host's scan
        // state unchanged.
        if ((requestCode == CAPTURE_IMAGE_REQUEST_CODE || requestCode == SCANNER_DOC_ACTIVITY)
                && resultCode == Activity.RESULT_OK) {
            // Scan saved with success
            activity.setScanFatto(true);
            activity.send();
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        DLog.i(TAG, "onAttach");
        try {
            this.activity = (ConfirmBordereauActivity) activity;
        }
        catch (ClassCastException e){
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }

    }

    /**
     * Does nothing unless the host reports camera permission and some app can handle the capture
     * intent. The output file is created first, and the camera app receives a FileProvider content
     * URI for it because a raw path into this app's cache directory cannot be handed to another
     * app.
     */
    public void startCaptureImage(ConfirmBordereauActivity c) {
        if( c == null )
            return;
        if (c.checkCameraPermissions()) {
            Intent capturePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (capturePhotoIntent.resolveActivity(c.getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile(c);
                } catch (IOException ex) {
                    DLog.e(TAG, "startCaptureImage IOException " + ex.getMessage());
                }

                if (photoFile != null) {
                    // The path is recorded before the launch so the written file can be located
                    // afterwards.
                    currentPhotoPath = photoFile.getAbsolutePath();
                    capturePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                            c,
                            "it.htg.holosdrivers.provider",
                            photoFile));
                    PhotoFragment.this.startActivityForResult(capturePhotoIntent, CAPTURE_IMAGE_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * The prefix is the chosen Tdc code when the panel setting is on, a code has been selected,
     * and that code is not the delivered code; otherwise the standard photo description is used.
     * For example, code "X" and shipment id 123 give "X_123_<timestamp>", and createTempFile then
     * appends random digits and ".jpg".
     */
    private File createImageFile(Context context) throws IOException {
        if (SettingsManager.getInstance(getContext()).isRequestpanedoctype() &&
                itemPhotoCode != null && !itemPhotoCode.equalsIgnoreCase(res.getString(R.string.str_siglaConsegnato))) {
            sFoto = itemPhotoCode;
        } else {
            // Senza codice TDC scelto il nome del file usa la descrizione foto standard
            sFoto = res.getString(R.string.str_fotoDesc);
        }

        fileName = sFoto + "_" + spe.getSpeditionId() + "_"
                + Utils.getCurrentTimestampF();

        File storageDir = context.getCacheDir();
        File file = File.createTempFile(fileName, ".jpg", storageDir);

        return file;
    }

    /**
     * uri is used as a file-system path, and it must be present in photoUriList.
     */
    private void showDeleteDialog(final String uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        File f = new File(uri);
                        if (f.exists()) {
                            boolean b = f.delete();
                            DLog.v(TAG, "showDeleteDialog photo delete " + b);
                        }

                        // The position is found before the URI is removed, so the name at the same
                        // position is removed from the parallel list; a URI missing from the list
                        // would give -1 and make remove throw.
                        int pos = photoUriList.indexOf(uri);
                        photoNamesList.remove(pos);
                        photoUriList.remove(uri);

                        index--;
                        // The host's photo-done flag is cleared only when the most recent
                        // generated name contains the standard photo description.
                        if (fileName.contains(res.getString(R.string.str_fotoDesc)))
                            activity.setFotoFatta(false);

                        adapter.notifyDataSetChanged();
                    }

                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setMessage(R.string.photo_delete);
        // The dialog is stored on the host and shown only when the host has no dialog open, so
        // repeated long presses do not stack dialogs.
        AlertDialog a = activity.getDialog();
        if (a == null || !a.isShowing())
            activity.setDialog(builder.show());
    }
}
