/*
 * Lets the driver confirm how many epal were withdrawn for a Spe before moving on to the bordereau
 * confirmation. onCreate reads the Spe, the notes and several strings from the launching Intent.
 * init shows the expected count and a picker bounded by it. Keeping the expected count proceeds at
 * once, while any other count first asks for confirmation in a dialog. Either path starts the next
 * step through Utils.startConfirmBordereau and finishes this activity.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class EpalActivity extends BaseActivity {

	private Spe spe;
	private ArrayList<Note> notes;
	private String withdrawalType;
	private String startTime;
	private String operatorCode;
	private String deliverType;
	
	private NumberPicker epalWithdrawnNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_epal);
		
		Intent intent = getIntent();
		// The keys must match those the caller used; spe must be present, since init reads its
		// epal count.
		spe = intent.getParcelableExtra("Spe");		
		notes = intent.getParcelableArrayListExtra(NoteDetailsFragment.NOTES);
		withdrawalType = intent.getStringExtra("WithdrawalType");
		startTime = intent.getStringExtra("StartTime");
		operatorCode = intent.getStringExtra("operatorCode");
		deliverType = intent.getStringExtra("DeliveryType");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);		
		
		init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);	
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {  
   
        // Only the action bar's up arrow is handled here, and it just closes the screen.
        if (item.getItemId() != android.R.id.home) {  
            return super.onOptionsItemSelected(item);  
        }
        
        finish();
        return true;  
    }  
	
	private void init() {
		final int epalNumber = spe.getEpal();

		TextView epalTxt = (TextView) findViewById(R.id.epalToWithdraw);
		epalTxt.setText(getString(R.string.epal_to_withdraw, epalNumber));
		
		epalWithdrawnNumber = (NumberPicker) findViewById(R.id.epalWithdrawnNumber);
		epalWithdrawnNumber.setMinValue(0);
		// With an epal count of 4 the picker offers 0 to 4 and starts at 4; wrapping past either
		// end is turned off.
		epalWithdrawnNumber.setMaxValue(epalNumber);
		epalWithdrawnNumber.setValue(epalNumber);
		epalWithdrawnNumber.setWrapSelectorWheel(false);
		
		Button confirm = (Button) findViewById(R.id.epalConfirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking fewer than expected, e.g. 2 of 4, goes through the dialog; keeping 4
				// passes 4 straight on.
				if(epalWithdrawnNumber.getValue() != epalNumber) {
					showConfirmDialog();
				} else {
					Utils.startConfirmBordereau(EpalActivity.this, true, spe, notes, withdrawalType, startTime, epalNumber, operatorCode, deliverType);
					finish();
				}
			}
		});
	}
	
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.attention);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picker's value is read when OK is pressed, so it reflects the choice at that
				// moment.
				Utils.startConfirmBordereau(EpalActivity.this, true, spe, notes, withdrawalType, startTime, epalWithdrawnNumber.getValue(), operatorCode, deliverType);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setMessage(R.string.epal_confirm_message);
		// Kept in the inherited dialog field rather than a local.
		dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onSpeReceived() {
	}

	@Override
	protected void onTassativeReceived() {
	}

	@Override
	protected void onMessagesReceived() {
		showMessagesDialog();
	}

	@Override
	protected void onFotoScanReceived() {
	}

	@Override
	protected void onImageReceived() {
		// Skipped while the menu item is null; otherwise it is shown only when checkWsFoto returns
		// false.
		if(settingsCheckImage != null) {
			if(!checkWsFoto()) {
				settingsCheckImage.setVisible(true);
			} else {
				settingsCheckImage.setVisible(false);
			}
		}
	}

	@Override
	protected void permissionsOK(int requestCode) {

	}

	@Override
	protected void permissionsKO(int requestCode) {

	}
}
