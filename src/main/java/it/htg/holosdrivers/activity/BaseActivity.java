/*
 * Shared base for the app's screens: on creation it starts GPS tracking, registers the activity
 * with the NetworkManager singleton as a network observer, and registers a local broadcast
 * receiver, all released again in onDestroy. The options menu colours its GPS and network icons
 * from the current state and then keeps them in step through the observer callbacks. It shows or
 * hides items from SettingsManager flags and from checks on queued records and leftover files.
 * Menu choices lead to a password-gated settings screen, uploads of pending image and log files,
 * the refuelling screen or system settings pages. Subclasses implement five hooks that the
 * receiver calls when matching broadcasts arrive, and they share one tracked dialog slot with the
 * popup helpers.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.handler.GPSHandler;
import it.htg.holosdrivers.interfaces.GPSObserver;
import it.htg.holosdrivers.interfaces.NetworkObserver;
import it.htg.holosdrivers.manager.AccessoriesManager;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.ConfirmBRDInitManager;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.DocLogManager;
import it.htg.holosdrivers.manager.EndAppManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.NoteManager;
import it.htg.holosdrivers.manager.PackagesManager;
import it.htg.holosdrivers.manager.RefuelingManager;
import it.htg.holosdrivers.manager.SetWorkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;

public abstract class BaseActivity extends PermissionActivity implements GPSObserver, NetworkObserver {
    private final static String TAG = "BaseActivity";

    /**
     * Created and registered in onCreate and unregistered in onDestroy; unregistering needs this
     * same instance.
     */
    private BordereauReceiver receiver;

    /**
     * Gestisce la geolocalizzazione.
     */
    protected GPSHandler gpsHandler;

    /**
     * Riferimento al menù di settings per cambiare il drawable a seconda dello
     * stato del GPS
     */
    private MenuItem settingsGps = null;

    /**
     * Riferimento al menù di settings per cambiare il drawable a seconda della
     * rete
     */
    private MenuItem settingsNetwork = null;

    /**
     * Read again from SettingsManager each time the menu is built; when false, the GPS and network
     * status items are hidden.
     */
    private boolean bMenuEnab;

    /**
     * These menu item fields stay null until onCreateOptionsMenu has run, so code using them
     * before the menu exists must check for null.
     */
    protected MenuItem settingsApp = null;
    protected MenuItem settingsSearchLogin = null;
    protected MenuItem settingsSearch = null;
    public MenuItem settingsReloadSpe = null;
    protected MenuItem settingsInsSpeCorrispondenti = null;
    protected MenuItem settingsRestore = null;
    protected MenuItem settingsNavigator = null;
    protected MenuItem settingsMachineFoto = null;
    protected MenuItem settingsCall = null;
    protected MenuItem settingsSms = null;
    protected MenuItem messagePrevious = null;
    protected MenuItem messageNext = null;
    protected MenuItem mtrRifApp = null;

    protected MenuItem settingsFtp = null;
    protected MenuItem settingsLog = null;
    /**
     * Hidden by default when the menu is built and shown only while checkWsFoto reports data or
     * files still waiting to be sent.
     */
    public MenuItem settingsCheckImage = null;

    /**
     * Riferimento alla password dela menù di settings
     */
    private static final String SETTINGS_PSW = "HTGpass";

    /**
     * Assigned in onCreate; the file and log dialogs read their strings through it, so those
     * handlers only work after onCreate.
     */
    private Resources res;

    /**
     * Single dialog slot: the popup helpers dismiss whatever dialog is stored here if it is still
     * showing, then store their new one, so only one tracked dialog stays on screen.
     */
    protected AlertDialog dialog = null;

    protected AlertDialog dialogConfirmBordereau = null;
    protected AlertDialog dialogConfirmNote = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instanzia il gestore della geolocalizzazione
        gpsHandler = new GPSHandler(this, this);
        // Registra l'activity stessa come osservatore della rete
        NetworkManager.getInstance(getApplicationContext())
                .registerNetworkObserver(this);

        // The receiver must exist before it is registered below, and the same object is later
        // passed to unregisterReceiver.
        receiver = new BordereauReceiver();
        res = getResources();

        // The action strings here must match the ones BordereauReceiver compares against;
        // LocalBroadcastManager only delivers broadcasts sent inside this app process.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ActionSpeAvailable");
        filter.addAction("ActionMessagesAvailable");
        filter.addAction("ActionNotificationClicked");
        filter.addAction("ActionSpeTaxAvailable");
        filter.addAction("ActionFotoScanAvailable");
        filter.addAction("ActionImageAvailable");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Each registration made in onCreate is undone here before super.onDestroy, so the shared
        // NetworkManager and the broadcast manager no longer call back into a destroyed activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        gpsHandler.unregister();
        NetworkManager.getInstance(getApplicationContext())
                .unregisterNetworkObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DLog.d(TAG, "onCreateOptionsMenu");
        // Carica il menù di settings
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // The flag is stored in the field and used a few lines below to hide the GPS and network
        // status items.
        bMenuEnab = SettingsManager.getInstance(getApplicationContext()).getMenuenab();
        // Recupera la voce di menù del gps
        settingsGps = menu.findItem(R.id.settingsGps);
        // Se è attivo mostra l'icona verde
        if (GPSHandler.isGPSEnabled(this)) {
            settingsGps.setIcon(R.drawable.ic_action_location_found_green);
        } else {// altrimenti mostra l'icona rossa
            settingsGps.setIcon(R.drawable.ic_action_location_found_red);
        }
        // Recupera la voce di menù della rete
        settingsNetwork = menu.findItem(R.id.settingsNetwork);
        // Hiding happens before the network icon is chosen; the hidden item still gets its icon
        // set, which has no visible effect.
        if(!bMenuEnab) {
            settingsNetwork.setVisible(false);
            settingsGps.setVisible(false);
        }
        // Se è attiva mostra l'icona verde
        if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {
            settingsNetwork.setIcon(R.drawable.ic_action_network_cell_green);
        } else {// altrimenti mostra l'icona rossa
            settingsNetwork.setIcon(R.drawable.ic_action_network_cell_red);
        }

        // Looking the items up fills the protected and public fields so subclasses can toggle them
        // after the menu exists.
        settingsApp = menu.findItem(R.id.settingsApp);
        settingsSearchLogin = menu.findItem(R.id.settingsSearchLogin);
        settingsReloadSpe = menu.findItem(R.id.settingsReloadSpe);
        settingsInsSpeCorrispondenti = menu.findItem(R.id.settingsInsSpeCorrispondenti);
        settingsRestore = menu.findItem(R.id.settingsRestore);
        settingsSearch = menu.findItem(R.id.settingsSearch);
        settingsNavigator = menu.findItem(R.id.settingsNavigator);
        settingsMachineFoto = menu.findItem(R.id.settingsFotestadesi);
        settingsCall = menu.findItem(R.id.settingsCall);
        settingsSms = menu.findItem(R.id.settingsSms);
        messagePrevious = menu.findItem(R.id.messagePrevious);
        messageNext = menu.findItem(R.id.messageNext);

        settingsFtp = menu.findItem(R.id.settingsFtp);
        settingsLog = menu.findItem(R.id.settingsLog);

        mtrRifApp = menu.findItem(R.id.settingsMtrrif);
        // The refuelling item is shown only when the start setting is true.
        if(!SettingsManager.getInstance(getApplicationContext()).getStart()){
            mtrRifApp.setVisible(false);
        }

        if(!SettingsManager.getInstance(getApplicationContext()).getFotoestadesi()){
            settingsMachineFoto.setVisible(false);
        }

        // The item starts hidden and becomes visible when checkWsFoto returns false, meaning
        // records or files are still pending; with logging on, each menu build also appends a log
        // line from checkWsFoto.
        settingsCheckImage = menu.findItem(R.id.settingsCheckImage);
        settingsCheckImage.setVisible(false);

        if(!checkWsFoto()){
            settingsCheckImage.setVisible(true);
        }

        return true;
    }

    /**
     * Returns true only when nothing is waiting to be transmitted. ConfirmBRDInit, DocLog,
     * Refueling, Packages and EndApp must have zero records. SetWork, Accessories, Note and
     * Confirm may hold records as long as their listRete() is false. For example, 3 SetWork
     * records with listRete() false still pass that clause. FlagLoading is judged only by its
     * count of entries flagged true.
     */
    public boolean trasmissioneOK(){
        if(ConfirmBRDInitManager.getInstance(this).getRecordsCount() == 0
                && (SetWorkManager.getInstance(this).getRecordsCount() == 0 || !SetWorkManager.getInstance(this).listRete())
                && (AccessoriesManager.getInstance(this).getRecordsCount() == 0 || !AccessoriesManager.getInstance(this).listRete())
                && (NoteManager.getInstance(this).getRecordsCount() == 0 || !NoteManager.getInstance(this).listRete())
                && (ConfirmManager.getInstance(this).getRecordsCount() == 0 || !ConfirmManager.getInstance(this).listRete())
                && (FlagLoadingManager.getInstance(this).getListFlagLoadingTrue() == 0)
                && DocLogManager.getInstance(this).getRecordsCount() == 0
                && RefuelingManager.getInstance(this).getRecordsCount() == 0
                && PackagesManager.getInstance(this).getRecordsCount() == 0
                && EndAppManager.getInstance(this).getRecordsCount() == 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * True only when trasmissioneOK holds, Utils.dateZip returns an empty list and the image file
     * list is empty. Because && short-circuits, the file checks run only after the records check
     * passes. In the false branch with logging on, both file lists are fetched again to write
     * their sizes into the log.
     */
    public boolean checkWsFoto(){
        if (trasmissioneOK() && Utils.dateZip(getApplicationContext()).size() == 0 && Utils.getlistFileImage(getApplicationContext()).length ==0){
            return true;
        }else {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(),Utils.getCurrentTimestamp() +
                        " - BaseActivity: metodo checkWsFoto , copertura rete = " + NetworkManager.getInstance(getApplicationContext()).isOnline() + ", numero zip da trasmettere = " + Utils.dateZip(getApplicationContext()).size() + ", numero immagini nella cartella image da trasmettere = " + Utils.getlistFileImage(getApplicationContext()).length +
                        ", SONO presenti dati e/o foto da trasmetttere") ;
            }
           return false;
        }
    }

    /**
     * Every branch falls through to super.onOptionsItemSelected, whose result is returned, so
     * subclasses can still handle their own items after this switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.settingsApp:
                startSettingsApp();
                break;
            case R.id.settingsFtp:
                startSettingsFtp();
                break;
            case R.id.settingsLog:
                startSettingsLog();
                break;
            // Four outcomes. Online with nothing pending hides the item. Online with something
            // pending shows the online message. Offline with something pending shows the offline
            // message. Offline with nothing pending does nothing.
            case R.id.settingsCheckImage:
                if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {
                    if (checkWsFoto()){
                        if(settingsCheckImage != null)
                            settingsCheckImage.setVisible(false);
                    }else{
                        if(SettingsManager.getInstance(getApplicationContext()).isChklog()){
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                    " - BaseActivity: premuta immagine trasmissione dati e foto da effettuare" +
                                    ", copertura rete = " + NetworkManager.getInstance(getApplicationContext()).isOnline() + ", messaggio = " + getString(R.string.str_sendWSImageOnLine)) ;
                        }
                        showMessagesDialogPopup(getString(R.string.str_sendWSImageOnLine));
                    }
                } else {
                    if (!checkWsFoto()){
                        if(SettingsManager.getInstance(getApplicationContext()).isChklog()){
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() +
                                    " - BaseActivity: premuta immagine trasmissione dati e foto da effettuare" +
                                    ", copertura rete = " + NetworkManager.getInstance(getApplicationContext()).isOnline() + ", messaggio = " + getString(R.string.str_sendWSImageOffLine)) ;
                        }
                        showMessagesDialogPopup(getString(R.string.str_sendWSImageOffLine));
                    }
                }

                break;
            case R.id.settingsMtrrif:
                mtrRifSettingsApp();
                break;
            case R.id.settingsGps:
                Utils.startGpsSettings(this);
                break;
            case R.id.settingsNetwork:
                // In airplane mode the airplane settings page is opened instead of the network
                // settings page, since mobile data cannot be turned on there.
                if (NetworkManager.getInstance(getApplicationContext()).isAirplaneModeOn()) {
                    Utils.startAirplaneSettings(this);
                } else {
                    Utils.startNetworkSettings(this);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Works on the app's image folder and does nothing when the folder does not exist. Each zip
     * file found is handed to NetworkManager.unZipFileAndSendFtp. The folder is then listed again,
     * and if it holds any regular files a dialog asks for confirmation before inviaFotoChiamataPhp
     * is called; otherwise a popup shows the no-files message.
     */
    private void startSettingsFtp() {
        if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto voce di menu Verifica File");
        }

        File path = new File(Utils.getFilesFolder(this, "image") + "");

        if (path.exists()) {
            File list[] = path.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The name is lowercased before testing, so "A.ZIP" and "a.zip" both match.
                    return name.toLowerCase().endsWith(".zip");
                }
            });
            if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto voce di menu VERIFICA FILE: " + list.length + " file zip presenti");
            }

            if (list.length > 0){
                if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto voce di menu VERIFICA FILE: " + list.length + " file zip presenti");
                }
                for (int i=0; i<list.length;i++){
                    if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto voce di menu VERIFICA FILE: esegue il metodo unZipFileAndSendFtp per scompattare lo zip " + list[i]);
                    }
                    // The zips are processed one at a time, in the order listFiles returns them.
                    NetworkManager.getInstance(getApplicationContext()).unZipFileAndSendFtp(list[i]);
                }
            }

            // Listing again after the unzip calls counts what those calls left in the folder;
            // directories are not counted, so entries a.jpg, b.jpg and a subfolder give contFile
            // 2.
            File[] fileList = path.listFiles();
            int contFile=0;

            if (fileList.length != 0) {
                for (int i = 0; i < fileList.length; i++)
                    if (fileList[i].isFile()) {
                        contFile++;
                    }
                    else
                        res.getString(R.string.str_no);
            }

            if (contFile >0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.attention);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setCancelable(false);

                // The anonymous listener can only capture effectively final locals, and contFile
                // changes inside the loop, so a final copy is taken for the log message.
                final int finalContFile = contFile;
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Connectivity is checked when OK is pressed, not when the dialog
                                // opens, because coverage can change while the dialog is showing.
                                if (NetworkManager.getInstance(getApplicationContext()).isOnline()){
                                    if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto voce di menu VERIFICA FILE: premuto OK per trasferire " + finalContFile + " file su ftp");
                                    }
                                    NetworkManager.getInstance(getApplicationContext()).inviaFotoChiamataPhp();
                                }
                                else{
                                    if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto voce di menu VERIFICA FILE: premuto OK ma il palmare è OFFLINE, messaggio " + res.getString(R.string.message_reload_no_connect));
                                    }
                                    showMessagesDialogPopup(res.getString(R.string.message_reload_no_connect));
                                }

                            }
                        });
                // numero_file_presenti is a format string; the count of regular files fills its
                // placeholder.
                builder.setMessage(String.format(res.getString(R.string.numero_file_presenti), contFile));
                dialog = builder.create();
                dialog.show();
            }else{
                if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto voce di menu VERIFICA FILE: premuto OK , messaggio " + res.getString(R.string.message_verifica_presenza_file));
                }
                showMessagesDialogPopup(res.getString(R.string.message_verifica_presenza_file));
            }

        }
    }

    /**
     * Same counting and confirmation flow as startSettingsFtp, applied to the app's logs folder.
     */
    private void startSettingsLog() {
        if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto voce di menu INVIA LOG");
        }

        File path = new File(Utils.getFilesFolder(this, "logs") + "");

        if (path.exists()) {

            File[] fileList = path.listFiles();

            int contFile = 0;
            if (fileList.length != 0) {
                for (int i = 0; i < fileList.length; i++)
                    if (fileList[i].isFile()) {
                        contFile++;
                    }
                    else
                        res.getString(R.string.str_no);
            }

            if (contFile >0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.attention);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The log flag is set before the connectivity check, so it stays
                                // true even when the device is offline and only the popup is
                                // shown.
                                BordereauManager.getInstance(getApplicationContext()).setLog(true);
                                if (NetworkManager.getInstance(getApplicationContext()).isOnline()){
                                    if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto OK su voce di menu INVIA LOG e SBLOCCATO L'INVIO DEI DATI AL SERVER con invio LOG in ftp");
                                    }
                                    // The running flag is reset to false before sendDati is
                                    // called, which the log message above describes as unblocking
                                    // data sending to the server.
                                    NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);
                                    NetworkManager.getInstance(getApplicationContext()).sendDati();
                                }
                                else{
                                    if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto OK su voce di menu INVIA LOG ma il palmare è OFFLINE, messaggio " + res.getString(R.string.message_reload_copertura_bassa));
                                    }
                                    showMessagesDialogPopup(res.getString(R.string.message_reload_copertura_bassa));
                                }

                            }
                        });
                builder.setMessage(String.format(res.getString(R.string.numero_file_presenti), contFile));
                dialog = builder.create();
                dialog.show();
            }else{
                if(SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BaseActivity: premuto OK su voce di menu INVIA LOG, messaggio " + res.getString(R.string.message_verifica_presenza_file));
                }
                showMessagesDialogPopup(res.getString(R.string.message_verifica_presenza_file));
            }

        }
    }

    /**
     * Opens the refuelling screen, reachable only through the settings item that
     * onCreateOptionsMenu shows when the start setting is true.
     */
    private void mtrRifSettingsApp() {
        Intent mIntent = new Intent(this, RefuelingActivity.class);
        this.startActivity(mIntent);
    }
    
    @Override
    public void onGPSEnabled() {
        // The observer may be called before the menu has been built, when settingsGps is still
        // null, so the icon is updated only when the item exists.
        if (settingsGps != null) {
            settingsGps.setIcon(R.drawable.ic_action_location_found_green);
        }
    }

    @Override
    public void onGPSDisabled() {
        if (settingsGps != null) {
            settingsGps.setIcon(R.drawable.ic_action_location_found_red);
        }
    }

    @Override
    public void onNetworkEnabled() {
        // Same null guard as the GPS callbacks, for callbacks that arrive before
        // onCreateOptionsMenu.
        if (settingsNetwork != null) {
            settingsNetwork.setIcon(R.drawable.ic_action_network_cell_green);
        }
    }

    @Override
    public void onNetworkDisabled() {
        if (settingsNetwork != null) {
            settingsNetwork.setIcon(R.drawable.ic_action_network_cell_red);
        }
    }

    /**
     * Builds a dialog with a masked text field. On OK the typed text is compared with
     * SETTINGS_PSW: a match opens SettingsActivity, and a mismatch shows a long toast. The dialog
     * stays cancelable, so Back closes it just like Cancel.
     */
    private void startSettingsApp() {
        final EditText input = new EditText(this);
        input.setHint(R.string.settings_hint);
        input.setTransformationMethod(PasswordTransformationMethod
                .getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.settings_message);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if ((SETTINGS_PSW).equals(input.getText().toString())) {
                            Intent settingsIntent = new Intent(
                                    BaseActivity.this, SettingsActivity.class);
                            startActivity(settingsIntent);
                        } else {
                            Toast.makeText(BaseActivity.this,
                                    R.string.settings_message_error_psw,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // viene chiusa
                    }
                });

        builder.show();
    }

    /**
     * Lets other classes reach the GPS handler created in onCreate; it is null before onCreate
     * runs.
     */
    public GPSHandler getGpsHandler() {
        return gpsHandler;
    }

    /**
     * Mostra un alert dialog di errore per un errore di rete o del server.
     *
     * @param error   Errore volley
     * @param messageNetworkError Stringa relativa al messaggio di errore per l'utente (Se l'errore è
     *                di rete)
     * @param messageServerError Stringa relativa al messaggio di errore per l'utente (Se l'errore è
     *                del server)
     */
    public void showErrorDialog(VolleyError error,
                                String messageNetworkError, String messageServerError) {
        // Which branch runs depends on NetworkManager.isNetworkProblem. Network problems get an OK
        // button plus a Settings button that opens the network settings. Server problems get a
        // single neutral OK. This dialog is not stored in the dialog field, so the popup helpers
        // never dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Non può essere annullato
        builder.setCancelable(false);

        //Se si sta verificando un problema di rete
        if (NetworkManager.isNetworkProblem(error)) {
            // Se l'utente preme su ok
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // Se l'utente preme su settings
            builder.setNegativeButton(R.string.settings,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.startNetworkSettings(BaseActivity.this);
                        }
                    });
            builder.setMessage(messageNetworkError);
        } else {
            // Se vi è un problema di server
            builder.setNeutralButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.setMessage(messageServerError);
        }

        builder.create();
        builder.show();
    }

    /**
     * Hooks called by BordereauReceiver, one per handled broadcast action; each subclass decides
     * how to refresh its own screen.
     */
    protected abstract void onMessagesReceived();
    protected abstract void onSpeReceived();
    protected abstract void onTassativeReceived();
    protected abstract void onFotoScanReceived();
    protected abstract void onImageReceived();

    /**
     * Replaces any tracked dialog with a non-cancelable notice; pressing OK finishes the activity,
     * so the user leaves this screen.
     */
    protected void showMessagesDialog() {
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);

        builder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BaseActivity.this.finish();
                    }
                });
        builder.setMessage(R.string.bordereau_notification_message);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Like showMessagesDialog, but shows the given text, and pressing OK also finishes the
     * activity.
     */
    protected void showMessagesDialogDbConnect(String errorConnect) {
        if (dialog != null ) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    BaseActivity.this.finish();
                    }
                });
        builder.setMessage(errorConnect);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Non-cancelable notice with the given text; pressing OK only dismisses it, so the activity
     * stays open.
     */
    protected void showMessagesDialogPopup(String message) {
        if (dialog != null ) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setMessage(message);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Inner class, so it can call the activity's abstract hooks directly.
     */
    private class BordereauReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DLog.v(TAG, "onReceive action " + action);

            // Each action is tested on its own against a fixed string, so one broadcast triggers
            // at most the one matching hook.
            if ("ActionMessagesAvailable".equals(action)) {
                onMessagesReceived();
            }

            if ("ActionSpeAvailable".equals(action)) {
                onSpeReceived();
            }

            if ("ActionSpeTaxAvailable".equals(action)) {
                onTassativeReceived();
            }

            if ("ActionFotoScanAvailable".equals(action)) {
                onFotoScanReceived();
            }

            if ("ActionImageAvailable".equals(action)) {
                onImageReceived();
            }
        }

    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Storing a dialog here lets the popup helpers dismiss it when they show their next one.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
