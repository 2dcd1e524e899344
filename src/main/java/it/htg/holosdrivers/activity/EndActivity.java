/*
 * Collects the closing kilometre reading and a cost, checks them against start and refuel readings
 * stored in shared preferences, and hands them to EndAppManager. onCreate reads both stored
 * readings and prefills the km field. init then attaches one TextWatcher to both fields; it rolls
 * back any edit the pattern rejects and keeps the end button enabled only while validate passes.
 * Pressing the button, or Done on the cost keyboard while valid, runs doEndAppRequest, which saves
 * the values and closes with RESULT_OK.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import it.htg.holosdrivers.manager.EndAppManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.utils.Utils;

import java.util.regex.Pattern;

public class EndActivity extends BaseActivity {
	
	private static final String TAG = "EndActivity";
	@BindView(R.id.endKm) EditText endKm;
	@BindView(R.id.endCost) EditText endCost;
	@BindView(R.id.endButton) Button endButton;
	private String kmIniziali;
	private String kmRif;

	/**
	 * Accepts one to ten digits, at most one decimal digit and an optional trailing percent sign:
	 * "12345.6" and "80%" match, "12.34" and "-5" do not.
	 */
	private final Pattern sPattern =Pattern.compile("^[0-9]\\d{0,9}(\\.\\d{1,1})?%?$");

	/**
	 * Last text that passed isValid just before an edit, shared by both fields; afterTextChanged
	 * writes it back when an edit is rejected.
	 */
	private CharSequence mText = "";

	/**
	 * Preference keys; onCreate reads the last two, and the end paths remove all three.
	 */
	private String SHARED_KEY = "mysharedkey";
	private String SHARED_KM_INIZIALI = "mysharedkminiz";
	private String SHARED_KM_RIFORNIMENTO = "mysharedkmrif";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end);
		ButterKnife.bind(this);

		// Restore preferences
		SharedPreferences settings = getSharedPreferences("MyPrefsFiles", 0);
		SharedPreferences.Editor editor = settings.edit();
		// onCreate and the checks below parse both readings as numbers, so the stored entries must
		// hold numeric text.
		kmIniziali = settings.getString(SHARED_KM_INIZIALI, "");
		kmRif = settings.getString(SHARED_KM_RIFORNIMENTO, "");
		endKm.requestFocus();
		// Prefill with the larger reading, e.g. start "1200" and refuel "1350" give "1350", since
		// validate needs the end reading to reach both.
		if (Double.parseDouble(kmIniziali) > Double.parseDouble(kmRif)) {
			endKm.setText(kmIniziali);
		} else {
			endKm.setText(kmRif);
		}
		// With the prefilled value selected, the first keystroke replaces it.
		endKm.selectAll();
		
		init();
	}

	@OnClick(R.id.endButton)
	public void onClickEnd() {
		doEndAppRequest();
	}

	@OnClick(R.id.endCancelButton)
	public void onClickCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void init() {
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				endButton.setEnabled(validate());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Runs before the change is applied, so mText takes the field's current text if
				// valid; an invalid current text leaves the older value in place.
				mText = isValid(s) ? s.toString() : mText;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// One watcher serves both fields, so the Editable instance is what tells which
				// field changed.
				if(s == endCost.getText()) {
					if(!isValid(s)) {
						// The listener is detached while restoring, otherwise setText would run
						// this watcher again on its own rollback.
						endCost.removeTextChangedListener(this);
						endCost.setText(mText);
						endCost.setSelection(mText.length());
						endCost.addTextChangedListener(this);
					}
				} else if(s == endKm.getText()) {
					if(!isValid(s)) {
						endKm.removeTextChangedListener(this);
						endKm.setText(mText);
						endKm.setSelection(mText.length());
						endKm.addTextChangedListener(this);
					}
				}

				// An empty field is read as 0 so the comparisons below can parse it.
				String kmRifFilled = endKm.getText().toString().trim();
				if (kmRifFilled.isEmpty())
					kmRifFilled = "0";
				// Red marks a reading that is not above the start value yet is at least the refuel
				// value: with start 1200 and refuel 1000, 1100 turns red while 900 stays black.
				if (!(Double.parseDouble(kmRifFilled) > Double.parseDouble(kmIniziali)) && Double.parseDouble(kmRifFilled) >= Double.parseDouble(kmRif))
					endKm.setTextColor(Color.RED);
				else
					endKm.setTextColor(Color.BLACK);

			}
		};

		endCost.addTextChangedListener(watcher);
		endKm.addTextChangedListener(watcher);
		
		endCost.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(validate()) {
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						doEndAppRequest();
					}
				}
				// Returning false leaves the key action to the default handling as well.
				return false;
			}
		});
	}
	
	/**
	 * A text that one more digit makes valid, such as "" or "45.", passes too, so that a value
	 * can be typed one key at a time.
	 */
	private boolean isValid(CharSequence s) {
		return sPattern.matcher(s).matches() || sPattern.matcher(s + "0").matches();
	}
	
	private boolean validate() {
		String startEndKm = endKm.getText().toString().trim();
		String endCostBordereau = endCost.getText().toString().trim();
		// With start 1200 and refuel 1350, a reading of 1350 plus any non-empty cost passes, while
		// 1200 fails; "." is excluded because parseDouble cannot read it.
		if(!startEndKm.isEmpty() && ! startEndKm.equals(".") && Double.parseDouble(startEndKm) > Double.parseDouble(kmIniziali) && Double.parseDouble(startEndKm) >= Double.parseDouble(kmRif) && !endCostBordereau.isEmpty()) {
			return true;
		}
		
		return false;
	}	
	
	private void doEndAppRequest() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		String startEndKm = endKm.getText().toString().trim();
		String endCostBordereau = endCost.getText().toString().trim();
			// The km and cost go with an empty second argument, the device id and "false";
			// RESULT_OK is set straight after, without waiting for any reply.
			EndAppManager.getInstance(getApplicationContext()).saveEndApp(startEndKm, "", endCostBordereau, Utils.getDeviceId(getApplicationContext()), "false");
			setResult(RESULT_OK);

		SharedPreferences settings = getSharedPreferences("MyPrefsFiles", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(SHARED_KEY);
		editor.remove(SHARED_KM_INIZIALI);
		editor.remove(SHARED_KM_RIFORNIMENTO);
		editor.clear();


			finish();
	}
	
	private void doEndAppResponse(String resp) {
		if(this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		
		// isOk on the wrapped reply picks the message and decides whether OK closes the screen.
		final BaseResponse response = new BaseResponse(resp);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.attention);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Not cancelable, so only the OK button dismisses it; on a failed reply the activity stays
		// open.
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(response.isOk()) {
					setResult(RESULT_OK);

					SharedPreferences settings = getSharedPreferences("MyPrefsFiles", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.remove(SHARED_KEY);
					editor.remove(SHARED_KM_INIZIALI);
					editor.remove(SHARED_KM_RIFORNIMENTO);
					editor.clear();

					finish();
				}
			}
		});
		
		if(response.isOk()) {
			builder.setMessage(R.string.end_ok);
		} else {
			builder.setMessage(R.string.end_ko);
		}
		
		builder.create();
		builder.show();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		SettingsManager settingsManager = SettingsManager.getInstance(getApplicationContext());
		boolean startJourney=settingsManager.getStart();
		// mtrRifApp is held by BaseActivity; it is shown only while the settings report a started
		// journey.
		if(startJourney){

			mtrRifApp.setVisible(true);
		}
		return true;
	}

	/**
	 * These BaseActivity callbacks do nothing on this screen.
	 */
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
	protected void onImageReceived() {
	}

	@Override
	protected void permissionsOK(int requestCode) {
	}

	@Override
	protected void permissionsKO(int requestCode) {
	}
}
