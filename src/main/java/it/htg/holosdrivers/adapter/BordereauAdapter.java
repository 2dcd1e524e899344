/*
 * Supplies the rows of a shipment list for an Android list view, taking each Spe from the full
 * list or from the last filtered result. getView fills a recycled row with the shipment's number,
 * reference, weight, parcel range, address, badge icons and photo label. It colours the row from
 * the delivery state and from pending confirmations held by ConfirmManager and SetWorkManager.
 * When a shipment asks for a loading flag and the first Brd allows it, two buttons let the driver
 * answer yes at once, or no through a dialog that asks for a reason, and each answer is saved
 * through FlagLoadingManager. The filter keeps shipments whose barcode contains the typed text and
 * drops null entries from the backing list as it goes.
 */
package it.htg.holosdrivers.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
import it.htg.holosdrivers.manager.SetWorkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.SpeNoteCarico;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Item positions index filteredSpeList once a filter has published, and speList before that.
 */
public class BordereauAdapter extends BaseAdapter implements Filterable{
	private static final String TAG = BordereauAdapter.class.getSimpleName();
    /**
     * Full backing list, kept by reference as given; the filter may remove null entries from it in
     * place.
     */
    private List<Spe> speList = null;
	private LayoutInflater inflater = null;
	/**
	 * Static, so every instance shares the context of the most recently constructed adapter.
	 */
	private static Context context = null;
	private Resources resources = null;
	/**
	 * Scratch value rewritten for each row in getView before it is read; it holds the parcel count
	 * text or stays empty.
	 */
	private String nrColli = "";
	/**
	 * Null until the first filter publishes; from then on it decides the count and the rows, even
	 * when it is empty.
	 */
	private ArrayList<Spe> filteredSpeList = null;
    /**
     * Loaded once in the constructor; getView and both flag answers read its first element, so it
     * must not be empty when a flag row is shown or answered.
     */
    private ArrayList<Brd> brdList = new ArrayList<>();
    /**
     * Only ever holds the message popup from showMessagesDialogPopup; the reason dialog in
     * ShowDialogFlagCaricoNo is a local variable of the same name and is not stored here.
     */
    protected AlertDialog dialogFlagCaricoNo = null;
    /**
     * Set by the reason spinner from the chosen item; the confirm button reads it to decide
     * whether a typed reason is required.
     */
    private String FlagloadingRequestNota;
	
	/**
	 * Caches the row's child views so a recycled row skips findViewById; it is also the tag of
	 * both flag buttons, so either click handler can reach the other button of its row.
	 */
	public class ViewHolder {
		private TextView speCode;
		private TextView speComittente;
		private TextView speDestination;
		private TextView speRecipient;
		private TextView spePackageStartEnd;
		private TextView speWeight;
		private TextView multibollaFoto;
		private ImageView ic_gdo;
		private ImageView ic_adr;
		private ImageView ic_pre;
		private LinearLayout linearLayoutFlagCarico;
		private Button flagCaricoSi, flagCaricoNo;
	}

	public BordereauAdapter(Context context, List<Spe> speList) {
		this.context = context;
        this.speList = speList;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resources = context.getResources();
        // The Brd list is read once here; later changes in BordereauManager are not seen unless a
        // new adapter is built.
        this.brdList = BordereauManager.getInstance(context).getBrdList();
	}
	
	/**
	 * Returns the filtered size whenever a filter result exists, so after clearFilterList the list
	 * shows no rows until a new filter publishes, e.g. a filtered list of 0 with 10 in speList
	 * gives 0.
	 */
	@Override
	public int getCount() {
		if (filteredSpeList != null)
			return filteredSpeList.size();
		
		if (speList != null)
			return speList.size();
		
		return 0;
	}

	/**
	 * When a filtered list exists but the position is past its end, the item comes from speList at
	 * the same position; with neither list it returns null.
	 */
	@Override
	public Spe getItem(int position) {
		if (filteredSpeList != null && position < filteredSpeList.size())
			return filteredSpeList.get(position);

        if (speList != null)
            return speList.get(position);
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reuses convertView when given, then rebinds every field: each optional view is hidden first
	 * and shown again only if its data is present, so the row's previous shipment does not show
	 * through.
	 */
	@Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
		ViewHolder holder = null;
	
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.bordereau_list_item, null);
        	holder = new ViewHolder();
    				
    		holder.speCode = (TextView) convertView.findViewById(R.id.shipmentCode);
    		holder.speComittente = (TextView) convertView.findViewById(R.id.shipmentComittente);
    		holder.speDestination = (TextView) convertView.findViewById(R.id.shipmentDestination);
    		holder.speRecipient = (TextView) convertView.findViewById(R.id.shipmentRecipient);
    		holder.spePackageStartEnd = (TextView) convertView.findViewById(R.id.packagesStartEnd);
    		holder.speWeight = (TextView) convertView.findViewById(R.id.shipmentWeight);
    		holder.multibollaFoto = (TextView) convertView.findViewById(R.id.multibollaFoto);
            holder.ic_gdo = (ImageView) convertView.findViewById(R.id.gdo);
            holder.ic_adr = (ImageView) convertView.findViewById(R.id.adr);
            holder.ic_pre = (ImageView) convertView.findViewById(R.id.prenotata);
            holder.linearLayoutFlagCarico = (LinearLayout) convertView.findViewById(R.id.linearLayoutFlagCarico);
            holder.flagCaricoSi = (Button) convertView.findViewById(R.id.flagCaricoSi);
            holder.flagCaricoNo = (Button) convertView.findViewById(R.id.flagCaricoNo);

            // The holder is stored on the row so the else branch can fetch it back when the view
            // is recycled.
            convertView.setTag(holder);

            // Both buttons carry the same holder, so a click on either can restyle the pair
            // together.
            holder.flagCaricoSi.setTag(holder);
            holder.flagCaricoNo.setTag(holder);
        }
        else
        	holder = (ViewHolder) convertView.getTag();
			
		// Same list choice as getCount, but without the bounds fallback of getItem.
		Spe currentSpe = null;
		
		if (filteredSpeList != null)
			currentSpe = filteredSpeList.get(position);
		else
			currentSpe = speList.get(position);

        // Number of pending confirmations for this shipment; a non-zero value colours the row as
        // delivered while the work list is not finished.
        long speDaConsegnare = ConfirmManager.getInstance(context).findSpeCons(currentSpe.getSpe_unique());
        // Undelivered shipments with no pending confirmation take the colour of their original
        // type. Delivered ones, or pending ones while listFine is false, take the details title
        // colour. In any other case the background is left as it was.
        if (currentSpe.getConsegnata().equals(resources.getString(R.string.str_no)) && speDaConsegnare == 0) //non consegnata
            convertView.setBackgroundColor(Utils.getColor(currentSpe.getSpe_type_originale(), context));
        else if (currentSpe.getConsegnata().equals(resources.getString(R.string.str_si)) ||
                (speDaConsegnare > 0 && !SetWorkManager.getInstance(context).listFine()))
            convertView.setBackgroundColor(resources.getColor(R.color.title_box_spe_details_bg));
		
		holder.speCode.setText(currentSpe.getSpeditionNumber());
		
		holder.speComittente.setVisibility(View.GONE);
		if (!currentSpe.getSenderReference().equalsIgnoreCase("")){
			holder.speComittente.setVisibility(View.VISIBLE);
			holder.speComittente.setText(currentSpe.getSenderReference());
		}
		
		holder.speWeight.setVisibility(View.GONE);
		if (!currentSpe.getWeight().isEmpty()){
			holder.speWeight.setVisibility(View.VISIBLE);
			holder.speWeight.setText(String.format(resources.getString(R.string.separatore_weight), currentSpe.getWeight()));
		}
		
		
		nrColli = "";
		// Only a non-empty, positive package count is shown; "0" or "-1" leave nrColli empty, and
		// a non-numeric value makes parseInt throw.
		if (!currentSpe.getPackages().equalsIgnoreCase("") && Integer.parseInt(currentSpe.getPackages()) > 0)
			nrColli = currentSpe.getPackages();
		
		holder.spePackageStartEnd.setVisibility(View.GONE);
		// The range line appears when either the first or the last label differs from the zero
		// string, e.g. first "0" and last "57" still shows, with nrColli possibly empty.
		if (!currentSpe.getPrimo_segnacollo().equalsIgnoreCase(resources.getString(R.string.str_numeroZero)) || !currentSpe.getUltimo_segnacollo().equalsIgnoreCase(resources.getString(R.string.str_numeroZero))){
			holder.spePackageStartEnd.setVisibility(View.VISIBLE);
			holder.spePackageStartEnd.setText(String.format(resources.getString(R.string.separatore_packages), nrColli, currentSpe.getPrimo_segnacollo(), currentSpe.getUltimo_segnacollo()));
		}
			
		holder.speDestination.setVisibility(View.GONE);
		holder.speRecipient.setVisibility(View.GONE);
        // The address source depends on the shipment. Undelivered reclamations use address and
        // company name, and undelivered SL or IT shipments use the recipient fields. Delivered
        // ones choose between the same two sources in the same order, and other undelivered
        // shipments show neither line.
        if (currentSpe.isReclamation() && !currentSpe.getConsegnata().equalsIgnoreCase(resources.getString(R.string.str_si))) {
            // Both address parts must be non-empty for the destination line to show; the recipient
            // line is checked on its own.
            if (!currentSpe.getAddress().equalsIgnoreCase("") && !currentSpe.getZipCodePlaceDistrict().equalsIgnoreCase("")){
                holder.speDestination.setVisibility(View.VISIBLE);
                holder.speDestination.setText(String.format(resources.getString(R.string.separatore_vuoto_destinazione), currentSpe.getAddress(), currentSpe.getZipCodePlaceDistrict()));
            }
            if (!currentSpe.getCompanyName().equalsIgnoreCase("")){
                holder.speRecipient.setVisibility(View.VISIBLE);
                holder.speRecipient.setText(currentSpe.getCompanyName());
            }
        }
		else if ((currentSpe.getSpeditionType().equalsIgnoreCase(resources.getString(R.string.str_type_SL)) || currentSpe.getSpeditionType().equalsIgnoreCase(resources.getString(R.string.str_type_IT))) && !currentSpe.getConsegnata().equalsIgnoreCase(resources.getString(R.string.str_si))) {
            if (!currentSpe.getDestinatario_indirizzo().equalsIgnoreCase("") && !currentSpe.getDestinatario_cap_localita_prov().equalsIgnoreCase("")){
                holder.speDestination.setVisibility(View.VISIBLE);
                holder.speDestination.setText(String.format(resources.getString(R.string.separatore_vuoto_destinazione), currentSpe.getDestinatario_indirizzo(), currentSpe.getDestinatario_cap_localita_prov()));
            }
            if (!currentSpe.getDestinatario_ragione_sociale().equalsIgnoreCase("")) {
                holder.speRecipient.setVisibility(View.VISIBLE);
                holder.speRecipient.setText(currentSpe.getDestinatario_ragione_sociale());
            }
		}
        else if (currentSpe.getConsegnata().equalsIgnoreCase(resources.getString(R.string.str_si))) {
            //impostato per poter gestire le spedizioni da reclamare
            if (currentSpe.isReclamation()) {
                if (!currentSpe.getAddress().equalsIgnoreCase("") && !currentSpe.getZipCodePlaceDistrict().equalsIgnoreCase("")) {
                    holder.speDestination.setVisibility(View.VISIBLE);
                    holder.speDestination.setText(String.format(resources.getString(R.string.separatore_vuoto_destinazione), currentSpe.getAddress(), currentSpe.getZipCodePlaceDistrict()));
                }
                if (!currentSpe.getCompanyName().equalsIgnoreCase("")) {
                    holder.speRecipient.setVisibility(View.VISIBLE);
                    holder.speRecipient.setText(currentSpe.getCompanyName());
                }
            }
            else if (currentSpe.getSpeditionType().equalsIgnoreCase(resources.getString(R.string.str_type_SL)) || currentSpe.getSpeditionType().equalsIgnoreCase(resources.getString(R.string.str_type_IT))) {
                if (!currentSpe.getDestinatario_indirizzo().equalsIgnoreCase("") && !currentSpe.getDestinatario_cap_localita_prov().equalsIgnoreCase("")) {
                    holder.speDestination.setVisibility(View.VISIBLE);
                    holder.speDestination.setText(String.format(resources.getString(R.string.separatore_vuoto_destinazione), currentSpe.getDestinatario_indirizzo(), currentSpe.getDestinatario_cap_localita_prov()));
                }
                if (!currentSpe.getDestinatario_ragione_sociale().equalsIgnoreCase("")) {
                    holder.speRecipient.setVisibility(View.VISIBLE);
                    holder.speRecipient.setText(currentSpe.getDestinatario_ragione_sociale());
                }
            }
        }

        // Each badge is hidden first and shown only when its flag is set.
        holder.ic_gdo.setVisibility(View.GONE);
		if (currentSpe.isBollinoGDO()) {
			holder.ic_gdo.setVisibility(View.VISIBLE);
		}

		holder.ic_adr.setVisibility(View.GONE);
		if (currentSpe.isBollinoADR()) {
            holder.ic_adr.setVisibility(View.VISIBLE);
		}

		holder.ic_pre.setVisibility(View.GONE);
		if (currentSpe.isBollinoTAX()) {
			holder.ic_pre.setVisibility(View.VISIBLE);
		}

        // Counts photo entries for this shipment with both extra arguments "true"; any positive
        // count shows the photo label and, with logging on, appends a log line each time the row
        // is bound.
        long speMultibollaFoto = MultibollaManager.getInstance(context).findSpeMultibollaFoto(currentSpe.getSpe_unique(), "true", "true");
        holder.multibollaFoto.setVisibility(View.GONE);
        if (speMultibollaFoto > 0) {
            holder.multibollaFoto.setVisibility(View.VISIBLE);
            if (SettingsManager.getInstance(context).isChklog())
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - BordereauAdapter: Label effettuare foto presente sulla spedizione " + currentSpe.getSpeditionNumber());
        }

		// Hidden by default; a recycled row keeps its old click listeners, but they cannot be
		// pressed while the layout is hidden.
		holder.linearLayoutFlagCarico.setVisibility(View.GONE);
        // Shown only on a non-correspondent device, for an undelivered shipment (matched against
        // the literal "NO") that requests the flag, and when the first Brd enables start-of-day
        // confirmation.
        if (!SettingsManager.getInstance(context).isCorrispondente() && currentSpe.getConsegnata().equalsIgnoreCase("NO") && currentSpe.getSpe_request_flag_carico().equalsIgnoreCase(resources.getString(R.string.str_si)) && brdList.get(0).getStartDayConfirmYesNo().equalsIgnoreCase(resources.getString(R.string.str_si))) {
            holder.linearLayoutFlagCarico.setVisibility(View.VISIBLE);
            // Both buttons start in the unconfirmed colours; the saved answer then highlights at
            // most one of them.
            holder.flagCaricoSi.setBackgroundColor(Color.parseColor(resources.getString(R.color.colorNoteBtnNoConfirm)));
            holder.flagCaricoSi.setTextColor(Color.parseColor(resources.getString(R.color.colorNoteTextNoConfirm)));
            holder.flagCaricoNo.setBackgroundColor(Color.parseColor(resources.getString(R.color.colorNoteBtnNoConfirm)));
            holder.flagCaricoNo.setTextColor(Color.parseColor(resources.getString(R.color.colorNoteTextNoConfirm)));
            // Stored answer for this shipment: the yes string highlights the yes button, the no
            // string highlights the no button, and any other value leaves both plain.
            String valuePulsante = FlagLoadingManager.getInstance(context).getValuePulsante(currentSpe.getSpe_unique());
            if (valuePulsante.equalsIgnoreCase(resources.getString(R.string.str_si))) {
                holder.flagCaricoSi.setBackgroundColor(Color.parseColor(resources.getString(R.color.colorNoteBtnConfirm)));
                holder.flagCaricoSi.setTextColor(Color.parseColor(resources.getString(R.color.colorNoteTextConfirm)));
            }
            if (valuePulsante.equalsIgnoreCase(resources.getString(R.string.str_no))){
                holder.flagCaricoNo.setBackgroundColor(Color.parseColor(resources.getString(R.color.colorNoteBtnConfirm)));
                holder.flagCaricoNo.setTextColor(Color.parseColor(resources.getString(R.color.colorNoteTextConfirm)));
            }
            // Captured so the yes handler saves the shipment that was bound at this moment.
            final Spe spe = currentSpe;

            holder.flagCaricoSi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag gives the holder of the clicked row, so the styling goes to that
                    // row's buttons.
                    ViewHolder holder = (ViewHolder)v.getTag();
                    holder.flagCaricoSi.setBackground(ContextCompat.getDrawable(holder.flagCaricoSi.getContext(), R.drawable.radius_button_note));
                    holder.flagCaricoNo.setBackground(ContextCompat.getDrawable(holder.flagCaricoNo.getContext(), R.drawable.radius_button_app));
                    holder.flagCaricoSi.setTextColor(resources.getColor(R.color.activity_bg));
                    holder.flagCaricoNo.setTextColor(resources.getColor(R.color.contents_text));

                    if (SettingsManager.getInstance(context).isChklog())
                        Utils.appendLog(context, Utils.getCurrentTimestamp() + " - FLAG CARICO. Premuto SI per la spedizione " + spe.getSpeditionNumber() + " e salvataggio a db");
                    // If a tax time entry exists for this shipment, it is updated through the exit
                    // variant before the answer is saved.
                    if (OrarioTaxManager.getInstance(context).findOrarioTaxSpeID(spe.getSpeditionId()) > 0){
                        OrarioTaxManager.getInstance(context).updateAbilitatoOrarioTaxExit(spe.getSpeditionId());
                    }

                    //Alert PreCall
                    if (OrarioPreCallManager.getInstance(context).findOrarioPreCallSpeID(spe.getSpeditionId()) > 0 && OrarioPreCallManager.getInstance(context).getPulsantePreCall(spe.getSpeditionId()).contains(resources.getString(R.string.str_RimandataTelefonata))) {
                        // The pre-call entry is updated only when it exists and its button text
                        // contains the postponed-call string; the modified time is read first and
                        // passed back into the update.
                        String orarioPreCall = OrarioPreCallManager.getInstance(context).getOrarioPreCallMod(spe.getSpeditionId());
                        OrarioPreCallManager.getInstance(context).updateAbilitatoOrarioPreCallExit(spe.getSpeditionId(), orarioPreCall);
                    }

                    // Saves the yes answer with empty reason fields and "false" as the last
                    // argument, where the no path passes the spinner text, the reason and "true";
                    // no sendDati call follows, unlike the no path.
                    FlagLoadingManager.getInstance(context).saveSetFlagLoading(brdList.get(0).getBrdIntCode(), spe.getSpe_unique(), spe.getSpeditionId(), resources.getString(R.string.str_si), "", "", Utils.getTodayDate(),resources.getString(R.string.str_no),"false");
                }
            });
            holder.flagCaricoNo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder holderFlagCarico = (ViewHolder)v.getTag();
                    holderFlagCarico.flagCaricoNo.setBackground(ContextCompat.getDrawable(holderFlagCarico.flagCaricoSi.getContext(), R.drawable.radius_button_note));
                    holderFlagCarico.flagCaricoSi.setBackground(ContextCompat.getDrawable(holderFlagCarico.flagCaricoNo.getContext(), R.drawable.radius_button_app));
                    holderFlagCarico.flagCaricoNo.setTextColor(resources.getColor(R.color.activity_bg));
                    holderFlagCarico.flagCaricoSi.setTextColor(resources.getColor(R.color.contents_text));
                    // The row is styled as no before the dialog opens; the dialog's back button
                    // undoes the no styling.
                    ShowDialogFlagCaricoNo(holderFlagCarico, position);
                }
            });
        }

    	return convertView;
    }

    /**
     * Builds a non-cancelable dialog with a reason spinner, an optional free-text field and
     * confirm and back buttons. Confirm checks the reason, updates the tax and pre-call entries
     * and saves the no answer. When online it then starts sending data. Back only closes the
     * dialog and resets the no button.
     */
    public void ShowDialogFlagCaricoNo(final ViewHolder holderFlag, final int position) {
        final View confirmView = inflater.inflate(R.layout.popup_confirm_flag_carico_no, null);
        final EditText textflagCaricoMotivation = (EditText) confirmView.findViewById(R.id.textflagCaricoMotivation);
        textflagCaricoMotivation.setText("");

        final Spinner spinnerFlagCaricoNo = (Spinner) confirmView.findViewById(R.id.flagCaricoDescMotivation);
        spinnerFlagCaricoNo.setFocusable(true);
        spinnerFlagCaricoNo.setFocusableInTouchMode(true);
        // Spinner items come from BordereauManager's flag reasons; the dropdown shows each item's
        // string form, which is also the value saved on confirm.
        ArrayAdapter dataAdapter = new ArrayAdapter(
                context, android.R.layout.simple_spinner_item, BordereauManager.getInstance(context).getSpeFlagCaricoList());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //setting adapter
        spinnerFlagCaricoNo.setAdapter(dataAdapter);

        spinnerFlagCaricoNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SpeNoteCarico SpeNoteCarico = (SpeNoteCarico)adapterView.getSelectedItem();
                // The free-text field is shown only when the selected reason's request value
                // equals the yes string.
                FlagloadingRequestNota =  SpeNoteCarico.getRequest_description_nota();
                textflagCaricoMotivation.setVisibility(View.GONE);
                if (FlagloadingRequestNota.equalsIgnoreCase(resources.getString(R.string.str_si))) {
                    textflagCaricoMotivation.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Toast.makeText(context, "Nothing selected.", Toast.LENGTH_LONG).show();
            }
        });

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setView(confirmView);
        adb.setTitle(R.string.dialog_confirm_motivation_flag_carico);
        // Not cancelable, so the dialog closes only through the confirm or back button.
        adb.setCancelable(false);
        final AlertDialog dialogFlagCaricoNo = adb.create();

        dialogFlagCaricoNo.show();

        // listener confirm button
        Button confirmButtonFlagCaricoNo = (Button) confirmView.findViewById(R.id.confirmButtonFlagCaricoNo);
        // Listeners are attached after show(); the buttons belong to confirmView, which was
        // inflated above.
        confirmButtonFlagCaricoNo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View confirmDialog) {
                Spe spe = null;
                // The shipment is looked up again by position when confirm is pressed, from
                // whichever list is active at that time.
                if (filteredSpeList != null)
                    spe = filteredSpeList.get(position);
                else
                    spe = speList.get(position);

                // When the reason needs a note and the text is empty, a warning popup opens and
                // this dialog stays open, since showMessagesDialogPopup only dismisses the field's
                // dialog.
                if (FlagloadingRequestNota.equalsIgnoreCase(resources.getString(R.string.str_si)) && textflagCaricoMotivation.getText().toString().isEmpty())
                    showMessagesDialogPopup(resources.getString(R.string.message_nota_Empty));
                else {
                    if (SettingsManager.getInstance(context).isChklog())
                        Utils.appendLog(context, Utils.getCurrentTimestamp() + " - FLAG CARICO. Premuto NO per la spedizione " + spe.getSpeditionNumber() + " e salvataggio a db");
                    // Unlike the yes path, these calls use the plain update methods, and the
                    // pre-call entry is updated whenever it exists, with no check on its button
                    // text.
                    if (OrarioTaxManager.getInstance(context).findOrarioTaxSpeID(spe.getSpeditionId()) > 0) {
                        OrarioTaxManager.getInstance(context).updateAbilitatoOrarioTax(spe.getSpeditionId());
                    }
                    if (OrarioPreCallManager.getInstance(context).findOrarioPreCallSpeID(spe.getSpeditionId()) > 0) {
                        OrarioPreCallManager.getInstance(context).updateAbilitatoOrarioPreCall(spe.getSpeditionId());
                    }
                    // The typed reason is upper-cased and trimmed, and double quotes become single
                    // ones, e.g. ` merce "rotta" ` becomes `MERCE 'ROTTA'`.
                    FlagLoadingManager.getInstance(context).saveSetFlagLoading(brdList.get(0).getBrdIntCode(), spe.getSpe_unique(), spe.getSpeditionId(), resources.getString(R.string.str_no), String.valueOf(spinnerFlagCaricoNo.getSelectedItem()), textflagCaricoMotivation.getText().toString().toUpperCase().trim().replace("\"","'"), Utils.getTodayDate(), resources.getString(R.string.str_no), "true");

                    dialogFlagCaricoNo.dismiss();

                    // se online, invia subito i dati
                    if (NetworkManager.getInstance(context).isOnline()) {
                        // When online, the log flag is set and the running flag cleared right
                        // before sendDati starts; offline, no send is started here.
                        BordereauManager.getInstance(context).setLog(true);
                        NetworkManager.getInstance(context).setSendDatiRunning(false);
                        NetworkManager.getInstance(context).sendDati();
                    }
                }
            }
        });

        // listener back button
        Button backButtonFlagCaricoNo = (Button) confirmView.findViewById(R.id.backButtonFlagCaricoNo);
        backButtonFlagCaricoNo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View confirmDialog) {
                dialogFlagCaricoNo.dismiss();
                // Only the no button is reset; the yes button keeps the plain look the no click
                // gave it.
                holderFlag.flagCaricoNo.setBackground(ContextCompat.getDrawable(holderFlag.flagCaricoSi.getContext(), R.drawable.radius_button_app));
                holderFlag.flagCaricoNo.setTextColor(resources.getColor(R.color.contents_text));
            }
        });
    }

    /**
     * Closes an earlier message popup that is still showing, then shows a new one with a single OK
     * button and keeps it in the field so the next call can close it.
     */
    protected void showMessagesDialogPopup(String message) {
        if (dialogFlagCaricoNo != null && dialogFlagCaricoNo.isShowing())
            dialogFlagCaricoNo.dismiss();

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.attention);
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setCancelable(false);
        adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        adb.setMessage(message);
        dialogFlagCaricoNo = adb.create();
        dialogFlagCaricoNo.show();
    }
    
    /**
     * Replaces the backing list without notifying the view and without clearing an existing filter
     * result, which still decides what is shown; a null list throws when its size is logged.
     */
    public void setSpeList(List<Spe> speList) {
        this.speList = speList;
        DLog.d(TAG, "setSpeList size " + speList.size());
	}
    
    /**
     * Empties the filter result but leaves it non-null, so getCount returns 0 instead of falling
     * back to speList.
     */
    public void clearFilterList() {
    	if (filteredSpeList != null)
    		filteredSpeList.clear();
	}
	
	/**
	 * Each call returns a new Filter; performFiltering runs on a worker thread and publishResults
	 * on the UI thread, as Android's Filter class does.
	 */
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				DLog.d(TAG, "performFiltering constraint " + charSequence);

				FilterResults filterResults=new FilterResults();

	            ArrayList<Spe> tempList=new ArrayList<Spe>();

	            // keep the spe whose barcode contains the constraint
	            // A copy is walked, so removing an empty entry from speList does not break the loop.
	            for (Spe spe : new ArrayList<Spe>(speList)){
	                if (spe != null) {
	                    // An empty constraint keeps every non-null shipment; otherwise the match
	                    // is a case-sensitive substring test on the barcode, e.g. "12" keeps
	                    // "A123" and "0912" but not "A456".
	                    if(charSequence.length() == 0 || spe.getBarcode().contains(charSequence))
								tempList.add(spe);
						} else {//to remove empty objects spe from array list
	                    // Removes the first null from the real speList; the copy being walked is
	                    // not affected.
	                    speList.remove(spe);
	                }
	            }

				filterResults.count=tempList.size();
				filterResults.values=tempList;

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// The published list replaces any earlier result, and the view is redrawn from it.
				filteredSpeList = (ArrayList<Spe>) filterResults.values;
				notifyDataSetChanged();
			}
		};
	}
}
