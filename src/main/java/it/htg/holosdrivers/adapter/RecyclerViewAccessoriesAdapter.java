/*
 * Drives a list of Acc rows, each drawn as a checkbox or as a two-button radio group, and turns
 * taps into AccConfirm records held by the shared BordereauManager. It also passes an id string to
 * the owning activity. onBindViewHolder hands each row to DisegnaLayout, which redraws it from
 * adapter-level lists rather than from the recycled view. ViewHolder.onClick first updates those
 * lists through toggleItem, then spreads the tap to rows that share a homology code or depend on
 * the tapped row. Last, it confirms at once or opens a popup built by getDIV, whose save and back
 * buttons commit or undo the choice. The constructor used decides how many speditions receive each
 * confirmation.
 */
package it.htg.holosdrivers.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.ConfirmBordereauActivity;
import it.htg.holosdrivers.activity.ConfirmMultibollaBordereauActivity;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.Acc;
import it.htg.holosdrivers.model.AccConfirm;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.SpeConfirmAcc;
import it.htg.holosdrivers.utils.InputFilterMinMax;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Per-row state lives in adapter fields, not in the holders, because RecyclerView reuses a holder
 * for different positions as the list scrolls; every position kept in the lists below is an index
 * into accList.
 */
public class RecyclerViewAccessoriesAdapter extends RecyclerView.Adapter<RecyclerViewAccessoriesAdapter.ViewHolder> {

    private static final String TAG = "RecyclerViewAccessoriesAdapter";

    /**
     * Rows in display order; positions in indexChecked, radioCheckedSi, radioCheckedNo,
     * positionEnabled and mapAccView all index into this list, so its order must stay fixed while
     * the adapter is in use.
     */
    private final ArrayList<Acc> accList;
    /**
     * Strings that checkHomology splits on "-": the third field is compared with a homology code
     * and the first field is appended to the warning text as the group name.
     */
    private final ArrayList<String> accListHomology;
    /**
     * Set only by the first constructor; onClick reads its spedition ids on every tap while
     * activity is non-null.
     */
    private Spe spe;
    /**
     * Non-null only with the first constructor; throughout onClick a non-null activity selects the
     * single-spedition path, where each confirmation produces exactly one AccConfirm.
     */
    private ConfirmBordereauActivity activity;
    /**
     * Copied from spe at the start of every tap in single-spedition mode and written into each
     * AccConfirm created on that path.
     */
    private String _speditionId;
    private String _speUniqueId;
    public RecyclerView accRecyclerView;

    /**
     * Maps the position of a checked homology row to its code; toggleItem removes the old entry
     * for a code before adding a new one, so the map holds at most one position per code.
     */
    HashMap<Integer, String> indexCheckedHomology = new HashMap<>();
    /**
     * Positions counted as checked, in the order they were checked; getAccessories joins their ids
     * in this order and DisegnaLayout restores checkbox state from it. toggleItem adds radio rows
     * here as well once they are tapped.
     */
    private final ArrayList<Integer> indexChecked = new ArrayList<>();
    /**
     * Positions whose recorded radio answer is the Si button; toggleItem moves a position into
     * this list and out of radioCheckedNo, so the two lists never share a position.
     */
    private final ArrayList<Integer> radioCheckedSi = new ArrayList<>();
    /**
     * Positions whose recorded radio answer is the No button, kept in step with radioCheckedSi by
     * toggleItem.
     */
    private final ArrayList<Integer> radioCheckedNo = new ArrayList<>();
    /**
     * Confirmations built by the click handlers and the popup save buttons; after each change the
     * whole list is passed to BordereauManager through setAccListConfirm.
     */
    private final ArrayList<AccConfirm> ListAccConfirm = new ArrayList<>();
    /**
     * Passed to BordereauManager by the constructors; nothing else in this adapter reads or
     * changes it.
     */
    private ArrayList<Acc> accListObbligatoryAlways;
    private ArrayList<Acc> accHomolyAlwaysObbligatory;
    /**
     * Always-mandatory rows without a homology code that have been confirmed;
     * addListConfirmAlwaysObbligatory appends to it and the back button or an uncheck takes
     * entries out by acc id.
     */
    private final ArrayList<Acc> ListAccConfirmAlwaysObbligatory = new ArrayList<>();
    private final ArrayList<Acc> ListAccHomolyAlwaysObbligatory = new ArrayList<>();
    /**
     * Always-mandatory rows with a homology code that have been confirmed;
     * addListConfirmAlwaysObbligatory keeps only the latest row for each code.
     */
    private final ArrayList<Acc> ListAccConfirmHomolyAlwaysObbligatory = new ArrayList<>();
    /**
     * Read only when activity is null: a value equal to str_no (ignoring case) makes
     * listSpeAccConfirm supply the spedition ids, any other value makes listSpeCommitmentSelected
     * supply them.
     */
    private String risposta_acc;
    /**
     * Supplied only by the third constructor; in multi mode with risposta_acc equal to str_no, one
     * confirmation is written per element.
     */
    private ArrayList<SpeConfirmAcc> listSpeAccConfirm;
    /**
     * Supplied only by the second constructor; in multi mode with risposta_acc other than str_no,
     * one confirmation is written per selected Spe.
     */
    private ArrayList<Spe> listSpeCommitmentSelected;
    private Context context;
    /**
     * Taken once from the constructor's context; every colour, string and comparison value in this
     * adapter is read through it.
     */
    private final Resources resources;
    private LayoutInflater mInflater;
    /**
     * The popup widgets are found by getDIV in the most recently inflated popup; the save handlers
     * read these fields, so they always refer to the popup opened last, not to any row view.
     */
    private EditText itemQuantity;
    private EditText itemNote;
    private EditText itemspinnerNote;
    /**
     * Reused for each edit popup; the resulting dialog is stored in dialog so later taps and the
     * popup buttons can dismiss it.
     */
    private AlertDialog.Builder builder;
    /**
     * The edit popup currently open; onClick dismisses it before handling a new tap, and the save
     * and back handlers dismiss it when they finish.
     */
    private AlertDialog dialog;
    /**
     * Holds the most recent warning built by createPopupDialogMessageAccessories so that its OK
     * button can dismiss it.
     */
    private AlertDialog dialogPopupAcc;
    /**
     * Shared with BordereauManager through the constructors; the dependency loop in onClick
     * removes dependent mandatory rows while their parent is checked and puts them back when it is
     * not.
     */
    private final Set<Acc> accListObbligatorySI;
    /**
     * Scratch values rebuilt from the popup widgets at the start of every save tap, then validated
     * and written into AccConfirm.
     */
    private String _itemQuantity;
    private String _itemNote;
    /**
     * Position of the row tapped last; the back buttons read it because they run after onClick has
     * returned and cannot see its local variables.
     */
    private int pos;
    /**
     * Text of the option last chosen in the note spinner, set by its selection listener in getDIV.
     */
    private String _itemNoteSpinner;
    private Spinner itemspinner;
    /**
     * Four time spinners bound only when the quantity type is ORE; save joins them as
     * hour:minute|hour:minute.
     */
    private Spinner optionOreDalle;
    private Spinner optionMinutiDalle;
    private Spinner optionOreAlle;
    private Spinner optionMinutialle;

    // data is passed into the constructor
    public RecyclerViewAccessoriesAdapter(Context context, ArrayList<Acc> accList, ArrayList<String> accListHomology, Set<Acc> accListObbligatorySI, ArrayList<Acc> accListObbligatoryAlways, ArrayList<Acc> accHomolyAlwaysObbligatory, Spe _spe, ConfirmBordereauActivity activity, RecyclerView accRecyclerView) {
        // Single-spedition setup: each confirmation goes to the one spedition in _spe and the id
        // string goes to the ConfirmBordereauActivity.
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.accList = accList;
        this.accListHomology = accListHomology;
        this.accListObbligatorySI = accListObbligatorySI;
        this.accListObbligatoryAlways = accListObbligatoryAlways;
        this.accHomolyAlwaysObbligatory = accHomolyAlwaysObbligatory;
        this.spe = _spe;
        this.activity = activity;
        this.accRecyclerView = accRecyclerView;
        this.resources = context.getResources();

        // A new adapter starts with no confirmations in the manager, then passes it the mandatory
        // lists it was built with, which this adapter later changes as rows are checked.
        BordereauManager.getInstance(context).setAccListConfirm(null);
        BordereauManager.getInstance(context).setAccListObbligatorySI(accListObbligatorySI);
        BordereauManager.getInstance(context).setAccListAlwaysObbligatory(accListObbligatoryAlways);
        BordereauManager.getInstance(context).setAccListHomologyAlwaysObbligatory(accHomolyAlwaysObbligatory);
    }

    /**
     * Set only by the second constructor; after each confirmation the notify step calls it
     * whenever activity is null.
     */
    private ConfirmMultibollaBordereauActivity activity_multibolla;
    /**
     * Multi-spedition setup for ConfirmMultibollaBordereauActivity: spe and activity stay null, so
     * every confirmation is repeated for each spedition of the list that risposta_acc selects.
     */
    public RecyclerViewAccessoriesAdapter(Context context, ArrayList<Acc> accList, ArrayList<String> accListHomology, Set<Acc> accListObbligatorySI, ArrayList<Acc> accListObbligatoryAlways, ArrayList<Acc> accHomolyAlwaysObbligatory, ArrayList<Spe> listSpeCommitmentSelected,ConfirmMultibollaBordereauActivity activity, RecyclerView accRecyclerView, String risposta_acc) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.accList = accList;
        this.accListHomology = accListHomology;
        this.accListObbligatorySI = accListObbligatorySI;
        this.accListObbligatoryAlways = accListObbligatoryAlways;
        this.accHomolyAlwaysObbligatory = accHomolyAlwaysObbligatory;
        this.listSpeCommitmentSelected = listSpeCommitmentSelected;
        this.activity_multibolla = activity;
        this.accRecyclerView = accRecyclerView;
        this.risposta_acc = risposta_acc;
        this.resources = context.getResources();

        // Same reset and hand-over to the manager as the single-spedition constructor.
        BordereauManager.getInstance(context).setAccListConfirm(null);
        BordereauManager.getInstance(context).setAccListObbligatorySI(accListObbligatorySI);
        BordereauManager.getInstance(context).setAccListAlwaysObbligatory(accListObbligatoryAlways);
        BordereauManager.getInstance(context).setAccListHomologyAlwaysObbligatory(accHomolyAlwaysObbligatory);
    }

    /**
     * Setup with no activity: confirmations are still recorded in BordereauManager, but no
     * activity receives the id string from getAccessories because both activity fields remain
     * null.
     */
    public RecyclerViewAccessoriesAdapter(Context context, ArrayList<Acc> accList, ArrayList<String> accListHomology, Set<Acc> accListObbligatorySI, ArrayList<Acc> accListObbligatoryAlways, ArrayList<Acc> accHomolyAlwaysObbligatory, ArrayList<SpeConfirmAcc> listSpeAccConfirm, String risposta_acc) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.accList = accList;
        this.accListHomology = accListHomology;
        this.accListObbligatorySI = accListObbligatorySI;
        this.accListObbligatoryAlways = accListObbligatoryAlways;
        this.accHomolyAlwaysObbligatory = accHomolyAlwaysObbligatory;
        this.listSpeAccConfirm = listSpeAccConfirm;
        this.risposta_acc = risposta_acc;
        this.resources = context.getResources();

        // Same reset and hand-over to the manager as the other constructors.
        BordereauManager.getInstance(context).setAccListConfirm(null);
        BordereauManager.getInstance(context).setAccListObbligatorySI(accListObbligatorySI);
        BordereauManager.getInstance(context).setAccListAlwaysObbligatory(accListObbligatoryAlways);
        BordereauManager.getInstance(context).setAccListHomologyAlwaysObbligatory(accHomolyAlwaysObbligatory);
    }

    /**
     * Positions drawn disabled because the row they depend on is checked; the dependency loop in
     * onClick fills and empties it, and DisegnaLayout gives it priority over every check list.
     */
    private ArrayList<Integer> positionEnabled = new ArrayList<>();
    private String accessories;
    /**
     * The holder last bound at each position, which lets a tap on one row reach the views of other
     * rows; positions never bound have no entry, and the loops in onClick then update only the
     * lists.
     */
    private HashMap<Integer, ViewHolder> mapAccView = new HashMap<Integer, ViewHolder>();

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = mInflater.inflate(R.layout.acc_list_item, parent, false);
        return new ViewHolder(view, context);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Acc acc = accList.get(position);

        // All drawing is delegated so that row state comes from the adapter lists and not from
        // whatever the reused holder last showed.
        DisegnaLayout(acc, holder, position);
    }

    /**
     * Redraws one row and records its holder in mapAccView; every visibility, enabled and checked
     * state is set again because the holder may have shown a different row just before.
     */
    public void DisegnaLayout(Acc acc, ViewHolder holder, int positionChecked) {

        mapAccView.put(positionChecked, holder);

        // The description is URL-decoded with the charset named by str_encodingUTF8; if that name
        // is not supported the exception is caught and the text is left unchanged.
        try {
            // show the main text in TextView
            holder.accDescription.setText(URLDecoder.decode(acc.getDescription(), resources.getString(R.string.str_encodingUTF8)));
        } catch (UnsupportedEncodingException e) {
            e.toString();
        }
        // Rows whose getAccSempreObbligatorio equals str_si are highlighted with colorAccent text
        // on activity_bg; all others get the card colours, which also wipes a highlight left by a
        // reused holder.
        if (acc.getAccSempreObbligatorio().equalsIgnoreCase(resources.getString(R.string.str_si))) {
            holder.accDescription.setBackgroundColor(resources.getColor(R.color.colorAccent));
            holder.accDescription.setTextColor(resources.getColor(R.color.activity_bg));
        } else {
            holder.accDescription.setBackgroundColor(resources.getColor(R.color.colorCardView));
            holder.accDescription.setTextColor(resources.getColor(R.color.contents_text));
        }
        // The group caption is hidden first and shown only for a non-empty getAccDescriptionGrpo,
        // so a reused holder never keeps another row's caption.
        holder.accDescriptionGroup.setVisibility(View.GONE);
        if(!acc.getAccDescriptionGrpo().isEmpty()){
            holder.accDescriptionGroup.setVisibility(View.VISIBLE);
            holder.accDescriptionGroup.setText(acc.getAccDescriptionGrpo());
        }
        // show radio button or checkbox
        holder.accRadioGroup.setVisibility(View.GONE);
        // Both controls start hidden; the tests below show at most one of them.
        holder.accCheckBox.setVisibility(View.GONE);
        // The radio group is used only when getAccObbligatory equals str_si and
        // getAccSempreObbligatorio equals str_no; this outer test is the negation of that pair.
        // Example: obbligatory str_si with sempre str_no reaches the else branch.
        if (!acc.getAccObbligatory().equalsIgnoreCase(resources.getString(R.string.str_si)) || !acc.getAccSempreObbligatorio().equalsIgnoreCase(resources.getString(R.string.str_no))) {
            // A checkbox appears for obbligatory str_no or sempre str_si; e.g. obbligatory str_si
            // with sempre str_si gets a checkbox. A row matching neither inner test keeps both
            // controls hidden.
            if (acc.getAccObbligatory().equalsIgnoreCase(resources.getString(R.string.str_no)) || acc.getAccSempreObbligatorio().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                holder.accCheckBox.setVisibility(View.VISIBLE);
                holder.accCheckBox.setEnabled(true);
                // A row disabled by its parent is drawn unchecked whatever indexChecked says,
                // because the dependency loop already removed it from the check lists.
                if (positionEnabled.contains(positionChecked)) {
                    holder.accCheckBox.setEnabled(false);
                    holder.accCheckBox.setChecked(false);
                } else {
                    // Outside the disabled case the checkbox simply mirrors membership in
                    // indexChecked.
                    if (indexChecked.contains(positionChecked)) {
                        holder.accCheckBox.setChecked(true);
                    } else {
                        holder.accCheckBox.setChecked(false);
                    }
                }
            }
        } else {
            // Radio rows: the group is made visible and both buttons are enabled before the saved
            // state is applied.
            holder.accRadioGroup.setVisibility(View.VISIBLE);
            // clearCheck wipes a selection inherited from a reused row before the recorded answer
            // is put back.
            holder.accRadioGroup.clearCheck();
            holder.accRadioButtonSi.setEnabled(true);
            holder.accRadioButtonNo.setEnabled(true);
            // Disabled radio rows show neither answer, just as disabled checkbox rows show
            // unchecked.
            if (positionEnabled.contains(positionChecked)) {
                holder.accRadioButtonSi.setEnabled(false);
                holder.accRadioButtonNo.setEnabled(false);
                holder.accRadioButtonSi.setChecked(false);
                holder.accRadioButtonNo.setChecked(false);
            } else {
                // Restores the answer recorded by toggleItem; when neither list holds the
                // position, both buttons stay unchecked.
                if (radioCheckedNo.contains(positionChecked)) {
                    holder.accRadioButtonNo.setChecked(true);
                } else if (radioCheckedSi.contains(positionChecked)) {
                    holder.accRadioButtonSi.setChecked(true);
                } else {
                    holder.accRadioButtonSi.setChecked(false);
                    holder.accRadioButtonNo.setChecked(false);
                }
            }
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return accList.size();
    }

    /**
     * True when the position is in indexChecked; once toggleItem has run for a tap it reflects the
     * state that tap produced.
     */
    public boolean isCheckedPosition(int position) {
        return indexChecked.contains(position);
    }

    /**
     * InputFilterMinMax lets a partial number through while it is typed, so a NUM quantity is
     * checked against its range again when it is saved.
     */
    private boolean isQuantityOutOfRange(Acc acc, String quantity) {
        return acc.getAccTypeInsertQta().equalsIgnoreCase("NUM")
                && !new InputFilterMinMax(acc.getAccNoteMinNumerico(), acc.getAccNoteMaxNumerico()).isInRange(quantity);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * ViewHolder is an inner class so that its click handling can read and change the
         * adapter's shared lists; its own widget fields always belong to the row that received the
         * tap.
         */
        private final TextView accDescriptionGroup;
        private final TextView accDescription;
        private final RadioGroup accRadioGroup;
        private final CheckBox accCheckBox;
        private final RadioButton accRadioButtonSi;
        private final RadioButton accRadioButtonNo;

        /**
         * Looks up the six row widgets once per holder; binding later only changes their content.
         */
        public ViewHolder(View convertView, Context ctx) {
            super(convertView);
            // Replaces the adapter's context field with the one passed in; dialogs, inflaters and
            // the keyboard service used later all come from that field.
            context = ctx;
            accDescriptionGroup = convertView.findViewById(R.id.accDescriptionGroup);
            accDescription = convertView.findViewById(R.id.accDescrption);
            accRadioGroup = convertView.findViewById(R.id.acc_radio_group);
            accCheckBox = convertView.findViewById(R.id.acc_checked);
            accRadioButtonSi = convertView.findViewById(R.id.radio_si);
            accRadioButtonNo = convertView.findViewById(R.id.radio_no);
            // Every control of the row calls onClick below, which branches on the id of the tapped
            // view.
            accRadioGroup.setOnClickListener(this);
            accCheckBox.setOnClickListener(this);
            accRadioButtonSi.setOnClickListener(this);
            accRadioButtonNo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index in accList; it is also stored in
            // pos for the popup buttons, which run after this method returns.
            final int position = getAdapterPosition();
            final Acc acc = accList.get(position);
            pos = position;
            ViewHolder _viewHolder = null;
            // In single-spedition mode the ids are read again on every tap, so the AccConfirm
            // records created by this tap carry the current values of spe.
            if(activity != null) {
                _speditionId = spe.getSpeditionId();
                _speUniqueId = spe.getSpe_unique();
            }
            // Closing an open popup first keeps at most one edit popup on screen and frees the
            // dialog field for reuse.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // toggleItem must run before everything below: both loops and the switch read the
            // lists it has just updated.
            toggleItem(position, acc);

            // The tapped row's holder comes from mapAccView; whether its checkbox is checked after
            // the tap decides what both loops do.
            _viewHolder = mapAccView.get(position);
            final Acc accDipending = accList.get(position);
            final Integer positionInteger = position;
            // True when the tapped row depends on nothing; only such rows drive the dependency
            // loop below.
            final boolean accDipendenteDa = accDipending.getAccDipendenteDa().isEmpty();
            // uncheck the other accessories of the same homology group
            for (int i = 0; i < accList.size(); i++) {
                final Acc accDipending_inner = accList.get(i);
                if(!accDipending_inner.getAccCodeOmologia().isEmpty()){
                    // Only other rows are touched, and only when both codes are non-empty and
                    // equal ignoring case. Example: rows 2 and 5 share code H; checking row 5
                    // unchecks the checkbox on screen for row 2, while indexChecked is adjusted
                    // separately by toggleItem.
                    if(i != positionInteger && !accDipending.getAccCodeOmologia().isEmpty()) {
                        if(accDipending_inner.getAccCodeOmologia().equalsIgnoreCase(accDipending.getAccCodeOmologia())) {
                            // Nothing is unchecked when the tap left the row unchecked, so
                            // clearing a group member never affects its siblings.
                            if(_viewHolder != null && _viewHolder.accCheckBox.isChecked()) {
                                ViewHolder _viewHolderHomology = mapAccView.get(i);
                                if (_viewHolderHomology != null) {
                                    _viewHolderHomology.accCheckBox.setChecked(false);
                                }
                            }
                        }
                    }
                }
            }

            // disable or re-enable the accessories that depend on this one
            for (int i = 0; accDipendenteDa && i < accList.size(); i++) {
                final Acc accDipending_inner = accList.get(i);
                if(!accDipending_inner.getAccDipendenteDa().isEmpty()) {
                    // A row never reacts to its own tap.
                    if(position != i){
                        // A row reacts only when its getAccValoreInserito equals str_si and its
                        // getAccDipendenteDa equals the tapped row's code, both compared ignoring
                        // case.
                        if(accDipending_inner.getAccValoreInserito().equalsIgnoreCase(resources.getString(R.string.str_si))){
                            if(accDipending.getCode().equalsIgnoreCase(accDipending_inner.getAccDipendenteDa())){
                                ViewHolder _viewHolderDipending = mapAccView.get(i);
                                final Integer _positionRemove = i;
                                // Checked parent: the dependent row is cleared and disabled on
                                // screen, its position enters positionEnabled, and it leaves all
                                // three check lists so DisegnaLayout redraws it disabled and
                                // getAccessories omits it.
                                if(_viewHolder != null && _viewHolder.accCheckBox.isChecked()) {
                                    // The view is changed only if the row has been bound; the list
                                    // updates below run either way, so a later bind still draws
                                    // the right state.
                                    if (_viewHolderDipending != null) {
                                        _viewHolderDipending.accCheckBox.setChecked(false);
                                        _viewHolderDipending.accRadioGroup.clearCheck();
                                        _viewHolderDipending.accRadioGroup.setEnabled(false);
                                        _viewHolderDipending.accCheckBox.setEnabled(false);
                                        _viewHolderDipending.accRadioButtonSi.setEnabled(false);
                                        _viewHolderDipending.accRadioButtonNo.setEnabled(false);
                                    }
                                    positionEnabled.add(_positionRemove);
                                    if (indexChecked.contains(_positionRemove)) {
                                        int _removePosition = indexChecked.indexOf(_positionRemove);
                                        indexChecked.remove(_removePosition);
                                    }
                                    if (radioCheckedSi.contains(_positionRemove)) {
                                        int _removePosition = radioCheckedSi.indexOf(_positionRemove);
                                        radioCheckedSi.remove(_removePosition);
                                    }
                                    if (radioCheckedNo.contains(_positionRemove)) {
                                        int _removePosition = radioCheckedNo.indexOf(_positionRemove);
                                        radioCheckedNo.remove(_removePosition);
                                    }
                                    // A dependent row marked obbligatory str_si stops counting as
                                    // mandatory and its confirmations are removed by acc id while
                                    // its parent stays checked.
                                    if (accDipending_inner.getAccObbligatory().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                                        accListObbligatorySI.remove(accDipending_inner);
                                        ListAccConfirm.removeIf(accConfirm -> accConfirm.getIdAcc().equalsIgnoreCase(accDipending_inner.getId()));
                                    }
                                } else {
                                    // Unchecked parent: the dependent row is enabled again but
                                    // left unchecked, its entry leaves positionEnabled, and a
                                    // mandatory one goes back into accListObbligatorySI.
                                    if (_viewHolderDipending != null) {
                                        _viewHolderDipending.accCheckBox.setChecked(false);
                                        _viewHolderDipending.accRadioGroup.clearCheck();
                                        _viewHolderDipending.accRadioGroup.setEnabled(true);
                                        _viewHolderDipending.accCheckBox.setEnabled(true);
                                        _viewHolderDipending.accRadioButtonSi.setEnabled(true);
                                        _viewHolderDipending.accRadioButtonNo.setEnabled(true);
                                    }
                                    if (positionEnabled.contains(_positionRemove)) {
                                        int _removePosition = positionEnabled.indexOf(_positionRemove);
                                        positionEnabled.remove(_removePosition);
                                    }
                                    if (accDipending_inner.getAccObbligatory().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                                        // accListObbligatorySI is a Set, so adding a row it
                                        // already holds leaves it unchanged.
                                        accListObbligatorySI.add(accDipending_inner);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // After the shared bookkeeping the tapped control decides the flow: the checkbox, the
            // Si button or the No button.
            switch (v.getId()) {
                case R.id.acc_checked:
                    // Because toggleItem ran first, true here means this tap has just checked the
                    // row and false means it has just unchecked it.
                    if (isCheckedPosition(position)) {
                        // The popup view is inflated without a parent because the AlertDialog
                        // supplies its own container.
                        final View v_checkbox = mInflater.inflate(R.layout.popup_confirm_accessories, null);
                        // preparing data for set context in adapter
                        mInflater = LayoutInflater.from(context);

                        // getDIV reveals and wires only the popup fields this row asks for and
                        // stores them in the adapter's widget fields for the save handler.
                        getDIV(acc, v_checkbox, "");

                        // neither quantity nor note requested: confirm without showing the popup
                        if (!acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si)) && !acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                            // An always-mandatory row is recorded as confirmed on this direct path
                            // too.
                            addListConfirmAlwaysObbligatory(acc);

                            // A row with a homology code replaces any earlier confirmation for
                            // that code, so a group keeps one confirmed member. The
                            // single-spedition branch compares codes ignoring case; the multi
                            // branch uses exact equality through removeIf.
                            if (ListAccConfirm.stream().anyMatch(x -> x.getOmologia().equals(acc.getAccCodeOmologia()) && !acc.getAccCodeOmologia().isEmpty())) {
                                if (activity != null) {
                                    for (int k = 0; k < ListAccConfirm.size(); k++) {
                                        if (ListAccConfirm.get(k).getOmologia().equalsIgnoreCase(acc.getAccCodeOmologia())) {
                                            ListAccConfirm.remove(k);
                                        }
                                    }
                                } else {
                                    ListAccConfirm.removeIf(x -> x.getOmologia().equals(acc.getAccCodeOmologia()));
                                }
                            }
                            if (activity != null) {
                                // Single mode writes one AccConfirm with empty quantity and note,
                                // str_no as the seventh argument and an empty eighth, the values
                                // every checkbox confirmation uses.
                                ListAccConfirm.add(new AccConfirm(_speUniqueId, _speditionId, acc.getId(), acc.getDescription(), "", "", resources.getString(R.string.str_no), "", acc.getAccCodeOmologia(), position));
                            } else {
                                // Multi mode writes one identical confirmation per spedition: e.g.
                                // three selected speditions give three entries with the same acc
                                // id and three different spedition ids.
                                if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                    for (int i = 0; i < listSpeAccConfirm.size(); i++) {
                                        ListAccConfirm.add(new AccConfirm(listSpeAccConfirm.get(i).getSpeUniqueId(), listSpeAccConfirm.get(i).getSpeditionId(), acc.getId(), acc.getDescription(), "", "", resources.getString(R.string.str_no), "", acc.getAccCodeOmologia(), position));
                                    }
                                } else {
                                    for (int i = 0; i < listSpeCommitmentSelected.size(); i++) {
                                        ListAccConfirm.add(new AccConfirm(listSpeCommitmentSelected.get(i).getSpe_unique(), listSpeCommitmentSelected.get(i).getSpeditionId(), acc.getId(), acc.getDescription(), "", "", resources.getString(R.string.str_no), "", acc.getAccCodeOmologia(), position));
                                    }
                                }
                            }
                            // The whole list is republished after the change; the activity then
                            // receives the ids of all checked rows as joined by getAccessories.
                            BordereauManager.getInstance(context).setAccListConfirm(ListAccConfirm);
                            if (activity != null) {
                                activity.setAccessories(getAccessories());
                            } else if(activity_multibolla != null){
                                activity_multibolla.setAccessories(getAccessories());
                            }
                        } else {
                            // Recorded before the popup opens, so the back button below must take
                            // the entry out again if the user cancels.
                            addListConfirmAlwaysObbligatory(acc);
                            builder = new AlertDialog.Builder(context);
                            builder.setView(v_checkbox);
                            builder.setTitle(acc.getDescription());
                            // Not cancellable: the popup closes only through its save or back
                            // button or when a later tap on a row dismisses it.
                            builder.setCancelable(false);
                            dialog = builder.create();
                            dialog.show();
                        }

                        // The buttons are wired on the direct path as well, where the popup view
                        // is never shown and these handlers cannot fire.
                        Button nextBtn_checkbox = v_checkbox.findViewById(R.id.saveButton);
                        nextBtn_checkbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Both values are reset first so nothing from an earlier save
                                // leaks into this one.
                                _itemNote = "";
                                _itemQuantity = "";

                                // The quantity is the typed text, or for a row whose
                                // getAccLabelQta equals str_orario the four time spinners joined
                                // as from|to; e.g. selections 08, 30, 12, 00 give "08:30|12:00".
                                if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                                    if(!acc.getAccLabelQta().equalsIgnoreCase(resources.getString(R.string.str_orario))) {
                                        _itemQuantity = itemQuantity.getText().toString().trim();
                                    } else {
                                        _itemQuantity = optionOreDalle.getSelectedItem() + ":" + optionMinutiDalle.getSelectedItem() + "|" + optionOreAlle.getSelectedItem() + ":" + optionMinutialle.getSelectedItem();
                                    }
                                } else {
                                    _itemQuantity = "";
                                }

                                // With listed options the note is the chosen option, plus "|" and
                                // the upper-cased free text when that field is visible: option B
                                // with typed late gives "B|LATE". Without options it is the
                                // trimmed note text.
                                if (acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                                    if (!acc.getAccOptionsPossible().isEmpty()){
                                        _itemNote = String.valueOf(itemspinner.getSelectedItem());
                                        if(itemspinnerNote.isShown()) {
                                            _itemNote += "|" + itemspinnerNote.getText().toString().trim().toUpperCase();
                                        }
                                    }else {
                                        _itemNote = itemNote.getText().toString().trim();
                                    }
                                } else {
                                    _itemNote = "";
                                }

                                // Checks run in a fixed order: note first, then an empty or
                                // out-of-range quantity, then the time-range check. The first failure shows a message and
                                // keeps the dialog open; nothing is stored.
                                if ((acc.getAccObbligatoryNote().equalsIgnoreCase(resources.getString(R.string.str_si)) && _itemNote.isEmpty()) || (!acc.getAccOptionsPossible().isEmpty() && itemspinnerNote.isShown() && StringUtils.isEmpty(itemspinnerNote.getText().toString()))) {
                                    createPopupDialogMessageAccessories(resources.getString(R.string.str_errorNote));
                                } else if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si)) && (_itemQuantity.isEmpty() || isQuantityOutOfRange(acc, _itemQuantity))){
                                    createPopupDialogMessageAccessories(resources.getString(R.string.str_errorQta));
                                }else if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si)) && (_itemQuantity.equalsIgnoreCase(resources.getString(R.string.str_Orario00_00)) || _itemQuantity.contains(resources.getString(R.string.str_Duetrattini)))) {
                                    createPopupDialogMessageAccessories(resources.getString(R.string.str_errorOrario));
                                    optionOreDalle.requestFocus();
                                } else {
                                    // Same replace-by-homology step as the direct path, so saving
                                    // one group member supersedes its sibling's confirmation.
                                    if (ListAccConfirm.stream().anyMatch(x -> x.getOmologia().equals(acc.getAccCodeOmologia()) && !acc.getAccCodeOmologia().isEmpty())) {
                                        if (activity != null) {
                                            for (int k = 0; k < ListAccConfirm.size(); k++) {
                                                if (ListAccConfirm.get(k).getOmologia().equalsIgnoreCase(acc.getAccCodeOmologia())) {
                                                    ListAccConfirm.remove(k);
                                                }
                                            }
                                        } else {
                                            ListAccConfirm.removeIf(x -> x.getOmologia().equals(acc.getAccCodeOmologia()));
                                        }
                                    }
                                    // Entries now carry the validated quantity and note; all other
                                    // arguments match the direct path.
                                    if (activity != null) {
                                        ListAccConfirm.add(new AccConfirm(_speUniqueId, _speditionId, acc.getId(), acc.getDescription(), _itemQuantity, _itemNote, resources.getString(R.string.str_no), "", acc.getAccCodeOmologia(), position));
                                    } else {
                                        if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                            for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                                ListAccConfirm.add(new AccConfirm(listSpeAccConfirm.get(k).getSpeUniqueId(), listSpeAccConfirm.get(k).getSpeditionId(), acc.getId(), acc.getDescription(), _itemQuantity, _itemNote, resources.getString(R.string.str_no), "", acc.getAccCodeOmologia(), position));
                                            }
                                        } else {
                                            for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                                ListAccConfirm.add(new AccConfirm(listSpeCommitmentSelected.get(k).getSpe_unique(), listSpeCommitmentSelected.get(k).getSpeditionId(), acc.getId(), acc.getDescription(), _itemQuantity, _itemNote, resources.getString(R.string.str_no), "", acc.getAccCodeOmologia(), position));
                                            }
                                        }
                                    }
                                    // Republish and notify happen only after validation has
                                    // passed, so a rejected save leaves both the manager and the
                                    // activity untouched.
                                    BordereauManager.getInstance(context).setAccListConfirm(ListAccConfirm);
                                    if (activity != null) {
                                        activity.setAccessories(getAccessories());
                                    } else if(activity_multibolla != null){
                                        activity_multibolla.setAccessories(getAccessories());
                                    }
                                    // accCheckBox is the tapped row's own checkbox; it is set
                                    // checked once the data is saved.
                                    accCheckBox.setChecked(true);
                                    dialog.dismiss();
                                }
                            }
                        });

                        // Back cancels the check the tap just made.
                        Button backBtn_checkbox = v_checkbox.findViewById(R.id.backButton);
                        backBtn_checkbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // pos still holds the tapped row because onClick dismisses this
                                // popup before it handles any other tap.
                                final Integer _position = pos;
                                if (isCheckedPosition(_position)) {
                                    // getItemRemovePosition turns the row position into its index
                                    // inside indexChecked; remove(int) then deletes by that index,
                                    // not by value.
                                    final int _removePosition = getItemRemovePosition();
                                    indexChecked.remove(_removePosition);
                                    // Undoes what addListConfirmAlwaysObbligatory did before the
                                    // popup opened: by acc id for rows without a homology code, by
                                    // code for rows with one, then republishes the trimmed list.
                                    if (acc.getAccSempreObbligatorio().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                                        if (acc.getAccCodeOmologia().isEmpty()) {
                                            for (int i = 0; i < ListAccConfirmAlwaysObbligatory.size(); i++) {
                                                if (ListAccConfirmAlwaysObbligatory.get(i).getId().equalsIgnoreCase(acc.getId())) {
                                                    ListAccConfirmAlwaysObbligatory.remove(i);
                                                }
                                            }
                                            BordereauManager.getInstance(context).setAccListConfirmAlwaysObbligatory(ListAccConfirmAlwaysObbligatory);
                                        } else {
                                            for (int i = 0; i < ListAccConfirmHomolyAlwaysObbligatory.size(); i++) {
                                                if (ListAccConfirmHomolyAlwaysObbligatory.get(i).getAccCodeOmologia().equalsIgnoreCase(acc.getAccCodeOmologia())) {
                                                    ListAccConfirmHomolyAlwaysObbligatory.remove(i);
                                                }
                                            }
                                            BordereauManager.getInstance(context).setAccListConfirmHomologyAlwaysObbligatory(ListAccConfirmHomolyAlwaysObbligatory);
                                        }
                                    }
                                    // ListAccConfirm is left as it is, since on this path only the
                                    // save handler adds to it.
                                    accCheckBox.setChecked(false);
                                    dialog.dismiss();
                                }
                            }
                        });
                    } else {
                        // Unchecking removes the row from both always-mandatory lists by acc id,
                        // and from ListAccConfirm by acc id, then republishes the confirmations
                        // and notifies the activity with the shorter id string.
                        for (int i = 0; i < ListAccConfirmHomolyAlwaysObbligatory.size(); i++) {
                            if (acc.getId().equalsIgnoreCase(ListAccConfirmHomolyAlwaysObbligatory.get(i).getId())) {
                                ListAccConfirmHomolyAlwaysObbligatory.remove(i);
                            }
                        }
                        for (int i = 0; i < ListAccConfirmAlwaysObbligatory.size(); i++) {
                            if (acc.getId().equalsIgnoreCase(ListAccConfirmAlwaysObbligatory.get(i).getId())) {
                                ListAccConfirmAlwaysObbligatory.remove(i);
                            }
                        }
                        for (int i = 0; i < ListAccConfirm.size(); i++) {
                            if (activity != null) {
                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                    ListAccConfirm.remove(i);
                                }
                            } else {
                                if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                    for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    }
                                } else {
                                    for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    }
                                }
                            }
                        }
                        // The checkbox is set unchecked explicitly so the view agrees with
                        // indexChecked, which toggleItem has already updated.
                        accCheckBox.setChecked(false);
                        BordereauManager.getInstance(context).setAccListConfirm(ListAccConfirm);
                        if (activity != null) {
                            activity.setAccessories(getAccessories());
                        } else if(activity_multibolla != null){
                            activity_multibolla.setAccessories(getAccessories());
                        }
                    }
                    break;
                // A Si answer opens the popup when getAccNoteRadioButton is str_si or str_entrambi
                // and either a note is requested or a quantity is requested with note request
                // str_no; in every other case Si is confirmed at once without details.
                case R.id.radio_si:
                    final View v_rbsi = mInflater.inflate(R.layout.popup_confirm_accessories, null);
                    // preparing data for set context in adapter
                    mInflater = LayoutInflater.from(context);

                    // The third argument passed to getDIV tells it which radio button opened the
                    // popup.
                    getDIV(acc, v_rbsi, resources.getString(R.string.str_si));

                    // Example: quantity requested, note request str_no, getAccNoteRadioButton
                    // str_entrambi opens the popup for the quantity; with getAccNoteRadioButton
                    // str_no the same row confirms Si directly.
                    if((acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si))) && acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_no)) && (acc.getAccNoteRadioButton().equalsIgnoreCase(resources.getString(R.string.str_si)) || acc.getAccNoteRadioButton().equalsIgnoreCase(resources.getString(R.string.str_entrambi)))) {
                        builder = new AlertDialog.Builder(context);
                        builder.setView(v_rbsi);
                        builder.setTitle(acc.getDescription());
                        builder.setCancelable(false);
                        dialog = builder.create();
                        dialog.show();
                    } else if ((acc.getAccNoteRadioButton().equalsIgnoreCase(resources.getString(R.string.str_si)) || acc.getAccNoteRadioButton().equalsIgnoreCase(resources.getString(R.string.str_entrambi))) && (acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_si)))) {
                        builder = new AlertDialog.Builder(context);
                        builder.setView(v_rbsi);
                        builder.setTitle(acc.getDescription());
                        builder.setCancelable(false);
                        dialog = builder.create();
                        dialog.show();
                    }else {
                        // The direct confirmation first drops existing entries for this acc id, so
                        // switching from No to Si replaces the answer instead of adding a second
                        // one.
                        for (int i = 0; i < ListAccConfirm.size(); i++) {
                            if (activity != null) {
                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                    ListAccConfirm.remove(i);
                                }
                            } else {
                                if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                    for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    }
                                } else {
                                    for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    }
                                }
                            }
                        }
                        if (activity != null) {
                            // Radio confirmations put str_si as the seventh argument and the
                            // chosen answer as the eighth, here str_si.
                            ListAccConfirm.add(new AccConfirm(_speUniqueId, _speditionId, acc.getId(), acc.getDescription(), "", "", resources.getString(R.string.str_si), resources.getString(R.string.str_si), acc.getAccCodeOmologia(), position));
                        } else {
                            if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                for (int i = 0; i < listSpeAccConfirm.size(); i++) {
                                    ListAccConfirm.add(new AccConfirm(listSpeAccConfirm.get(i).getSpeUniqueId(), listSpeAccConfirm.get(i).getSpeditionId(), acc.getId(), acc.getDescription(), "", "", resources.getString(R.string.str_si), resources.getString(R.string.str_si), acc.getAccCodeOmologia(), position));
                                }
                            } else {
                                for (int i = 0; i < listSpeCommitmentSelected.size(); i++) {
                                    ListAccConfirm.add(new AccConfirm(listSpeCommitmentSelected.get(i).getSpe_unique(), listSpeCommitmentSelected.get(i).getSpeditionId(), acc.getId(), acc.getDescription(), "", "", resources.getString(R.string.str_si), resources.getString(R.string.str_si), acc.getAccCodeOmologia(), position));
                                }
                            }
                        }
                        // This row's No button is unchecked explicitly after Si is confirmed.
                        accRadioButtonNo.setChecked(false);
                        BordereauManager.getInstance(context).setAccListConfirm(ListAccConfirm);
                        if (activity != null) {
                            activity.setAccessories(getAccessories());
                        } else if(activity_multibolla != null){
                            activity_multibolla.setAccessories(getAccessories());
                        }
                    }
                    // Save on the Si popup repeats the checkbox validation, but it replaces
                    // entries by acc id rather than by homology code.
                    Button nextBtn = v_rbsi.findViewById(R.id.saveButton);
                    nextBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            _itemNote = "";
                            _itemQuantity = "";

                            if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                                if(!acc.getAccLabelQta().equalsIgnoreCase(resources.getString(R.string.str_orario))) {
                                    _itemQuantity = itemQuantity.getText().toString().trim();
                                } else {
                                    _itemQuantity = optionOreDalle.getSelectedItem() + ":" + optionMinutiDalle.getSelectedItem() + "|" + optionOreAlle.getSelectedItem() + ":" + optionMinutialle.getSelectedItem();
                                }
                            } else {
                                _itemQuantity = "";
                            }

                            if (acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                                if (!acc.getAccOptionsPossible().isEmpty()){
                                    _itemNote = String.valueOf(itemspinner.getSelectedItem());
                                    if(itemspinnerNote.isShown()) {
                                        _itemNote += "|" + itemspinnerNote.getText().toString().trim().toUpperCase();
                                    }
                                }else {
                                    _itemNote = itemNote.getText().toString().trim();
                                }
                            } else {
                                _itemNote = "";
                            }
                            if ((acc.getAccObbligatoryNote().equalsIgnoreCase(resources.getString(R.string.str_si)) && _itemNote.isEmpty()) || (!acc.getAccOptionsPossible().isEmpty() && itemspinnerNote.isShown() && StringUtils.isEmpty(itemspinnerNote.getText().toString()))) {
                                createPopupDialogMessageAccessories(resources.getString(R.string.str_errorNote));
                            } else if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si)) && (_itemQuantity.isEmpty() || isQuantityOutOfRange(acc, _itemQuantity))){
                                createPopupDialogMessageAccessories(resources.getString(R.string.str_errorQta));
                            }else if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si)) && (_itemQuantity.equalsIgnoreCase(resources.getString(R.string.str_Orario00_00)) || _itemQuantity.contains(resources.getString(R.string.str_Duetrattini)))) {
                                createPopupDialogMessageAccessories(resources.getString(R.string.str_errorOrario));
                                optionOreDalle.requestFocus();
                            } else {
                                for (int i = 0; i < ListAccConfirm.size(); i++) {
                                    if (activity != null) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    } else {
                                        if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                            for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                                    ListAccConfirm.remove(i);
                                                }
                                            }
                                        } else {
                                            for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                                    ListAccConfirm.remove(i);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Stored with the validated quantity and note, then str_si twice.
                                if (activity != null) {
                                    ListAccConfirm.add(new AccConfirm(_speUniqueId, _speditionId, acc.getId(), acc.getDescription(), _itemQuantity, _itemNote, resources.getString(R.string.str_si), resources.getString(R.string.str_si), acc.getAccCodeOmologia(), position));
                                } else {
                                    if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                        for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                            ListAccConfirm.add(new AccConfirm(listSpeAccConfirm.get(k).getSpeUniqueId(), listSpeAccConfirm.get(k).getSpeditionId(), acc.getId(), acc.getDescription(), _itemQuantity, _itemNote, resources.getString(R.string.str_si), resources.getString(R.string.str_si), acc.getAccCodeOmologia(), position));
                                        }
                                    } else {
                                        for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                            ListAccConfirm.add(new AccConfirm(listSpeCommitmentSelected.get(k).getSpe_unique(), listSpeCommitmentSelected.get(k).getSpeditionId(), acc.getId(), acc.getDescription(), _itemQuantity, _itemNote, resources.getString(R.string.str_si), resources.getString(R.string.str_si), acc.getAccCodeOmologia(), position));
                                        }
                                    }
                                }
                                BordereauManager.getInstance(context).setAccListConfirm(ListAccConfirm);
                                if (activity != null) {
                                    activity.setAccessories(getAccessories());
                                } else if(activity_multibolla != null){
                                    activity_multibolla.setAccessories(getAccessories());
                                }
                                // The popup closes only here, after the confirmation has been
                                // stored and published.
                                dialog.dismiss();
                            }
                        }
                    });

                    // Back on the Si popup cancels the answer: the position leaves radioCheckedSi,
                    // the group is cleared and the row's confirmations are removed by acc id.
                    Button backBtn = v_rbsi.findViewById(R.id.backButton);
                    backBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Integer _position = pos;
                            if (radioCheckedSi.contains(_position)) {
                                // Same index-then-remove pattern as the checkbox back button,
                                // using radioCheckedSi.
                                final int _removePosition = getRadioButtonSiRemovePosition();
                                radioCheckedSi.remove(_removePosition);
                                accRadioGroup.clearCheck();

                                for (int i = 0; i < ListAccConfirm.size(); i++) {
                                    if (activity != null) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    } else {
                                        if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                            for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                                    ListAccConfirm.remove(i);
                                                }
                                            }
                                        } else {
                                            for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                                    ListAccConfirm.remove(i);
                                                }
                                            }
                                        }
                                    }
                                }
                                dialog.dismiss();
                            }
                        }
                    });
                    break;
                // The No button mirrors the Si case with str_no: the popup test accepts
                // getAccNoteRadioButton str_no or str_entrambi, and confirmations carry str_no as
                // the eighth argument.
                case R.id.radio_no:
                    final View v_rbno = mInflater.inflate(R.layout.popup_confirm_accessories, null);
                    // preparing data for set context in adapter
                    mInflater = LayoutInflater.from(context);

                    getDIV(acc, v_rbno, resources.getString(R.string.str_no));

                    // Same two popup conditions as for Si, with str_no taking the place of str_si
                    // in the getAccNoteRadioButton test.
                    if((acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si))) && acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_no)) && (acc.getAccNoteRadioButton().equalsIgnoreCase(resources.getString(R.string.str_no)) || acc.getAccNoteRadioButton().equalsIgnoreCase(resources.getString(R.string.str_entrambi)))) {
                        builder = new AlertDialog.Builder(context);
                        builder.setView(v_rbno);
                        builder.setTitle(acc.getDescription());
                        builder.setCancelable(false);
                        dialog = builder.create();
                        dialog.show();
                    } else if ((acc.getAccNoteRadioButton().equalsIgnoreCase(resources.getString(R.string.str_no)) || acc.getAccNoteRadioButton().equalsIgnoreCase(resources.getString(R.string.str_entrambi))) && (acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_si)))) {
                        builder = new AlertDialog.Builder(context);
                        builder.setView(v_rbno);
                        builder.setTitle(acc.getDescription());
                        builder.setCancelable(false);
                        dialog = builder.create();
                        dialog.show();
                    }else {
                        // Existing entries for this acc id are dropped first so a No answer
                        // replaces an earlier Si.
                        for (int i = 0; i < ListAccConfirm.size(); i++) {
                            if (activity != null) {
                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                    ListAccConfirm.remove(i);
                                }
                            } else {
                                if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                    for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    }
                                } else {
                                    for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    }
                                }
                            }
                        }
                        if (activity != null) {
                            // Direct No confirmation: empty quantity and note, then str_si and
                            // str_no.
                            ListAccConfirm.add(new AccConfirm(_speUniqueId, _speditionId, acc.getId(), acc.getDescription(), "", "", resources.getString(R.string.str_si), resources.getString(R.string.str_no), acc.getAccCodeOmologia(), position));
                        } else {
                            if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                for (int i = 0; i < listSpeAccConfirm.size(); i++) {
                                    ListAccConfirm.add(new AccConfirm(listSpeAccConfirm.get(i).getSpeUniqueId(), listSpeAccConfirm.get(i).getSpeditionId(), acc.getId(), acc.getDescription(), "", "", resources.getString(R.string.str_si), resources.getString(R.string.str_no), acc.getAccCodeOmologia(), position));
                                }
                            } else {
                                for (int i = 0; i < listSpeCommitmentSelected.size(); i++) {
                                    ListAccConfirm.add(new AccConfirm(listSpeCommitmentSelected.get(i).getSpe_unique(), listSpeCommitmentSelected.get(i).getSpeditionId(), acc.getId(), acc.getDescription(), "", "", resources.getString(R.string.str_si), resources.getString(R.string.str_no), acc.getAccCodeOmologia(), position));
                                }
                            }
                        }
                        // This row's Si button is unchecked explicitly once No is confirmed.
                        accRadioButtonSi.setChecked(false);
                        BordereauManager.getInstance(context).setAccListConfirm(ListAccConfirm);
                        if (activity != null) {
                            activity.setAccessories(getAccessories());
                        } else if(activity_multibolla != null){
                            activity_multibolla.setAccessories(getAccessories());
                        }
                    }
                    // Same validation and replace-by-id save as the Si popup, storing str_no as
                    // the answer.
                    Button nextBtn_rbno = v_rbno.findViewById(R.id.saveButton);
                    nextBtn_rbno.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _itemNote = "";
                            _itemQuantity = "";

                            if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                                if(!acc.getAccLabelQta().equalsIgnoreCase(resources.getString(R.string.str_orario))) {
                                    _itemQuantity = itemQuantity.getText().toString().trim();
                                } else {
                                    _itemQuantity = optionOreDalle.getSelectedItem() + ":" + optionMinutiDalle.getSelectedItem() + "|" + optionOreAlle.getSelectedItem() + ":" + optionMinutialle.getSelectedItem();
                                }
                            } else {
                                _itemQuantity = "";
                            }

                            if (acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                                if (!acc.getAccOptionsPossible().isEmpty()){
                                    _itemNote = String.valueOf(itemspinner.getSelectedItem());
                                    if(itemspinnerNote.isShown()) {
                                        _itemNote += "|" + itemspinnerNote.getText().toString().trim().toUpperCase();
                                    }
                                }else {
                                    _itemNote = itemNote.getText().toString().trim();
                                }
                            } else {
                                _itemNote = "";
                            }
                            if ((acc.getAccObbligatoryNote().equalsIgnoreCase(resources.getString(R.string.str_si)) && _itemNote.isEmpty()) || (!acc.getAccOptionsPossible().isEmpty() && itemspinnerNote.isShown() && StringUtils.isEmpty(itemspinnerNote.getText().toString()))) {
                                createPopupDialogMessageAccessories(resources.getString(R.string.str_errorNote));
                            } else if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si)) && (_itemQuantity.isEmpty() || isQuantityOutOfRange(acc, _itemQuantity))){
                                createPopupDialogMessageAccessories(resources.getString(R.string.str_errorQta));
                            }else if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si)) && (_itemQuantity.equalsIgnoreCase(resources.getString(R.string.str_Orario00_00)) || _itemQuantity.contains(resources.getString(R.string.str_Duetrattini)))) {
                                createPopupDialogMessageAccessories(resources.getString(R.string.str_errorOrario));
                                optionOreDalle.requestFocus();
                            } else {
                                for (int i = 0; i < ListAccConfirm.size(); i++) {
                                    if (activity != null) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    } else {
                                        if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                            for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                                    ListAccConfirm.remove(i);
                                                }
                                            }
                                        } else {
                                            for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                                    ListAccConfirm.remove(i);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (activity != null) {
                                    ListAccConfirm.add(new AccConfirm(_speUniqueId, _speditionId, acc.getId(), acc.getDescription(), _itemQuantity, _itemNote, resources.getString(R.string.str_si), resources.getString(R.string.str_no), acc.getAccCodeOmologia(), position));
                                } else {
                                    if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                        for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                            ListAccConfirm.add(new AccConfirm(listSpeAccConfirm.get(k).getSpeUniqueId(), listSpeAccConfirm.get(k).getSpeditionId(), acc.getId(), acc.getDescription(), _itemQuantity, _itemNote, resources.getString(R.string.str_si), resources.getString(R.string.str_no), acc.getAccCodeOmologia(), position));
                                        }
                                    } else {
                                        for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                            ListAccConfirm.add(new AccConfirm(listSpeCommitmentSelected.get(k).getSpe_unique(), listSpeCommitmentSelected.get(k).getSpeditionId(), acc.getId(), acc.getDescription(), _itemQuantity, _itemNote, resources.getString(R.string.str_si), resources.getString(R.string.str_no), acc.getAccCodeOmologia(), position));
                                        }
                                    }
                                }
                                BordereauManager.getInstance(context).setAccListConfirm(ListAccConfirm);
                                if (activity != null) {
                                    activity.setAccessories(getAccessories());
                                } else if(activity_multibolla != null){
                                    activity_multibolla.setAccessories(getAccessories());
                                }
                                dialog.dismiss();
                            }
                        }
                    });

                    // Cancels a No answer the same way the Si back button cancels Si, through
                    // radioCheckedNo and getRadioButtonNoRemovePosition.
                    Button backBtn_rbno = v_rbno.findViewById(R.id.backButton);
                    backBtn_rbno.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Integer _position = pos;
                            if (radioCheckedNo.contains(_position)) {
                                final int _removePosition = getRadioButtonNoRemovePosition();
                                radioCheckedNo.remove(_removePosition);
                                accRadioGroup.clearCheck();

                                for (int i = 0; i < ListAccConfirm.size(); i++) {
                                    if (activity != null) {
                                        if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                            ListAccConfirm.remove(i);
                                        }
                                    } else {
                                        if (risposta_acc.equalsIgnoreCase(resources.getString(R.string.str_no))) {
                                            for (int k = 0; k < listSpeAccConfirm.size(); k++) {
                                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                                    ListAccConfirm.remove(i);
                                                }
                                            }
                                        } else {
                                            for (int k = 0; k < listSpeCommitmentSelected.size(); k++) {
                                                if (acc.getId().equalsIgnoreCase(ListAccConfirm.get(i).getIdAcc())) {
                                                    ListAccConfirm.remove(i);
                                                }
                                            }
                                        }
                                    }
                                }
                                dialog.dismiss();
                            }
                        }
                    });
                    break;
            }
        }

        /**
         * Prepares a freshly inflated popup for one row: a quantity field or time spinners when
         * getAccRequestInsertQta is str_si, then a free note field or an option spinner when
         * getAccRequestInsertNote is str_si. The widgets are stored in adapter fields that the
         * save handlers read.
         */
        private void getDIV(Acc acc, View v_rb, String isRadioPressed) {

            if (acc.getAccRequestInsertQta().equalsIgnoreCase(resources.getString(R.string.str_si))) {

                // The type is upper-cased before matching, so NUM or ORE in any case is
                // recognised; any other type shows no quantity widget.
                switch (acc.getAccTypeInsertQta().toUpperCase()) {
                    case "NUM":
                        itemQuantity = v_rb.findViewById(R.id.itemQuantity);
                        itemQuantity.setVisibility(View.VISIBLE);
                        itemQuantity.setHint(acc.getAccLabelQta());
                        // Signed integers only; an InputFilterMinMax built from the row's numeric
                        // min and max limits what can be typed, and save checks the range again.
                        itemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        itemQuantity.setFilters(new InputFilter[]{ new InputFilterMinMax(acc.getAccNoteMinNumerico(), acc.getAccNoteMaxNumerico())});

                        // The keyboard request is posted to the view's message queue, so it runs
                        // after the current focus handling has finished rather than inside it.
                        itemQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                itemQuantity.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(itemQuantity, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });
                            }
                        });
                        // Taking focus here triggers the listener above, so the quantity field is
                        // ready for typing when the popup opens.
                        itemQuantity.requestFocus();
                        break;
                    case "ORE":
                        // ORE shows the time container and binds the four hour and minute spinners
                        // that the save handlers read.
                        LinearLayout linearLayout = (LinearLayout) v_rb.findViewById(R.id.containerSosta);
                        linearLayout.setVisibility(View.VISIBLE);

                        optionOreDalle = v_rb.findViewById(R.id.acc_oreDalle);
                        optionMinutiDalle = v_rb.findViewById(R.id.acc_minutiDalle);
                        optionOreAlle = v_rb.findViewById(R.id.acc_oreAlle);
                        optionMinutialle = v_rb.findViewById(R.id.acc_minutiAlle);

                        optionOreDalle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                // Choosing a from-hour moves the to-hour spinner to the same
                                // position; e.g. picking the fourth entry in one selects the
                                // fourth entry in the other.
                                optionOreAlle.setSelection(optionOreDalle.getSelectedItemPosition());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        break;
                }
            }

            // A plain note field is used only when notes are requested and no options are listed;
            // it takes focus and raises the keyboard the same way as the quantity field.
            if (acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_si)) && acc.getAccOptionsPossible().isEmpty()) {
                itemNote = v_rb.findViewById(R.id.itemNote);
                itemNote.setVisibility(View.VISIBLE);
                itemNote.setHint(acc.getAccNoteDescription());

                itemNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        itemNote.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(itemNote, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
                itemNote.requestFocus();
            }
            String [] accOptionsPossibleStringArray;
            // With options the note becomes a spinner. getAccOptionsPossible is split on "|"; a
            // trailing "*" is stripped for display but kept in itemSpinner. E.g. "A|B*" displays A
            // and B.
            if (acc.getAccRequestInsertNote().equalsIgnoreCase(resources.getString(R.string.str_si)) && !acc.getAccOptionsPossible().isEmpty()) {
                ArrayList<String> itemSpinner = new ArrayList<>();
                ArrayList<String> spinnerItems = new ArrayList<>();
                accOptionsPossibleStringArray = acc.getAccOptionsPossible().split("\\|");
                for (int i = 0; i < accOptionsPossibleStringArray.length; i++) {
                    itemSpinner.add(accOptionsPossibleStringArray[i]);
                }
                // options ending with "*" also ask for a free-text note
                for (int i = 0; i < itemSpinner.size(); i++) {
                    if(itemSpinner.get(i).endsWith("*")){
                        spinnerItems.add(itemSpinner.get(i).substring(0, itemSpinner.get(i).length() - 1));
                    } else {
                        spinnerItems.add(itemSpinner.get(i));
                    }
                }

                // The free-text field is found here, but its visibility is left to the spinner's
                // selection listener.
                itemspinnerNote = v_rb.findViewById(R.id.itemSpinnerNote);
                itemspinnerNote.setHint(acc.getAccNoteDescription());

                itemspinner = v_rb.findViewById(R.id.itemspinner);
                ((LinearLayout) v_rb.findViewById(R.id.containerSpinner)).setVisibility(View.VISIBLE);
                // The spinner is made focusable so it can hold focus inside the popup.
                itemspinner.setFocusable(true);
                itemspinner.setFocusableInTouchMode(true);
                // The adapter displays spinnerItems, the option texts without their trailing "*".
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                itemspinner.setAdapter(adapter);


                itemspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        String _option = "";
                        // The raw option is found by containment and the last match wins; when it
                        // ends in "*" the free-text note is shown, otherwise it is hidden. With
                        // "A|B*", choosing B shows it and choosing A hides it.
                        _itemNoteSpinner = String.valueOf(itemspinner.getSelectedItem());
                        for (int i = 0; i < itemSpinner.size(); i++) {
                            if (itemSpinner.get(i).contains(_itemNoteSpinner)) {
                                _option = itemSpinner.get(i);
                            }
                        }
                        if (_option.endsWith("*")) {
                            itemspinnerNote.setVisibility(View.VISIBLE);
                        } else {
                            itemspinnerNote.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }
        }

        /**
         * Counts how many rows sharing accHomology's code are in indexChecked; with more than one
         * it unchecks this holder's checkbox, removes pos from indexChecked, shows a warning
         * listing the group and returns false. Rows without a code return true.
         */
        private boolean checkHomology(ArrayList<Acc> accList, Acc accHomology) {
            boolean ret = true;
            if (!accHomology.getAccCodeOmologia().isEmpty()) {
                ArrayList<String> accDescriptionGroupList = new ArrayList<>();
                ArrayList<Integer> accDescriptionGroupPositionList = new ArrayList<>();
                ArrayList<Integer> homologyChecked = new ArrayList<>();
                String _accDescriptionGroupStr = "Puoi effettuare solo una scelta tra ";
                // Collects the positions and descriptions of every row whose code equals the given
                // one, ignoring case, the given row included.
                for (int i = 0; i < accList.size(); i++) {
                    if (accList.get(i).getAccCodeOmologia().equalsIgnoreCase(accHomology.getAccCodeOmologia())) {
                        accDescriptionGroupPositionList.add(i);
                        accDescriptionGroupList.add(accList.get(i).getDescription());
                    }
                }
                for (int i = 0; i < accDescriptionGroupPositionList.size(); i++) {
                    if (isCheckedPosition(accDescriptionGroupPositionList.get(i))) {
                        homologyChecked.add(accDescriptionGroupPositionList.get(i));
                    }
                }
                if (homologyChecked.size() > 1) {
                    accCheckBox.setChecked(false);
                    final int _removePosition = getItemRemovePosition();
                    indexChecked.remove(_removePosition);
                    // Descriptions are joined with ", ", except that " e " follows the
                    // second-to-last; for X, Y, Z the separators after them are ", ", " e " and ",
                    // ".
                    for (int i = 0; i < accDescriptionGroupList.size(); i++) {
                        _accDescriptionGroupStr = _accDescriptionGroupStr + accDescriptionGroupList.get(i);
                        if (i != accDescriptionGroupList.size() - 2) {
                            _accDescriptionGroupStr = _accDescriptionGroupStr + ", ";
                        } else {
                            _accDescriptionGroupStr = _accDescriptionGroupStr + " e ";
                        }
                    }
                    _accDescriptionGroupStr = _accDescriptionGroupStr + " appartenenti al gruppo ";
                    for (int i = 0; i < accListHomology.size(); i++) {
                        // Group names come from accListHomology entries that contain the row's
                        // description and whose third dash-separated field equals the code; the
                        // first field of each match is appended.
                        if (accListHomology.get(i).contains(accHomology.getDescription()) && accListHomology.get(i).split("-")[2].equalsIgnoreCase(accHomology.getAccCodeOmologia())) {
                            _accDescriptionGroupStr = _accDescriptionGroupStr + accListHomology.get(i).split("-")[0];
                        }
                    }
                    createPopupDialogMessageAccessories(_accDescriptionGroupStr);
                    ret = false;
                }
            }
            return ret;
        }

        /**
         * Index of pos inside indexChecked, or -1 when absent; the checkbox back button tests
         * isCheckedPosition before using it.
         */
        private int getItemRemovePosition() {
            return indexChecked.indexOf(pos);
        }

        /**
         * Index of pos inside radioCheckedSi, used by the Si back button after its contains test.
         */
        private int getRadioButtonSiRemovePosition() {
            return radioCheckedSi.indexOf(pos);
        }

        /**
         * Index of pos inside radioCheckedNo, used by the No back button after its contains test.
         */
        private int getRadioButtonNoRemovePosition() {
            return radioCheckedNo.indexOf(pos);
        }

        /**
         * Shows a non-cancellable alert with one neutral OK button over the edit popup, which
         * stays open so the user can correct the input and save again.
         */
        public void createPopupDialogMessageAccessories(String string) {

            AlertDialog.Builder builderPopupAcc = new AlertDialog.Builder(context);

            builderPopupAcc.setTitle(R.string.attention);
            builderPopupAcc.setIcon(android.R.drawable.ic_dialog_alert);
            builderPopupAcc.setCancelable(false);
            builderPopupAcc.setNeutralButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses the dialog stored in the field, not the handler's own
                            // parameter.
                            dialogPopupAcc.dismiss();
                        }
                    });
            builderPopupAcc.setMessage(string);

            dialogPopupAcc = builderPopupAcc.create();

            dialogPopupAcc.show();
        }

        /**
         * Flips the row's checked state in indexChecked and records any radio answer. It runs
         * before onClick looks at the state, so isCheckedPosition(position) afterwards reflects
         * the click that just happened. A row without a homology code, or one already checked,
         * simply toggles, except that an answered radio row stays checked. An unchecked homology
         * row takes over its group.
         */
        public void toggleItem(int positionInteger, Acc accHomology) {
            // Plain toggle: a row without a homology code, or one already checked, is added or
            // removed; a row whose radio group is visible is never removed, so a row stays counted
            // once it has been answered.
            if (accHomology.getAccCodeOmologia().isEmpty() || isCheckedPosition(positionInteger)) {
                if (indexChecked.contains(positionInteger)) {
                    if (accRadioGroup.getVisibility() != View.VISIBLE) {
                        indexChecked.remove((Integer) positionInteger);
                    }
                } else {
                    indexChecked.add(positionInteger);
                }
            } else {
                // An empty indexChecked means no group member is checked, so leftover group
                // entries are dropped first.
                if (indexChecked.size() == 0) {
                    indexCheckedHomology.clear();
                }
                // Finds the group's current member; because the map changes during the loop, break
                // ends the iteration at once instead of asking the iterator for another key.
                for (Iterator<Integer> it = indexCheckedHomology.keySet().iterator(); it.hasNext(); ) {
                    Integer _key = it.next();
                    String _value = indexCheckedHomology.get(_key);
                    if (accHomology.getAccCodeOmologia().equalsIgnoreCase(_value)) {
                        indexCheckedHomology.remove(_key);
                        if (indexChecked.contains(_key)) {
                            int _removePosition = indexChecked.indexOf(_key);
                            indexChecked.remove(_removePosition);
                        }
                        break;
                    }
                }
                // Records the new member, then adds each position mapped to this code to
                // indexChecked; since the previous member was just removed, that is only this
                // position. Example: rows 2 and 5 share code H and 2 is checked; tapping 5 removes
                // 2 from both structures and adds 5.
                indexCheckedHomology.put(positionInteger, accHomology.getAccCodeOmologia());
                Set set = indexCheckedHomology.entrySet();
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry mentry = (Map.Entry) iterator.next();
                    if (accHomology.getAccCodeOmologia().equalsIgnoreCase((String) mentry.getValue())) {
                        indexChecked.add((Integer) mentry.getKey());
                    }
                }
            }

            // Radio state is read from this holder's buttons after the tap, so the answer just
            // chosen moves the position into one list and out of the other.
            if (accRadioButtonSi.isChecked()) {
                if (!radioCheckedSi.contains(positionInteger)) {
                    radioCheckedSi.add(positionInteger);
                }
                radioCheckedNo.remove((Integer) positionInteger);
            }
            if (accRadioButtonNo.isChecked()) {
                if (!radioCheckedNo.contains(positionInteger)) {
                    radioCheckedNo.add(positionInteger);
                }
                radioCheckedSi.remove((Integer) positionInteger);
            }
        }

        /**
         * Joins the acc ids of indexChecked in list order with "_": positions 3 then 1 with ids X
         * and Y give "X_Y". With nothing checked the result is null, not an empty string.
         */
        public String getAccessories() {
            String accessories = null;
            for (int i = 0; i < indexChecked.size(); i++) {
                final int pos = indexChecked.get(i);
                if (i == 0) {
                    accessories = accList.get(pos).getId();
                } else {
                    accessories += "_" + accList.get(pos).getId();
                }
            }
            return accessories;
        }

        /**
         * Only rows whose getAccSempreObbligatorio equals str_si are recorded. Without a homology
         * code the row is appended; with one, an entry sharing the code is removed first so each
         * code keeps one row, then the list is republished.
         */
        public void addListConfirmAlwaysObbligatory(Acc acc){
            if (acc.getAccSempreObbligatorio().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                if (acc.getAccCodeOmologia().isEmpty()) {
                    ListAccConfirmAlwaysObbligatory.add(acc);
                    BordereauManager.getInstance(context).setAccListConfirmAlwaysObbligatory(ListAccConfirmAlwaysObbligatory);
                } else {
                    for (int i = 0; i < ListAccConfirmHomolyAlwaysObbligatory.size(); i++) {
                        if (ListAccConfirmHomolyAlwaysObbligatory.get(i).getAccCodeOmologia().equalsIgnoreCase(acc.getAccCodeOmologia())) {
                            ListAccConfirmHomolyAlwaysObbligatory.remove(i);
                        }
                    }
                    ListAccConfirmHomolyAlwaysObbligatory.add(acc);
                    BordereauManager.getInstance(context).setAccListConfirmHomologyAlwaysObbligatory(ListAccConfirmHomolyAlwaysObbligatory);
                }
            }
        }
    }
}
