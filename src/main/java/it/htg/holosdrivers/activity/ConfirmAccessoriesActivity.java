/*
 * Shows the confirm-accessories layout on top of BaseActivity and keeps whatever menu BaseActivity
 * builds. The message, image, scan and permission callbacks are overridden with empty bodies, so
 * calling them does nothing here.
 */
package it.htg.holosdrivers.activity;

import android.os.Bundle;
import android.view.Menu;

import it.htg.holosdrivers.R;

public class ConfirmAccessoriesActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_accessories);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    protected void onMessagesReceived() {

    }

    protected void onImageReceived() {

    }

    protected void onSpeReceived() {

    }

    protected void onTassativeReceived() {

    }

    protected void onFotoScanReceived() {

    }

    protected void permissionsOK(int requestCode) {

    }

    protected  void permissionsKO(int requestCode){

    }
}
