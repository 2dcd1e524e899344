/*
 * Collects the receiver's name (or a note, for a non-delivery) and an optional handwritten
 * signature, and passes them to whichever confirmation activity hosts the fragment. onAttach
 * stores the host in one of two fields based on its class name. Every later update from typed
 * text, the stamp checkbox or a captured image is pushed to whichever field is non-null. The sign
 * button launches CaptureSignatureActivity. onActivityResult decodes the returned Base64 image,
 * shows it, records it through SpeSummaryManagerFirma, writes JPEG copies to the image/tmp folder,
 * then hands the path list and the Base64 string to the host. onResume hides the stamp and sign
 * controls according to settings and the shipment's flags.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.CaptureSignatureActivity;
import it.htg.holosdrivers.activity.ConfirmBordereauActivity;
import it.htg.holosdrivers.activity.ConfirmMultibollaBordereauActivity;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.manager.SpeSummaryManagerFirma;
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

@SuppressWarnings("squid:S1192")
public class SignatureFragment extends Fragment {
    private static final String TAG = SignatureFragment.class.getSimpleName() ;
    /**
     * Read from the ResultDeliver argument, which gives false when arguments exist but lack that
     * key, so true remains only when the fragment has no arguments at all.
     */
    private boolean resultDeliver = true;
    /**
     * Same text as the argument key read in onCreate for the delivery type.
     */
    public final static String DELIVER_TYPE = "DeliveryType";
    /**
     * Intent extra key sent to CaptureSignatureActivity with the single-shipment document type.
     */
    public final static String TYPE_DOC = "TypeDoc";
    /**
     * Request code for the capture activity; onActivityResult acts only on results that carry it.
     */
    public final static int CAPTURE_SIGNATURE_ACTIVITY = 1;

    private Spe spe;
    /**
     * Shipments selected for a multi-document confirmation; with the multibolla host,
     * addJpgSignatureToGallery writes one JPEG per entry.
     */
    private ArrayList<Spe> listSpeCommitmentSelected;

    private LinearLayout linearLayoutConsegnaRegolare;
    private TextView labelSignaturePackages;

    private Resources res;

    private Button buttonSign;
    private EditText signatureReceiver;
    private ImageView imgSignature;
    private CheckBox signatureStamp;

    /**
     * onAttach sets at most one of these two fields; the code tests each one for null to reach the
     * host.
     */
    private ConfirmBordereauActivity activity;
    private ConfirmMultibollaBordereauActivity activity_multibolla;

    /**
     * Value sent to the host through setSignature: either the trimmed receiver text, or the stamp
     * string, optionally followed by "|" and the uppercased receiver text.
     */
    private String signature;
    /**
     * Kept as CONSEGNATO only when the fragment has no arguments; otherwise it is replaced by the
     * DeliveryType argument.
     */
    private String deliveryType = "CONSEGNATO";


    private final boolean firmaFatta = false;

    /**
     * Collects one path per successful capture; the same list object is handed to the host after
     * each capture.
     */
    private final ArrayList<String> photoUriListFirma = new ArrayList<>();
    /**
     * Path of the file from the last decode that produced a bitmap; it stays null if no decode has
     * produced one.
     */
    private String photoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        res = getResources();

        // Without arguments the defaults stay: resultDeliver true, deliveryType CONSEGNATO, and
        // spe and the selected list null.
        if (args != null) {
            resultDeliver = args.getBoolean("ResultDeliver");
            spe = args.getParcelable("Spe");
            listSpeCommitmentSelected = args.getParcelableArrayList("ListSpeCommitmentUpdate");
            deliveryType = args.getString("DeliveryType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signature, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String fragmentTag = getTag();
        // Reports its tag to the host so the host can find this fragment. The choice of host
        // relies on onAttach having run first, which the fragment lifecycle ensures.
        if (activity != null) {
            ((ConfirmBordereauActivity) getActivity()).setTabSignatureFragment(fragmentTag);
        } else {
            ((ConfirmMultibollaBordereauActivity) getActivity()).setTabSignatureFragment(fragmentTag);
        }

        linearLayoutConsegnaRegolare = view.findViewById(R.id.linearLayoutSignaturePackage);
        labelSignaturePackages = view.findViewById(R.id.labelSignaturePackages);

        signatureReceiver = view.findViewById(R.id.signatureReceiver);
        signatureReceiver.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit, including programmatic setText calls, stores the trimmed text as the
                // signature and pushes it to the host. So typing after the stamp is checked
                // replaces the stamp value.
                String input = charSequence.toString().trim();
                signature = input;
                if(activity!=null){
                    activity.setSignature(signature);
                }
                if(activity_multibolla!=null){
                    activity_multibolla.setSignature(signature);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        imgSignature = view.findViewById(R.id.imgSignature);
        signatureStamp = view.findViewById(R.id.signatureStamp);
        signatureStamp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked: with stamp string S and receiver text "abc", the signature becomes
                // "S|ABC"; with an empty receiver it is just S. The receiver text is not trimmed
                // here.
                if (b) {
                    signature = getString(R.string.signature_stamp);
                    if (!signatureReceiver.getText().toString().isEmpty()) {
                        signature += "|" + signatureReceiver.getText().toString().toUpperCase();
                    }
                } else {
                    if(b) {
                        signature = getString(R.string.signature_stamp) + "|";
                    }
                    // Unchecked: the signature reverts to the receiver text, uppercased.
                    signature = signatureReceiver.getText().toString().toUpperCase();

                    // setText fires the TextWatcher, which pushes the trimmed text to the
                    // activity. The signature set just below then replaces it, so that
                    // order decides the final value.
                    signatureReceiver.setText(signatureReceiver.getText().toString().trim().toUpperCase());
                    signatureReceiver.setEnabled(true);
                }

                // The signature is typed text, so it is passed on as it is, "+" and "%" included.
                if(activity!=null){
                    activity.setSignature(signature);
                }
                if(activity_multibolla!=null){
                    activity_multibolla.setSignature(signature);
                }
            }
        });

        // For a failed-delivery outcome, the field holds a note instead of a receiver name, and
        // the stamp option is removed.
        if (!resultDeliver) {
            TextView signatureReceiverText = view.findViewById(R.id.signatureReceiverText);
            signatureReceiverText.setText(R.string.signature_note);
            signatureReceiver.setHint(R.string.signature_note_hint);
            signatureStamp.setVisibility(View.GONE);
        }

        buttonSign = view.findViewById(R.id.buttonSign);
        buttonSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the fragment's own startActivityForResult, so the result comes
                // back to this fragment's onActivityResult.
                Intent intent = new Intent(getActivity(), CaptureSignatureActivity.class);
                intent.putExtra(TYPE_DOC, res.getString(R.string.str_speSingle));
                startActivityForResult(intent, CAPTURE_SIGNATURE_ACTIVITY);
            }
        });
    }

    /**
     * Acts only when resultDeliver is false. It shows the URL-decoded outcome description, so
     * "A%20B" or "A+B" becomes "A B", and selects it so typing overwrites it. The RNE and SNE
     * codes clear the field instead. Setting the text fires the watcher, so the host's signature
     * follows. It needs the view to exist and a non-null code. It throws if the encoding named in
     * the resource is not supported.
     */
    public void updateTextFields(final String descrizioneEsito, final String _resultCode) throws UnsupportedEncodingException {
        if (!resultDeliver) {
            if ((!_resultCode.equalsIgnoreCase(res.getString(R.string.str_typeEsito_RNE))) && (!_resultCode.equalsIgnoreCase(res.getString(R.string.str_typeEsito_SNE)))) {
                signatureReceiver.setText(URLDecoder.decode(descrizioneEsito, res.getString(R.string.str_encodingUTF8)));
                signatureReceiver.selectAll();
            } else
                signatureReceiver.setText("");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host is chosen by its simple class name, ignoring case. Any other activity is
            // cast to the multibolla type, and a failed cast is only logged, which leaves both
            // fields null.
            if(activity.getClass().getSimpleName().equalsIgnoreCase("ConfirmBordereauActivity"))
                this.activity = (ConfirmBordereauActivity) activity;
            else
                this.activity_multibolla = (ConfirmMultibollaBordereauActivity) activity;
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.confirm_bordereau_loading));
            progressDialog.setCancelable(false);
        } catch (ClassCastException e) {
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }
    }

    /**
     * Decodes the Base64 image. If it forms a bitmap, the signature is recorded under the shipment
     * and the first bordereau's internal code, with the fixed values "C" and "false", then shown
     * and saved as JPEG. A null string or undecodable bytes clear the image view instead.
     */
    private void displaySignature(String base64SignatureImage) {
        if (base64SignatureImage != null) {
            byte[] signBytes = Base64.decode(base64SignatureImage, Base64.DEFAULT);
            Bitmap signBitmap = BitmapFactory.decodeByteArray(signBytes, 0, signBytes.length);

            if(SettingsManager.getInstance(getContext()).isChklog())
                Utils.appendLog(getContext(),Utils.getCurrentTimestamp()+" - Metodo displaySignature signBitmap="+signBitmap);

            if(signBitmap != null){
                // Reads the first entry of the bordereau list, so that list must not be empty
                // here.
                SpeSummaryManagerFirma.getInstance(getContext()).saveSpeSummaryFirma(spe.getSpe_unique(), spe.getSpeditionId(), base64SignatureImage, "C", Utils.getTodayDate(), ((Brd) BordereauManager.getInstance(getContext()).getBrdList().get(0)).getBrdIntCode(), "false");
                imgSignature.setImageBitmap(signBitmap);

                if (addJpgSignatureToGallery(signBitmap)) {
                    if(SettingsManager.getInstance(getContext()).isChklog())
                        Utils.appendLog(getContext(), Utils.getCurrentTimestamp()+" - SignatureFragment: Aggiunta spedizione sul palmare correttamente");
                } else {
                    if(SettingsManager.getInstance(getContext()).isChklog())
                        Utils.appendLog(getContext(), Utils.getCurrentTimestamp()+" - SignatureFragment: Aggiunta spedizione sul palmare KO");
                }
            }else{
                imgSignature.setImageDrawable(null);
            }
        } else {
            if(SettingsManager.getInstance(getContext()).isChklog())
                Utils.appendLog(getContext(), "Metodo displaySignature base64Png=" + base64SignatureImage+"_"+ Utils.getCurrentTimestamp());
            imgSignature.setImageDrawable(null);
        }
    }

    private void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // JPEG has no alpha channel, so the bitmap is drawn over a white background first; any
        // transparent pixels come out white rather than dark. The result is then compressed at
        // quality 80.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * With the single-document host, it writes one file at the path from getImageFile. With the
     * multibolla host, it writes one copy per selected shipment, swapping the second "_"-separated
     * token of the name for each shipment's id. For example, Firma_123_T.jpg becomes
     * Firma_456_T.jpg for id 456. It returns true only when every write completes; an IOException
     * stops the loop and returns false.
     */
    private boolean addJpgSignatureToGallery(Bitmap signature) {
        boolean result = false;
        // photoUri is set before any write, so it keeps this path even if saving fails.
        File photo = getImageFile();
        photoUri = photo.getAbsolutePath();
        try {
            if(activity!=null){
                if(SettingsManager.getInstance(getContext()).isChklog())
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp()+" - SigratureFragment: metodo addJpgSignatureToGallery salva firma sul palmare ConfirmBordereauActivity nomeFile="+photo);
                saveBitmapToJPG(signature, photo);
                // Marks the host as signed once the file is written; onActivityResult sets the
                // same flag again.
                activity.setFirmaFatta(true);
            }else{
                String photoName = photo.getName();
                String[] nomeFile = photoName.split("_");
                final File imagesFolder = Utils.getFilesFolder(getContext(), "image/tmp");
                for(int i = 0; i<listSpeCommitmentSelected.size(); i++){
                    // One copy of the signature per selected shipment, named after its spedition id
                    File photo_firma = new File(imagesFolder, photoName.replace(nomeFile[1], listSpeCommitmentSelected.get(i).getSpeditionId()));
                    if(SettingsManager.getInstance(getContext()).isChklog())
                        Utils.appendLog(getContext(), Utils.getCurrentTimestamp()+" - SignatureFragment MULTIBOLLA: metodo addJpgSignatureToGallery salva firma sul palmare ConfirmBordereauMultibollaActivity nomeFile="+photo_firma);
                    saveBitmapToJPG(signature, photo_firma);
                }
                activity_multibolla.setFirmaFatta(true);
            }

            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the name Firma_<speditionId>_<timestamp>.jpg in image/tmp and creates the folder when
     * it is absent. The mkdirs result is only logged, and the file itself is not created here.
     */
    private File getImageFile() {
        final File imagesFolder = Utils.getFilesFolder(getContext(), "image/tmp");
        if (!imagesFolder.exists()) {
            DLog.v(TAG, "getImageUri folder mkdir " + imagesFolder.mkdirs());
        }

        return new File(imagesFolder, "Firma_" + spe.getSpeditionId() + "_" + Utils.getCurrentTimestampF() + ".jpg");
    }

    @Override
    public void onResume() {
        // Runs on every resume, and it only ever hides or shows controls, never resets them. The
        // stamp is hidden when no stamp is configured. The sign button is hidden when signing is
        // disabled in settings, or when the shipment's flag for this delivery type equals the "no"
        // string: the missed-delivery flag for nonConsegnato, and the delivered flag for
        // consegnato or ritirato.
        if (SettingsManager.getInstance(getContext()).isChkconsreg()) {
            linearLayoutConsegnaRegolare.setVisibility(View.VISIBLE);
            labelSignaturePackages.setText(spe.getSpe_lbl_cons_eseguita());
        }
        if (!SettingsManager.getInstance(getContext()).getTimbro()) {		//Se non è presente il timbro lo nascondo
            signatureStamp.setVisibility(View.GONE);
        }
        if (!SettingsManager.getInstance(getActivity()).getFirma())	//Se non è abilitata la firma
            buttonSign.setVisibility(View.GONE);		//Non prompto quindi la firma su palmari

        if((deliveryType.equalsIgnoreCase(res.getString(R.string.str_nonConsegnato)) && (spe.getChk_firma_mancata_consegna().equalsIgnoreCase(res.getString(R.string.str_no)))))
            buttonSign.setVisibility(View.GONE);		//Non prompto quindi la firma su palmari

        if(((deliveryType.equalsIgnoreCase(res.getString(R.string.str_consegnato)) || deliveryType.equalsIgnoreCase(res.getString(R.string.str_ritirato))) && (spe.getChk_firma_avv_consegna().equalsIgnoreCase(res.getString(R.string.str_no)))))
            buttonSign.setVisibility(View.GONE);		//Non prompto quindi la firma su palmari

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled captures and other request codes are ignored, leaving earlier state untouched.
        if ((requestCode == CAPTURE_SIGNATURE_ACTIVITY) && (Activity.RESULT_OK == resultCode)) {
            String base64SignaturePng = data.getExtras().getString("it.htg.holosdrivers.activity.Base64Signature");
            displaySignature(base64SignaturePng);

            // Appends photoUri after displaySignature has had the chance to set it for this
            // capture.
            photoUriListFirma.add(photoUri);
            if(SettingsManager.getInstance(getContext()).isChklog())
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SignatureFragment: metodo onActivityResult salvataggio firma RESULT_OK == resultCode, activity="+activity+"-photoUri="+photoUri);
            // Each non-null host gets the whole accumulated path list and the raw Base64 PNG
            // string.
            if (activity != null) {
                activity.setFirmaFatta(true);
                activity.setPhotoUriListFirma(photoUriListFirma);
                activity.setBase64SignaturePng(base64SignaturePng);
            }
            if (activity_multibolla != null) {
                activity_multibolla.setFirmaFatta(true);
                activity_multibolla.setPhotoUriListFirma(photoUriListFirma);
                activity_multibolla.setBase64SignaturePng(base64SignaturePng);
            }
        }
    }
}
