/*
 * Shows an editable form of the app's stored configuration and writes it back through
 * SettingsManager. onCreate loads the layout and calls init, which fills each EditText and
 * CheckBox from the SettingsManager singleton and attaches one shared SettingsWatcher to every
 * text field. As text is typed, the watcher enables or disables the save button. A click on that
 * button runs save, which reads every widget, refuses to save when required text is blank, and
 * otherwise hands all values to saveSettings in one positional call. The outcome is reported in a
 * dialog that cannot be cancelled, while leaving through the action bar's up arrow drops any
 * edits.
 */
package it.htg.holosdrivers.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SettingsActivity extends Activity {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Text inputs, one per stored string or numeric setting; init fills each and attaches the
	 * shared watcher, and save reads each back trimmed. Each must match a view id in
	 * activity_settings, since findViewById returns null for a missing id and init would then fail
	 * on the first setText.
	 */
	private EditText settingsCmdArrDest,settingsDeviceAuthorized, settingsDb, settingsSpe, settingsAcc, settingsSmstxt,
			settingsEndapp, settingsSpsrit, settingsSpscon, settingsConferma,
			settingsPeimsg, settingsPeirsp, settingsPlmgps, settingsFtpport,
			settingsFtpip, settingsFtplogin, settingsFtppwd, settingsFtpmode,
			settingsFtpremotedir, settingsWS, settingsWS2, settingsPmtchk,
			settingsTmrgps, settingsTmrmsg, settingsWSelentdc, settingsMtrrif,
			settingsWSinifinecons, settingsWSelennote, settingsWSelendoc,
			settingsWSelencont, settingsTmrtax, settingsTimeoutsock,
			settingsWSconftass, settingsWSconfnote, settingsWSconfacc,
			settingsTitoloapp, settingsWSdatibrd, settingsWSmodifybrd,
			settingsAccrt,settingsTmrprecall,settingsWSInsBrdCorrispondente,settingsWSElencoNoteCarico,settingsWSScriviNotaCarico,settingsChiavelicenzascanner;
			
	/**
	 * Handled like the other text inputs: filled in init, watched, read and required non-empty in
	 * save.
	 */
	private EditText settingsWsstart;

	/**
	 * Boolean settings; no listener is attached, so toggling one never changes the save button's
	 * state and its value is only read when save runs.
	 */
	private CheckBox settingsCHKArrDest, settingsFotoobb,settingsFotanobb, settingsFirma,settingsTabFirmaRT, settingsTimbro,
			settingsAccobb, settingsColscan,settingsIsorrispondente, settingsScancolobb, settingsMenuenab, settingsCall,
			settingsSms, settingsStart, settingsEnd, settingsSpesemvis,
			settingsFotestadesi, settingsRchinifinecons, settingsGestabnote,
			settingsGestabdoc, settingsGestabcont, settingsAbilalltass,
			settingsAbilitaPrecall;

	/**
	 * More boolean settings, loaded in init and read in save exactly like the group above.
	 */
	private CheckBox settingsFtps, settingsNotertv, settingsTabbrd,
			settingsRequestpanedoctype, settingsCHKMultibolla, settingsCHKGps, settingsCHKLog,settingsCHKConsReg,settingsAttivaScanner;

	/**
	 * Its enabled state is driven by SettingsWatcher, and its click is the only path into save.
	 */
	private Button settingsButton;

	/**
	 * Cached in onCreate before init; save uses it to look up the charset name for URL decoding,
	 * so save depends on onCreate having run.
	 */
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// The up arrow this shows arrives in onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		res = getResources();

		// Must follow setContentView, because every findViewById in init looks up views in that
		// layout.
		init();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Closes the screen without calling save, so any unsaved edits are lost.
		case android.R.id.home:
			this.finish();
			return true;

		default:
			// Other menu items fall through to the default Activity handling.
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Fills the form from stored values and wires listeners; called once from onCreate after the
	 * layout is set.
	 */
	private void init() {

		TextView date = (TextView) findViewById(R.id.settingsDateValue);
		// Read-only labels: today's date and the device id, neither of which save reads back.
		date.setText(Utils.getTodayDate());

		TextView imei = (TextView) findViewById(R.id.settingsImeiValue);
		String deviceId = Utils.getDeviceId(SettingsActivity.this);
		imei.setText(deviceId);

		settingsButton = (Button) findViewById(R.id.settingsButton);
		// Save runs on the UI thread from this click; the validation and confirmation dialog all
		// happen there.
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				save();
			}
		});

		// Fetched once here; each getter below supplies the initial content of its widget.
		SettingsManager settingsManager = SettingsManager.getInstance(getApplicationContext());
		// One watcher instance serves every text field; it keeps no per-field state, so sharing it
		// is fine.
		SettingsWatcher settingsWatcher = new SettingsWatcher();

		// The listener is added after setText, so filling the field does not fire onTextChanged;
		// the button keeps its layout-defined state until the user first types.
		settingsDeviceAuthorized = (EditText) findViewById(R.id.settingsDeviceAuthorized);
		settingsDeviceAuthorized.setText(settingsManager.getDeviceauthorized());
		settingsDeviceAuthorized.addTextChangedListener(settingsWatcher);

		settingsDb = (EditText) findViewById(R.id.settingsDb);
		settingsDb.setText(settingsManager.getDb());
		settingsDb.addTextChangedListener(settingsWatcher);

		settingsSpe = (EditText) findViewById(R.id.settingsSpe);
		settingsSpe.setText(settingsManager.getSpe());
		settingsSpe.addTextChangedListener(settingsWatcher);

		settingsAcc = (EditText) findViewById(R.id.settingsAcc);
		settingsAcc.setText(settingsManager.getAcc());
		settingsAcc.addTextChangedListener(settingsWatcher);

		settingsSmstxt = (EditText) findViewById(R.id.settingsSmstxt);
		settingsSmstxt.setText(settingsManager.getSmstxt());
		settingsSmstxt.addTextChangedListener(settingsWatcher);

		settingsEndapp = (EditText) findViewById(R.id.settingsEndapp);
		settingsEndapp.setText(settingsManager.getEndapp());
		settingsEndapp.addTextChangedListener(settingsWatcher);

		settingsSpsrit = (EditText) findViewById(R.id.settingsSpsrit);
		settingsSpsrit.setText(settingsManager.getSpsrit());
		settingsSpsrit.addTextChangedListener(settingsWatcher);

		settingsSpscon = (EditText) findViewById(R.id.settingsSpscon);
		settingsSpscon.setText(settingsManager.getSpscon());
		settingsSpscon.addTextChangedListener(settingsWatcher);

		settingsConferma = (EditText) findViewById(R.id.settingsConferma);
		settingsConferma.setText(settingsManager.getConferma());
		settingsConferma.addTextChangedListener(settingsWatcher);

		settingsPeimsg = (EditText) findViewById(R.id.settingsPeimsg);
		settingsPeimsg.setText(settingsManager.getPeimsg());
		settingsPeimsg.addTextChangedListener(settingsWatcher);

		settingsPeirsp = (EditText) findViewById(R.id.settingsPeirsp);
		settingsPeirsp.setText(settingsManager.getPeirsp());
		settingsPeirsp.addTextChangedListener(settingsWatcher);

		settingsTmrmsg = (EditText) findViewById(R.id.settingsTmrmsg);
		settingsTmrmsg.setText(settingsManager.getTmrmsg());
		settingsTmrmsg.addTextChangedListener(settingsWatcher);

		settingsPlmgps = (EditText) findViewById(R.id.settingsPlmgps);
		settingsPlmgps.setText(settingsManager.getPlmgps());
		settingsPlmgps.addTextChangedListener(settingsWatcher);

		settingsTmrgps = (EditText) findViewById(R.id.settingsTmrgps);
		// Logs the stored GPS timer value through a second getInstance call, before it is shown in
		// the field.
		DLog.v(TAG, "startSamplingGPS -" + SettingsManager.getInstance(getApplicationContext()).getTmrgps());
		settingsTmrgps.setText(settingsManager.getTmrgps());
		settingsTmrgps.addTextChangedListener(settingsWatcher);

		settingsFtpport = (EditText) findViewById(R.id.settingsFtpport);
		// String.valueOf turns the getter's value into text; if that value is an int, passing it
		// straight to setText would pick the resource-id overload instead of showing the number.
		settingsFtpport.setText(String.valueOf(settingsManager.getFtpport()));
		settingsFtpport.addTextChangedListener(settingsWatcher);

		settingsFtpip = (EditText) findViewById(R.id.settingsFtpip);
		settingsFtpip.setText(settingsManager.getFtpip());
		settingsFtpip.addTextChangedListener(settingsWatcher);

		settingsFtplogin = (EditText) findViewById(R.id.settingsFtplogin);
		settingsFtplogin.setText(settingsManager.getFtplogin());
		settingsFtplogin.addTextChangedListener(settingsWatcher);

		settingsFtppwd = (EditText) findViewById(R.id.settingsFtppwd);
		settingsFtppwd.setText(settingsManager.getFtppwd());
		settingsFtppwd.addTextChangedListener(settingsWatcher);

		settingsFtpmode = (EditText) findViewById(R.id.settingsFtpmode);
		settingsFtpmode.setText(settingsManager.getFtpmode());
		settingsFtpmode.addTextChangedListener(settingsWatcher);

		settingsFtpremotedir = (EditText) findViewById(R.id.settingsFtpremotedir);
		settingsFtpremotedir.setText(settingsManager.getFtpremotedir());
		settingsFtpremotedir.addTextChangedListener(settingsWatcher);

		settingsWS = (EditText) findViewById(R.id.settingsWS);
		settingsWS.setText(settingsManager.getWs());
		settingsWS.addTextChangedListener(settingsWatcher);

		settingsWS2 = (EditText) findViewById(R.id.settingsWS2);
		settingsWS2.setText(settingsManager.getWs2());
		settingsWS2.addTextChangedListener(settingsWatcher);

		settingsWSelentdc = (EditText) findViewById(R.id.settingsWSelentdc);
		// Converted with String.valueOf for the same reason as the FTP port above.
		settingsWSelentdc.setText(String.valueOf(settingsManager.getWselentdc()));
		settingsWSelentdc.addTextChangedListener(settingsWatcher);

		settingsWSinifinecons = (EditText) findViewById(R.id.settingsWSinifinecons);
		settingsWSinifinecons.setText(settingsManager.getWsinifinecons());
		settingsWSinifinecons.addTextChangedListener(settingsWatcher);

		settingsWSelennote = (EditText) findViewById(R.id.settingsWSelennote);
		settingsWSelennote.setText(settingsManager.getWselennote());
		settingsWSelennote.addTextChangedListener(settingsWatcher);

		settingsWSelendoc = (EditText) findViewById(R.id.settingsWSelendoc);
		settingsWSelendoc.setText(settingsManager.getWselendoc());
		settingsWSelendoc.addTextChangedListener(settingsWatcher);

		settingsWSelencont = (EditText) findViewById(R.id.settingsWSelencont);
		settingsWSelencont.setText(settingsManager.getWselencont());
		settingsWSelencont.addTextChangedListener(settingsWatcher);

		settingsTmrtax = (EditText) findViewById(R.id.settingsTmrtax);
		settingsTmrtax.setText(settingsManager.getTmrtax());
		settingsTmrtax.addTextChangedListener(settingsWatcher);
		
		// The view id here (settingsPreCall) does not follow the field name, so keep both in mind
		// when renaming either.
		settingsTmrprecall = (EditText) findViewById(R.id.settingsPreCall);
		settingsTmrprecall.setText(settingsManager.getTmrprecall());
		settingsTmrprecall.addTextChangedListener(settingsWatcher);
		

		settingsTimeoutsock = (EditText) findViewById(R.id.settingsTimeoutsock);
		settingsTimeoutsock.setText(settingsManager.getTimeoutsock());
		settingsTimeoutsock.addTextChangedListener(settingsWatcher);

		settingsWSconftass = (EditText) findViewById(R.id.settingsWSconftass);
		settingsWSconftass.setText(settingsManager.getWsconftass());
		settingsWSconftass.addTextChangedListener(settingsWatcher);

		settingsWSconfnote = (EditText) findViewById(R.id.settingsWSconfnote);
		settingsWSconfnote.setText(settingsManager.getWsconfnote());
		settingsWSconfnote.addTextChangedListener(settingsWatcher);

		settingsWSconfacc = (EditText) findViewById(R.id.settingsWSconfacc);
		settingsWSconfacc.setText(settingsManager.getWsconfacc());
		settingsWSconfacc.addTextChangedListener(settingsWatcher);

		// From here the checkboxes only get setChecked from their stored booleans; none has a
		// listener.
		settingsFotoobb = (CheckBox) findViewById(R.id.settingsFotoObb);
		settingsFotoobb.setChecked(settingsManager.getFotoobb());

		settingsFotanobb = (CheckBox) findViewById(R.id.settingsFotanObb);
		settingsFotanobb.setChecked(settingsManager.getFotanobb());

		settingsFirma = (CheckBox) findViewById(R.id.settingsFirma);
		settingsFirma.setChecked(settingsManager.getFirma());
		
		//ABILITA FIRMA RT
		settingsTabFirmaRT = (CheckBox) findViewById(R.id.settingsTabFirmart);
		settingsTabFirmaRT.setChecked(settingsManager.getTabfirmart());

		settingsTimbro = (CheckBox) findViewById(R.id.settingsTimbro);
		settingsTimbro.setChecked(settingsManager.getTimbro());

		settingsAccobb = (CheckBox) findViewById(R.id.settingsAccObb);
		settingsAccobb.setChecked(settingsManager.getAccobb());

		settingsColscan = (CheckBox) findViewById(R.id.settingsColscan);
		settingsColscan.setChecked(settingsManager.getColscan());

		settingsScancolobb = (CheckBox) findViewById(R.id.settingsScanColObb);
		settingsScancolobb.setChecked(settingsManager.getScanColobb());

		settingsMenuenab = (CheckBox) findViewById(R.id.settingsMenuEnab);
		settingsMenuenab.setChecked(settingsManager.getMenuenab());

		settingsCall = (CheckBox) findViewById(R.id.settingsCall);
		settingsCall.setChecked(settingsManager.getCall());

		settingsSms = (CheckBox) findViewById(R.id.settingsSms);
		settingsSms.setChecked(settingsManager.getSms());

		settingsStart = (CheckBox) findViewById(R.id.settingsStart);
		settingsStart.setChecked(settingsManager.getStart());

		settingsEnd = (CheckBox) findViewById(R.id.settingsEnd);
		settingsEnd.setChecked(settingsManager.getEnd());

		settingsSpesemvis = (CheckBox) findViewById(R.id.settingsSpesemvis);
		settingsSpesemvis.setChecked(settingsManager.getSpesemvis());
		settingsFotestadesi = (CheckBox) findViewById(R.id.settingsFotestadesi);
		settingsFotestadesi.setChecked(settingsManager.getFotoestadesi());

		settingsRchinifinecons = (CheckBox) findViewById(R.id.settingsRchinifinecons);
		settingsRchinifinecons.setChecked(settingsManager
				.getRchinifinecons());

		settingsGestabnote = (CheckBox) findViewById(R.id.settingsGestabnote);
		settingsGestabnote.setChecked(settingsManager.getGestabnote());

		settingsGestabdoc = (CheckBox) findViewById(R.id.settingsGestabdoc);
		settingsGestabdoc.setChecked(settingsManager.getGestabdoc());

		settingsGestabcont = (CheckBox) findViewById(R.id.settingsGestabcont);
		settingsGestabcont.setChecked(settingsManager.getGestabcont());

		settingsAbilalltass = (CheckBox) findViewById(R.id.settingsAbilalltass);
		settingsAbilalltass.setChecked(settingsManager.getAbilalltass());

		//Abilita precall
		settingsAbilitaPrecall = (CheckBox) findViewById(R.id.settingsabilitaprecall);
		settingsAbilitaPrecall.setChecked(settingsManager.isAbilitaprecall());


		settingsPmtchk = (EditText) findViewById(R.id.settingsPmtchk);
		settingsPmtchk.setText(settingsManager.getPmtchk());
		settingsPmtchk.addTextChangedListener(settingsWatcher);

		settingsMtrrif = (EditText) findViewById(R.id.settingsMtrrif);
		settingsMtrrif.setText(settingsManager.getMtrrif());
		settingsMtrrif.addTextChangedListener(settingsWatcher);

		// Declared on its own but loaded and watched like every other text field.
		settingsWsstart = (EditText) findViewById(R.id.settingsWsstart);
		settingsWsstart.setText(settingsManager.getWsstart());
		settingsWsstart.addTextChangedListener(settingsWatcher);

		settingsTitoloapp = (EditText) findViewById(R.id.settingsTitoloapp);
		settingsTitoloapp.setText(settingsManager.getTitoloapp());
		settingsTitoloapp.addTextChangedListener(settingsWatcher);

		settingsFtps = (CheckBox) findViewById(R.id.settingsFtps);
		settingsFtps.setChecked(settingsManager.getFtps());

		settingsNotertv = (CheckBox) findViewById(R.id.settingsNotertv);
		settingsNotertv.setChecked(settingsManager.getNotertv());

		settingsAccrt = (EditText) findViewById(R.id.settingsAccrt);
		settingsAccrt.setText(settingsManager.getAccrt());
		settingsAccrt.addTextChangedListener(settingsWatcher);

		settingsTabbrd = (CheckBox) findViewById(R.id.settingsTabbrd);
		settingsTabbrd.setChecked(settingsManager.getTabbrd());

		settingsWSdatibrd = (EditText) findViewById(R.id.settingsWSdatibrd);
		settingsWSdatibrd.setText(settingsManager.getWsdatibrd());
		settingsWSdatibrd.addTextChangedListener(settingsWatcher);

		settingsWSmodifybrd = (EditText) findViewById(R.id.settingsWSmodifybrd);
		settingsWSmodifybrd.setText(settingsManager.getWsmodifybrd());
		settingsWSmodifybrd.addTextChangedListener(settingsWatcher);

		settingsRequestpanedoctype = (CheckBox) findViewById(R.id.settingsRequestpanedoctype);
		settingsRequestpanedoctype.setChecked(settingsManager
				.isRequestpanedoctype());

		settingsCHKMultibolla = (CheckBox) findViewById(R.id.settingsCHKMultibolla);
		settingsCHKMultibolla.setChecked(settingsManager.isChkmultibolla());
		
		settingsCHKLog = (CheckBox) findViewById(R.id.settingsCHKLog);
		settingsCHKLog.setChecked(settingsManager.isChklog());

		settingsIsorrispondente = (CheckBox) findViewById(R.id.settingsIsCorrispondente);
		settingsIsorrispondente.setChecked(settingsManager.isCorrispondente());

		// View id and getter use different capitalisation from the field; all three must keep
		// matching the layout and SettingsManager.
		settingsWSInsBrdCorrispondente = (EditText) findViewById(R.id.settingsWSinsbrdcorrispondente);
		settingsWSInsBrdCorrispondente.setText(settingsManager.getWsinsbrdcorrispondente());
		settingsWSInsBrdCorrispondente.addTextChangedListener(settingsWatcher);
		
		settingsCHKConsReg = (CheckBox) findViewById(R.id.settingsCHKConsReg);
		settingsCHKConsReg.setChecked(settingsManager.isChkconsreg());
	
		settingsAttivaScanner = (CheckBox) findViewById(R.id.settingsAttivaScanner);
		settingsAttivaScanner.setChecked(settingsManager.isAttivascanner());
		
		settingsWSElencoNoteCarico = (EditText) findViewById(R.id.settingsWSelenconotecarico);
		settingsWSElencoNoteCarico.setText(settingsManager.getWselenconotecarico());
		settingsWSElencoNoteCarico.addTextChangedListener(settingsWatcher);

		settingsWSScriviNotaCarico = (EditText) findViewById(R.id.settingsWSscrivinotacarico);
		settingsWSScriviNotaCarico.setText(settingsManager.getScrivinotacarico());
		settingsWSScriviNotaCarico.addTextChangedListener(settingsWatcher);
		
		settingsChiavelicenzascanner = (EditText) findViewById(R.id.settingsChiavelicenzascanner);
		settingsChiavelicenzascanner.setText(settingsManager.getChiavelicenzascanner());
		settingsChiavelicenzascanner.addTextChangedListener(settingsWatcher);

		// The checkbox and the command text below are stored as separate settings (chkarrdest and
		// cmdarrdest in save).
		settingsCHKArrDest = (CheckBox) findViewById(R.id.settingsArrivedDestination);
		settingsCHKArrDest.setChecked(settingsManager.isChkarrdest());
		
		settingsCmdArrDest = (EditText) findViewById(R.id.settingsCmdArrivedDestination);
		settingsCmdArrDest.setText(settingsManager.getArrdest());
		settingsCmdArrDest.addTextChangedListener(settingsWatcher);

		settingsCHKGps = (CheckBox) findViewById(R.id.settingsCHKGPS);
		settingsCHKGps.setChecked(settingsManager.isChkgps());
	}

	/**
	 * Toggles the save button from the text of whichever field is being edited; the two other
	 * TextWatcher callbacks are required by the interface but do nothing.
	 */
	private class SettingsWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Trimming makes whitespace-only input count as empty: "   " becomes "" and disables
			// the button, while " 8 " becomes "8" and enables it.
			String string = s.toString().trim();

			// Only the field being edited is tested, so clearing field A disables the button and
			// then typing into field B enables it again; the empty check in save is what actually
			// blocks blank values.
			if (string.isEmpty()) {
				settingsButton.setEnabled(false);
			} else {
				settingsButton.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Collects every widget's value, validates that required text fields are non-empty, and either
	 * shows an error or persists everything and shows the outcome, all through one dialog.
	 */
	private void save() {

		// Every text value is trimmed before the empty check and before saving, so surrounding
		// spaces never reach SettingsManager.
		String deviceAuthorized = settingsDeviceAuthorized.getText().toString()
				.trim();
		String db = settingsDb.getText().toString().trim();
		String spe = settingsSpe.getText().toString().trim();
		String acc = settingsAcc.getText().toString().trim();
		String sms = settingsSmstxt.getText().toString().trim();
		String endapp = settingsEndapp.getText().toString().trim();
		String spsrit = settingsSpsrit.getText().toString().trim();
		String spscon = settingsSpscon.getText().toString().trim();
		String conferma = settingsConferma.getText().toString().trim();
		String peimsg = settingsPeimsg.getText().toString().trim();
		String peirsp = settingsPeirsp.getText().toString().trim();
		String plmgps = settingsPlmgps.getText().toString().trim();
		String ftpport = settingsFtpport.getText().toString().trim();
		String ftpip = settingsFtpip.getText().toString().trim();
		String ftplogin = settingsFtplogin.getText().toString().trim();
		String accrt = settingsAccrt.getText().toString().trim();
		// Defaults to "" so that a decoding failure leaves it blank, which then trips the
		// empty-field check below instead of saving undecoded text.
		String ftppwd = "";
		try {
			// URLDecoder turns "%41b" into "Ab" and "a+b" into "a b"; decoding runs after trim, so
			// the result can end in a space, e.g. "pw%20" becomes "pw ".
			ftppwd = URLDecoder.decode(settingsFtppwd.getText().toString()
					.trim(), res.getString(R.string.str_encodingUTF8));
		} catch (UnsupportedEncodingException e) {
			// The string from toString is discarded, so nothing is logged and ftppwd stays "".
			e.toString();
		}
		String ftpmode = "";
		try {
			// Same decoding and fallback as the password: on UnsupportedEncodingException ftpmode
			// stays "" and save reports empty fields.
			ftpmode = URLDecoder.decode(settingsFtpmode.getText().toString()
					.trim(), res.getString(R.string.str_encodingUTF8));
		} catch (UnsupportedEncodingException e) {
			e.toString();
		}
		String ftpremotedir = settingsFtpremotedir.getText().toString().trim();
		String ws = settingsWS.getText().toString().trim();
		String ws2 = settingsWS2.getText().toString().trim();

		// Checkbox values are taken as they are; no boolean takes part in validation.
		boolean fotoobb = settingsFotoobb.isChecked();
		boolean firma = settingsFirma.isChecked();
		boolean tabfirmart = settingsTabFirmaRT.isChecked();

		boolean timbro = settingsTimbro.isChecked();
		boolean accobb = settingsAccobb.isChecked();
		boolean colscan = settingsColscan.isChecked();
		boolean fotanobb = settingsFotanobb.isChecked();
		boolean scancolobb = settingsScancolobb.isChecked();
		boolean menuenab = settingsMenuenab.isChecked();
		boolean call = settingsCall.isChecked();
		boolean sms1 = settingsSms.isChecked();
		boolean start = settingsStart.isChecked();
		boolean end = settingsEnd.isChecked();
		boolean spesemvis = settingsSpesemvis.isChecked();
		boolean fotoestadesi = settingsFotestadesi.isChecked();
		boolean rchinifinecons = settingsRchinifinecons.isChecked();
		boolean gestabnote = settingsGestabnote.isChecked();
		boolean gestabdoc = settingsGestabdoc.isChecked();
		boolean gestabcont = settingsGestabcont.isChecked();
		boolean abilalltass = settingsAbilalltass.isChecked();
		boolean ftps = settingsFtps.isChecked();
		boolean notertv = settingsNotertv.isChecked();
		boolean tabbrd = settingsTabbrd.isChecked();
		boolean requestpanedoctype = settingsRequestpanedoctype.isChecked();
		boolean chkmultibolla = settingsCHKMultibolla.isChecked();
		boolean chklog = settingsCHKLog.isChecked();
		boolean chkcorrispondente = settingsIsorrispondente.isChecked();
		boolean chkconsreg = settingsCHKConsReg.isChecked();
		boolean attivascanner=settingsAttivaScanner.isChecked();
		boolean abilitaprecall = settingsAbilitaPrecall.isChecked();
		boolean chkarrdest = settingsCHKArrDest.isChecked();
		boolean chkgps = settingsCHKGps.isChecked();

		// Timer and numeric-looking fields are kept as strings here; only the FTP port is parsed,
		// further down.
		String pmtchk = settingsPmtchk.getText().toString().trim();
		String tmrgps = settingsTmrgps.getText().toString().trim();
		String tmrmsg = settingsTmrmsg.getText().toString().trim();
		String tmrtax = settingsTmrtax.getText().toString().trim();
		String mtrrif = settingsMtrrif.getText().toString().trim();
		String wsstart = settingsWsstart.getText().toString().trim();
		String timeoutsock = settingsTimeoutsock.getText().toString().trim();
		String tmrprecall = settingsTmrprecall.getText().toString().trim();
		String wselentdc = settingsWSelentdc.getText().toString().trim();
		String wsinifinecons = settingsWSinifinecons.getText().toString()
				.trim();
		String wselennote = settingsWSelennote.getText().toString().trim();
		String wselendoc = settingsWSelendoc.getText().toString().trim();
		String wselencont = settingsWSelencont.getText().toString().trim();
		String wsconftass = settingsWSconftass.getText().toString().trim();
		String wsconfnote = settingsWSconfnote.getText().toString().trim();
		String wsconfacc = settingsWSconfacc.getText().toString().trim();
		String wsdatibrd = settingsWSdatibrd.getText().toString().trim();
		String wsmodifybrd = settingsWSmodifybrd.getText().toString().trim();
		String wsinsbrdcorrispondente = settingsWSInsBrdCorrispondente.getText().toString().trim();
		String wselenconotecarico = settingsWSElencoNoteCarico.getText().toString().trim();
		String scrivinotacarico = settingsWSScriviNotaCarico.getText().toString().trim();
		String titoloapp = settingsTitoloapp.getText().toString().trim();
		String chiavelicenzascanner = settingsChiavelicenzascanner.getText().toString().trim();
		String cmdarrdest = settingsCmdArrDest.getText().toString().trim();
		
		
		
		// AlertDialog
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// One builder serves both outcomes; the branches below only choose the message and what OK
		// does.
		alertDialog.setTitle(R.string.attention);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		// With cancel disabled, the back key does not close the dialog, so OK is the only way out.
		alertDialog.setCancelable(false);

		// Any blank value among the listed text fields blocks the save; tmrprecall and cmdarrdest
		// are not in this list, so they can be stored empty.
		if (deviceAuthorized.isEmpty() || db.isEmpty() || spe.isEmpty()
				|| acc.isEmpty() || sms.isEmpty() || endapp.isEmpty()
				|| spsrit.isEmpty() || spscon.isEmpty() || conferma.isEmpty()
				|| peimsg.isEmpty() || peirsp.isEmpty() || plmgps.isEmpty()
				|| ftpport.isEmpty() || ftpip.isEmpty() || ftplogin.isEmpty()
				|| ftppwd.isEmpty() || ftpmode.isEmpty()
				|| ftpremotedir.isEmpty() || ws.isEmpty() || ws2.isEmpty()
				|| pmtchk.isEmpty() || tmrgps.isEmpty() || tmrmsg.isEmpty()
				|| mtrrif.isEmpty() || wsstart.isEmpty() || wselentdc.isEmpty()
				|| wsinifinecons.isEmpty() || wselennote.isEmpty()
				|| wselendoc.isEmpty() || wselencont.isEmpty()
				|| wsconftass.isEmpty() || wsconfnote.isEmpty()
				|| wsconfacc.isEmpty() || tmrtax.isEmpty()
				|| timeoutsock.isEmpty() || accrt.isEmpty()
				|| wsdatibrd.isEmpty() || wsmodifybrd.isEmpty()
				|| wsinsbrdcorrispondente.isEmpty()
				|| wselenconotecarico.isEmpty()
				|| scrivinotacarico.isEmpty()
				|| titoloapp.isEmpty()
				|| chiavelicenzascanner.isEmpty()) {

			// The empty listener just lets the dialog close, leaving the activity open with the
			// user's edits intact and nothing written.
			alertDialog.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			alertDialog.setMessage(R.string.settings_error_fields_empty);

		} else {

			// Reached only when every listed field is non-empty.
			SettingsManager settingsManager = SettingsManager.getInstance(getApplicationContext());

			// On this path OK finishes the activity whether saveSettings reported success or
			// failure.
			alertDialog.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							finish();
						}
					});

			// Parsed only after the empty check, so ftpport is non-blank here; "2121" becomes
			// 2121, while "abc" or "21.5" throws and falls back to 21. Signed or out-of-range
			// numbers such as "-5" or "99999" parse and are passed on unchanged.
			int port;

			try {
				port = Integer.parseInt(ftpport);
			} catch (NumberFormatException e) {
				DLog.e(TAG, "save NumberFormatException " + e.getMessage());
				port = 21;
			}

			// salva le impostazioni
			boolean result = settingsManager.saveSettings(deviceAuthorized, db,
					spe, acc, sms, endapp, spsrit, spscon, conferma, peimsg,
					peirsp, plmgps, port, ftpip, ftplogin, ftppwd, ftpmode,
					ftpremotedir, ws, ws2, call, sms1, start, end, fotoobb, firma,
					tabfirmart, timbro, menuenab, pmtchk, tmrgps, tmrmsg,
					mtrrif, wsstart, accobb, colscan, fotanobb, scancolobb,
					spesemvis, fotoestadesi,
					wselentdc, wsinifinecons, rchinifinecons, wselennote,
					wselendoc, wselencont, gestabnote, gestabdoc, gestabcont,
					abilalltass, wsconftass, wsconfnote, wsconfacc, ftps,
					tmrtax, timeoutsock, notertv, accrt, tabbrd, wsdatibrd,
					wsmodifybrd, requestpanedoctype, chkmultibolla,chklog,chkcorrispondente, wsinsbrdcorrispondente,
					chkconsreg,attivascanner,wselenconotecarico,scrivinotacarico,titoloapp,chiavelicenzascanner,abilitaprecall, tmrprecall,chkarrdest,cmdarrdest,chkgps);

			// The saveSettings call above takes all values positionally, and many neighbours are
			// plain Strings or booleans, so a swapped argument still compiles and silently stores
			// a value under the wrong setting; its order must track SettingsManager's parameter
			// list.
			if (result) {
				alertDialog.setMessage(R.string.settings_save_ok);
			} else {
				alertDialog.setMessage(R.string.settings_save_ko);
			}

		}

		// Shown for both outcomes; closing the screen happens only inside the success-path OK
		// listener, never here.
		AlertDialog a = alertDialog.create();
		a.show();
	}
}
