/*
 * Binds a list of shipments (Spe) into cards on a multi-shipment confirmation screen and keeps
 * several parallel selections in step as the driver taps rows. Every shipment starts confirmed:
 * the constructor copies all shipments and notes into update lists and passes them to
 * BordereauManager. Each confirmed row that is bound for display is also written through
 * MultibollaManager if no stored record exists yet. Ticking or unticking a row's outcome box moves
 * the shipment and its notes in or out of those lists and the store, adjusts the receivable and
 * Epal totals shown in views supplied by the caller, and passes the lists to BordereauManager
 * again. The accessory box keeps a separate list of SpeConfirmAcc entries, and the confirm button
 * shows only while at least one accessory box is ticked.
 */
package it.htg.holosdrivers.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.SpeConfirmAcc;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class RecyclerViewMultibollaAdapter extends RecyclerView.Adapter<RecyclerViewMultibollaAdapter.ViewHolder> {
    private static final String TAG = "RecyclerViewMultibollaAdapter";
    /**
     * Rows in display order; adapter positions index into it, and this class only reads it.
     */
    private final ArrayList<Spe> speCommitmentList;
    /**
     * Only whether it is null is used: a non-null list turns on the per-row check that can untick
     * and lock a row and change its card colour.
     */
    private final ArrayList<Spe> speCommitmentSelected;
    /**
     * Shipments currently confirmed; it starts as a copy of every row and is the list handed to
     * BordereauManager.
     */
    private final ArrayList<Spe> speCommitmentListUpdate = new ArrayList<>();
    private final ArrayList<Note> noteCommitmentList;
    /**
     * Notes of confirmed shipments, matched to a shipment by spedition id; it starts with every
     * note.
     */
    private final ArrayList<Note> noteCommitmentListUpdate = new ArrayList<>();
    /**
     * Accessory entries ticked by the driver, one added per tick, sent to BordereauManager after
     * each accessory toggle.
     */
    private final ArrayList<SpeConfirmAcc> listTypeAccSelected = new ArrayList<>();
    /**
     * Adapter positions whose outcome box is ticked; it is keyed by position, not by shipment, so
     * it relies on the row order in speCommitmentList staying fixed.
     */
    private final ArrayList<Integer> indexChecked = new ArrayList<>();
    /**
     * Adapter positions whose accessory box is ticked; whether it is empty decides if the confirm
     * button shows.
     */
    private final ArrayList<Integer> indexCheckedAcc = new ArrayList<>();
    public static final String NUM_EPAL = "NumEpal";
    public static final String LIST_SPE_COMMITMENT_TOT = "ListSpeCommitmentTot";
    public static final String LIST_SPE_COMMITMENT_UPDATE = "ListSpeCommitmentUpdate";
    public static final String RISPOSTA_ACC = "RispostaAcc";
    private Context context;
    private TextView txtContrassegno;
    private TextView txtRitirati;
    /**
     * Running receivable total shown in txtContrassegno; it starts from the caller's value and
     * moves by each shipment's amount on tick or untick.
     */
    private double totalReceivable;
    /**
     * Running Epal count shown in txtRitirati and used as the number picker's maximum.
     */
    private int totalEpal;
    private final Resources res;
    private LayoutInflater mInflater;
    private NumberPicker epalMultibollaWithdrawnNumber;
    private int nEpalSelected;
    private String operatorCode;
    private String signature;
    private String resultCode;
    private String deliveryType;
    private boolean resultDeliver;
    private String startTime;
    private String withdrawalType;
    private TextView titleAcc;
    private Button btnConfirm;

    public RecyclerViewMultibollaAdapter(Context context, ArrayList<Spe> speCommitmentList, ArrayList<Spe>
            speCommitmentSelected, ArrayList<Note> noteCommitmentList, double totalReceivable, TextView
                                                 txtContrassegno, int totalEpal, int nEpalSelected, TextView txtRitirati, NumberPicker
                                                 epalMultibollaWithdrawnNumber, String operatorCode, String signature, String resultCode,
                                         String deliveryType, boolean resultDeliver, String startTime, String withdrawalType,
                                         TextView titleAcc, Button btnConfirm) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.speCommitmentList = speCommitmentList;
        this.speCommitmentSelected = speCommitmentSelected;
        this.noteCommitmentList = noteCommitmentList;
        this.totalReceivable = totalReceivable;
        this.txtContrassegno = txtContrassegno;
        this.totalEpal = totalEpal;
        this.nEpalSelected = nEpalSelected;
        this.txtRitirati = txtRitirati;
        this.epalMultibollaWithdrawnNumber = epalMultibollaWithdrawnNumber;
        this.operatorCode = operatorCode;
        this.signature = signature;
        this.resultCode = resultCode;
        this.deliveryType = deliveryType;
        this.resultDeliver = resultDeliver;
        this.startTime = startTime;
        this.withdrawalType = withdrawalType;
        this.titleAcc = titleAcc;
        this.btnConfirm = btnConfirm;

        // Copying into the adapter's own lists leaves the caller's lists unchanged while this
        // adapter adds and removes entries.
        this.speCommitmentListUpdate.addAll(speCommitmentList);
        this.noteCommitmentListUpdate.addAll(noteCommitmentList);

        // The manager receives the adapter's own update lists, and they are passed again after
        // each outcome toggle.
        BordereauManager.getInstance(context).setSpeListCommitment(this.speCommitmentListUpdate);
        BordereauManager.getInstance(context).setNoteListCommitment(this.noteCommitmentListUpdate);

        res = context.getResources();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same card layout, and viewType is not consulted.
        View view = mInflater.inflate(R.layout.bordereau_multibolla_list_item_no_tablet, parent, false);
        return new ViewHolder(view, context);

    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        Spe speCommitment = speCommitmentList.get(position);
        // Each bound row that is still confirmed is recorded as checked once, matching the esito
        // box being set checked in DisegnaLayout.
        if (speCommitmentListUpdate.contains(speCommitment) && !indexChecked.contains(position)) indexChecked.add(position);
        DisegnaLayout(speCommitment, holder);
    }

    @SuppressLint("SetTextI18n")
    public void DisegnaLayout(Spe speCommitment, ViewHolder holder) {
        // Rows are ticked while confirmed, and the checks below may then lock or clear the box.
        holder.speCommitmentCheckBoxEsito.setChecked(speCommitmentListUpdate.contains(speCommitment));
        // Re-enabling first clears a lock left by a previous shipment on a recycled holder; the
        // checks below may disable the box again.
        holder.speCommitmentCheckBoxEsito.setEnabled(true);

        // inserisco a DB la spedizione, se ancora non presente
        if (speCommitmentListUpdate.contains(speCommitment) && MultibollaManager.getInstance(context).findSpeMultibolla(speCommitment.getSpe_unique()) == 0) {
            MultibollaManager
                    .getInstance(context)
                    .saveSpeMultibolla(speCommitment.getSpe_unique(),
                            speCommitment.getSpeditionId(),
                            "",
                            res.getString(R.string.str_si),
                            "true",
                            Utils.getTodayDate(),
                            "false");
        }

        // check della risposta + accessori
        holder.speCommitmentCheckBoxAcc.setVisibility(View.GONE);
        // Visibility and enabled state are reset because the holder may still carry a previous
        // row's state.
        holder.speCommitmentCheckBoxAcc.setEnabled(true);
        // Three outcomes: visible and usable when the stored check matches and acc_tab equals the
        // yes string, which also locks the outcome box; visible but disabled while titleAcc is on
        // screen; hidden otherwise.
        if (MultibollaManager.getInstance(context).findSpeMultibollaCheck(speCommitment.getSpe_unique(),
                res.getString(R.string.str_no),
                res.getString(R.string.str_no),
                "true") > 0 && speCommitment.getAcc_tab().equalsIgnoreCase(res.getString(R.string.str_si))) {
            holder.speCommitmentCheckBoxAcc.setVisibility(View.VISIBLE);
            holder.speCommitmentCheckBoxEsito.setEnabled(false);
        } else if (titleAcc.isShown()) {
            holder.speCommitmentCheckBoxAcc.setVisibility(View.VISIBLE);
            holder.speCommitmentCheckBoxAcc.setEnabled(false);
        } else {
            holder.speCommitmentCheckBoxAcc.setVisibility(View.GONE);
        }

        // se c'e' un check sull'esito lo disabilito
        if (MultibollaManager.getInstance(context).findSpeCheckBySpeUnique(
                speCommitment.getSpe_unique(), res.getString(R.string.str_no)) > 0) {
            holder.speCommitmentCheckBoxEsito.setEnabled(false);
        }

        // gestione colori
        if (speCommitmentSelected != null) {
            // se c'e' check sull'esito lo disabilito e lo tolgo
            if (MultibollaManager.getInstance(context)
                    .findSpeCheckBySpeUnique(speCommitment.getSpe_unique(), res.getString(R.string.str_si)) > 0) {
                // Unticking here changes only the box; the shipment stays in
                // speCommitmentListUpdate and indexChecked until the driver taps it.
                holder.speCommitmentCheckBoxEsito.setEnabled(false);
                holder.speCommitmentCheckBoxEsito.setChecked(false);
                holder.speCommitmentCardSpedizioni.setCardBackgroundColor(res.getColor(R.color.colorCardMultibollaNoConfirm));
            } else {
                // Otherwise the card border follows the shipment's original type.
                Drawable border = Utils.getBorderColorMultibolla(speCommitment.getSpe_type_originale(), context);
                holder.speCommitmentCardSpedizioni.setBackground(border);
            }
        } else {
            Drawable border = Utils.getBorderColorMultibolla(speCommitment.getSpe_type_originale(), context);
            holder.speCommitmentCardSpedizioni.setBackground(border);
        }

        holder.speCommitmentNumber.setText(String.format(res.getString(R.string.title_spedizione_multibolla), speCommitment.getSpeditionNumber()));
        // All text fields are blanked and the receivable label is hidden first, so a recycled card
        // shows nothing from the previous shipment where the new one has no value.
        holder.speCommitementDdt.setText("");
        holder.speCommitementColliPesoVolume.setText("");
        holder.speCommitmentAddress.setText("");
        holder.speCommitmentCompanyName.setText("");
        holder.speReceivable.setVisibility(View.GONE);

        // An empty value leaves the field blank.
        if (!speCommitment.getDdt1().equalsIgnoreCase("")) {
            holder.speCommitementDdt.setText(String.format(res.getString(R.string.title_ddt_multibolla), speCommitment.getDdt1()));
        }
        if (!speCommitment.getPackagesWeightVolume().equalsIgnoreCase("")) {
            holder.speCommitementColliPesoVolume.setText(speCommitment.getPackagesWeightVolume());
        }
        // Reclamation rows take address and name from the shipment's own fields and never show a
        // receivable; other rows use the recipient fields.
        if (speCommitment.isReclamation()){
            if (!speCommitment.getAddress().equalsIgnoreCase("") && !speCommitment.getZipCodePlaceDistrict().equalsIgnoreCase("")) {
                holder.speCommitmentAddress.setText(String.format(res.getString(R.string.title_indirizzo_multibolla), speCommitment.getAddress(), speCommitment.getZipCodePlaceDistrict()));
            }
            if (!speCommitment.getCompanyName().equalsIgnoreCase("")) {
                holder.speCommitmentCompanyName.setText(String.format(res.getString(R.string.title_ragionesociale_multibolla), speCommitment.getCompanyName()));
            }
        } else {
            if (!speCommitment.getDestinatario_indirizzo().equalsIgnoreCase("") && !speCommitment.getDestinatario_cap_localita_prov().equalsIgnoreCase("")) {
                holder.speCommitmentAddress.setText(String.format(res.getString(R.string.title_indirizzo_multibolla), speCommitment.getDestinatario_indirizzo(), speCommitment.getDestinatario_cap_localita_prov()));
            }
            if (!speCommitment.getDestinatario_ragione_sociale().equalsIgnoreCase("")) {
                holder.speCommitmentCompanyName.setText(String.format(res.getString(R.string.title_ragionesociale_multibolla), speCommitment.getDestinatario_ragione_sociale()));
            }
            // A receivable of 0 or less keeps the label hidden.
            if (speCommitment.getTotalReceivable() > 0) {
                holder.speReceivable.setVisibility(View.VISIBLE);
                holder.speReceivable.setText(String.format(res.getString(R.string.spe_cass_multibolla), String.valueOf(speCommitment.getTotalReceivable())));
            }
        }
    }

    /**
     * Applies the same padding to all six text views of a row.
     */
    private void setPaddingTexView(ViewHolder holder, int left, int top, int right, int bottom) {
        holder.speCommitmentNumber.setPadding(left, top, right, bottom);
        holder.speCommitmentAddress.setPadding(left, top, right, bottom);
        holder.speCommitmentCompanyName.setPadding(left, top, right, bottom);
        holder.speCommitementDdt.setPadding(left, top, right, bottom);
        holder.speCommitementColliPesoVolume.setPadding(left, top, right, bottom);
        holder.speReceivable.setPadding(left, top, right, bottom);
    }

    @Override
    public int getItemCount() {
        return speCommitmentList.size();
    }

    /**
     * Holds one card's views and handles taps on both of its checkboxes, updating the adapter's
     * lists, totals and the caller's views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CardView speCommitmentCardSpedizioni;
        private final TextView speCommitmentNumber;
        private final TextView speCommitmentCompanyName;
        private final TextView speCommitmentAddress;
        private final TextView speReceivable;
        private final TextView speCommitementDdt;
        private final TextView speCommitementColliPesoVolume;
        private final CheckBox speCommitmentCheckBoxEsito;
        private final CheckBox speCommitmentCheckBoxAcc;

        public ViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            // Sets the adapter's context to the one passed in; onCreateViewHolder always passes
            // the adapter's own context.
            RecyclerViewMultibollaAdapter.this.context = context;

            speCommitmentCardSpedizioni = itemView.findViewById(R.id.multibolla_card_spedizioni);
            speCommitmentNumber = itemView.findViewById(R.id.multibollaSpeNumber);
            speCommitmentCompanyName = itemView.findViewById(R.id.multibollaCompanyName);
            speCommitmentAddress = itemView.findViewById(R.id.multibollaAddress);
            speReceivable = itemView.findViewById(R.id.multibollaReceivable);
            speCommitementDdt = itemView.findViewById(R.id.multibollaDdt);
            speCommitementColliPesoVolume = itemView.findViewById(R.id.multibollaColliPesoVolume);

            speCommitmentCheckBoxEsito = itemView.findViewById(R.id.multibolla_esito_checked);
            speCommitmentCheckBoxAcc = itemView.findViewById(R.id.multibolla_acc_checked);

            // imposto listeners
            speCommitmentCheckBoxEsito.setOnClickListener(this);
            speCommitmentCheckBoxAcc.setOnClickListener(this);
        }

        public void onClick(View v) {
            // The position is read at tap time, so it refers to the row's current place in
            // speCommitmentList.
            final int position = getAdapterPosition();
            Spe spe = speCommitmentList.get(position);
            // toggleItem runs before the switch, so isCheckedPosition below reports the state
            // after the tap: a newly ticked row takes the add branch, and a newly unticked row
            // takes the remove branch.
            if (v.getId() == R.id.multibolla_esito_checked) toggleItem(position);
            switch (v.getId()){
                case R.id.multibolla_esito_checked:
                    if (isCheckedPosition(position)) {
                        if (SettingsManager.getInstance(context).isChklog())
                            Utils.appendLog(context,Utils.getCurrentTimestamp()+" - MULTIBOLLA: premuto check esito su spedizione "+spe.getSpeditionNumber());

                        // aggiungo la spedizione alla lista globale degli esiti
                        speCommitmentListUpdate.add(spe);
                        // The record is saved with the same values the binding code uses for rows
                        // it stores.
                        MultibollaManager.getInstance(context).saveSpeMultibolla(spe.getSpe_unique(),spe.getSpeditionId(),"",res.getString(R.string.str_si),"true",Utils.getTodayDate(),"false");

                        // aggiungo eventuali note alla lista globale degli esiti
                        for (int i = 0; i < noteCommitmentList.size(); i++) {
                            // Notes attach by a case-insensitive match on spedition id, and every
                            // matching note is appended.
                            if (spe.getSpeditionId().equalsIgnoreCase(noteCommitmentList.get(i).getIdspe()))
                                noteCommitmentListUpdate.add(noteCommitmentList.get(i));
                        }
                        // Example: with totals of 50.0 and 3, a shipment with receivable 20.0 and
                        // 2 Epal gives 70.0 and 5; unticking it brings them back to 50.0 and 3.
                        totalReceivable += spe.getTotalReceivable();
                        totalEpal += spe.getEpal();
                    } else {
                        if (SettingsManager.getInstance(context).isChklog())
                            Utils.appendLog(context,Utils.getCurrentTimestamp()+" - MULTIBOLLA: rimosso check esito su spedizione "+spe.getSpeditionNumber());

                        // rimuovo eventuali note con id spedizione
                        noteCommitmentListUpdate.removeIf(o -> spe.getSpeditionId().equalsIgnoreCase(o.getIdspe()));

                        // rimuovo la spedizione dalla lista globale degli esiti
                        speCommitmentListUpdate.remove(spe);
                        // elimino la spedizione dal DB
                        MultibollaManager.getInstance(context).delete(context,spe.getSpe_unique());

                        totalReceivable = totalReceivable - spe.getTotalReceivable();
                        totalEpal -= spe.getEpal();
                    }

                    // Both labels are refreshed on either branch so they always show the current
                    // running totals.
                    txtContrassegno.setText(String.format(res.getString(R.string.totale_cass_multibolla), totalReceivable));
                    txtRitirati.setText(String.format(res.getString(R.string.totale_epal_da_ritirare_multibolla), totalEpal));

                    // The picker's upper bound follows the Epal total; for example, it drops from
                    // 5 to 3 when a 2-Epal shipment is unticked.
                    epalMultibollaWithdrawnNumber.setMaxValue(totalEpal);

                    // The same list objects are passed again after every outcome change.
                    BordereauManager.getInstance(context).setSpeListCommitment(speCommitmentListUpdate);
                    BordereauManager.getInstance(context).setNoteListCommitment(noteCommitmentListUpdate);

                    break;
                case R.id.multibolla_acc_checked:       // Accessori
                    if (SettingsManager.getInstance(context).isChklog())
                        Utils.appendLog(context,Utils.getCurrentTimestamp()+" - ReciclerViewMultibollaAdapter: MULTIBOLLA: premuto check accessori su spedizione "+spe.getSpeditionNumber());
                    // Accessory taps leave the outcome lists and totals untouched and only update
                    // the accessory selection.
                    toggleitemAcc(position,spe);
                    break;
            }
        }

        /**
         * Flips whether position is in the list; remove gets an Integer, so it removes that value
         * rather than the element at that index.
         */
        public void toggleItem(int position) {
            if (indexChecked.contains(position)) {
                indexChecked.remove((Integer) position);
            } else {
                indexChecked.add(position);
            }
        }

        /**
         * Toogle Item for Accessori
         *
         * @param position     of RecyclerView Item
         * @param speCommitment Spe element of commitmentList
         */
        public void toggleitemAcc(int position, Spe speCommitment) {
            if (indexCheckedAcc.contains(position)) {
                indexCheckedAcc.remove((Integer) position);
                // Unticking drops SpeConfirmAcc entries whose spedition id matches this shipment.
                for (int i = 0; i < listTypeAccSelected.size(); i++) {
                    if (listTypeAccSelected.get(i).getSpeditionId().equalsIgnoreCase(speCommitment.getSpeditionId())) {
                        listTypeAccSelected.remove(i);
                    }
                }
            } else {
                indexCheckedAcc.add(position);
                // Ticking records the shipment's original type, unique id, first DDT, spedition id
                // and the minute limit for the accessory check.
                listTypeAccSelected.add(new SpeConfirmAcc(
                        speCommitment.getSpe_type_originale(),
                        speCommitment.getSpe_unique(),
                        speCommitment.getDdt1(),
                        speCommitment.getSpeditionId(),
                        speCommitment.getSpe_limit_minutes_check_acc()
                ));
            }
            BordereauManager.getInstance(context).setCommitmentAccConfirm(listTypeAccSelected);

            // The confirm button shows while any accessory box is ticked and hides when none is.
            if (indexCheckedAcc.size() == 0) {
                btnConfirm.setVisibility(View.GONE);
            } else {
                btnConfirm.setVisibility(View.VISIBLE);
            }
        }

        /**
         * This reflects indexChecked only and does not check whether the shipment is in
         * speCommitmentListUpdate.
         */
        public boolean isCheckedPosition(int position) {
            return indexChecked.contains(position);
        }
    }
}
