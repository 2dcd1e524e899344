/*
 * Shows a shipment's notes as rows and, for delivered or picked-up outcomes, lets the driver
 * answer each note with SI or NO. An SI click records a NoteConfirm at once. A NO click opens a
 * non-cancelable dialog and records the NoteConfirm, with its reason upper-cased, only once a
 * non-empty reason is confirmed. Every click first clears the row's earlier choice through
 * toggleItem and ends by handing ListNoteConfirm to BordereauManager. onBindViewHolder redraws the
 * button colors and the reason from btnSiClicked, btnNoClicked and ListNoteConfirm, all keyed by
 * adapter position, so recycled rows show the recorded answer.
 */
package it.htg.holosdrivers.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.NoteConfirm;
import it.htg.holosdrivers.model.Spe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RecyclerViewNoteAdapter extends RecyclerView.Adapter<RecyclerViewNoteAdapter.ViewHolder> {
    private static final String TAG = RecyclerViewNoteAdapter.class.getSimpleName();

    private Context context;
    private List<Note> notes = null;
    private final LayoutInflater mInflater;
    private final Resources resources;
    private final ArrayList<Integer> indexChecked = new ArrayList<>();
    /**
     * Positions answered SI. Each click clears its position from both this list and btnNoClicked
     * before one of them gets it back.
     */
    private final ArrayList<Integer> btnSiClicked = new ArrayList<>();
    /**
     * Positions answered NO. An entry is added only when the reason dialog is confirmed with text.
     */
    private final ArrayList<Integer> btnNoClicked = new ArrayList<>();
    private final String deliveryType;
    private EditText itemMotivationNote;
    private final ArrayList<Integer> indexMotivation = new ArrayList<>();
    /**
     * Confirmations passed to BordereauManager. Each entry carries its row position, which
     * onBindViewHolder uses to find the reason for NO rows.
     */
    private final ArrayList<NoteConfirm> ListNoteConfirm = new ArrayList<>();
    private final Boolean isMultiBolla;
    private final Spe spe;
    /**
     * Last trimmed reason typed in the NO dialog.
     */
    private String _motivationNote;
    /**
     * Last attention popup, kept in a field so that its OK button can dismiss it.
     */
    private AlertDialog dialog;

    public RecyclerViewNoteAdapter(Context context, ArrayList<Note> listNote, Spe mSpe, String deliveryType, Boolean isMultiBolla) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);

        this.notes = listNote;
        this.spe = mSpe;
        this.deliveryType = deliveryType;
        this.isMultiBolla = isMultiBolla;

        resources = context.getResources();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.note_list_item_esitato, parent, false);
        return new ViewHolder(view, context);
    }

    @SuppressLint("SetTextI18n")
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Note note = this.notes.get(position);

        // The title is hidden first so that a recycled holder does not keep a title from the
        // multi-bolla case.
        holder.notetitle.setVisibility(View.GONE);

        // The title shows only in multi-bolla mode with an outcome set. isMultiBolla is unboxed
        // here, so it must be non-null whenever deliveryType is non-null.
        if (deliveryType != null && isMultiBolla) {
            holder.notetitle.setVisibility(View.VISIBLE);

            List<Spe> speList = BordereauManager.getInstance(context).getSpeList();

            String Sped = "";

            // Searches the manager's shipment list for the note's idspe. The loop does not stop at
            // the first match, so the last match wins, and Sped stays empty when nothing matches.
            for (int i = 0; i < speList.size(); i++) {

                if (speList.get(i).getSpeditionId().equalsIgnoreCase(note.getIdspe())) {

                    Sped = speList.get(i).getSpeditionNumber();
                }
            }

            // The title is formatted from spe_note_activity_ with the found spedition number and
            // the note's ddt1.
            holder.notetitle.setText(String.format(resources.getString(R.string.spe_note_activity_), Sped, note.getDdt1()));
        }

        try {
            // Decodes with the charset name held in str_encodingUTF8, then turns any leftover %22,
            // %f2 and %f9 sequences into a double quote, ò and ù.
            holder.noteDescription.setText(URLDecoder.decode(note.getDescription(), resources.getString(R.string.str_encodingUTF8))
                    .replace("%22", "\"")
                    .replace("%f2", "ò")
                    .replace("%f9", "ù"));
        }
        catch (UnsupportedEncodingException e) {
            // On an unsupported charset the description is not set, so a recycled row keeps its
            // previous text.
            e.toString();
        }

        if (deliveryType != null) {
            // Resets the row to the unanswered look first, because the holder may come from
            // another position, then restores whichever answer this position holds.
            holder.noteMotivation.setVisibility(View.GONE);
            holder.noteMotivation.setText("");
            holder.noteMotivation.setEnabled(false);
            holder.noteBtnSI.setBackgroundColor(Color.parseColor(resources.getString(R.color.colorNoteBtnNoConfirm)));
            holder.noteBtnSI.setTextColor(Color.parseColor(resources.getString(R.color.colorNoteTextNoConfirm)));
            holder.noteBtnNO.setBackgroundColor(Color.parseColor(resources.getString(R.color.colorNoteBtnNoConfirm)));
            holder.noteBtnNO.setTextColor(Color.parseColor(resources.getString(R.color.colorNoteTextNoConfirm)));

            if (btnSiClicked.contains(position)) {
                holder.noteBtnSI.setBackgroundColor(Color.parseColor(resources.getString(R.color.colorNoteBtnConfirm)));
                holder.noteBtnSI.setTextColor(Color.parseColor(resources.getString(R.color.colorNoteTextConfirm)));
            }

            if (btnNoClicked.contains(position)) {
                holder.noteBtnNO.setBackgroundColor(Color.parseColor(resources.getString(R.color.colorNoteBtnConfirm)));
                holder.noteBtnNO.setTextColor(Color.parseColor(resources.getString(R.color.colorNoteTextConfirm)));
                holder.noteMotivation.setVisibility(View.VISIBLE);

                // Relies on the NoteConfirm that the dialog added together with this position in
                // btnNoClicked; get() throws if no entry has this position.
                NoteConfirm noteConfirm = ListNoteConfirm.stream().filter(o -> o.getPosition() == position).findFirst().get();
                // The reason is stored upper-cased and shown here in lower case.
                holder.noteMotivation.setText(noteConfirm.getNota_mancata_consegna().toLowerCase());
            }
        }

        // Drops the first three characters of colore and prefixes '#'. For example, a 9-character
        // value ending in FF0000 becomes #FF0000. parseColor throws if the rest is not a valid hex
        // color.
        String colorNote = "#" + note.getColore().substring(3, note.getColore().length());
        holder.noteDescription.setBackgroundColor(Color.parseColor(colorNote));
    }

    /**
     * Removes the position from both answer lists. Boxing to Integer makes remove work by value,
     * not by index.
     */
    public void toggleItem(int positionSelezionata) {
        Integer pos = positionSelezionata;

        if (btnSiClicked.contains(pos))
            btnSiClicked.remove(pos);

        if (btnNoClicked.contains(pos))
            btnNoClicked.remove(pos);
    }

    @Override
    public int getItemCount() {
        return this.notes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final TextView notetitle;
        private final TextView noteDescription;
        private final Button noteBtnSI;
        private final Button noteBtnNO;
        private final TextView noteMotivation;

        public ViewHolder(@NonNull View convertView, Context ctx) {
            super(convertView);

            context = ctx;

            notetitle = convertView.findViewById(R.id.txtnotetitle);
            noteDescription = convertView.findViewById(R.id.txtnoteDescription);
            noteBtnSI = convertView.findViewById(R.id.btnSiNote);
            noteBtnNO = convertView.findViewById(R.id.btnNoNote);
            noteMotivation = convertView.findViewById(R.id.txtnoteMotivation);

            // The SI/NO buttons get listeners only for the consegnato or ritirato outcomes,
            // compared case-insensitively. Otherwise they keep the layout's visibility and have no
            // listener.
            if (deliveryType != null && (deliveryType.equalsIgnoreCase(resources.getString(R.string.str_consegnato)) || deliveryType.equalsIgnoreCase(resources.getString(R.string.str_ritirato)))) {
                noteBtnSI.setVisibility(View.VISIBLE);
                noteBtnNO.setVisibility(View.VISIBLE);

                noteBtnSI.setOnClickListener(this);
                noteBtnNO.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            Note noteSelezionata = notes.get(position);
            // Clearing first means that clicking SI again re-records SI rather than switching it
            // off.
            toggleItem(position);

            switch (v.getId()) {
                // azioni pulsante SI
            case R.id.btnSiNote:
                noteMotivation.setVisibility(View.GONE);
                noteBtnSI.setBackground(ContextCompat.getDrawable( noteBtnSI.getContext(), R.drawable.radius_button_note ));
                noteBtnNO.setBackground(ContextCompat.getDrawable( noteBtnSI.getContext(), R.drawable.radius_button_app ));
                noteBtnSI.setTextColor(resources.getColor(R.color.activity_bg));

                // Drops earlier confirmations for the same note code and shipment id before the
                // new one is added.
                for (int i = 0; i < ListNoteConfirm.size(); i++) {
                    if (noteSelezionata.getCodNota().equalsIgnoreCase(ListNoteConfirm.get(i).getCodNota())  && noteSelezionata.getIdspe().equalsIgnoreCase(ListNoteConfirm.get(i).getIdspe()))
                        ListNoteConfirm.remove(i);
                }

                // The stored answer is the SI button's own text, with an empty reason.
                ListNoteConfirm.add(new NoteConfirm(position, noteSelezionata.getIdspe(), noteSelezionata.getCodNota(), noteSelezionata.getDescription(), noteBtnSI.getText().toString(), ""));

                btnSiClicked.add(position);

                break;

                // azioni pulsante NO
            case R.id.btnNoNote:
                noteMotivation.setVisibility(View.VISIBLE);
                noteBtnNO.setBackground(ContextCompat.getDrawable( noteBtnSI.getContext(), R.drawable.radius_button_note ));
                noteBtnSI.setBackground(ContextCompat.getDrawable( noteBtnSI.getContext(), R.drawable.radius_button_app ));
                noteBtnNO.setTextColor(resources.getColor(R.color.activity_bg));

                // Same removal as for SI, but no confirmation is added here; the dialog adds it.
                for (int i = 0; i < ListNoteConfirm.size(); i++) {
                    if (noteSelezionata.getCodNota().equalsIgnoreCase(ListNoteConfirm.get(i).getCodNota()) && noteSelezionata.getIdspe().equalsIgnoreCase(ListNoteConfirm.get(i).getIdspe()))
                        ListNoteConfirm.remove(i);
                }

                // Until the dialog's reason is confirmed, this note has no answer in either list.
                ShowDialogMotivation(position);

                break;

            default:
                break;
        }
            // Runs after every click, including a NO click before its dialog has been answered.
            BordereauManager.getInstance(context).setNoteListConfirm(ListNoteConfirm);
        }

        /**
         * Builds a non-cancelable dialog from popup_confirm_note. The reason field is kept in
         * itemMotivationNote so that the confirm listener can read it.
         */
        public void ShowDialogMotivation(int positionSelezionata) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            @SuppressLint("InflateParams") View motivationNote = mInflater.inflate(R.layout.popup_confirm_note, null);

            itemMotivationNote = motivationNote.findViewById(R.id.itemNoteMotivation);

            builder.setView(motivationNote);

            builder.setTitle(R.string.dialog_confirm_motivation_note);
            builder.setCancelable(false);

            final AlertDialog dialogMotivation = builder.create();

            dialogMotivation.show();

            // su click del pulsante motivation
            Button motivationButton = motivationNote.findViewById(R.id.confirmButtonMotivationNote);

            motivationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed, so a reason made only of spaces counts as empty and the dialog
                    // stays open.
                    _motivationNote = itemMotivationNote.getText().toString().trim();

                    Note noteSelezionata = notes.get(positionSelezionata);

                    if (!_motivationNote.equalsIgnoreCase("")) {
                        // Stores the NO button's text as the answer and the reason upper-cased.
                        // The row then shows the reason as typed, in a disabled view.
                        ListNoteConfirm.add(new NoteConfirm(positionSelezionata, noteSelezionata.getIdspe(), noteSelezionata.getCodNota(), noteSelezionata.getDescription(), noteBtnNO.getText().toString(), _motivationNote.toUpperCase()));
                        btnNoClicked.add(positionSelezionata);

                        noteMotivation.setText(_motivationNote);
                        noteMotivation.setEnabled(false);
                        dialogMotivation.dismiss();

                    } else
                        showMessagesDialogPopup(context.getString(R.string.dialog_confirm_motivation_note));
                }
            });

            // su click del tasto back
            Button goToNoteButton = motivationNote.findViewById(R.id.backButtonMotivationNote);

            goToNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back adds no confirmation and no btnNoClicked entry, so the note stays
                    // unanswered after toggleItem cleared it.
                    dialogMotivation.dismiss();
                    noteBtnNO.setBackground(ContextCompat.getDrawable( noteBtnSI.getContext(), R.drawable.radius_button_app ));
                    noteMotivation.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Shows an attention popup over the reason dialog, which stays open underneath.
         */
        private void showMessagesDialogPopup(String intestazFinestra) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.attention);
            builder.setCancelable(false);

            builder.setNeutralButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogOk, int id) {
                            // Dismisses through the field, which points at the most recently
                            // created popup.
                            dialog.dismiss();
                        }
                    });

            builder.setMessage(intestazFinestra);

            dialog = builder.create();
            dialog.show();
        }
    }
}
