/*
 * Lets the driver fill in accessories for several selected shipments at once, check the answers
 * and close those shipments together. onCreate reads the shipments and context from the Intent,
 * picks an accessory catalogue by shipment type, and prepares it with prepareCatalogue; the lists
 * it fills go to RecyclerViewAccessoriesAdapter. The confirm button reads the confirmed
 * accessories held by the BordereauManager singleton and checks them against the obligatory lists.
 * It may then show a minute-limit warning before calling closeSpeMultibolla. That method clears
 * the manager's always-obligatory lists, saves and updates each shipment through doSpeAccRequest
 * and then doConfirmRequest, and opens BordereauMultibollaActivity for a result.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.RecyclerViewAccessoriesAdapter;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.manager.AccessoriesManager;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.CheckAlertManagerAccessories;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.SetWorkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.manager.SpeSummaryManagerAccessories;
import it.htg.holosdrivers.model.Acc;
import it.htg.holosdrivers.model.AccConfirm;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.SpeConfirmAcc;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AccessoriesNoActivity extends BaseActivity {

	/**
	 * Set in onCreate and read later by the confirm handler, the warning path and
	 * closeSpeMultibolla to compare against string resources.
	 */
	Resources res;
	public static final String SPE = "Spe";
	public static final String RISPOSTA_ACC = "RispostaAcc";
	public static final String LIST_SPE_COMMITMENT_TOT = "ListSpeCommitmentTot";
	public static final String NUM_EPAL = "NumEpal";
	public static final String LIST_SPE_COMMITMENT_CONFIRM_ACC = "ListSpeCommitmentConfirmAcc";
	public static final String LIST_SPE_COMMITMENT_UPDATE = "ListSpeCommitmentUpdate";
	public static final String RESULT_DELIVER = "resultDeliver";
	/**
	 * Not read on this screen; it is only passed on unchanged to BordereauMultibollaActivity.
	 */
	private ArrayList<Spe> listSpeCommitmentUpdate;
	private ArrayList<Note> _notes;
	private Spe spe; 

	private RecyclerView _accListRecyclerAccNo;
	private RecyclerViewAccessoriesAdapter adapterViewAccNo = null;
	/**
	 * Shipments being closed together. Element 0 stands for the whole group in the minute-limit
	 * check and the check-alert record.
	 */
	private ArrayList<SpeConfirmAcc> listSpeAccSelected;
	private ArrayList<Spe> listSpeCommitmentTot;
	/**
	 * Replaced with BordereauManager's confirmed list on each confirm press. doSpeAccRequest and
	 * doConfirmRequest read it, so they must run after that assignment.
	 */
	private ArrayList<AccConfirm> ListAccConfirm = new ArrayList<AccConfirm>();
	private ArrayList<AccConfirm> ListAccConfirmObbligatorySI = new ArrayList<AccConfirm>();
	private Set<Acc> ListAccObbligatorySI;
	private ArrayList<Acc> ListAccConfirmAlwaysObbligatory = new ArrayList<>();
	private ArrayList<Acc> ListAccAlwaysObbligatory = new ArrayList<>();
	private ArrayList<Acc> ListAccHomologyAlwaysObbligatory = new ArrayList<>();
	private ArrayList<Acc> ListAccConfirmHomologyAlwaysObbligatory = new ArrayList<>();
	private String risposta_acc;
	private String withdrawalType;
	private String startTime;
	private String signature;
	private String resultCode;
	private String deliveryType;
	/**
	 * Scratch fields that doSpeAccRequest overwrites on every loop pass; they hold only the last
	 * accessory's values afterwards.
	 */
	private String _idAcc;
	private String _descrAcc;
	private String _valoreSINO;
	private String _qtaAcc;
	private String _descriptionAcc;
	private String _idSpeUnique;
	private String _idSpedizione;
	private String operatorCode;
	private String typeSpe;
	private int nEpalSelected;
	/**
	 * Defaults to true when the Intent lacks "ResultDeliver", and is sent back under the
	 * RESULT_DELIVER key.
	 */
	private boolean resulDeliver;
	/**
	 * Request code for BordereauMultibollaActivity, matched in onActivityResult.
	 */
	private final static int BORDEREAU_ACTIVITY_MULTIBOLLA_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_accessories);

		// Filled by prepareCatalogue and then handed to the adapter. accListObbligatorySI is also
		// captured by the confirm handler to get the expected number of obligatory answers.
		ArrayList<String> _accListCodeOmologia = new ArrayList<>();
		Set<Acc> accListObbligatorySI = new HashSet<>();
		ArrayList<Acc> accListHomologyOmologia = new ArrayList<>();
		ArrayList<Acc> accListObbligatoryOmologia = new ArrayList<>();

		Intent myIntent = getIntent();

		res = getResources();
		spe = myIntent.getParcelableExtra(SPE);
		listSpeCommitmentTot = myIntent.getParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT);
		listSpeAccSelected = myIntent.getParcelableArrayListExtra(LIST_SPE_COMMITMENT_CONFIRM_ACC);
		listSpeCommitmentUpdate = myIntent.getParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE);
		_notes = myIntent.getParcelableArrayListExtra(NoteDetailsFragment.NOTES);
		risposta_acc = myIntent.getStringExtra(RISPOSTA_ACC);
		withdrawalType = myIntent.getStringExtra("WithdrawalType");
		startTime = myIntent.getStringExtra("StartTime");
		nEpalSelected = myIntent.getIntExtra(NUM_EPAL, 0);
		typeSpe = myIntent.getStringExtra("TypeSpeAccSelected");
		resulDeliver = myIntent.getBooleanExtra("ResultDeliver", true);
		operatorCode = myIntent.getStringExtra("operatorCode");
		resultCode = myIntent.getStringExtra("ResultSign");
		deliveryType = myIntent.getStringExtra("DeliveryType");
		signature = myIntent.getStringExtra("Signature");

		ArrayList<Acc> ListAccoriesSL;

		View vc = findViewById(R.id.containerAcc);

		// The catalogue follows typeSpe. Deliveries use getAccList filtered by getAccessoriesSL.
		// Pickups use getAccRtList filtered by getAccessoriesRIT and get the reclamation
		// background. Any other type uses getAccList filtered by getAccessoriesIT.
		if (typeSpe.equalsIgnoreCase(res.getString(R.string.str_consegne))) {

			ArrayList<Acc> listAcc = BordereauManager.getInstance(getApplicationContext()).getAccList();

			ListAccoriesSL = (BordereauManager.getInstance(getApplicationContext()).getAccessoriesSL(listAcc));
			vc.setBackgroundColor(res.getColor(R.color.activity_bg));

		} else if (typeSpe.equalsIgnoreCase(res.getString(R.string.str_ritiri))) {

			ArrayList<Acc> listAccRT = BordereauManager.getInstance(getApplicationContext()).getAccRtList();

			ListAccoriesSL = (BordereauManager.getInstance(getApplicationContext()).getAccessoriesRIT(listAccRT));
			vc.setBackgroundColor(res.getColor(R.color.reclamation_bg));

		} else {

			ArrayList<Acc> listAcc = BordereauManager.getInstance(getApplicationContext()).getAccList();

			ListAccoriesSL = (BordereauManager.getInstance(getApplicationContext()).getAccessoriesIT(listAcc));
			vc.setBackgroundColor(res.getColor(R.color.activity_bg));

		}

		// prepareCatalogue changes ListAccoriesSL in place, blanking repeated group descriptions
		// and some radio notes, so it must run before the adapter receives the list.
		prepareCatalogue(res, ListAccoriesSL, _accListCodeOmologia, accListObbligatorySI, accListObbligatoryOmologia,
				accListHomologyOmologia);

		TextView m = (TextView) findViewById(R.id.txtTitleAccNoActivity);
		m.setVisibility(View.VISIBLE);
		String strIt = getString(R.string.spe_acc_no_activity) + "\n";

		// Each shipment adds "type-id", plus " con Ddt X, " when it has a Ddt. For example, SL-10
		// with Ddt 5 followed by IT-11 gives "SL-10 con Ddt 5, IT-11".
		for (int j = 0; j < listSpeAccSelected.size(); j++) {
			strIt = strIt + listSpeAccSelected.get(j).getSpe_type_originale() + "-"
					+ listSpeAccSelected.get(j).getSpeditionId();
			if (!listSpeAccSelected.get(j).getDdt1().equalsIgnoreCase("")) {

				strIt = strIt + " con Ddt " + listSpeAccSelected.get(j).getDdt1() + ", ";

			}
		}
		// Removes the trailing ", " left when the last shipment has a Ddt.
		m.setText(StringUtils.removeEnd(strIt, ", "));

		Button btnAccSign = (Button) findViewById(R.id.btnAccNoActivity);
		btnAccSign.setVisibility(View.VISIBLE);
		btnAccSign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String strSpe = "";

				// Builds "id1,id2," for the log; StringUtils.chop drops the final comma.
				for (int j = 0; j < listSpeAccSelected.size(); j++) {

					strSpe = strSpe + listSpeAccSelected.get(j).getSpeditionId() + ",";

				}

				if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

					Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
							+ " - AccessoriesNoActivity MULTIBOLLA: compilati gli accessori e premuto pulsante CONFERMA per le spedizioni: "
							+ StringUtils.chop(strSpe));

				}

				// A HashSet, so confirmed always-obligatory accessories that are equal collapse to
				// one entry before the count is compared with the required list.
				Set<Acc> listAlReadyAcc = new HashSet<>();

				/**
				 * ArrayList Accessori che verranno salvate nel DB
				 * 
				 */
				ListAccConfirm = (BordereauManager.getInstance(getApplicationContext())
						.getAccListConfirm());
				/**
				 * Controllo altrimenti messaggio di errore Accessori
				 * Obbligatori alla spedizione
				 * 
				 */
				ListAccConfirmObbligatorySI = (BordereauManager.getInstance(getApplicationContext())
						.getListAccConfirmObbligatorySI(ListAccConfirm));

				// Expected answers per shipment: the confirmed obligatory answers divided by the
				// number of shipments, using integer division. For example, 6 answers over 3
				// shipments gives 2, which must equal the catalogue's obligatory count. 5 answers
				// over 2 shipments truncates to 2.
				int nSize = ListAccConfirmObbligatorySI.size();

				if (listSpeAccSelected.size() > 1) {

					nSize = ListAccConfirmObbligatorySI.size() / listSpeAccSelected.size();

				}

				/**
				 * Controllo Accessori che devono essere sempre obbligatori
				 * 
				 */
				ListAccAlwaysObbligatory = (BordereauManager.getInstance(getApplicationContext())
						.getAccListAlwaysObbligatory());
				/**
				 * lista Accessori che devono essere sempre obbligatorio -
				 * Omologazione
				 * 
				 */
				ListAccHomologyAlwaysObbligatory = (BordereauManager.getInstance(getApplicationContext())
						.getAccListHomologyAlwaysObbligatory());

				/**
				 * lista Accessori che devono essere sempre obbligatorio -
				 * Confermati
				 * 
				 */
				ListAccConfirmHomologyAlwaysObbligatory = (BordereauManager.getInstance(getApplicationContext())
						.getAccListConfirmHomologyAlwaysObbligatory());

				ArrayList<Acc> _listConfirmAlwaysObbligatory = new ArrayList<>();

				// Only when the manager holds a non-empty always-obligatory list, the confirmed
				// standard and homology entries are gathered into listAlReadyAcc for the second
				// check.
				if ((ListAccAlwaysObbligatory != null) && (ListAccAlwaysObbligatory.size() > 0)) {

					ArrayList<Acc> accListConfirmAlwaysObbligatory = (BordereauManager.getInstance(getApplicationContext())
							.getAccListConfirmAlwaysObbligatory());

					if (accListConfirmAlwaysObbligatory != null) {
						_listConfirmAlwaysObbligatory.addAll(accListConfirmAlwaysObbligatory);
					}

					if (ListAccConfirmHomologyAlwaysObbligatory != null) {
						_listConfirmAlwaysObbligatory.addAll(ListAccConfirmHomologyAlwaysObbligatory);

					}

					listAlReadyAcc.addAll(_listConfirmAlwaysObbligatory);

				}
				// The checks run in order. First, a per-shipment answer count that differs from
				// the catalogue's obligatory count shows confirm_accessory. Next, a distinct
				// confirmed always-obligatory count that differs from the required count shows the
				// homology message. Only when both pass does closing continue.
				if (!(accListObbligatorySI.size() == nSize)) {

					if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

						Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
								+ " - AccessoriesNoActivity MULTIBOLLA: visualizzato messaggio di errore poichè non ha selezionato tutti i radio button SI/NO.");

					}

					showMessagesDialogPopup(res.getString(R.string.confirm_accessory));

				} else if ((ListAccAlwaysObbligatory != null) && (ListAccAlwaysObbligatory.size() > 0)
						&& !(listAlReadyAcc.size() == ListAccAlwaysObbligatory.size())) {

					if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

						Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
								+ " - AccessoriesNoActivity MULTIBOLLA: visualizzato messaggio di errore poichè non ha selezionato i valori obbligatori in rosso." + "-"
								+ Utils.getCurrentTimestamp());

					}

					showMessagesDialogPopup(res.getString(R.string.confirm_homology_obbligatori));

				} else {

					Date dDate = new Date();
					final org.joda.time.DateTime _CurrdateTime = new org.joda.time.DateTime(dDate.getTime());

					long _minutesTList = 0;
					final DateTimeFormatter formatterDateTime = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");

					// Looks up the start time stored for the first shipment under str_inizio. If
					// there is none, _minutesTList stays 0, so the limit check below is not
					// exceeded for any non-negative limit.
					String _milTimeGreen = SetWorkManager.getInstance(getApplicationContext()).findDataOra(listSpeAccSelected.get(0).getSpeditionId(),
							res.getString(R.string.str_inizio));
					if (_milTimeGreen != null) {

						// Minutes from the DateTime built by oraBetweenSpeOrario, using the stored
						// string and the "dd/MM/yyyy HH:mm" formatter, up to now. For example, a
						// start of 09:00 checked at 09:45 gives 45.
						_minutesTList = Minutes.minutesBetween(
								BordereauManager.getInstance(getApplicationContext()).oraBetweenSpeOrario(_milTimeGreen, _CurrdateTime, formatterDateTime), _CurrdateTime)
								.getMinutes();

					}

					// The limit is a string parsed with Long.parseLong, which throws
					// NumberFormatException if it is not numeric. With a limit of "30" and 45
					// minutes, the warning branch is taken; otherwise the shipments close at once.
					if (_minutesTList > Long.parseLong(listSpeAccSelected.get(0).getSpeditionMinuteLimitCheckAcc())) {

						ArrayList<Acc> listAccAlwaysSI;

						// Here the catalogue is chosen by the first shipment's original type
						// rather than typeSpe. SL or SR uses the SL filter, IT uses the IT filter,
						// and anything else uses the pickup list.
						if (listSpeAccSelected.get(0).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SL))
								|| listSpeAccSelected.get(0).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SR))) {

							ArrayList<Acc> listAcc = BordereauManager.getInstance(getApplicationContext()).getAccList();

							listAccAlwaysSI = (BordereauManager.getInstance(getApplicationContext()).getAccessoriesSL(listAcc));

						} else if (listSpeAccSelected.get(0).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_IT))) {

							ArrayList<Acc> listAcc = BordereauManager.getInstance(getApplicationContext()).getAccList();

							listAccAlwaysSI = (BordereauManager.getInstance(getApplicationContext()).getAccessoriesIT(listAcc));

						} else {

							ArrayList<Acc> listAccRT = BordereauManager.getInstance(getApplicationContext()).getAccRtList();

							listAccAlwaysSI = (BordereauManager.getInstance(getApplicationContext()).getAccessoriesRIT(listAccRT));
						}

						// Compares the ids of accessories flagged warning-SI in that catalogue
						// with the distinct ids among the confirmed accessories; one match is
						// enough to set isInAlwaysSI.
						ArrayList<String> listAccIdSI = BordereauManager.getInstance(getApplicationContext()).getIdAccessoriesWarningSI(listAccAlwaysSI);

						List<String> listAccSpe = BordereauManager.getInstance(getApplicationContext()).getSpeMultibollaAccesoriesSelected(ListAccConfirm);

						List<String> lstWithoutDuplicates = listAccSpe.stream().distinct().collect(Collectors.toList());

						boolean isInAlwaysSI = false;

						for (int i = 0; i < lstWithoutDuplicates.size(); i++) {

							if (listAccIdSI.contains(lstWithoutDuplicates.get(i))) {

								isInAlwaysSI = true;

								break;
							}

						}

						// The warning is skipped when a flagged accessory was entered or the
						// check-alert table already has records. A record is still saved for the
						// first shipment, then the group is closed.
						if (isInAlwaysSI || CheckAlertManagerAccessories.getInstance(getApplicationContext()).getRecordsCount() != 0) {

							/** Salvataggio record in tabella check_alert_acc - solo per registrare il fatto che è stato mostrato il messaggio di alert accessori
							 *  alla chiusura della spedizione.
							 */
							CheckAlertManagerAccessories.getInstance(getApplicationContext()).saveCheckAlertAccessories(listSpeAccSelected.get(0).getSpeUniqueId(),
									listSpeAccSelected.get(0).getSpeditionId(), listSpeAccSelected.get(0).getSpe_type_originale(), Utils.getTodayDate(), "false");

								if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

									Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
											+ " - AccessoriesNoActivity MULTIBOLLA: La spedizione è stata esitata con esito ESEGUITO: Almeno un accessorio impostato a sistema a SI è stato inserito dall'autista. " + _minutesTList + " > "
											+ listSpeAccSelected.get(0).getSpeditionMinuteLimitCheckAcc() + ". Inserito record in tabella check alert accessori e nessun messaggio di warning accessori");

								}


							closeSpeMultibolla();

						} else {

							if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

								Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()
										+ " - AccessoriesNoActivity MULTIBOLLA: La spedizione è stata esitata con esito ESEGUITO: " + _minutesTList + " > "
										+ listSpeAccSelected.get(0).getSpeditionMinuteLimitCheckAcc() + ". Mostrato messaggio di alert accessori per superamento limite di minuti e per accessorio non inserito" );

							}

							// The dialog text comes from the spe received in the Intent, not from
							// the selected shipments.
							showAlertWarningAccSpeMultibolla(spe.getSpe_warning_limit_acc());

						}
					} else {

						closeSpeMultibolla();

					}
				}
			}
		});

		_accListRecyclerAccNo = (RecyclerView) findViewById(R.id.recycler_view);
		_accListRecyclerAccNo.setLayoutManager(new LinearLayoutManager(this));

		adapterViewAccNo = new RecyclerViewAccessoriesAdapter(this, ListAccoriesSL, _accListCodeOmologia,
				accListObbligatorySI, accListObbligatoryOmologia, accListHomologyOmologia, listSpeAccSelected,
				risposta_acc);
		_accListRecyclerAccNo.setAdapter(adapterViewAccNo);
	}

	/**
	 * Visualizza alert con messaggio di warning se spedizione supera il limite di minuti dall'inizio
	 *
	 */

	private void showAlertWarningAccSpeMultibolla(String _messageWarning) {

		// The dialog cannot be cancelled, so the driver must choose. OK saves the check-alert
		// record and closes the shipments. Cancel has no listener and only dismisses the dialog,
		// leaving the driver on this screen.
		final AlertDialog.Builder confirmAlertDialog = new AlertDialog.Builder(this);
		confirmAlertDialog.setTitle(R.string.attention);
		confirmAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		confirmAlertDialog.setCancelable(false);
		confirmAlertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				/** Salvataggio record in tabella check_alert_acc - solo per registrare il fatto che è stato mostrato il messaggio di alert accessori
				 *  alla chiusura della spedizione.
				 */
				CheckAlertManagerAccessories.getInstance(getApplicationContext()).saveCheckAlertAccessories(listSpeAccSelected.get(0).getSpeUniqueId(),
						listSpeAccSelected.get(0).getSpeditionId(), listSpeAccSelected.get(0).getSpe_type_originale(), Utils.getTodayDate(), "false");

				// Logged only when the chklog setting is on, as with every appendLog call here.
				if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

					Utils.appendLog(getApplicationContext(), "MULTIBOLLA: La spedizione è stata esitata con esito ESEGUITO: Registrazione record in tabella check alert accessori " + "-"
							+ Utils.getCurrentTimestamp());

				}

				dialog.dismiss();

				closeSpeMultibolla();

			}

		});
		confirmAlertDialog.setNegativeButton(R.string.cancel, null);
		confirmAlertDialog.setMessage(_messageWarning);
		dialog = confirmAlertDialog.create();
		dialog.show();
	}

	/**
	 * Save the Details Spe and Accessories and return to the multibolla screen -
	 * per chiudere la spedizione della multibolla
	 * 
	 */

	public void closeSpeMultibolla() {

		// Sets the four always-obligatory lists in the manager to null. The confirm handler
		// null-checks them, so a later confirmation starts without these entries.
		BordereauManager.getInstance(getApplicationContext()).setAccListAlwaysObbligatory(null);
		BordereauManager.getInstance(getApplicationContext()).setAccListHomologyAlwaysObbligatory(null);
		BordereauManager.getInstance(getApplicationContext()).setAccListConfirmHomologyAlwaysObbligatory(null);
		BordereauManager.getInstance(getApplicationContext()).setAccListConfirmAlwaysObbligatory(null);

		String strChk = Utils.getCurrentTimestamp()
				+ " - AccessoriesNoActivity MULTIBOLLA: aggiornati risposta_acc = SI, accessori e gli esiti per le spedizioni ";

		// Every selected shipment has its accessory answer updated through MultibollaManager, and
		// its id is added to the log line.
		for (int j = 0; j < listSpeAccSelected.size(); j++) {

			MultibollaManager.getInstance(getApplicationContext()).updateRispostaAccMultibolla(listSpeAccSelected.get(j).getSpeUniqueId());

			strChk = strChk + listSpeAccSelected.get(j).getSpeditionId() + ",";

		}

		// Saving accessories and summaries comes before updating accessory ids per shipment; both
		// read ListAccConfirm. doConfirmRequest also turns a null resultCode into "", which is the
		// value then put in the Intent.
		doSpeAccRequest();
		doConfirmRequest();

		if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {

			Utils.appendLog(getApplicationContext(), StringUtils.chop(strChk) + ".Torna alla schermata del multibolla -" + Utils.getCurrentTimestamp());

		}

		// Some values sent back are fixed rather than passed through: ResultDeliver is true,
		// WithdrawalType is "NA", and NUM_EPAL is the zero string resource.
		Intent intent = new Intent(getApplicationContext(), BordereauMultibollaActivity.class);
		intent.putExtra(SPE, spe);
		intent.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_UPDATE, listSpeCommitmentUpdate);
		intent.putParcelableArrayListExtra(LIST_SPE_COMMITMENT_TOT, listSpeCommitmentTot);
		intent.putExtra("Notes", _notes);
		intent.putExtra("ResultDeliver", true);
		intent.putExtra("WithdrawalType", "NA");
		intent.putExtra("StartTime", startTime);
		intent.putExtra(NUM_EPAL, res.getString(R.string.str_numeroZero));
		intent.putExtra(RESULT_DELIVER, resulDeliver);
		intent.putExtra("operatorCode", operatorCode);
		intent.putExtra("DeliveryType", deliveryType);
		intent.putExtra("ResultSign", resultCode);
		intent.putExtra("Signature", signature);

		startActivityForResult(intent, BORDEREAU_ACTIVITY_MULTIBOLLA_ID);

	}

	/**
	 * Saves the confirmed accessories and their summary locally
	 *
	 */

	public void doSpeAccRequest() {

		// For each confirmed accessory, an accessory row is saved with the device id, and a
		// summary row is saved with today's date and the BrdIntCode of the first bordereau entry.
		for (int j = 0; j < ListAccConfirm.size(); j++) {

			_idSpeUnique = ListAccConfirm.get(j).getIdspeunique();
			_idSpedizione = ListAccConfirm.get(j).getIdspe();
			_idAcc = ListAccConfirm.get(j).getIdAcc();
			_descrAcc = ListAccConfirm.get(j).getDescrizioneAcc();
			_qtaAcc = ListAccConfirm.get(j).getQuantita();
			_descriptionAcc = ListAccConfirm.get(j).getDescrizione();
			_valoreSINO = ListAccConfirm.get(j).getValoreSiNO();

			AccessoriesManager.getInstance(getApplicationContext()).saveAccessories(_idAcc, _idSpedizione,
					Utils.getDeviceId(this), _qtaAcc, _descriptionAcc, _valoreSINO, "false");

			SpeSummaryManagerAccessories.getInstance(getApplicationContext()).saveSpeSummaryAccessories(_idSpeUnique,
					_idSpedizione, _idAcc, _descrAcc, _valoreSINO, _qtaAcc, _descriptionAcc, Utils.getTodayDate(),
					BordereauManager.getInstance(getApplicationContext()).getBrdList().get(0).getBrdIntCode(), "false");
		}

	}

	/**
	 * Updates the accessory ids of each selected shipment
	 * 
	 */

	private void doConfirmRequest() {

		if (resultCode == null) {

			resultCode = "";

		}

		// For each shipment, the ids of the confirmed accessories whose Idspe matches its
		// SpeditionId are joined with "_". For example, A1 and A3 give "A1_A3_", and chop trims it
		// to "A1_A3". A shipment with no match gets "".
		for (int j = 0; j < listSpeAccSelected.size(); j++) {

			String _listAcc = "";

			for (int i = 0; i < ListAccConfirm.size(); i++) {

				if (listSpeAccSelected.get(j).getSpeditionId().equalsIgnoreCase(ListAccConfirm.get(i).getIdspe())) {

					_listAcc = _listAcc + ListAccConfirm.get(i).getIdAcc() + "_";

				}
			}

			ConfirmManager.getInstance(getApplicationContext()).updateAccessories(listSpeAccSelected.get(j).getSpeUniqueId(),
					StringUtils.chop(_listAcc));

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CANCELED from the multibolla screen closes this activity. RESULT_OK and
		// other codes leave it open.
		if (requestCode == BORDEREAU_ACTIVITY_MULTIBOLLA_ID && resultCode != RESULT_OK) {
			if (resultCode == RESULT_CANCELED)

				finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onTassativeReceived() {
		// nothing to do
	}

	@Override
	protected void onSpeReceived() {
		// nothing to do
	}

	@Override
	protected void onMessagesReceived() {
		// nothing to do
	}

	@Override
	protected void onImageReceived() {
		// nothing to do
	}

	@Override
	protected void onFotoScanReceived() {
		// nothing to do
	}

	@Override
	protected void permissionsOK(int requestCode) {
		// nothing to do
	}

	@Override
	protected void permissionsKO(int requestCode) {
		// nothing to do
	}

	@Override
	public void onBackPressed() {

		showMessagesDialogPopup(getString(R.string.message_error_acc_risposta_no));

	}

	/**
	 * Prepares the accessory catalogue for the list: the homology descriptions, the obligatory
	 * lists, and the repeated group descriptions blanked. AccessoriesFragment and the multibolla
	 * confirmation prepare theirs here too.
	 */
	public static void prepareCatalogue(Resources res, ArrayList<Acc> ListAccoriesSL, ArrayList<String> _accListCodeOmologia,
										Set<Acc> accListObbligatorySI, ArrayList<Acc> accListObbligatoryOmologia,
										ArrayList<Acc> accListHomologyOmologia) {
		// Each accessory with a homology code adds "group-description-code" to the homology list.
		// Answer-obligatory ones go into the SI set. Always-obligatory ones are split by whether
		// they have a homology code.
		for (int i = 0; i < ListAccoriesSL.size(); i++) {

			if (!ListAccoriesSL.get(i).getAccCodeOmologia().isEmpty()) {

				String _description = ListAccoriesSL.get(i).getAccDescriptionGrpo() + "-";
				_description = _description + ListAccoriesSL.get(i).getDescription() + "-";
				_description = _description + ListAccoriesSL.get(i).getAccCodeOmologia();

				_accListCodeOmologia.add(_description);

			}

			if (ListAccoriesSL.get(i).getAccObbligatory().equalsIgnoreCase(res.getString(R.string.str_si))) {

				accListObbligatorySI.add(ListAccoriesSL.get(i));

			}

			if (ListAccoriesSL.get(i).getAccSempreObbligatorio().equalsIgnoreCase(res.getString(R.string.str_si))) {

				if (!ListAccoriesSL.get(i).getAccCodeOmologia().isEmpty()) {

					accListHomologyOmologia.add(ListAccoriesSL.get(i));

				} else {

					accListObbligatoryOmologia.add(ListAccoriesSL.get(i));

				}

			}
		}

		if (accListHomologyOmologia.size() > 0) {

			// Walks backwards so that removing index k does not shift entries not yet visited.
			// Only adjacent duplicates are removed: codes H1, H1, H2 become H1, H2. The result is
			// then appended, so accListObbligatoryOmologia holds the plain always-obligatory items
			// plus one per run of homology codes.
			for (int k = accListHomologyOmologia.size() - 1; k > 0; k--) {

				if (accListHomologyOmologia.get(k).getAccCodeOmologia()
						.equalsIgnoreCase(accListHomologyOmologia.get(k - 1).getAccCodeOmologia())) {

					accListHomologyOmologia.remove(k);

				}
			}

			accListObbligatoryOmologia.addAll(accListHomologyOmologia);
		}

		// Walks backwards so that index j is compared with j-1 before j-1 is blanked. For example,
		// groups G, G, G become G, "", "", so only the first of a run shows its heading. Item 0 is
		// outside the loop.
		for (int j = ListAccoriesSL.size() - 1; j > 0; j--) {

			if (ListAccoriesSL.get(j).getAccDescriptionGrpo()
					.equalsIgnoreCase(ListAccoriesSL.get(j - 1).getAccDescriptionGrpo())) {

				ListAccoriesSL.get(j).setAccDescriptionGrpo("");

			}

			if (ListAccoriesSL.get(j).getAccObbligatory().equalsIgnoreCase(res.getString(R.string.str_no))) {

				ListAccoriesSL.get(j).setAccNoteRadioButton("");

			}
		}

		// Clears the radio note of item 0 for a NO-obligatory item, which the loop above never
		// reaches; the size check keeps an empty catalogue from failing.
		if (ListAccoriesSL.size() > 0
				&& ListAccoriesSL.get(0).getAccObbligatory().equalsIgnoreCase(res.getString(R.string.str_no))) {

			ListAccoriesSL.get(0).setAccNoteRadioButton("");

		}
	}
}
