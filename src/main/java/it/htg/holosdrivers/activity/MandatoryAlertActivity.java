/*
 * Shows a mandatory-delivery-time alert for one shipment and records the driver's answer as an
 * OrarioTax entry. The shipment comes in through the intent. onCreate arms a timer that closes the
 * screen after TIME_OUT, and init decides whether to ask on-time yes/no or go straight to the
 * delay spinner. onClick fills the shared fields nuovo_orario, pulsante_premuto, telefonata and
 * abilitato before calling write_db, which stores one or more records and sends them when the
 * device is online. After a delay is confirmed and an office phone exists, a popup leads through
 * callOffice and chiamata to a second write_db and startCall.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.OrarioTax;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MandatoryAlertActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = MandatoryAlertActivity.class.getSimpleName();

	/**
	 * Auto-close interval in milliseconds. It is used both when the timer is first armed in
	 * onCreate and each time onResume re-arms it.
	 */
	private static int TIME_OUT = 120000; // 2 minuti
    public static final String SPE = "Spe";
    public static final String RESULT_ORARIOSRV = "orariosrv";
    public static final String RESULT_SPEEXIST = "speExist";

    private TextView labelOnTime;
    private Button btnNo;
    private Button btnSi;
    private Button btnConfirmDelay;
    private LinearLayout buttonYesNo;
    private Spe spe;
    private String orariosrv;
    private Resources res;
    private Handler handler;
    /**
     * These values are set by the click handlers and read later by write_db, so every path must
     * assign them before write_db runs. delayMinutesValue is kept so callOffice can reuse the
     * chosen delay in its label.
     */
    private String tel_ufficio,nuovo_orario,pulsante_premuto,telefonata,abilitato, delayMinutesValue;
    /**
     * Finishes the screen when no choice has been made in time. It is posted on the main-looper
     * handler and removed in onDestroy.
     */
    private Runnable closeActivityRunnable;
    private AlertDialog.Builder builder;
    private AlertDialog dialogCallOffice;
    private AlertDialog dialogCall = null;
    private Spinner spinnerMinutesDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_mandatory);
        handler=new Handler();

        res=getResources();
        Intent intent = getIntent();
        // The Spe extra is required: tel_ufficio is read from it on the next lines, so a missing
        // extra fails here.
        spe = intent.getParcelableExtra(SPE);
        orariosrv = intent.getStringExtra(RESULT_ORARIOSRV);
        tel_ufficio=spe.getTel_ufficio_ritardo();

        handler = new Handler(Looper.getMainLooper());
        closeActivityRunnable = new Runnable() {
            @Override
            public void run() {
                // The isFinishing check skips a second finish when the user already closed the
                // screen just as the timeout fired.
                if (!(isFinishing())) {
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity TASSATIVA POSTDELAYED: " + "si chiude l'alert per la spedizione " + spe.getSpeditionNumber() + " , nessuna scelta effettuata");
                    }
                    finish();
                }
            }
        };

        // This is the first arming. onResume removes and re-posts the same runnable, so the
        // two-minute window restarts on every resume.
        handler.postDelayed(closeActivityRunnable, TIME_OUT);

        init();

    }

	private void init()
	{
        ((TextView) findViewById(R.id.txtSpedizione)).setText(spe.getSpeditionNumber());

        TextView txtDestinatario = (TextView) findViewById(R.id.txtDestinatario);
        TextView txtDestinazione = (TextView) findViewById(R.id.txtDestinazione);
        // Shipments of the RT type show sender reference and sender address fields; every other
        // type shows the recipient's name and address.
        if (spe.getSpeditionType().equals(res.getString(R.string.str_type_RT)) ) {
            txtDestinatario.setText(spe.getSenderReference());
            txtDestinazione.setText(String.format(res.getString(R.string.destination_mandatory),
                    spe.getAddress(), spe.getZipCode(),
                    spe.getPlace(), spe.getDistrict()));
        }
        else {
            txtDestinatario.setText(spe.getDestinatario_ragione_sociale());
            txtDestinazione.setText(String.format(res.getString(R.string.destination_mandatory),
                    spe.getDestinatario_indirizzo(), spe.getDestinatario_cap(),
                    spe.getDestinatario_localita(), spe.getDestinatario_provincia()));
        }

        ((TextView) findViewById(R.id.txtScadenza)).setText(String.format(res.getString(R.string.time_off_mandatory),
                spe.getTassativa_alle_originale()));

		btnNo = (Button) findViewById(R.id.BtnAlertNo);
        btnSi = (Button) findViewById(R.id.BtnAlertSi);

        btnSi.setEnabled(true);
        btnNo.setEnabled(true);

        btnNo.setTextColor(res.getColor(R.color.activity_bg));
        btnConfirmDelay = (Button) findViewById(R.id.BtnAlertConfirm);
        btnConfirmDelay.setEnabled(true);

        spinnerMinutesDelay = (Spinner) findViewById(R.id.spinnerMinutesDelay);

		btnNo.setOnClickListener(this);
		btnSi.setOnClickListener(this);
        btnConfirmDelay.setOnClickListener(this);

        labelOnTime = (TextView) findViewById(R.id.txtLabelOnTime);
        buttonYesNo = (LinearLayout) findViewById(R.id.buttonYesNo);

        // A lookup result of 0L shows the yes/no question. Any other value hides it and shows the
        // delay spinner with the confirm button directly.
        if (OrarioTaxManager.getInstance(getApplication()).findOrarioTaxSpeID(spe.getSpeditionId())==0L) {
            labelOnTime.setText(R.string.onTime);
            buttonYesNo.setVisibility(View.VISIBLE);
            btnConfirmDelay.setVisibility(View.GONE);
        }
        else
        {
            labelOnTime.setText(R.string.onTimeDelayNO);
            spinnerMinutesDelay.setFocusable(true);
            spinnerMinutesDelay.setFocusableInTouchMode(true);
            spinnerMinutesDelay.setVisibility(View.VISIBLE);
            btnConfirmDelay.setVisibility(View.VISIBLE);
            buttonYesNo.setVisibility(View.GONE);
        }

        //controllo data l'orario è maggiore dell'orario della consegna tassativa
        if (Utils.getCurrentTime().compareTo(spe.getTassativa_alle_originale())>=0 )
        {
            // This check runs after the branch above and overrides it. Once the current time has
            // reached the original deadline, only the delay path is offered, even when the lookup
            // returned 0L.
            labelOnTime.setText(R.string.onTimeDelay);
            buttonYesNo.setVisibility(View.GONE);
            btnConfirmDelay.setVisibility(View.VISIBLE);
            spinnerMinutesDelay.setFocusable(true);
            spinnerMinutesDelay.setFocusableInTouchMode(true);
            spinnerMinutesDelay.setVisibility(View.VISIBLE);
        }

	}


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BtnAlertConfirm:
                // The first space-separated token of the selected spinner item is taken as the
                // minutes. An item starting with "30 " becomes "00:30" for modTime.
                // SimpleDateFormat is lenient by default, so "00:90" would parse as 01:30.
                delayMinutesValue = String.valueOf(spinnerMinutesDelay.getSelectedItem());
                String valore=delayMinutesValue.split(" ")[0];
                abilitato="true";
                telefonata="";
                nuovo_orario=modTime("00:"+valore);
                pulsante_premuto=res.getString(R.string.str_taxRitardo)+delayMinutesValue;
                // The button is disabled before the write, so a second tap cannot add a second
                // record for the same confirmation.
                btnConfirmDelay.setEnabled(false);
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity TASSATIVA: " + "spedizione " + spe.getSpeditionNumber() + ": l'operatore ha premuto CONFERMA con " + pulsante_premuto+ " tel ufficio="+tel_ufficio);
                }

                write_db();

                // With an office number, the activity stays open behind the call popup; without
                // one, the flow ends here. The record has already been written either way.
                if (!(tel_ufficio.isEmpty())) popup_call_office();
                else
                    finish();
                break;
            case R.id.BtnAlertNo:
                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity TASSATIVA: " + "spedizione " + spe.getSpeditionNumber() + ": l'operatore ha premuto NO");
                }
                // Choosing No writes nothing. It only switches the screen to the delay spinner and
                // the confirm button.
                labelOnTime.setText(R.string.onTimeDelayNO);
                spinnerMinutesDelay=(Spinner) findViewById(R.id.spinnerMinutesDelay);
                spinnerMinutesDelay.setVisibility(View.VISIBLE);
                btnConfirmDelay.setVisibility(View.VISIBLE);
                buttonYesNo.setVisibility(View.GONE);
                break;
            case R.id.BtnAlertSi:
                abilitato="true";
                telefonata="";
                // On time means the stored new time is the unchanged original deadline.
                nuovo_orario=spe.getTassativa_alle_originale();
                pulsante_premuto=res.getString(R.string.str_taxInOrario);
                btnSi.setEnabled(false);
                btnNo.setEnabled(false);

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity TASSATIVA: " + "spedizione " + spe.getSpeditionNumber() + ": l'operatore ha premuto SI (IN ORARIO)");
                }
                write_db();

                finish();

                break;
         default:
            break;
        }
    }

    /**
     * Times are parsed as "HH:mm" in UTC and the two values are summed as millis, so the result
     * wraps like a clock: "12:50" plus "00:30" gives "13:20". On a parse error the result is the
     * empty string.
     */
    private String modTime(String delay) {

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date time_ora,tempo_ritardo;
        String sComb="";
        try {
            // The base time is chosen like this. With a 0L lookup, the base is the deadline if it
            // has not passed yet, otherwise the current time. With an existing record, the base is
            // always the current time. Example: deadline 12:00, now 11:40, no record, delay 00:30
            // gives 12:30. With a record and now 12:10, the same delay gives 12:40.
            time_ora = formatter.parse(OrarioTaxManager.getInstance(getApplication()).findOrarioTaxSpeID(spe.getSpeditionId())==0L ? (Utils.getCurrentTime().compareTo(spe.getTassativa_alle_originale())>=0 ? Utils.getCurrentTime() : spe.getTassativa_alle_originale()) : Utils.getCurrentTime()); // 12:00 o orario attuale
            tempo_ritardo = formatter.parse(delay); //0:30 (trenta minuti)

            if (time_ora != null && tempo_ritardo!=null) {
                // Both values are parsed in UTC as offsets from the epoch day, so their millis add
                // directly. Formatting keeps only hours and minutes, so 23:50 plus 00:30 wraps to
                // 00:20.
                long tot= time_ora.getTime() + tempo_ritardo.getTime();
                Date comb = new Date(tot);
                DLog.d(TAG, "modTime ORARIO: " + formatter.format(comb));
                sComb = formatter.format(comb);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sComb;
    }

    /**
     * The popup cannot be cancelled by touching outside it. Its key listener returns true for
     * every key, so all keys are consumed, and Back finishes the whole activity rather than just
     * closing the dialog.
     */
    private void popup_call_office() {
        builder = new AlertDialog.Builder(this);
        final View layout = LayoutInflater.from(this).inflate(R.layout.activity_alert_mandatory_call_office, null);
        builder.setView(layout);
        builder.setTitle(R.string.dialogcall);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                    finish();
                }
                return true;
            }
        });
        dialogCallOffice = builder.create();
        dialogCallOffice.show();
        Button btnCallF=(Button)layout.findViewById(R.id.BtnCallOffice);
        // The call button is shown explicitly on the inflated layout, and that layout is the one
        // attached to the dialog.
        btnCallF.setVisibility(View.VISIBLE);
    }

    /**
     * This method keeps the nuovo_orario computed at confirm time and only adds the phone details
     * to the label. Nothing is written here; the write happens in chiamata once the call is
     * confirmed. Confirm has already written one record, so this path adds another record that
     * carries the telephone text.
     */
    public void callOffice(View v)
    {
        abilitato="true";
        telefonata=res.getString(R.string.str_taxUfficio)+": "+spe.getTel_ufficio_ritardo();
        pulsante_premuto=res.getString(R.string.str_taxRitardo)+delayMinutesValue+": "+res.getString(R.string.str_taxChiamataUfficio);

        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity TASSATIVA: " + "spedizione " + spe.getSpeditionNumber() +":"+pulsante_premuto+":"+ spe.getTel_ufficio_ritardo());
        }
        chiamata();
    }

    public void chiamata()
    {
        // A local builder is used, leaving the builder field of the office popup untouched. Cancel
        // only closes this dialog, so the office popup stays available.
        AlertDialog.Builder builder = new AlertDialog.Builder(MandatoryAlertActivity.this);

        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { // positive button pressed...
                // The record is written before the call is attempted. It is stored even if the
                // permission is then denied or the call fails.
                write_db();
                startCall();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.setMessage(res.getString(R.string.confirm_call));
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is mapped to cancel so it behaves like the Cancel button. Other keys
                    // return false so they are handled normally.
                    dialogCall.cancel();
                    return true;
                }
                else
                    return false;
            }
        });
        dialogCall = builder.create();
        dialogCall.show();
    }

    /**
     * When checkCallPermissions returns false, nothing happens here. The permissionsOK override
     * below calls startCall again, and permissionsKO shows an error instead.
     */
    private void startCall() {
        if(spe != null) {
            if (checkCallPermissions()) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel_ufficio));
                try {
                    startActivity(intent);
                }catch (SecurityException ex) {
                    DLog.e(TAG, "startCall  " + "SecurityException " + ex.getMessage());
                }
                finally {
                    // The finally block closes the screen whether the dial intent started or threw
                    // a SecurityException.
                    finish();
                }
            }
        }
    }

    /**
     * Records are built from the current field values, and the network-status flag is always
     * passed as "false". The list returned for this shipment decides the scope: with more than one
     * entry and the multibolla setting on, every related shipment that has a non-empty deadline
     * gets its own record. In every other case only this shipment gets one.
     */
    private void write_db()
    {
        DLog.i(TAG,"write_db speditionId "+ spe.getSpeditionId());
        //controllo presenza del segno multibolla
        ArrayList<Spe> spes=BordereauManager.getInstance(getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(),spe,"TAX");
        //se il segno è attivo, inserisco i record delle bolle appartenenti alla multibolla
        if (spes.size()>1 && SettingsManager.getInstance(getApplicationContext()).isChkmultibolla())
        {
            for(int i=0;i < spes.size();i++) {
                if (!(spes.get(i).getTassativa_alle_originale()).isEmpty()) {
                    // nuovo_orario is passed in two argument positions, which the log below
                    // reports as nuovo_orario and orariosrv.
                    OrarioTaxManager.getInstance(getApplication()).addOrarioTax(new OrarioTax(spes.get(i).getSpeditionId(), Utils.getDeviceId(getApplicationContext()), this.nuovo_orario, this.pulsante_premuto, this.telefonata, this.abilitato, this.nuovo_orario, Utils.getTodayDate(), "false"));
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity: " + "spedizione " + spes.get(i).getSpeditionId() + ", INSERIMENTO sul db:nuovo_orario=" + this.nuovo_orario + ", pulsante_premuto=" + this.pulsante_premuto + ","+"telefonata=" + this.telefonata + ", abilitato=" + this.abilitato + ","+ "orariosrv=" + this.nuovo_orario + ",rete=false, data=" + Utils.getTodayDate());
                    }
                }
            }

        }
        //altrimenti inserisco il record con il solo id della spedizione selezionata
        else {
            OrarioTaxManager orarioTaxManager = OrarioTaxManager.getInstance(getApplication());

            orarioTaxManager.addOrarioTax(new OrarioTax(this.spe.getSpeditionId(), Utils.getDeviceId(getApplicationContext()), this.nuovo_orario, this.pulsante_premuto, this.telefonata, this.abilitato, this.nuovo_orario, Utils.getTodayDate(), "false"));
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity: " + "spedizione " + spe.getSpeditionNumber() + ", INSERIMENTO sul db:nuovo_orario=" + this.nuovo_orario + ", pulsante_premuto=" + this.pulsante_premuto + ","+"telefonata=" + this.telefonata + ", abilitato=" + this.abilitato + ","+ "orariosrv=" + this.nuovo_orario + ",rete=false, data=" + Utils.getTodayDate());
            }
        }
        //effettuo la chiamata direttamente a sistema
        if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {

            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity: " + "spedizione " + spe.getSpeditionNumber() + ", chiamata diretta per inserimento TAX a sistema");
            }
            // The running flag is reset right before sendDati is invoked. When offline, the
            // records were already added above, so they remain in the database.
            NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);
            NetworkManager.getInstance(getApplicationContext()).sendDati();
        }
        //offline: i dati restano sul db
        else {
            //scrivo nel log
            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity: " + "spedizione " + spe.getSpeditionNumber() + ", il palmare risulta OFFLINE, i dati rimangono sul db ");
            }
        }
    }


    /**
     * Exit closes the office popup and the screen without calling. The record from the delay
     * confirmation is already stored at this point.
     */
    public void Exit(View v)
    {
        if (dialogCallOffice!=null && dialogCallOffice.isShowing()) dialogCallOffice.dismiss();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity TASSATIVA: " + "spedizione " + spe.getSpeditionNumber() + ": premuto pulsante ESCI, non effettua la chiamata all'ufficio");
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity TASSATIVA: " + "spedizione " + spe.getSpeditionNumber() + ": premuto pulsante INDIETRO");
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing every pending callback stops the timeout runnable from running on a destroyed
        // activity. Dismissing open dialogs detaches their windows before the activity goes away.
        super.onDestroy();
        // Rimuovi eventuali callback pendenti quando l'attività viene distrutta
        handler.removeCallbacksAndMessages(null);
        if (dialogCallOffice!=null && dialogCallOffice.isShowing()) dialogCallOffice.dismiss();
        if (dialogCall!=null && dialogCall.isShowing()) dialogCall.dismiss();
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity TASSATIVA metodo ONDESTROY: " + "spedizione " + spe.getSpeditionNumber() + ": " + " rimossi eventuali callback pendenti quando l'attività viene distrutta");
        }
    }

    @Override
    protected void onResume() {
        // Removing the callback before posting again leaves only one pending close, and the
        // countdown restarts from a full TIME_OUT.
        super.onResume();
        // Riprogramma la chiusura dell'attività dopo ogni intervallo di 2 minuti
        handler.removeCallbacks(closeActivityRunnable);
        handler.postDelayed(closeActivityRunnable, TIME_OUT);
        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - MandatoryAlertActivity TASSATIVA metodo ONRESUME: " + "spedizione " + spe.getSpeditionNumber() + ": " + " riprogrammata la chiusura dell'attività dopo ogni intervallo di 2 minuti");
        }
    }

    @Override
    protected void permissionsOK(int requestCode) {
        startCall();
    }

    @Override
    protected void permissionsKO(int requestCode) {
        // A denied permission only shows an error dialog. No call is placed, but the record
        // written in chiamata stays stored.
        showErrorDialog(R.string.error_call_permission, requestCode, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // settingsLog is a menu item set up by the base class. It must exist after
        // super.onCreateOptionsMenu, or this line fails.
        settingsLog.setVisible(true);

        return true;
    }

    /**
     * This screen ignores the base class's incoming-data notifications; these overrides are empty
     * on purpose.
     */
    @Override
    protected void onMessagesReceived() {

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

    @Override
    protected void onFotoScanReceived() {

    }
}
