/*
 * Builds a read-only summary of one Spe record from three manager lookups: notes, accessories and
 * signature. onCreate reads the record and related values from the arguments bundle, and
 * onViewCreated then calls init, which queries each manager and fills the matching sections of
 * fragment_summary_details. Notes and accessories are turned into one text each by appending
 * formatted resource strings row by row. When the record's original type matches str_type_RT,
 * those sections get a yellow background. The signature is shown either as an image decoded from
 * Base64 or as formatted text, depending on the first row's esito value.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BordereauDetailActivity;
import it.htg.holosdrivers.manager.SpeSummaryManagerAccessories;
import it.htg.holosdrivers.manager.SpeSummaryManagerFirma;
import it.htg.holosdrivers.manager.SpeSummaryManagerNotes;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;

import java.util.ArrayList;

public class SpeSummaryFragment extends Fragment {

    private static final String TAG = SpeSummaryFragment.class.getSimpleName();

    /**
     * Argument keys under which callers put the type, the operator code and the Parcelable Spe;
     * onCreate reads them back with the same names.
     */
    public static final String BORDEREAU_TYPE = "BordereauType";
    public static final String OPERATOR_CODE = "OperatorCode";
    public static final String SPE = "Spe";


    private String tag = null;
    private String operatorCode;
    private Resources res;
    private BordereauDetailActivity activity;

    private Intent intent;
    private Spe spe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // spe and res are assigned only inside this branch, and init dereferences both, so the
        // fragment must be created with an arguments bundle.
        if (bundle != null) {
            tag = bundle.getString(BORDEREAU_TYPE);
            operatorCode = bundle.getString(OPERATOR_CODE);
            spe = bundle.getParcelable(SPE);
            res = getResources();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_summary_details, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here rather than in onCreateView so that every findViewById call resolves
        // against the fully inflated view.
        init(view);
    }

    /**
     * Queries all three lists synchronously and fills each section whose list is non-empty. Empty
     * notes or accessories leave their views as the layout defines them, while the signature views
     * are explicitly hidden when no signature row exists.
     */
    private void init(View view) {

        //Note
        Context mContext = getContext();
        // Notes are looked up by spedition id, but accessories and signature use spe_unique. The
        // lists are wildcard-typed, so each element is cast to its manager class when read.
        ArrayList<?> listSpeSummaryNotes = SpeSummaryManagerNotes.getInstance(mContext).getListSpeSummaryNotes(spe.getSpeditionId(), "true");

        //Accessori
        ArrayList<?> listSpeSummaryAccessories = SpeSummaryManagerAccessories.getInstance(mContext).getListSpeSummaryAccessories(spe.getSpe_unique(), "true");

        //Firma
        ArrayList<SpeSummaryManagerFirma> listSpeSummaryFirma = SpeSummaryManagerFirma.getInstance(mContext).getListSpeSummaryFirma(spe.getSpe_unique(), "true");


        if (listSpeSummaryNotes.size() > 0) {
            LinearLayout layout = view.findViewById(R.id.layoutSummaryNote);
            layout.setVisibility(View.VISIBLE);
            LinearLayout noteDetail = view.findViewById(R.id.layoutViewSummaryNotes);
            noteDetail.setVisibility(View.VISIBLE);

            TextView textViewSummaryNote = view.findViewById(R.id.list_summary_note);

            //LOGICA COMPOSITORE NOTE
            String listSpeSummaryNotes_testo = "";

            // For each note, the description is lowercased and the escapes %22, %f2 and %f9 are
            // replaced with a double quote, ò and ù; for example "CONSEGNA %22URGENTE%22" becomes
            // consegna "urgente". The confirmed value is then appended, followed either by the
            // lowercased reason or by the doppio_salto_riga string.
            for (int t = 0; t < listSpeSummaryNotes.size(); t++) {
                listSpeSummaryNotes_testo += String.format(res.getString(R.string.compositori_note), ((SpeSummaryManagerNotes) listSpeSummaryNotes.get(t)).descrizionenota.toLowerCase().replace("%22", "\"").replace("%f2", "\u00f2").replace("%f9", "\u00f9"));


                listSpeSummaryNotes_testo += String.format(res.getString(R.string.compositori_confermata), ((SpeSummaryManagerNotes) listSpeSummaryNotes.get(t)).valoresinonota);

                if(!((SpeSummaryManagerNotes) listSpeSummaryNotes.get(t)).motivazionenota.isEmpty()){
                    listSpeSummaryNotes_testo += String.format(res.getString(R.string.compositori___), ((SpeSummaryManagerNotes) listSpeSummaryNotes.get(t)).motivazionenota.toLowerCase());
                }else{
                    listSpeSummaryNotes_testo += res.getString(R.string.doppio_salto_riga);
                }
            }

            // Both branches set the same text; an RT record only adds a yellow background, here on
            // the whole notes layout rather than on the text view.
            if (!spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_RT))) {
                textViewSummaryNote.setText(listSpeSummaryNotes_testo);
            }else {
                layout.setBackgroundColor(Color.YELLOW);
                textViewSummaryNote.setText(listSpeSummaryNotes_testo);
            }
        }


        //Accessori
        if (listSpeSummaryAccessories.size() > 0) {
            LinearLayout layout = view.findViewById(R.id.layoutSummaryAccessori);
            layout.setVisibility(View.VISIBLE);
            LinearLayout accessoriDetail = view.findViewById(R.id.layoutViewSummaryAccessori);
            accessoriDetail.setVisibility(View.VISIBLE);

            TextView textViewSummaryAccessori = view.findViewById(R.id.list_summary_accessori);
            String listSpeSummaryAccessories_testo = "";

            // The output depends on which of value, quantity and note are empty. If all three are
            // empty, only the description is added. Otherwise the description is added, then
            // exactly one of these: value alone, quantity alone, note alone, or quantity followed
            // by note. A value is printed only when quantity and note are both empty.
            for (int a = 0; a < listSpeSummaryAccessories.size(); a++) {

                //LOGICA COMPOSITORE ACC
                if (((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreaccessorio.isEmpty()
                        && ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio.isEmpty()
                        && ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valorenotaaccessorio.isEmpty()) {

                    listSpeSummaryAccessories_testo += String.format(res.getString(R.string.compositori_descrizione_note), ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).descrizioneaccessorio.toLowerCase());

                } else {

                    listSpeSummaryAccessories_testo += String.format(res.getString(R.string.compositori_descrizione_note_1), ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).descrizioneaccessorio.toLowerCase());

                    // If quantity or note is also set, this check fails and the value is not shown
                    // at all.
                    if (!((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreaccessorio.isEmpty()
                            && ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio.isEmpty()
                            && ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valorenotaaccessorio.isEmpty()) {
                        listSpeSummaryAccessories_testo += String.format(res.getString(R.string.compositori_acc_valore), ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreaccessorio);
                    }

                    if (!((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio.isEmpty()
                            && ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valorenotaaccessorio.isEmpty()) {

                        // A quantity counts as a time range only if it contains both ':' and '|'.
                        // For example, "08:00|12:00" uses compositori_acc_orario, while "08:00" or
                        // "3" uses compositori_acc_quantita.
                        if (((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio.contains(":") && ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio.contains("|")) {
                            listSpeSummaryAccessories_testo += String.format(res.getString(R.string.compositori_acc_orario), ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio);

                        } else {
                            listSpeSummaryAccessories_testo += String.format(res.getString(R.string.compositori_acc_quantita), ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio);

                        }

                    }

                    if (((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio.isEmpty()
                            && !((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valorenotaaccessorio.isEmpty()) {
                        listSpeSummaryAccessories_testo += String.format(res.getString(R.string.compositori_acc_note), ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valorenotaaccessorio.toLowerCase());

                    }

                    // With both quantity and note present, the _1 variants of the time or quantity
                    // strings are used, and the note follows through compositori_acc_note.
                    if (!((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio.isEmpty()
                            && !((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valorenotaaccessorio.isEmpty()) {

                        if (((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio.contains(":") && ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio.contains("|")) {
                            listSpeSummaryAccessories_testo += String.format(res.getString(R.string.compositori_acc_orario_1), ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio);

                        } else {
                            listSpeSummaryAccessories_testo += String.format(res.getString(R.string.compositori_acc_quantita_1), ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valoreqtaaccessorio);

                        }

                        listSpeSummaryAccessories_testo += String.format(res.getString(R.string.compositori_acc_note), ((SpeSummaryManagerAccessories) listSpeSummaryAccessories.get(a)).valorenotaaccessorio.toLowerCase());
                    }

                }
            }
            // Unlike the notes section, RT colours only the accessories text view.
            if (!spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_RT))) {
                textViewSummaryAccessori.setText(listSpeSummaryAccessories_testo);
            } else {
                textViewSummaryAccessori.setBackgroundColor(Color.YELLOW);
                textViewSummaryAccessori.setText(listSpeSummaryAccessories_testo);
            }
        }
        //Firma
        if (listSpeSummaryFirma.size() > 0) {
            TextView title = view.findViewById(R.id.titleSummarySignature);
            title.setVisibility(View.VISIBLE);

            // Only the first signature row is read. When esito equals "C" (case-insensitive),
            // firma is treated as a Base64-encoded image; any other esito is shown as text
            // together with firma.
            if (listSpeSummaryFirma.get(0).esito.equalsIgnoreCase("C")) {
                ImageView test = view.findViewById(R.id.imgSummarySignature);
                test.setVisibility(View.VISIBLE);

                byte[] data = Base64.decode(listSpeSummaryFirma.get(0).firma, Base64.DEFAULT);
                // decodeByteArray returns null if the bytes are not a decodable image, and the
                // ImageView then shows nothing.
                Bitmap objectImage = BitmapFactory.decodeByteArray(data, 0, data.length);

                test.setImageBitmap(objectImage);
            } else {
                TextView text = view.findViewById(R.id.textSummarySignature);
                text.setVisibility(View.VISIBLE);

                text.setText(String.format(res.getString(R.string.summary_signature_fragment), listSpeSummaryFirma.get(0).esito, listSpeSummaryFirma.get(0).firma));
            }
        } else {
            // Hides all three signature views, so an empty signature list shows no title.
            view.findViewById(R.id.titleSummarySignature).setVisibility(View.GONE);
            view.findViewById(R.id.imgSummarySignature).setVisibility(View.GONE);
            view.findViewById(R.id.textSummarySignature).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the Activity overload of onAttach. A failed cast is only logged, which leaves the
     * activity field null.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (BordereauDetailActivity) activity;
        } catch (ClassCastException e) {
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }
    }
}
