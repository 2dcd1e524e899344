/*
 * Records a refuelling for the vehicle whose code and starting km are read from the "MyPrefsFiles"
 * preferences, with the km field prefilled. A single TextWatcher serves the km, fuel and cost
 * fields: it undoes edits that cannot become a valid number, turns the km red when it is below the
 * starting km, and enables the end button only while validate passes. Confirming saves the entry
 * through RefuelingManager, stores the entered km under the refuelling-km key and finishes with
 * RESULT_OK.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.RefuelingManager;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.utils.Utils;

import java.util.regex.Pattern;

public class RefuelingActivity extends BaseActivity {

	private static final String TAG = RefuelingActivity.class.getSimpleName();

	@BindView(R.id.endButton)
	Button endButton;

	@BindView(R.id.kmParziali)
	EditText kmParziali;

	@BindView(R.id.fuelInseriti)
	EditText fuelInseriti;

	@BindView(R.id.fuelCost)
	EditText fuelCost;

	private String vehiculeCode;
	private String kmIniziali;
	
	private Resources res;
	
	/**
	 * Up to ten integer digits, an optional dot followed by exactly one decimal, and an optional
	 * trailing "%"; "1234.5" matches but "1234.56" does not.
	 */
	private final Pattern sPattern = Pattern.compile("^[0-9]\\d{0,9}(\\.\\d{1,1})?%?$");
	/**
	 * This is the text of the edited field seen before an edit. One value is shared by all three
	 * fields.
	 */
	private CharSequence mText = "";

	/**
	 * Keys in "MyPrefsFiles": the vehicle code and starting km are read here, and the refuelling
	 * km is written.
	 */
	private String SHARED_KEY = "mysharedkey";
	private String SHARED_KM_INIZIALI = "mysharedkminiz";
	private String SHARED_KM_RIFORNIMENTO = "mysharedkmrif";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mtrrifornimento);
		
		res = getResources();

		ButterKnife.bind(this);

		SharedPreferences settings = getSharedPreferences("MyPrefsFiles", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();

	    vehiculeCode = settings.getString(SHARED_KEY, "");
	    // kmIniziali must hold a number, because validate and the watcher parse it with
	    // Double.parseDouble.
	    kmIniziali = settings.getString(SHARED_KM_INIZIALI, "");

	    kmParziali.setText(kmIniziali);
		kmParziali.requestFocus();
		// Selecting the prefilled value lets the first keystroke replace it.
		kmParziali.selectAll();

		init();
		
	}

	@Override
	protected void onImageReceived() {
		// The check-image item is null until the menu exists; it is shown only while checkWsFoto
		// returns false.
		if (settingsCheckImage != null) {
			if (!checkWsFoto())
				settingsCheckImage.setVisible(true);
			else
				settingsCheckImage.setVisible(false);
		}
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

	@OnClick(R.id.endButton)
	public void onClickEnd() {
        // Saves directly; the button is enabled only while validate holds.
        doRefuelingRequest();
	}

	@OnClick(R.id.endCancelButton)
	public void onClickCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	private void init() {

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// validate runs on every change, before afterTextChanged may revert the text.
				endButton.setEnabled(validate());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				// The current text of this field is remembered, so afterTextChanged can restore
				// it.
				mText = s.toString();
			}

			// A text that one more digit makes valid, such as "" or "45.", passes too, so that a
			// field can be cleared and a value typed one key at a time.
			private boolean isValid(CharSequence text) {
				return sPattern.matcher(text).matches() || sPattern.matcher(text + "0").matches();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The edited field is found by comparing the Editable instance with each field's
				// text. The listener is removed while mText is restored, so that setText does not
				// re-enter the watcher, and the cursor goes to the end. Typing "12.34" restores
				// "12.3".
				if (s == kmParziali.getText()) {
					if (!isValid(s)) {
						kmParziali.removeTextChangedListener(this);
						kmParziali.setText(mText);
						kmParziali.setSelection(mText.length());
						kmParziali.addTextChangedListener(this);
					}
				} else if (s == fuelInseriti.getText()) {
					if (!isValid(s)) {
						fuelInseriti.removeTextChangedListener(this);
						fuelInseriti.setText(mText);
						fuelInseriti.setSelection(mText.length());
						fuelInseriti.addTextChangedListener(this);
					}
				}
				else if (s == fuelCost.getText()){
					if (!isValid(s)) {
						fuelCost.removeTextChangedListener(this);
						fuelCost.setText(mText);
						fuelCost.setSelection(mText.length());
						fuelCost.addTextChangedListener(this);
					}
				}
				// controllare km zero
				String kmPResult = kmParziali.getText().toString().trim();
				// An empty km counts as the zero string; a km below kmIniziali turns red, so with
				// a start of 1000, "999" is red. A lone "." never reaches this point, because
				// isValid rejects it.
				double kmP;
				if(kmPResult.isEmpty())
					kmPResult = res.getString(R.string.str_numeroZero);
				kmP = Double.parseDouble(kmPResult);	
						
				if(!(kmP >= Double.parseDouble(kmIniziali))) {
				// se km parziali < km iniziali
					kmParziali.setTextColor(Color.RED);
				}
				else {				
					kmParziali.setTextColor(Color.BLACK);				
				}
			}
		};

		fuelInseriti.addTextChangedListener(textWatcher);
		fuelCost.addTextChangedListener(textWatcher);

		kmParziali.addTextChangedListener(textWatcher);

		kmParziali.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// The result is ignored, since the watcher sets the button; returning false lets
				// the default IME action go on.
				validate();
				return false;
			}
		});
		
		fuelInseriti.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				validate();
				return false;
			}
		});
		
		fuelCost.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				if (validate()) {
					// Pressing Done on the cost field submits only when all fields pass.
					if (EditorInfo.IME_ACTION_DONE == actionId) {
						doRefuelingRequest();
					}
				}
				return false;
			}
		});
	}
	
	private boolean validate() {
		
		String fuel = fuelInseriti.getText().toString().trim();
		String cost = fuelCost.getText().toString().trim();
		
		String km = kmParziali.getText().toString().trim();
		
		// The empty and "." checks come before parseDouble on km. With km "1200", start "1000",
		// fuel "40" and cost "70.5", the result is true.
		return !km.isEmpty() && !km.equals(".") && Double.parseDouble(km) >= Double.parseDouble(kmIniziali) && !fuel.isEmpty() && !cost.isEmpty();
	}	
	
	private void doRefuelingRequest() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		String km = kmParziali.getText().toString().trim();
		String fuel = fuelInseriti.getText().toString().trim();
		String cost = fuelCost.getText().toString().trim();

		// The entry is saved locally through RefuelingManager, and no server reply is awaited
		// here.
		RefuelingManager.getInstance(getApplicationContext()).saveRefueling(vehiculeCode, km, fuel, cost, Utils.getDeviceId(getApplicationContext()), "false");

		SharedPreferences settings = getSharedPreferences("MyPrefsFiles", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Savedata
		editor.putString(SHARED_KM_RIFORNIMENTO, km);
		editor.apply();
		editor.commit();


		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Turns the raw reply into a BaseResponse and shows the result dialog for it.
	 */
	private void doRefuelingResponse(String response, final String km) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		
		BaseResponse resp = new BaseResponse(response);
		refuelingAvenuto(resp, km);

	}
	
	/**
	 * OK on a successful reply stores the km and finishes with RESULT_OK; on an error OK only
	 * closes the dialog, leaving the screen open with focus on km. The message is err_km when the
	 * reply code contains the invalid-km string, and end_ko otherwise.
	 */
	private void refuelingAvenuto(final BaseResponse resp, final String km) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				this);
		dialogBuilder.setTitle(R.string.attention);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setCancelable(false);

		dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (resp.isOk()) {
					SharedPreferences settings = getSharedPreferences("MyPrefsFiles", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					// Savedata
					editor.putString(SHARED_KM_RIFORNIMENTO, km);
					editor.apply();
					editor.commit();

					setResult(RESULT_OK);
					finish();
				}
			}
		});

		if (resp.isOk())
			dialogBuilder.setMessage(R.string.end_ok);
		else {
			if (resp.getCode().contains(res.getString(R.string.str_kmNonValidi)))
				dialogBuilder.setMessage(R.string.err_km);
			else 
				dialogBuilder.setMessage(R.string.end_ko);
		}

		dialogBuilder.create();
		dialogBuilder.show();
		kmParziali.requestFocus();
	}

	@Override
	protected void permissionsOK(int request) {

	}

	@Override
	protected void permissionsKO(int request) {

	}
}
