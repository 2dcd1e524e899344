package it.htg.holosdrivers.activity;

import android.app.Activity;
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.manager.SpeSummaryManagerFirma;
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Note;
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

/**
 * Activity managing view of spe sign.
 */
public class SignatureNoActivity extends BaseActivity
{
  private static final String TAG = "SignatureNoActivity";

  // signature media
  public static final int CAPTURE_SIGNATURE_MULTIBOLLA_ACTIVITY = 1;
  private static final int BORDEREAU_ACTIVITY_MULTIBOLLA_ID = 1;

  // extra keys
  public static final String SPE = "Spe";
  public static final String LIST_SPE_COMMITMENT_UPDATE = "ListSpeCommitmentUpdate";
  public static final String LIST_SPE_COMMITMENT_TOT = "ListSpeCommitmentTot";
  public static final String RISPOSTA_ACC = "RispostaAcc";
  public static final String TYPE_DOC = "TypeDoc";
  public static final String NUM_EPAL = "NumEpal";
  public static final String RESULT_DELIVER = "resultDeliver";

  // Image view for signature
  private ImageView imgSignature;
  /** Receiver name or note */
  private EditText signatureReceiver;
  /** satmp checkbox */
  private CheckBox signatureStamp;
  /** sign button */
  private Button buttonSign;

  // Linear Layout for Consegna regolare
  private LinearLayout linearLayoutConsegnaRegolare;
  // Consegna regolare text
  private TextView labelSignaturePackages;
  // Save and Confirm button
  private Button buttonConfirmSignMutibolla;

  //is_signature_need
  private Boolean sFIRMA;
  private Boolean sMostraTabfirmaRT;

  // consegna regolare
  private String consegnaregolare = "";
  private String resultCode;

  Resources res;

  // Spe selected item (to handle spe action phase)
  private Spe spe;
  // Spe list with commitments
  private ArrayList<Spe> listSpeCommitmentTot;
  // Spe list with commitments to update
  private ArrayList<Spe> listSpeCommitmentUpdate;
  // notes
  private ArrayList<Note> _notes;
  // spe accettata
  private String risposta_acc;
  // operation mode
  private String withdrawalType;
  private String deliveryType;
  // operation start time
  private String startTime;
  // epals collected
  private int nEpalSelected;
  // resultDeliver
  private boolean resultDeliver;
  private String operatorCode;

  // Base64 signature png
  private String base64SignaturePng, signature;
  // photoUri
  private String photoUri;
  // chekc firma
  private static Boolean firmaFatta = false;

  // photoUri list
  private static ArrayList<String> photoUriListFirma = new ArrayList<String>();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fragment_signature);
    if (savedInstanceState == null) {
      setFirmaFatta(false);
      photoUriListFirma.clear();
    }
    // Get the message from the intent 
    Intent intent = getIntent();
    res = getResources();
    spe = intent.getParcelableExtra(SPE);
    listSpeCommitmentTot = intent.getParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT);
    listSpeCommitmentUpdate = intent.getParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE);
    _notes = intent.getParcelableArrayListExtra(NoteDetailsFragment.NOTES);
    risposta_acc = intent.getStringExtra(RISPOSTA_ACC);
    withdrawalType = intent.getStringExtra("WithdrawalType");
    startTime = intent.getStringExtra("StartTime");
    nEpalSelected = intent.getIntExtra(NUM_EPAL, 0);
    // Defaults to delivered when the extra is missing.
    resultDeliver = intent.getBooleanExtra("ResultDeliver", true);
    operatorCode = intent.getStringExtra("operatorCode");
    resultCode = intent.getStringExtra("ResultSign");
    deliveryType = intent.getStringExtra("DeliveryType");

    // Consegna regolare layout
    linearLayoutConsegnaRegolare = (LinearLayout) findViewById(R.id.linearLayoutSignaturePackage);
    labelSignaturePackages = (TextView) findViewById(R.id.labelSignaturePackages);

    // Signature receiver view
    signatureReceiver = (EditText) findViewById(R.id.signatureReceiver);
    signatureReceiver.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Typing overwrites any stamp-based signature. Whichever of the text or stamp events comes
        // last decides the value.
        signature = s.toString().trim();
        setSignature(signature);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        // nothing to do
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // nothing to do
      }
    });


    // Delivery image signature view
    imgSignature = (ImageView) findViewById(R.id.imgSignature);

    // Stamp view
    signatureStamp = (CheckBox) findViewById(R.id.signatureStamp);
    signatureStamp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          // Checked: the stamp text, plus "|" and the upper-cased receiver if the field is not
          // empty. For example, "rossi" becomes "<stamp>|ROSSI".
          signature = getString(R.string.signature_stamp);
          // Append the receiver reference to the stamp
          if (!signatureReceiver.getText().toString().isEmpty())
            signature += "|" + signatureReceiver.getText().toString().toUpperCase();

        } else
        {
          if (isChecked)
            signature = getString(R.string.signature_stamp) + "|";

          // Unchecking makes signature the upper-cased receiver text. The setText below fires
          // onTextChanged, which sets signature again to the trimmed value, and that value is what
          // gets stored next.
          signature = signatureReceiver.getText().toString().toUpperCase();

          signatureReceiver.setText(signatureReceiver.getText().toString().trim().toUpperCase());
          signatureReceiver.setEnabled(true);
        }

        // The signature is typed text, so it is stored as it is, "+" and "%" included.
        setSignature(signature);
      }
    });

    // Button for sign
    buttonSign = (Button) findViewById(R.id.buttonSign);
    buttonSign.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Start signature activity
        Intent capturesignatureintent = new Intent(getApplicationContext(), CaptureSignatureActivity.class);
        // Tells the capture screen the document is a multibolla.
        capturesignatureintent.putExtra(TYPE_DOC, res.getString(R.string.str_multibolla));
        startActivityForResult(capturesignatureintent, CAPTURE_SIGNATURE_MULTIBOLLA_ACTIVITY);
      }
    });

    // Button for save and confirm signature
    buttonConfirmSignMutibolla = (Button) findViewById(R.id.buttonConfirmSignMutibolla);
    buttonConfirmSignMutibolla.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Confirm signature
        doConfirmFirmaRequest();

      }
    });

    // On a missed delivery the field holds a note instead of a receiver name. The stamp is hidden
    // and confirm is available without capturing a signature.
    if (!resultDeliver)
    {
      // set hint for signature when missing delivery 
      ((TextView) findViewById(R.id.signatureReceiverText)).setText(R.string.signature_note);
      signatureReceiver.setHint(R.string.signature_note_hint);
      // stamp view hidden
      signatureStamp.setVisibility(View.GONE);
      // save and confirm button shown
      buttonConfirmSignMutibolla.setVisibility(View.VISIBLE);
      // When ResultDeliver is false, the ResultSign extra must be present. RNE and SNE outcomes
      // start with an empty note, others with the decoded outcome description.
      if (resultCode.equalsIgnoreCase(res.getString(R.string.str_typeEsito_RNE)) ||
              resultCode.equalsIgnoreCase(res.getString(R.string.str_typeEsito_SNE)))
        signatureReceiver.setText("");
      else
        try
        {
          signatureReceiver.setText(URLDecoder.decode(ConfirmMultibollaBordereauActivity.getDescrizioneEsito(), res.getString(R.string.str_encodingUTF8)));
          // Selecting the prefilled text lets the first keystroke replace it.
          signatureReceiver.selectAll();

        } catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
        }
    }
  }

  /**
   * Handle response from capture signature
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {

      case CAPTURE_SIGNATURE_MULTIBOLLA_ACTIVITY:
        switch (resultCode)
        {
          case Activity.RESULT_OK:
            String base64sign = data.getExtras().getString("it.htg.holosdrivers.activity.Base64Signature");
            // display signature
            displaySignature(base64sign);
            // photoUri was just set by displaySignature through addJpgSignatureToGallery. If the
            // bitmap failed to decode, the previous value, possibly null, is added instead.
            photoUriListFirma.add(photoUri);
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
              Utils.appendLog(getApplicationContext(),
                      Utils.getCurrentTimestamp() + " - " + TAG + ": MULTIBOLLA FIRMA: metodo onActivityResult salvataggio firma " +
                              "RESULT_OK == resultCode, activity=" + TAG + ", photoUri=" + photoUri);
            setFirmaFatta(true);
            setPhotoUriListFirma(photoUriListFirma);
            setBase64SignaturePng(base64sign);
            buttonConfirmSignMutibolla.setVisibility(View.VISIBLE);
            break;
          case Activity.RESULT_CANCELED:
            // Cancelling the capture also closes this screen.
            finish();
            break;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // firmafatta: check firma
  public void setFirmaFatta(boolean borr)
  {
    this.firmaFatta = borr;
  }

  public static boolean getFirmaFatta()
  {
    return firmaFatta;
  }

    // setPhotoUriListFirma ... check photoUri
  public void setPhotoUriListFirma(ArrayList<String> photoUriListF)
  {
    // Replaces the shared static list. In onActivityResult it is passed the same list it already
    // holds.
    this.photoUriListFirma = photoUriListF;
  }

    public static ArrayList<String> getPhotoUriListFirma()
    {
      return photoUriListFirma;
    }

  // Save base64 image signature 
  public void setBase64SignaturePng(String base64SignaturePng)
  {
    this.base64SignaturePng = base64SignaturePng;
  }

  // Back is blocked: show an error message instead
  @Override
  public void onBackPressed() {
    // error message
    showMessagesDialogPopup(getString(R.string.message_error_firma_risposta_no));
  }

  // set signature receiver
  public void setSignature(String receiver)
  {
    this.signature = receiver;
  }

  /**
   * Method to add jpg signature to camera gallery
   *
   * @param signBitmap bitmap of signature
   * @return true if signature was added correctly, false otherwise
   */
  private boolean addJpgSignatureToGallery(Bitmap signBitmap)
  {
    boolean result = false;
    File photo = getImageFile();
    // photoUri records the base path built from the selected spe. The files actually written are
    // the per-spedition copies below.
    photoUri = photo.getAbsolutePath();
    try
    {
      String spedition = photo.getName();
      File new_photo_file = Utils.getFilesFolder(getApplicationContext(), "image/" + "tmp");

      // Save one copy per spedition, replacing the spedition id part of the file name
      for (int i = 0; i < listSpeCommitmentUpdate.size(); i++)
      {
        // getImageFile names the file "Firma_<speditionId>_<timestamp>.jpg", so part 1 of the
        // split is the selected spe's spedition id. Replacing it gives one file per spedition to
        // update, all in the same tmp folder and sharing the timestamp.
        File photo_file = new File(new_photo_file, spedition.replace(spedition.split("_")[1], listSpeCommitmentUpdate.get(i).getSpeditionId()));
        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
          Utils.appendLog(getApplicationContext(),
                  Utils.getCurrentTimestamp() + " - " + TAG + ": MULTIBOLLA: metodo addJpgSignatureToGallery salva firma sul palmare " + TAG + " nomeFile=" + photo_file);
        saveBitmapToJPG(signBitmap, photo_file);
      }
      setFirmaFatta(true);

      result = true;
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Method to create destination File where add signature. This method also create destination folder
   *
   * @return File of destination (to create)
   */
  private File getImageFile()
  {
    File photo_folder = Utils.getFilesFolder(getApplicationContext(), "image" + "/" + "tmp");
    if (!photo_folder.exists())
    {
      DLog.v(TAG, "getImageUri folder mkdir " + photo_folder.mkdirs());
    }
    // The split in addJpgSignatureToGallery depends on this underscore layout.
    return new File(photo_folder, "Firma_" + spe.getSpeditionId() + "_" + Utils.getCurrentTimestampF() + ".jpg");
  }

  /**
   * Method to save bitmap to destination file as JPG
   *
   * @param signBitmap bitmap to save
   * @param photo      destination file
   * @throws IOException any IO exception
   */
  private void saveBitmapToJPG(Bitmap signBitmap, File photo) throws IOException
  {
    // Create new bitmap, set white background and add signature. If not do that we have the transparency from PNG overlapping (black background in jpg)
    Bitmap newBitmap = Bitmap.createBitmap(signBitmap.getWidth(), signBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(newBitmap);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(signBitmap, 0, 0, null);

    // save image stream
    OutputStream stream = new FileOutputStream(photo);
    // JPEG quality 80 out of 100.
    newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
    stream.close();
  }

  /**
   * Method to display signature on activity
   *
   * @param base64 signature as base 64 image
   */
  private void displaySignature(String base64)
  {
    // A null or undecodable signature clears the image and saves nothing.
    if (base64 != null)
    {
      // decode base 64
      byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
      Bitmap signBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
      if (SettingsManager.getInstance(getApplicationContext()).isChklog())
        Utils.appendLog(getApplicationContext(),
                Utils.getCurrentTimestamp() + " - " + TAG + ": MULTIBOLLA FIRMA: Metodo displaySignature signBitmap=" + signBitmap );

      if (signBitmap != null)
      {
        // One summary row per spedition to update, each with the same Base64 image and the "false"
        // flag. The bordereau code comes from the first entry, so the bordereau list must not be
        // empty.
        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++)
        {
          // save the base64 signature in the summary table for each spedition
          SpeSummaryManagerFirma.getInstance(getApplicationContext()).saveSpeSummaryFirma(listSpeCommitmentUpdate.get(i).getSpe_unique(), listSpeCommitmentUpdate.get(i).getSpeditionId()
                  , base64, resultCode, Utils.getTodayDate(),
                  ((Brd) BordereauManager.getInstance(getApplicationContext()).getBrdList().get(0)).getBrdIntCode(), "false");
         if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp() + " - " + TAG + ": MULTIBOLLA FIRMA: salvataggio record nella tabella riepilogo, spedizione =" + listSpeCommitmentUpdate.get(i).getSpeditionId());

        }

        imgSignature.setImageBitmap(signBitmap);
        // The JPG copies are written after the summary rows, and a failed write is only logged.
        if (addJpgSignatureToGallery(signBitmap))
        {
          if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp() + " - " + TAG + ": MULTIBOLLA FIRMA: Aggiunta firma spedizione sul palmare correttamente");
        } else
        {
          if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp() + " - " + TAG + ": MULTIBOLLA FIRMA: Aggiunta firma spedizione sul palmare KO");
        }
      } else
        imgSignature.setImageDrawable(null);
    } else
    {
      if (SettingsManager.getInstance(getApplicationContext()).isChklog())
        Utils.appendLog(getApplicationContext(),
                Utils.getCurrentTimestamp() + " - " + TAG + ": MULTIBOLLA FIRMA: metodo displaySignature base64Png=" + base64 );

      imgSignature.setImageDrawable(null);
    }
  }

  // Method to verify bindings before to save and confirm signature
  private void doConfirmFirmaRequest()
  {
    sFIRMA = SettingsManager.getInstance(getApplicationContext()).getFirma();
    sMostraTabfirmaRT = SettingsManager.getInstance(getApplicationContext()).getTabfirmart();
    RadioButton radiosignaturesi = (RadioButton) findViewById(R.id.radio_si_signature);
    RadioButton radiosignatureno = (RadioButton) findViewById(R.id.radio_no_signature);
    TextView txtSignatureRemarks = (TextView) findViewById(R.id.txtSignatureRemarks);
    // consegnaregolare is "<str_no>|remarks" when "no" is chosen, "<str_si>|remarks" or just
    // "<str_si>" when "yes" has no remarks, and empty when the setting is off. For example, "yes"
    // with "box dented" gives "<str_si>|box dented".
    if (SettingsManager.getInstance(getApplicationContext()).isChkconsreg())
    {
      if (radiosignatureno.isChecked())
      {
        if (txtSignatureRemarks.getText().toString().trim().isEmpty())
          consegnaregolare = res.getString(R.string.str_no) + "|" + txtSignatureRemarks.getText().toString().trim();
        else
          consegnaregolare = res.getString(R.string.str_no) + "|" + txtSignatureRemarks.getText().toString().trim();
      } else
      {
        // The emptiness test is on untrimmed text, so remarks made only of spaces give the yes
        // value followed by "|" and nothing.
        if (!txtSignatureRemarks.getText().toString().isEmpty())
          consegnaregolare = res.getString(R.string.str_si) + "|" + txtSignatureRemarks.getText().toString().trim();
        else
          consegnaregolare = res.getString(R.string.str_si);
      }
    } else
      consegnaregolare = "";

    // A non-blank signature (name, note or stamp) is checked before anything else. Without one,
    // the message depends on the delivery type.
    if (signature != null && !signature.trim().isEmpty())
    {
      // Check consegna regolare remarks
      if (SettingsManager.getInstance(getApplicationContext()).isChkconsreg() && radiosignatureno.isChecked() &&
              ((TextView) findViewById(R.id.txtSignatureRemarks)).getText().toString().equalsIgnoreCase(""))
        showMessagesDialogPopup(getString(R.string.message_error_consegna_regolare));
      // check signature required on delivery
      else if (!firmaFatta && sFIRMA && sMostraTabfirmaRT && (spe.getChk_firma_avv_consegna().equals(res.getString(R.string.str_si)) && resultDeliver == true))
        showMessagesDialogPopup(res.getString(R.string.request_signature));
      // check mancata consegna
      else if (!firmaFatta && sFIRMA && sMostraTabfirmaRT && (spe.getChk_firma_mancata_consegna().equals(res.getString(R.string.str_si)) && resultDeliver == false))
        showMessagesDialogPopup(res.getString(R.string.request_signature));
      else
      {
        // Every spedition gets the upper-cased receiver field text, not signature, so the stamp
        // prefix reaches only the "Signature" extra passed on below.
        for (int i = 0; i < listSpeCommitmentUpdate.size(); i++)
        {
          // update the spedition table
          ConfirmManager.getInstance(getApplicationContext()).updateSignature(listSpeCommitmentUpdate.get(i).getSpe_unique(),
                  signatureReceiver.getText().toString().toUpperCase(), consegnaregolare);
          // When not delivered, save the receiver text in the summary table
          if (resultDeliver == false)
            SpeSummaryManagerFirma.getInstance(getApplicationContext()).saveSpeSummaryFirma(listSpeCommitmentUpdate.get(i).getSpe_unique(), listSpeCommitmentUpdate.get(i).getSpeditionId()
                    , signatureReceiver.getText().toString().toUpperCase(), resultCode, Utils.getTodayDate(),
                    ((Brd) BordereauManager.getInstance(getApplicationContext()).getBrdList().get(0)).getBrdIntCode(), "false");
        }

        // start bordereau to multibolla
        Intent bordereauIntent = new Intent(getApplicationContext(), BordereauMultibollaActivity.class);
        bordereauIntent.putExtra(SPE, spe);
       
        bordereauIntent.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE, listSpeCommitmentUpdate);
        bordereauIntent.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT, listSpeCommitmentTot);
        bordereauIntent.putExtra("Notes", _notes);
        bordereauIntent.putExtra("WithdrawalType", withdrawalType);
        bordereauIntent.putExtra("StartTime", startTime);
        bordereauIntent.putExtra("NumEpal", res.getString(R.string.str_numeroZero));
        bordereauIntent.putExtra("ResultDeliver", resultDeliver);
        bordereauIntent.putExtra("operatorCode", operatorCode);
        bordereauIntent.putExtra("DeliveryType", deliveryType);
        bordereauIntent.putExtra("ResultSign", resultCode);

        // passing also data to update DB
        bordereauIntent.putExtra("Signature", signature);

        // When delivered, this screen waits for the bordereau result. Otherwise it closes so the
        // user cannot come back to it.
        if (resultDeliver)
          startActivityForResult(bordereauIntent, BORDEREAU_ACTIVITY_MULTIBOLLA_ID);
        else
        {
          startActivity(bordereauIntent);
          this.finish();
        }
      }
    } else if (deliveryType.equalsIgnoreCase(res.getString(R.string.str_nonConsegnato)))
      showMessagesDialogPopup(res.getString(R.string.request_note_al_cliente));
    else
      showMessagesDialogPopup(res.getString(R.string.request_nome_cliente));
  }

  @Override
  public void onResume()
  {
    // This runs on every resume and only ever hides the stamp and sign button, so a setting turned
    // back on is not reflected until a new instance.
    if (SettingsManager.getInstance(getApplicationContext()).isChkconsreg())
    {
      linearLayoutConsegnaRegolare.setVisibility(View.VISIBLE);
      labelSignaturePackages.setText(spe.getSpe_lbl_cons_eseguita());
    }

    if (!SettingsManager.getInstance(getApplicationContext()).getTimbro()) signatureStamp.setVisibility(View.GONE);
    if (!SettingsManager.getInstance(getApplicationContext()).getFirma()) buttonSign.setVisibility(View.GONE);
    // not visible signature button if ko and flag firma mancata_consegna is no
    if ((deliveryType.equalsIgnoreCase(res.getString(R.string.str_nonConsegnato)) && (spe.getChk_firma_mancata_consegna().equalsIgnoreCase(res.getString(R.string.str_no)))))
      buttonSign.setVisibility(View.GONE);

    // not visible signature button if ok, ritirato and flag firma avviso consegna is no
    if ((deliveryType.equalsIgnoreCase(res.getString(R.string.str_consegnato)) || deliveryType.equalsIgnoreCase(res.getString(R.string.str_ritirato))) && (spe.getChk_firma_avv_consegna().equalsIgnoreCase("NO")))
      buttonSign.setVisibility(View.GONE);


    // PR-type speditions can confirm without a capture.
    if (spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_PR)))
      buttonConfirmSignMutibolla.setVisibility(View.VISIBLE);


    super.onResume();
  }

  // ###### OVERRIDE UNCALLED METHODS #######

  @Override
  protected void permissionsOK(int codePermissions)
  {
  }

  @Override
  protected void permissionsKO(int codePermissions)
  {
  }

  @Override
  protected void onMessagesReceived()
  {
  }

  @Override
  protected void onImageReceived()
  {
  }

  @Override
  protected void onTassativeReceived()
  {
  }

  @Override
  protected void onSpeReceived()
  {
  }

  @Override
  protected void onFotoScanReceived()
  {
  }

}
