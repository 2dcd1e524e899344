/*
 * Binds a list of Spe shipments to rows of bordereau_multibolla_list_item, each showing the
 * spedition number, a company name and an address. Each row also has a check box that toggles the
 * row's position in indexChecked and opens AccessoriesNoActivity for that shipment.
 * onBindViewHolder hands the drawing to DisegnaLayout, which picks which fields to show from the
 * reclamation flag. The first constructor takes the shipment list directly. The second stores the
 * accessory and homology lists, pushes the mandatory sets into the BordereauManager singleton and
 * clears its two confirmation lists, but starts from an empty shipment list, so getItemCount
 * returns 0 for it.
 */
package it.htg.holosdrivers.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.AccessoriesNoActivity;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.Acc;
import it.htg.holosdrivers.model.Spe;

import java.util.ArrayList;
import java.util.Set;

public class RecyclerViewMultibollaListSpeAccNoAdapter extends RecyclerView.Adapter<RecyclerViewMultibollaListSpeAccNoAdapter.ViewHolder> {
    private static final String TAG = RecyclerViewMultibollaListSpeAccNoAdapter.class.getSimpleName();

    private Context context;
    private final LayoutInflater mInflater;
    private Resources res;
    private Spe spe;
    private ArrayList<Spe> speCommitmentListAccNo;
    /**
     * Adapter positions currently checked. They are kept as boxed Integers so that toggleItem
     * removes by value rather than by index.
     */
    private ArrayList<Integer> indexChecked = new ArrayList<Integer>();
    private ArrayList<Acc> accList;
    private ArrayList<String> accListHomology;
    private Set<Acc> accListObbligatorySI;
    private ArrayList<Acc> accListObbligatoryAlways;
    private ArrayList<Acc> accHomolyAlwaysObbligatory;

    /**
     * Plain constructor: rows come straight from the given list, which the adapter keeps as the
     * same reference, not a copy.
     */
    public RecyclerViewMultibollaListSpeAccNoAdapter(Context Context, ArrayList<Spe> speCommitmentListAccNo) {
        this.context = Context;
        this.mInflater = LayoutInflater.from(context);
        this.speCommitmentListAccNo = speCommitmentListAccNo;
        this.res = context.getResources();
    }

    // costruttore per accessori con homologazioni
    public RecyclerViewMultibollaListSpeAccNoAdapter(Context Context,
                                                     ArrayList<Acc> accList,
                                                     ArrayList<String> accListHomology,
                                                     Set<Acc> accListObbligatorySI,
                                                     ArrayList<Acc> accListObbligatoryAlways,
                                                     ArrayList<Acc> accHomolyAlwaysObbligatory,
                                                     Spe spe) {
        this.context = Context;
        this.mInflater = LayoutInflater.from(context);
        this.accList = accList;
        this.accListHomology = accListHomology;
        this.accListObbligatorySI = accListObbligatorySI;
        this.accListObbligatoryAlways = accListObbligatoryAlways;
        this.accHomolyAlwaysObbligatory = accHomolyAlwaysObbligatory;
        this.spe = spe;
        // Empty list, so an adapter built with this constructor has no rows. The accessory data
        // only goes to the fields and to BordereauManager.
        this.speCommitmentListAccNo = new ArrayList<Spe>();
        this.res = context.getResources();

        // cancella array
        BordereauManager.getInstance(context).setAccListConfirm(null);

        // aggiorna le liste obbligatorie una per una
        BordereauManager.getInstance(context).setAccListObbligatorySI(accListObbligatorySI);
        BordereauManager.getInstance(context).setAccListAlwaysObbligatory(accListObbligatoryAlways);
        // The always-mandatory homology list is stored just before its confirmation list is reset
        // to null, so each adapter built this way starts with no confirmed homology accessories.
        BordereauManager.getInstance(context).setAccListHomologyAlwaysObbligatory(accHomolyAlwaysObbligatory);

        // cancella array
        BordereauManager.getInstance(context).setAccListConfirmHomologyAlwaysObbligatory(null);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View view = mInflater.inflate(R.layout.bordereau_multibolla_list_item, parent, false);
        return new ViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reads the row's shipment by adapter position; the whole layout logic lives in
        // DisegnaLayout.
        Spe speCommitment = speCommitmentListAccNo.get(position);
        DisegnaLayout(speCommitment, holder);
    }

    @Override
    public int getItemCount() {
        return speCommitmentListAccNo.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView speCommitmentNumber;
        private final TextView speCommitmentCompanyName;
        private final TextView speCommitmentAddress;
        private final CheckBox speCommitmentCheckBoxEsito;
        private final CheckBox speCommitmentCheckBoxAcc;

        public ViewHolder(@NonNull View convertView, Context ctx) {
            super(convertView);

            // Overwrites the adapter's context field with the Context passed by
            // onCreateViewHolder, which is the adapter's own context.
            context = ctx;

            speCommitmentNumber = convertView.findViewById(R.id.multibollaSpeNumber);
            speCommitmentCompanyName = convertView.findViewById(R.id.multibollaCompanyName);
            speCommitmentAddress = convertView.findViewById(R.id.multibollaAddress);

            speCommitmentCheckBoxEsito = (CheckBox) convertView.findViewById(R.id.multibolla_checked);
            speCommitmentCheckBoxAcc = (CheckBox) convertView.findViewById(R.id.multibolla_checked);

            // The check box is the only view in the row with a click listener.
            speCommitmentCheckBoxEsito.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The same position is used both to read the shipment and as the key toggled in
            // indexChecked.
            int position = getAdapterPosition();
            Spe speCommitmentSelezionato = speCommitmentListAccNo.get(position);
            // Toggling happens before the activity starts, so each click flips the checked state.
            // For example, the first click on row 3 adds 3 and the second click removes it.
            toggleItem(position);

            switch (v.getId()) {
                case R.id.multibolla_checked:
                    Intent intent = new Intent(context, AccessoriesNoActivity.class);
                    // The selected Spe travels under the extra key ListSpeCommitmentUpdate, so the
                    // receiving activity must read it with that key.
                    intent.putExtra("ListSpeCommitmentUpdate", speCommitmentSelezionato);
                    context.startActivity(intent);

                    break;

                default:
                    break;
            }
        }

        public void toggleItem(int positionSelezionata) {
            // Boxing to Integer makes remove(Object) run; remove(int) would drop whatever element
            // sits at that index instead.
            Integer pos = positionSelezionata;

            if (indexChecked.contains(pos))
                indexChecked.remove(pos);
            else
                indexChecked.add(pos);
        }

        /**
         * Read-only check of the same list that toggleItem updates.
         */
        public boolean isCheckedPosition(int position) {
            Integer pos = position;
            return indexChecked.contains(pos);
        }
    }

    /**
     * Reclamations show the Spe's own address and company name, and other shipments show the
     * destinatario fields. Every getter used here must return non-null, because equalsIgnoreCase
     * is called on the result. When a value is empty, the text view is cleared.
     */
    public void DisegnaLayout(Spe speCommitment, ViewHolder holder) {
        // The spedition number is set on every bind, whatever the shipment type.
        holder.speCommitmentNumber.setText(speCommitment.getSpeditionNumber());

        if (speCommitment.isReclamation()) {
            // The address line is filled only when both the street and the zip/place/district
            // parts are non-empty, joined through the separatore format string. If either part is
            // empty, the whole line is cleared.
            if (!speCommitment.getAddress().equalsIgnoreCase("") &&
                    !speCommitment.getZipCodePlaceDistrict().equalsIgnoreCase(""))
                holder.speCommitmentAddress.setText(String.format(res.getString(R.string.separatore), speCommitment.getAddress(), speCommitment.getZipCodePlaceDistrict()));
            else
                holder.speCommitmentAddress.setText("");

            if (!speCommitment.getCompanyName().equalsIgnoreCase(""))
                holder.speCommitmentCompanyName.setText(speCommitment.getCompanyName());
            else
                holder.speCommitmentCompanyName.setText("");
        }
        else {
            // Same rule as for reclamations, but built from the destinatario street and
            // zip/place/province fields.
            if (!speCommitment.getDestinatario_indirizzo().equalsIgnoreCase("") &&
                    !speCommitment.getDestinatario_cap_localita_prov().equalsIgnoreCase(""))
                holder.speCommitmentAddress.setText(String.format(res.getString(R.string.separatore), speCommitment.getDestinatario_indirizzo(), speCommitment.getDestinatario_cap_localita_prov()));
            else
                holder.speCommitmentAddress.setText("");

            if (!speCommitment.getDestinatario_ragione_sociale().equalsIgnoreCase(""))
                holder.speCommitmentCompanyName.setText(speCommitment.getDestinatario_ragione_sociale());
            else
                holder.speCommitmentCompanyName.setText("");
        }
    }
}
