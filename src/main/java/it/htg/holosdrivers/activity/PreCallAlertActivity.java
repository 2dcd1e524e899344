/*
 * Shows a pre-call alert for one shipment taken from the launching Intent, with its recipient or
 * sender, its address, its time slot and three buttons: call the customer, postpone the call, or
 * mark the call as done. Each button sets the shared fields abilitato, telefonata, nuovo_orario,
 * pulsante_premuto and n_volte_alert. write_db then copies those fields into OrarioPreCall records
 * and, when online, sends the stored data at once. Calling goes through a confirmation dialog,
 * then write_db, then startCall, which needs the call permission. The count of stored alerts for
 * the shipment decides which buttons stay visible and which message Back shows.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.OrarioPreCall;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PreCallAlertActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the Spe parcelable; the caller must supply it, because onCreate reads
	 * the customer phone from it straight away.
	 */
	public static final String SPE = "Spe";

	/**
	 * Intent extra key for a server time string, which onCreate stores in orariosrv.
	 */
	public static final String RESULT_ORARIOSRV = "orariosrv";

	private static final String TAG = PreCallAlertActivity.class.getSimpleName();


	private Spe spe;

	private Resources res;

	/**
	 * Alert count written into the record: the stored count plus one for the current press.
	 */
	private int n_volte_alert = 0;
	/**
	 * onClick fills these before write_db copies them into the record; nVolteAlert holds the
	 * stored alert count as text, "0" when there is none.
	 */
	private String  orariosrv,tel_cliente,abilitato, nuovo_orario, pulsante_premuto, telefonata, nVolteAlert;

	/**
	 * Kept in a field so that the dialog's key listener can cancel it; it is assigned only in
	 * chiamata.
	 */
	private AlertDialog dialogCall = null;

	private Button btnPreCallChiamataCliente;
	private Button btnPreCallRimandaChiamata;
	private Button btnPreCallTelefonataEffettuata;

	@Override
	protected void onImageReceived() {

	}

	@Override
	protected void onSpeReceived() {

	}

	@Override
	protected void onTassativeReceived() {

	}

	@Override
	protected void onMessagesReceived() {

	}

	@Override
	protected void onFotoScanReceived() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_pre_call);

		res = getResources();

		spe = getIntent().getParcelableExtra(SPE);
		orariosrv = getIntent().getStringExtra(RESULT_ORARIOSRV);

		tel_cliente = spe.getTel_destinatario_ritardo();


		init();
	}
	
	/**
	 * For shipments of the RT type, the sender reference and the shipment's own address are shown;
	 * any other type shows the recipient name and address.
	 */
	private void init() {

		((TextView) findViewById(R.id.txtSpedizione)).setText(spe.getSpeditionNumber());

		TextView txtDestinatario = (TextView) findViewById(R.id.txtDestinatario);
		TextView txtDestinazione = (TextView) findViewById(R.id.txtDestinazione);

		if (spe.getSpeditionType().equals(res.getString(R.string.str_type_RT))) {

			txtDestinatario.setText(spe.getSenderReference());
			txtDestinazione.setText(String.format(res.getString(R.string.destination_mandatory),spe.getAddress(), spe.getZipCode(), spe.getPlace(), spe.getDistrict()));

		} else {

			txtDestinatario.setText(spe.getDestinatario_ragione_sociale());
			txtDestinazione.setText(String.format(res.getString(R.string.destination_mandatory),spe.getDestinatario_indirizzo(), spe.getDestinatario_cap(), spe.getDestinatario_localita(), spe.getDestinatario_provincia()));
		}

		((TextView) findViewById(R.id.txtFasciaOraria)).setText(String.format(res.getString(R.string.value_time_slot_pre_call), spe.getSpe_dalle_pre_call(), spe.getSpe_alle_pre_call()));


		btnPreCallChiamataCliente =  (Button) findViewById(R.id.BtnPreCallChiamataCliente);
		btnPreCallChiamataCliente.setEnabled(true);

		btnPreCallRimandaChiamata =  (Button) findViewById(R.id.BtnPreCallRimandaChiamata);
		btnPreCallRimandaChiamata.setEnabled(true);

		btnPreCallTelefonataEffettuata = (Button) findViewById(R.id.BtnPreCallTelefonataEffettuata);
		btnPreCallTelefonataEffettuata.setEnabled(true);

		// Number of pre-call alerts stored for this shipment; from 2 upward only the call button
		// stays, so for example a count of 2 hides both postpone and done.
		int responce = OrarioPreCallManager.getInstance(getApplicationContext()).countPreCallNVolteAlert(spe.getSpeditionId());

		if (responce > 0) {

			// The count is kept as text, and onClick parses it again to add one.
			nVolteAlert = String.valueOf(responce);
			int responce_int = Integer.parseInt(nVolteAlert);

			if (responce_int >= 2) {

				btnPreCallRimandaChiamata.setVisibility(View.GONE);
				btnPreCallTelefonataEffettuata.setVisibility(View.GONE);

			}

		} else {

			nVolteAlert = "0";

		}



		btnPreCallChiamataCliente.setOnClickListener(this);
		btnPreCallRimandaChiamata.setOnClickListener(this);
		btnPreCallTelefonataEffettuata.setOnClickListener(this);

	}


	@Override
	public void onClick(View v) {
        
        // Postpone and done write the record and close at once, while the call branch waits for
        // the confirmation dialog.
        switch (v.getId()) {
            case R.id.BtnPreCallChiamataCliente:
                // Cancelling the confirmation stores nothing, because write_db runs only from the
                // dialog's OK button.
                abilitato = "false";
                telefonata = res.getString(R.string.str_preCallCustomer) + ": " + tel_cliente;
                nuovo_orario = "";
                pulsante_premuto = res.getString(R.string.str_preCallChiamataCustomer);
                n_volte_alert = Integer.parseInt(nVolteAlert) + 1;

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    String message = Utils.getCurrentTimestamp() + " - PreCallAlertActivity: PRE-CALL THG: spedizione "
                            + spe.getSpeditionNumber() + ": l'operatore ha premuto " + pulsante_premuto
                            + ", n volte alert= " + n_volte_alert + " tel cliente =" + tel_cliente;
                    Utils.appendLog(getApplicationContext(), message);
                }

                chiamata();
                break;

            case R.id.BtnPreCallRimandaChiamata:
                // Disabled before the write so that a second tap cannot store a second record
                // before finish takes effect.
                btnPreCallRimandaChiamata.setEnabled(false);
                abilitato = "true";
                telefonata = "";
                // abilitato is "true" only in this branch; the new time is now plus 30 minutes as
                // "HH:mm", so 12:40 gives 13:10.
                nuovo_orario = modTime("00:30");
                pulsante_premuto = res.getString(R.string.str_preCallRimandataTelefonata);

		        // The count is read again here, and the stored value from findPreCallNVolteAlert
		        // replaces the one loaded in init; the local nVolteAlert shadows the field, so a
		        // stored "1" gives 2.
		        int responce = OrarioPreCallManager.getInstance(getApplicationContext()).countPreCallNVolteAlert(spe.getSpeditionId());

		        if (responce > 0) {

			        String nVolteAlert = OrarioPreCallManager.getInstance(getApplicationContext()).findPreCallNVolteAlert(spe.getSpeditionId());

			        n_volte_alert = Integer.parseInt(nVolteAlert) + 1;
                } else {
                    // With no stored records, the field's "0" from init gives 1.
                    n_volte_alert = Integer.parseInt(nVolteAlert) + 1;
                }

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    String message = Utils.getCurrentTimestamp() + " - PreCallAlertActivity: PRE-CALL THG: spedizione "
                            + spe.getSpeditionNumber() + ": l'operatore ha premuto " + pulsante_premuto
                            + ", n volte che ha rimandato= " + n_volte_alert + ", suona dalle ore= " + nuovo_orario;
                    Utils.appendLog(getApplicationContext(), message);
                }
                // The record is stored, and possibly sent, before finish closes the screen.
                write_db();
                this.finish();
                break;

            case R.id.BtnPreCallTelefonataEffettuata:
                // Marking the call as done stores no new time and no phone text, and the count
                // grows by one as in the other branches.
                btnPreCallTelefonataEffettuata.setEnabled(false);
                abilitato = "false";
                telefonata = "";
                nuovo_orario = "";
                pulsante_premuto = res.getString(R.string.str_preCallTelefonataEffettuata);
                n_volte_alert = Integer.parseInt(nVolteAlert) + 1;

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    String message = Utils.getCurrentTimestamp() + " - PreCallAlertActivity: PRE-CALL THG: spedizione "
                            + spe.getSpeditionNumber() + ": l'operatore ha premuto " + pulsante_premuto
                            + ", n volte alert= " + n_volte_alert;
                    Utils.appendLog(getApplicationContext(), message);
                }
                write_db();
                this.finish();
                break;

            default:
                break;
        }
    }

	
	/**
	 * Both strings are parsed as "HH:mm" in UTC and their millisecond values are added, so the
	 * result wraps like a clock: "12:40" plus "00:30" gives "13:10". It returns "" when either string
	 * fails to parse.
	 */
	private String modTime(String add) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// Parsing and formatting both in UTC makes each parsed value plain milliseconds since
		// midnight; with a local zone, the offset would be subtracted twice and added back once.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Date myTime = null;
		Date added_min = null;
		String myTime2 = "";
		try {
			
			// Utils.getCurrentTime must give text that parses as "HH:mm", otherwise the
			// ParseException path returns "".
			myTime = sdf.parse(Utils.getCurrentTime());
			added_min = sdf.parse(add);
			
			if (myTime != null && added_min != null){
			
			// Values past 24 hours wrap when formatted, so 23:50 plus 00:30 gives "00:20".
			long sum = myTime.getTime() + added_min.getTime();
			Date dateAux = new Date(sum);
			
			DLog.d(TAG, "modTime ORARIO: " + sdf.format(dateAux));
				
			myTime2 = sdf.format(dateAux);
			
			}
			
		} catch (ParseException e) {

			e.printStackTrace();
			
		}
	
		return myTime2;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

        // Makes the base class's settingsLog menu item visible on this screen.
        settingsLog.setVisible(true);

		return true;
	}




	/**
	 * setCancelable(false) stops a touch outside from closing the dialog. OK disables the call
	 * button, writes the record and starts the call, while Cancel only closes the dialog.
	 */
	public void chiamata() {


		AlertDialog.Builder dialogCallBuilder = new AlertDialog.Builder(this);
		dialogCallBuilder.setTitle(R.string.attention);
		dialogCallBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogCallBuilder.setCancelable(false);

		dialogCallBuilder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				btnPreCallChiamataCliente.setEnabled(false);
				write_db();
				startCall();

			}

		});

		dialogCallBuilder.setNegativeButton(R.string.cancel, null);
		dialogCallBuilder.setMessage(getString(R.string.confirm_pre_call));

		// The Back key is handled here, since the dialog is not cancelable: the listener cancels
		// it and consumes the key.
		dialogCallBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,KeyEvent event) {
				
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						dialogCall.cancel();
						return true;

				default:
					return false;
				}
			}
		});

		// Assigned before show so that the key listener can find the dialog.
		dialogCall = dialogCallBuilder.create();
		dialogCall.show();

	}

    /**
     * Returns without calling when spe is null. When checkCallPermissions is false nothing happens
     * here, and permissionsOK calls this method again.
     */
    private void startCall() {
        if (spe == null)
            return;
        else if (checkCallPermissions()) {
            final String uri = "tel:" + tel_cliente;
            // ACTION_CALL places the call directly, which is why it needs the call permission.
            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
            try {
                startActivity(intent);
            }catch (SecurityException e) {
                DLog.e(TAG, "startCall " + " SecurityException " + e.getMessage());
            }finally {
                // The screen closes in every case, whether the call started or the
                // SecurityException was logged.
                finish();
            }
        }
    }

	/**
	 * setSpeListCommitment2 is given the current shipment list, this spe and "PRECALL". With the
	 * multi-bolla setting on and more than one shipment returned, every returned shipment with a
	 * pre-call start time gets a record holding the same values; otherwise only this spe does.
	 * nuovo_orario fills both the time field and the field logged as orariosrv.
	 */
	private void write_db() {

		DLog.i(TAG, "write_db speditionId " + spe.getSpeditionId());
		ArrayList<Spe> speditionList = BordereauManager.getInstance(getApplicationContext()).setSpeListCommitment2(BordereauManager.getInstance(getApplicationContext()).getSpeList(), spe, "PRECALL");

		if (speditionList.size() > 1 && SettingsManager.getInstance(getApplicationContext()).isChkmultibolla()) {
		
			for (int i = 0; i < speditionList.size(); i++ ) {

				// Shipments whose pre-call start time is empty are skipped; this value must not be
				// null.
				if (!speditionList.get(i).getSpe_dalle_pre_call().isEmpty()) {
					
					OrarioPreCall orarioPreCall = new OrarioPreCall(speditionList.get(i).getSpeditionId(),
							Utils.getDeviceId(getApplicationContext()),
							nuovo_orario,
							pulsante_premuto,
							telefonata,
							abilitato,
							nuovo_orario,
							Utils.getTodayDate(),
							String.valueOf(n_volte_alert),
							"false");
					
					OrarioPreCallManager.getInstance(getApplication()).addOrarioPreCall(orarioPreCall);

					if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

					    String message = Utils.getCurrentTimestamp() + " - PreCallAlertActivity PRE-CALL: spedizione "
                                + speditionList.get(i).getSpeditionNumber() + ", INSERIMENTO sul db:nuovo_orario=" + nuovo_orario
                                + ", pulsante_premuto=" + pulsante_premuto +",telefonata="+ telefonata + ", abilitato=" + abilitato
                                +",orariosrv=" + nuovo_orario + ", rete=false, data=" + Utils.getTodayDate()
                                + ",nvoltealert= " + n_volte_alert;
                        Utils.appendLog(getApplicationContext(), message);

					}
				}

			}
		} else {

			OrarioPreCall orarioPreCall = new OrarioPreCall(spe.getSpeditionId(),
					Utils.getDeviceId(getApplicationContext()),
					nuovo_orario,
					pulsante_premuto,
					telefonata,
					abilitato,
					nuovo_orario,
					Utils.getTodayDate(),
					String.valueOf(n_volte_alert),
					"false");
			
			OrarioPreCallManager.getInstance(getApplication()).addOrarioPreCall(orarioPreCall);

			if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

                String message = Utils.getCurrentTimestamp() + " - PreCallAlertActivity PRE-CALL: spedizione "
                        + spe.getSpeditionNumber() + ", INSERIMENTO sul db:nuovo_orario=" + nuovo_orario
                        + ", pulsante_premuto=" + pulsante_premuto +",telefonata="+ telefonata + ", abilitato=" + abilitato
                        +",orariosrv=" + nuovo_orario + ", rete=false, data=" + Utils.getTodayDate()
                        + ",nvoltealert= " + n_volte_alert;
                Utils.appendLog(getApplicationContext(), message);
			}
		}

		// When online, the sending flag is cleared and sendDati is called so that the new records
		// go out now; offline they stay in the database.
		if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {

			if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

                Utils.appendLog(getApplicationContext(),
                        Utils.getCurrentTimestamp() + " - PreCallAlertActivity PRE-CALL: spedizione "
                                + spe.getSpeditionNumber() + ", chiamata diretta per inserimento PRE-CALL a sistema");

			}

			NetworkManager.getInstance(getApplicationContext()).setSendDatiRunning(false);
			NetworkManager.getInstance(getApplicationContext()).sendDati();

		} else if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

            Utils.appendLog(getApplicationContext(),
                    Utils.getCurrentTimestamp() + " - PreCallAlertActivity PRE-CALL: spedizione "
                            + spe.getSpeditionNumber() + ", il palmare risulta OFFLINE, i dati rimangono sul db ");

		}


	}

	/**
	 * super is not called, so Back does not close the screen here; it only shows
	 * exit_pre_call_client when 2 or more alerts are stored, and exit_pre_call otherwise.
	 */
	@Override
	public void onBackPressed() {

		int responce = OrarioPreCallManager.getInstance(getApplicationContext()).countPreCallNVolteAlert(spe.getSpeditionId());

		if (responce > 0) {

			if (SettingsManager.getInstance(getApplicationContext()).isChklog()) Utils.appendLog(getApplicationContext(),Utils.getCurrentTimestamp() + " - PRE-CALL THG: spedizione "+spe.getSpeditionNumber()+": premuto pulsante INDIETRO, nvoltealert= " + responce);

			if (responce >= 2) {

				showMessagesDialogPopup(getString(R.string.exit_pre_call_client));

			} else {

				showMessagesDialogPopup(getString(R.string.exit_pre_call));

			}

		} else {

			showMessagesDialogPopup(getString(R.string.exit_pre_call));

		}
	}

	@Override
	protected void permissionsOK(int request) {
	    // Resumes the call once the permission request succeeds.
	    startCall();
	}

	@Override
	protected void permissionsKO(int request) {
        // Shows the permission error together with the request code that failed.
        showErrorDialog(R.string.error_call_permission, request, false);
	}
}
