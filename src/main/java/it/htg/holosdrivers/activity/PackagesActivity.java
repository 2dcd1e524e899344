/*
 * Shows the package codes of one shipment and has the driver confirm each one by scanning it with
 * the Honeywell reader, typing it, or tapping its row. Each confirmation sends a status for that
 * code through PackagesManager and removes it from listCollo. When the list becomes empty, the
 * flow asks about cash if anything is receivable and then calls checkEpal, which opens
 * EpalActivity or the bordereau confirmation and finishes. The reader is the static
 * Constants.barcodeReader: listeners are added in onCreate, the reader is claimed in onResume and
 * released in onPause, and listeners are removed in onDestroy. tabellaAppoggio remembers codes
 * accepted from input, so scanning the same code again raises a separate alert instead of being
 * processed twice.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import it.htg.holosdrivers.Constants;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.adapter.ColliAdapter;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.PackagesManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Collo;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.utils.BeepUtil;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements both reader listener interfaces so the shared reader can call back here; barcode and
 * failure callbacks move their work onto the UI thread with runOnUiThread before touching views.
 */
public class PackagesActivity extends BaseActivity implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

	/**
	 * Intent extra keys read in onCreate; START_TIME and DELIVER_TYPE are also written again when
	 * checkEpal forwards to EpalActivity.
	 */
	public static final String START_TIME = "StartTime";
	public static final String OPERATOR_CODE = "OperatorCode";
	public static final String DELIVER_TYPE = "DeliveryType";

	/**
	 * checkEpal always puts this value under DELIVER_TYPE when it starts EpalActivity.
	 */
	public static final String DELIVER_TYPE_OK = "CONSEGNATO";
	public static final String DELIVER_TYPE_KO = "NON CONSEGNATO";
 
	private static final String TAG = PackagesActivity.class.getSimpleName();
	private EditText codecollo;
    private TextView numSpedID;
    
    private Spe spe;
    private ListView listaColli;
    
    private String sShowDaChiamare;
    
    /**
     * colliSpedizione holds the codes BordereauManager returns for this shipment number; listCollo
     * is built from it and is the list that shrinks as codes are confirmed.
     */
    List<String> colliSpedizione=null;
    List<Collo> listCollo =null;
    
	/**
	 * Entries are only ever put with the value true and never removed, so once a code has been
	 * accepted through elaboraLettura, any later scan of it shows the duplicate alert.
	 */
	Map<String,Boolean> tabellaAppoggio = new HashMap<>();
	private ArrayList<Note> notes;
	private String startTime;
	private String withdrawalType;
	private String operatorCode;
	private String deliverType;

	private ColliAdapter adapter=null;
	private List<Spe> listaDuplicata=null;
	
	/**
	 * Set by the search in elaboraLettura and set back to false only when removeCollo actually
	 * removes a code.
	 */
	private boolean trovato = false;
	
	private Resources res;
	private String messageDesc;

	private MediaPlayer mediaPlayer;
	private MediaPlayer mediaPlayer1;
	private NumberPicker epalWithdrawnNumber;
	private View continuaContainer;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colli);

		res = getResources();

		// Barcode reader instance
		Constants.barcodeReader = Constants.getBarcodeObject();
		// getBarcodeObject can give null, and then only typed input and row taps can confirm
		// codes.
		if (Constants.barcodeReader != null) {
			// register bar code event listener
			Constants.barcodeReader.addBarcodeListener(this);
			// set the trigger mode to client control
			try {
				// In client control mode, trigger presses arrive in onTriggerEvent, which has to
				// switch aiming, light and decoding itself.
				Constants.barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
			} catch (UnsupportedPropertyException e) {
				Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
			}
			// register trigger state change listener
			Constants.barcodeReader.addTriggerListener(this);

			// All symbology and decoder settings are collected in one map and applied together by
			// setProperties.
			Map<String, Object> properties = new HashMap<>();
			// Set Symbologies On/Off
			properties.put("DEC_CODE128_ENABLED", true);
			properties.put("DEC_GS1_128_ENABLED", true);
			properties.put("DEC_QR_ENABLED", true);
			properties.put("DEC_CODE39_ENABLED", true);
			properties.put("DEC_DATAMATRIX_ENABLED", true);
			properties.put("DEC_UPCA_ENABLE", true);
			properties.put("DEC_EAN13_ENABLED", false);
			properties.put("DEC_AZTEC_ENABLED", false);
			properties.put("DEC_CODABAR_ENABLED", false);
			properties.put("DEC_I25_ENABLED", false);
			properties.put("DEC_PDF417_ENABLED", false);

			// Set Max Code 39 barcode length
			properties.put("DEC_CODE39_MAX_LENGTH", 10);
			// Turn on center decoding
			properties.put("DEC_WINDOW_MODE", true);
			// Disable bad read response, handle in onFailureEvent
			properties.put("NTF_BAD_READ_ENABLED", false);
			// Apply the settings
			Constants.barcodeReader.setProperties(properties);

		}

		Intent intent = getIntent();
		// spe is dereferenced a few lines below without a null check, so the starting intent must
		// carry a Spe under its simple class name.
		spe= intent.getParcelableExtra(Spe.class.getSimpleName());
		notes= intent.getParcelableArrayListExtra(NoteDetailsFragment.NOTES);
		continuaContainer = findViewById(R.id.continuaContainer);
			
		listaDuplicata= BordereauManager.getInstance(getApplicationContext()).getShipmentsList();
		// The codes are looked up by the shipment's spedition number within the shipments list
		// held by BordereauManager.
		colliSpedizione=BordereauManager.getInstance(getApplicationContext()).getColliFromCodiceSpedizione(listaDuplicata, spe.getSpeditionNumber());
		mediaPlayer = MediaPlayer.create(this, R.raw.alert);
		mediaPlayer1 = MediaPlayer.create(this, R.raw.na);

		mediaPlayer.setVolume(1.0f,1.0f );
		mediaPlayer1.setVolume(1.0f,1.0f );

		withdrawalType = intent.getStringExtra("WithdrawalType");
		startTime = intent.getStringExtra(START_TIME);
		operatorCode = intent.getStringExtra(OPERATOR_CODE);
		deliverType = intent.getStringExtra(DELIVER_TYPE);

		numSpedID = (TextView) findViewById(R.id.numSpedID);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		numSpedID.setText(spe.getSpeditionNumber());

		Button colloConferm = (Button) findViewById(R.id.conferma);
		colloConferm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                PackagesActivity.this.elaboraLettura(codecollo.getText().toString());
             }
        });

		// One Collo per code, in the order BordereauManager returned them; the adapter shows this
		// same list object, so removals show up after updateColliList.
		listCollo = new ArrayList<>();
		
		for(String codice:colliSpedizione){
			listCollo.add(new Collo(codice));
		}

		codecollo = (EditText) findViewById(R.id.codecollo);

		listaColli = (ListView) findViewById(R.id.colli_List);
        adapter = new ColliAdapter(this, listCollo);
        
        listaColli.setAdapter(adapter);
        
        // Enables the confirm button only while the field holds something other than whitespace,
        // which matches the check in validate.
        this.codecollo.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().trim().isEmpty()) {
					colloConferm.setEnabled(false);
				} else {
					colloConferm.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
		
		//Messo per far andare il conferma anche con il pulsante Invio della tastiera
                // Specify the action you want on the IME_ACTION_DONE keystroke
        this.codecollo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
			        
				// The keyboard's Done action goes down the same path as the confirm button;
				// returning false leaves the event to the default handling as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {   
					PackagesActivity.this.elaboraLettura(codecollo.getText().toString());
					handled = false;  
				}
		        return handled;
			}
		});

	    listaColli.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		      @Override
		      public void onItemClick(AdapterView<?> parent, View view,
		          int position, long id) {
		    	// A tapped row is treated as found and sent with status "1" at once, with no
		    	// barcode match and no tabellaAppoggio entry, so a later scan of that code fails
		    	// the search in elaboraLettura and is sent with status "2".
		    	Collo colloSelected = (Collo) adapter.getItem(position);
		    	sShowDaChiamare = spe.getCommandConfirmWeb();
		    	doPackagesRequest(colloSelected.getCode(),"1",spe.getSpeditionId(),sShowDaChiamare);
		    	removeCollo(colloSelected.getCode());
		    	codecollo.setText("");
		    	// Emptying the list ends the shipment: a positive total receivable opens the cash
		    	// question, otherwise checkEpal runs with withdrawal type "NA".
		    	if(listCollo.size()==0){
                    if (spe.getTotalReceivable() > 0) {
                        showResultCashDialog(startTime);
                    } else {
                        //notInvoiced
                        checkEpal("NA", startTime);
                    }
                }
		    	// Package-private hook that receives the row id after the row is handled; nothing
		    	// is called while it is null.
		    	if(onColloSelectedListener!=null) {
					onColloSelectedListener.onColloSelected(id);
				}
		      }

		    });

	    // Whether this button's container shows is decided in onResume.
	    Button btnContinue = (Button) findViewById(R.id.continua);
	    btnContinue.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View v) {
						showNonSuccessColloDialog();
				      }
		      });
	}

    /**
     * The validate precondition checks the text field, not the barcode argument. The search uses
     * case-sensitive equals, while removeCollo matches ignoring case. If listCollo is empty the
     * loop body never runs, so sShowDaChiamare keeps whatever value an earlier call set.
     */
    public void elaboraLettura(String barcode) {
        if (validate()) {
            for (Collo item : listCollo) {
                DLog.e(TAG, "elaboraLettura " + item.getCode() + " " + codecollo.getText());
                sShowDaChiamare = spe.getCommandConfirmWeb();
                if (item.getCode().equals(barcode)) {
                    trovato = true;
                    break;
                }
            }

            // Example: listCollo holds [A, B] and B is read. B is sent with status "1", recorded
            // in tabellaAppoggio and removed, leaving [A]. The list is not empty, so no dialog
            // follows.
            if (trovato) {
                beep();
                doPackagesRequest(barcode, "1", spe.getSpeditionId(), sShowDaChiamare);
                tabellaAppoggio.put(barcode,true);
                removeCollo(barcode);
                codecollo.setText("");
                if (listCollo.size() == 0) {
                    if (spe.getTotalReceivable() > 0.0) {
                        showResultCashDialog(startTime);
                    } else {
                        checkEpal("NA", startTime);
                    }
                }
            } else {
                // An unmatched code is still sent, with status "2", then a non-cancelable alert
                // plays. The field is cleared so that onBarcodeEvent, which needs an empty field,
                // accepts the next scan.
                doPackagesRequest(barcode, "2", spe.getSpeditionId(), sShowDaChiamare);

                AlertDialog.Builder myBuild = new AlertDialog.Builder(this);
                myBuild.setTitle(R.string.attention);
                myBuild.setIcon(android.R.drawable.ic_dialog_alert);
                myBuild.setCancelable(false);
                myBuild.setNeutralButton(R.string.ok, null);
                mediaPlayer.start();
                String msg = res.getString(R.string.str_readPackageSpe);
                myBuild.setMessage(msg);
                dialog = myBuild.create();
                dialog.show();
                codecollo.setText("");

            }
        }
    }

	/**
	 * The message is formatted with the count of remaining codes, for example 3. OK sends every
	 * remaining code with status "4", empties the list and moves on. Cancel changes nothing.
	 */
	private void showNonSuccessColloDialog() {
		AlertDialog.Builder myBuild = new AlertDialog.Builder(this);
		myBuild.setTitle(R.string.attention);
		myBuild.setIcon(android.R.drawable.ic_dialog_alert);
		myBuild.setCancelable(false);
		myBuild.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Iterator<Collo> itr = listCollo.iterator();
				while (itr.hasNext()) {
					Collo item=itr.next();
					sShowDaChiamare = spe.getCommandConfirmWeb();
					doPackagesRequest(item.getCode(), "4",spe.getSpeditionId(), sShowDaChiamare);
				}
				listCollo.clear();
				// listCollo was cleared just before, so goNext always goes on to the cash question
				// or checkEpal.
				goNext();
			}
		});
				 
		myBuild.setNegativeButton(R.string.cancel, null);

		String msg = String.format(res.getString(R.string.str_readPackageSpe2), listCollo.size());
		myBuild.setMessage(msg);
		myBuild.show();
	}

	private void goNext() {
		// Does nothing while codes remain, so it only advances once the list is empty.
		if (listCollo.size() == 0) {

			if (spe.getTotalReceivable() > 0) {

				showResultCashDialog(startTime);

			} else {
				//notInvoiced
				checkEpal("NA", startTime);
			}
		}
	}

	/**
	 * A positive epal count leads to EpalActivity; otherwise the bordereau confirmation starts
	 * straight away with that count and the str_consegnato text. The operator code is put under
	 * the literal key "operatorCode", which differs in case from OPERATOR_CODE, so the receiver
	 * has to read that exact key. Both branches finish this activity, so going back does not
	 * return to the package list.
	 */
	private void checkEpal(String withdrawalType, String startTime) {
		DLog.d(TAG, "checkEpal getEpal " + spe.getEpal());
		if (spe.getEpal() > 0) {
			Intent intent = new Intent(this, EpalActivity.class);
			intent.putExtra(Spe.class.getSimpleName(), spe);
			intent.putExtra("WithdrawalType", withdrawalType);
			intent.putExtra(START_TIME, startTime);
			intent.putExtra("operatorCode", operatorCode);
			intent.putExtra("Notes", notes);
			intent.putExtra(DELIVER_TYPE, DELIVER_TYPE_OK);
			startActivity(intent);
		} else {
			Utils.startConfirmBordereau(this, true, spe, notes,
							withdrawalType, startTime, spe.getEpal(),operatorCode,res.getString(R.string.str_consegnato));
		}
		finish();
	}


	/**
	 * The startTime parameter shadows the field of the same name. The title shows the total
	 * receivable. Nothing is preselected (-1). Choosing item 0 passes "SI" and any other item
	 * passes "NO". Cancel just closes the dialog and leaves the activity open with its list
	 * already empty.
	 */
	private void showResultCashDialog(final String startTime) {

		String title = getString(R.string.bordereau_detail_result_cash_title, spe.getTotalReceivable().toString());
		AlertDialog.Builder myBuild = new AlertDialog.Builder(this);
		myBuild.setTitle(title)
				.setSingleChoiceItems(R.array.bordereau_results_cash, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String withdrawalType = (which == 0 ? "SI" : "NO");
						checkEpal(withdrawalType, startTime);
					}
				}).setNeutralButton(R.string.cancel, null);

		dialog = myBuild.create();
		dialog.show();
	}

    private boolean validate() {
		// Whitespace-only input counts as empty.
		return !(codecollo.getText().toString().trim().isEmpty());
	}

    private void doPackagesRequest(String codcolo, String idState, String colloidSpe, String sShowDaChiamare) {
		// Sends the code, status and spedition id with this device's id and the spe's confirm
		// command; false + "" gives the string "false" as the last argument.
		PackagesManager.getInstance(getApplicationContext()).savePackages(codcolo, idState, colloidSpe, Utils.getDeviceId(getApplicationContext()), sShowDaChiamare, false + "");
	}

	private void doPackagesResponse(String packagesResponse) {
		// Parses the raw server text into a BaseResponse, logs its code and text, and keeps the
		// text in messageDesc.
		BaseResponse response = new BaseResponse(packagesResponse);
        DLog.i(TAG, "doColloRequest onResponse getCode " + response.getCode()+" -"+response.getText());
		messageDesc = "";
		messageDesc = response.getText();
        DLog.i(TAG, "doColloRequest onResponse getText " + response.getText());
	}

	private void showSettingsErrorDialog(VolleyError volleyError) {
		// Dismisses any open dialog first so that only the error dialog remains on screen.
		if(dialog!=null && dialog.isShowing()) dialog.dismiss();
		showErrorDialog(volleyError, getString(R.string.login_network_error), getString(R.string.login_server_error));
	}

	public void updateColliList(){
        // Setting the same adapter again makes the ListView rebuild its rows from the current
        // contents of listCollo.
        listaColli.setAdapter(adapter);
	}

	/**
	 * Finds the first code equal to col ignoring case and removes only that entry. Example: with
	 * [X1, Y2], "y2" stops the loop at i = 1 and removes Y2. With an absent code, nothing changes
	 * and trovato keeps its value.
	 */
	public void removeCollo(String col){
	       List<Collo> listCollo_ = listCollo;
	       int i=0;

	       for (i = 0; i < listCollo_.size(); ++i) {
	           if (listCollo_.get(i).getCode().equalsIgnoreCase(col)) {
	               break;
	           }
	       }
	       // not found
	       if (i >= listCollo_.size()) {
	           // Reaching the end of the loop leaves i equal to the size, which is turned into -1
	           // to mean no match.
	           i = -1;
	       }

	       if (i > -1) {
				listCollo_.remove(i);
				// Resets the found flag so the next search in elaboraLettura starts from false.
				trovato = false;
				updateColliList();
	       }
		}

	//Gestione click tasto indietro ActionBar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow closes the screen without sending any status for codes that are still
		// listed.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showConfirmDialog() {
		AlertDialog.Builder myBuild = new AlertDialog.Builder(this);
		myBuild.setTitle(R.string.attention);
		myBuild.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Starts the bordereau confirmation with the epalWithdrawnNumber picker value as
				// the epal count, then finishes.
				Utils.startConfirmBordereau(PackagesActivity.this, true, spe, notes,
						withdrawalType, startTime, epalWithdrawnNumber.getValue(),operatorCode,res.getString(R.string.str_consegnato));
				finish();
			}
		});
		myBuild.setNegativeButton(R.string.cancel, null);
		myBuild.setMessage(R.string.epal_confirm_message);
		dialog = myBuild.create();
		dialog.show();

	}

	@Override
	protected void onMessagesReceived() {
		showMessagesDialog();
	}

	@Override
	protected void onSpeReceived() {
	}

	@Override
	protected void onTassativeReceived() {
	}

	@Override
	protected void onImageReceived() {
		// settingsCheckImage is shown only when checkWsFoto returns false and is hidden otherwise.
		if (settingsCheckImage != null) {
			if (!checkWsFoto()) {
				settingsCheckImage.setVisible(true);
			} else {
				settingsCheckImage.setVisible(false);
			}
		}
	}

	@Override
	protected void permissionsKO(int requestCode) {

	}

	@Override
	protected void permissionsOK(int requestCode) {

	}

	@Override
	protected void onFotoScanReceived() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// The Continue area shows only when the getScanColobb setting is off and the shipment's
		// own start time is not the string "true"; otherwise it is hidden.
		if ( !SettingsManager.getInstance(getApplicationContext()).getScanColobb()
				&& !spe.getStartTime().equals("true")) {
			continuaContainer.setVisibility(View.VISIBLE);
		}else {
			continuaContainer.setVisibility(View.GONE);
		}

		if (Constants.barcodeReader != null) {
			// Use the scanner in Honeywell Scanning Mode
			try {
				// Scan events need the claim; onPause releases it, so claiming again on every
				// resume restores scanning.
				Constants.barcodeReader.claim();
			} catch (ScannerUnavailableException e) {
				e.printStackTrace();
				Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
			}
		}

		updateColliList();
	}

	@Override
	public void onBarcodeEvent(final BarcodeReadEvent barcodeEvent) {
		// update UI to reflect the data
		PackagesActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Scans are ignored unless the field has focus and is empty, which is why each
				// path clears the field after handling a read.
				if(PackagesActivity.this.codecollo.hasFocus() && PackagesActivity.this.codecollo.getText().length() == 0) {
					String barcodeStr = barcodeEvent.getBarcodeData();
					PackagesActivity.this.codecollo.setText(barcodeStr);
					if(tabellaAppoggio.containsKey(barcodeStr)){
					  // A code already accepted through elaboraLettura raises the duplicate alert
					  // with mediaPlayer1 and clears the field; no request is sent for it.
					  if(tabellaAppoggio.get(barcodeStr).booleanValue()){
		    			AlertDialog.Builder myBuild = new AlertDialog.Builder(PackagesActivity.this);
		    			myBuild.setTitle(R.string.attention);
		    			myBuild.setIcon(android.R.drawable.ic_dialog_alert);
		    			myBuild.setCancelable(false);
		    			myBuild.setNeutralButton(R.string.ok, null);
		    			mediaPlayer1.start();
		    			String msg = res.getString(R.string.str_readPackageSpe3);
		    			myBuild.setMessage(msg);
		    			dialog = myBuild.create();
		    			dialog.show();
		    			codecollo.setText("");
					  }
		    		} else {
		    			// A new code goes through the same matching as typed input; the field was
		    			// just filled, so validate passes unless the data is blank.
		    			PackagesActivity.this.elaboraLettura(barcodeStr);
		    		}
				}
			}
		});
	}

	/**
	 * Trigger event notification callback implementation - this callback will be
	 * called if the operational mode of the hardware trigger on the device changes
	 * 
	 * @param triggerEvent the trigger event
	 */
	@Override
	public void onTriggerEvent(TriggerStateChangeEvent triggerEvent) {
		// The trigger state drives aiming, illumination and decoding together: pressed turns all
		// three on and released turns them off. A failure is shown as a toast.
		try {
			// turn on/off aimer, illumination and decoding
			Constants.barcodeReader.aim(triggerEvent.getState());
			Constants.barcodeReader.light(triggerEvent.getState());
			Constants.barcodeReader.decode(triggerEvent.getState());
		} catch (ScannerNotClaimedException e) {
			e.printStackTrace();
			Toast.makeText(this, "Scanner is not claimed", Toast.LENGTH_SHORT).show();
		} catch (ScannerUnavailableException e) {
			e.printStackTrace();
			Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void beep() {
		// Uses the shared BeepUtil instance to signal that a code matched.
		BeepUtil beepUtil = BeepUtil.getInstance(this);
		beepUtil.beep();
	}
	

	@Override
	public void onFailureEvent(BarcodeFailureEvent arg0) {
		PackagesActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A failed read only shows a toast; NTF_BAD_READ_ENABLED was set to false in
				// onCreate.
				Toast.makeText(PackagesActivity.this, "No data", Toast.LENGTH_SHORT).show();
			}
		});
	}


	@Override
	public void onPause() {
		super.onPause();

		// release the scanner claim so we don't get any scanner
		// notifications while paused.
		if (Constants.barcodeReader != null) {
			Constants.barcodeReader.release();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// The reader is static and outlives this activity, so its listeners must be removed here
		// or it would keep calling a destroyed screen.
		if (Constants.barcodeReader != null) {
			// unregister barcode event listener
			Constants.barcodeReader.removeBarcodeListener(this);
			// unregister trigger state change listener
			Constants.barcodeReader.removeTriggerListener(this);
		}
		// Setting the players to null after release prevents a second release of the same player.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (mediaPlayer1 != null) {
			mediaPlayer1.release();
			mediaPlayer1 = null;
		}
	}

	/**
	 * Callback that receives the row id of a tapped package after that row has been handled.
	 */
	public interface OnColloSelectedListener {
		void onColloSelected(long id);
	}
	OnColloSelectedListener onColloSelectedListener;


}
