/*
 * Captures a handwritten signature and returns it to the caller as Base64-encoded PNG text.
 * onCreate reads the TypeDoc extra. When it equals str_multibolla, the cancel button is hidden and
 * Back shows a warning instead of leaving, so saving is the only way out. Saving runs
 * CompressTask. onPreExecute disables the save button and shows progress, doInBackground
 * compresses and encodes the bitmap, and onPostExecute returns RESULT_OK and finishes. Cancel
 * returns RESULT_CANCELED with no signature. Each action is written to the app log only when
 * SettingsManager's isChklog is true.
 */
package it.htg.holosdrivers.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.Utils;

import java.io.ByteArrayOutputStream;

@SuppressWarnings("ALL")
public class CaptureSignatureActivity extends Activity {

    /**
     * The result Intent carries the Base64 string under this key, and callers read it back with
     * the same constant.
     */
    public static final String BASE64_SIGNATURE_KEY = "it.htg.holosdrivers.activity.Base64Signature";

    private SignatureView signView;
    private Button buttonSignatureSave;
    private ProgressDialog progressDialog;
    private String tipo_doc = "";
    private Resources res;
    /**
     * This is the extra name the launching Intent must set. It is compared case-insensitively with
     * str_multibolla.
     */
    private static final String TYPE_DOC = "TypeDoc";

    /**
     * It keeps the most recent alert so showMessagesDialogPopup can close it before opening
     * another.
     */
    protected AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_signature);

        signView = (SignatureView) findViewById(R.id.viewSignature);
        signView.setBackgroundColor(getResources().getColor(R.color.encode_view));

        buttonSignatureSave = (Button) findViewById(R.id.buttonSignatureSave);


        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.signature_loading));
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss the progress dialog while compression is
        // running.
        progressDialog.setCancelable(false);

        Intent intent = getIntent();
        res = getResources();
        tipo_doc = intent.getStringExtra(TYPE_DOC);

        if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_multibolla))) {
            Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
            buttonCancel.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.capture_signature, menu);
        return true;
    }

    public void onSaveButtonClicked(View v) {
        if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                    "Premuto pulsante salva firma signView=" + signView +
                    "_signView.getBlackWhiteBitmap()=" + signView.getBlackWhiteBitmap());
        }

        // The bitmap is passed as the task's only parameter, and doInBackground reads it as
        // params[0].
        new CompressTask().execute(signView.getBlackWhiteBitmap());
    }

    public void onClearButtonClicked(View v) {
        if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                    "Premuto pulsante cancella firma");
        }


        // Only the view is reset here; no result is set and the activity stays open.
        signView.clear();
    }

    public void onCancelButtonClicked(View v) {
        if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                    "Premuto pulsante annulla firma");
        }


        Intent intent = new Intent();
        // The Intent carries no signature extra, so callers see RESULT_CANCELED with nothing to
        // read.
        this.setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }

    @Override
    public void onBackPressed()
    {
        // For multibolla documents Back only shows message_firma_Empty. Otherwise the default
        // finishes the activity with RESULT_CANCELED, the result an activity reports when none is
        // set.
        if (tipo_doc.equalsIgnoreCase(res.getString(R.string.str_multibolla))) {
            showMessagesDialogPopup(getString(R.string.message_firma_Empty));
        } else {
            super.onBackPressed();
        }
    }


    protected void showMessagesDialogPopup(String message) {


        // Closing the previous alert first keeps alerts from stacking when this is called
        // repeatedly.
        if(dialog != null){
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Not cancelable, so only the OK button closes the alert.
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        builder.setMessage(message);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * A null result means no signature was produced: the parameters were empty, compress returned
     * false, or an exception was caught.
     */
    private class CompressTask extends AsyncTask<Bitmap, Void, String> {
        protected void onPreExecute() {
            if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                        "Premuto pulsante salva firma" + " - parte il progress dialog salvataggio in corso");
            }

            // Disabling save stops a second tap from starting another task while this one runs.
            buttonSignatureSave.setEnabled(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            String signString = null;
            ByteArrayOutputStream bs = new ByteArrayOutputStream();

            if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                        "Premuto pulsante salva firma" + " - bitmaps lunghezza=" + params.length);
            }
            try {
                boolean compressed = false;
                // With no bitmap, signString stays null and onPostExecute returns no signature
                // extra.
                if (params.length > 0) {

                    if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                                "Premuto pulsante salva firma" + " - bitmaps[0]="+params[0]);
                    }

                    // PNG is lossless, so the quality value of 100 is ignored. compress returns
                    // false when it fails.
                    compressed = params[0].compress(Bitmap.CompressFormat.PNG, 100, bs);

                    if (compressed) {
                        byte[] imgData = bs.toByteArray();

                        if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                                    "Premuto pulsante salva firma" + " - imgData="+imgData);
                        }

                        // Base64.DEFAULT wraps its output with line breaks, so the stored string
                        // contains newlines.
                        signString = Base64.encodeToString(imgData, Base64.DEFAULT);
                    }
                }
            } catch (Exception ex) {
                // The exception is swallowed, and the null signString reaches onPostExecute as a
                // failed capture.
                ex.printStackTrace();

                if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                            "Eccezione firma doInBackground="+ex.getMessage());
                }
            }

            return signString;
        }

        @Override
        protected void onPostExecute(String base64Png) {
            super.onPostExecute(base64Png);

            Intent intent = new Intent();
            // On failure the result is still RESULT_OK, so callers must check whether
            // BASE64_SIGNATURE_KEY is present.
            if (base64Png != null) {
                intent.putExtra(CaptureSignatureActivity.BASE64_SIGNATURE_KEY, base64Png);
            }else{

                if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                            "Premuto pulsante salva firma" + " - base64Png="+base64Png);
                }
            }

            CaptureSignatureActivity.this.setResult(RESULT_OK, intent);

            // finish() only schedules destruction, so the progress dialog can still be dismissed
            // below in the same call.
            CaptureSignatureActivity.this.finish();

            if (progressDialog != null) {
                if(progressDialog.isShowing()) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - CaptureSignatureActivity: " +
                                "Premuto pulsante salva firma" + " - si chiude il progress dialog e salvataggio firma effettuato");
                    }

                    progressDialog.dismiss();
                }
            }
        }
    }
}
