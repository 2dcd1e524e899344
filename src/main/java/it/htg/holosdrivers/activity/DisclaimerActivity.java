/*
 * Shows a legal disclaimer and reports the user's choice. Accepting stores accepted=true in the
 * user_conditions preferences and returns RESULT_OK, while cancelling returns RESULT_CANCELED and
 * writes nothing. showSuccessErrAccDialog offers the same choice as an alert: Agree stores the
 * same flag, and Disagree ends the process.
 */
package it.htg.holosdrivers.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.htg.holosdrivers.R;

public class DisclaimerActivity extends Activity {

    /**
     * Code that checks acceptance must read this same preferences file and the "accepted" key.
     */
    public static final String PREFS_NAME = "user_conditions";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        final Button submitButton = (Button) findViewById(R.id.disclaimerButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Mode 0 is Context.MODE_PRIVATE, so the preferences file is private to this app.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("accepted", true);
                // Commit the edits!
                editor.commit();
                // commit() writes synchronously, so the flag is saved before the caller receives
                // RESULT_OK.
                DisclaimerActivity.this.setResult(Activity.RESULT_OK);
                DisclaimerActivity.this.finish();
            }
        });
        final Button cancelDisclaimerButton = (Button) findViewById(R.id.disclaimerCancelButton);
        cancelDisclaimerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is written here, so a previously stored acceptance flag is left as it
                // was.
                DisclaimerActivity.this.setResult(Activity.RESULT_CANCELED);
                DisclaimerActivity.this.finish();
            }
        });
    }

    private void showSuccessErrAccDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("LEGAL DISCLAIMER: ... ")
                .setCancelable(false)
                .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                        SharedPreferences.Editor editor = settings.edit();
                        // Agree stores the flag but neither finishes the activity nor sets a
                        // result.
                        editor.putBoolean("accepted", true);
                        // Commit the edits!
                        editor.commit();
                    }
                })
                .setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // System.exit(0) ends the whole process immediately, without a result
                        // reaching any caller.
                        System.exit(0);
                    }
                });
        builder.show();
    }
}
