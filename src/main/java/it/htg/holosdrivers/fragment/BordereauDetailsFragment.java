/*
 * Fills a read-only detail screen for a single shipment. onCreate reads the tab type, the operator
 * code and the Spe object from the fragment arguments. onViewCreated then calls init, which copies
 * the Spe fields into the inflated layout. init changes colours, bold type and row visibility
 * according to the values it finds. onCreate must run before init, because init reads spe.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BordereauDetailActivity;
import it.htg.holosdrivers.adapter.BordereauAdapter;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;

import org.apache.commons.lang3.StringUtils;

public class BordereauDetailsFragment extends Fragment {
    private static final String TAG = BordereauFragment.class.getSimpleName();

    /**
     * Tab type taken from the BORDEREAU_TYPE argument; it is stored here but nothing in this class
     * reads it.
     */
    private String tag = null;
    private String operatorCode;
    private Spe spe;

    public static final String BORDEREAU_TYPE = "BordereauType";
    public static final String OPERATOR_CODE = "OperatorCode";
    public static final String SPE = "Spe";

    private Intent intent;
    private BordereauDetailActivity activity;
    private BordereauAdapter adapter;

    public BordereauDetailsFragment() {
        //required empty contstructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no arguments were set, tag, operatorCode and spe all stay null, and init will then
        // fail at its first call on spe.
        Bundle args = getArguments();
        // recupero dee dati recuperati dal Bundle
        if (args != null) {
            tag = args.getString(BORDEREAU_TYPE);
            operatorCode = args.getString(OPERATOR_CODE);
            // The shipment is read as a Parcelable, so the Spe the caller stored under the same
            // SPE key is what init displays.
            spe = args.getParcelable(SPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bordereau_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views exist only after onCreateView has returned, which is why filling them is
        // deferred to this callback.
        init(view);

    }

    /**
     * Requires a non-null spe and non-null getters wherever equals or equalsIgnoreCase is called
     * on their result. Optional rows are shown or hidden only by the checks below, and any row not
     * touched keeps the state the layout gives it.
     */
    private void init(View v) {
        Resources res = getResources();
        // CONTENITORE
        View container = v.findViewById(R.id.bordereauDetailContainer);
        // Reclamation shipments get the reclamation_bg background and every other shipment gets
        // the normal activity_bg, so both types can be told apart at a glance.
        if (spe.isReclamation()) {
            container.setBackgroundColor(getResources().getColor(R.color.reclamation_bg));
        } else {
            container.setBackgroundColor(getResources().getColor(R.color.activity_bg));
        }
        // DDT 1
        ((TextView) v.findViewById(R.id.txtDdt)).setText(spe.getDdt1());
        // DDT 2
        if (StringUtils.isNotEmpty(spe.getDdt2())) {
            ((TableRow) v.findViewById(R.id.rowDddt2)).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.txtDdt2)).setText(spe.getDdt2());
        }
        // CLIENTE - Cliente/Sender Reference
        ((TextView) v.findViewById(R.id.txtClient)).setText(spe.getSenderReference());
        // TAX - Prenotazione
        if (StringUtils.isNotEmpty(spe.getDescrizione_tassativa())) {
            // Runs only when the booking description is non-empty. The title is relabelled and
            // both title and value take the tax_bg colour. The value is built from the separatore
            // format, filled with the from and to times.
            TextView tax = v.findViewById(R.id.titleTAX);
            tax.setText(R.string.prenotazione);
            tax.setTextColor(getResources().getColor(R.color.tax_bg));
            TextView txtTax = ((TextView) v.findViewById(R.id.txtTax));
            txtTax.setText(String.format(
                    res.getString(R.string.separatore),
                    spe.getTassativa_DALLE(),
                    spe.getTassativa_alle_originale()));
            txtTax.setTextColor(getResources().getColor(R.color.tax_bg));
        }
        // PRECALL
        if (StringUtils.isNotEmpty(spe.getSpe_desc_pre_call())) {
            // Same pattern as the booking block, applied to the pre-call window. It also uses the
            // separatore format and the tax_bg colour.
            TextView precall = v.findViewById(R.id.titlePRECALL);
            precall.setText(R.string.precall);
            precall.setTextColor(getResources().getColor(R.color.tax_bg));
            TextView txtPrecall = ((TextView) v.findViewById(R.id.txtPreCAll));
            txtPrecall.setText(String.format(
                    res.getString(R.string.separatore),
                    spe.getSpe_dalle_pre_call(),
                    spe.getSpe_alle_pre_call()));
            txtPrecall.setTextColor(getResources().getColor(R.color.tax_bg));
        }
        // Sender / Recipient
        TextView sender = v.findViewById(R.id.txtSender);
        TextView recipient = v.findViewById(R.id.txtRecipient);
        TextView titleSender = v.findViewById(R.id.titleSender);
        TextView titleRecipient = v.findViewById(R.id.titleRecipient);
        // The separatore_separatore format takes five values, in the order company, address, zip,
        // place and district; the recipient line below uses the same order.
        sender.setText(String.format(
                res.getString(R.string.separatore_separatore),
                spe.getCompanyName(),
                spe.getAddress(),
                spe.getZipCode(),
                spe.getPlace(),
                spe.getDistrict()));
        recipient.setText(String.format(
                res.getString(R.string.separatore_separatore),
                spe.getDestinatario_ragione_sociale(), spe.getDestinatario_indirizzo(),
                spe.getDestinatario_cap(), spe.getDestinatario_localita(),
                spe.getDestinatario_provincia()));
        // per le spedizioni RT e PR il soggetto da mettere in evidenza è il mittente
        if (spe.getSpeditionType().equals(res.getString(R.string.str_type_RT)) || spe.getSpeditionType().equals(res.getString(R.string.str_type_PR))) {
            titleSender.setTypeface(null, Typeface.BOLD);
            sender.setTypeface(null, Typeface.BOLD);
        } else {
            // Any shipment type other than RT or PR, including an empty one, bolds the recipient
            // pair instead. getSpeditionType must not be null, because equals is called on it.
            titleRecipient.setTypeface(null, Typeface.BOLD);
            recipient.setTypeface(null, Typeface.BOLD);
        }
        // Note
        ((TextView) v.findViewById(R.id.txtNota)).setText(spe.getNote1());
        // E. Incasso
        ((TextView) v.findViewById(R.id.txtIncasso)).setText(String.format(res.getString(R.string.cash_euro), String.valueOf(spe.getTotalReceivable())));
        // EPAL
        ((TextView) v.findViewById(R.id.txtEpal)).setText(String.valueOf(spe.getEpal()));
        // Pallet
        ((TextView) v.findViewById(R.id.txtPallet)).setText(String.valueOf(spe.getPallet()));
        // Colli
        ((TextView) v.findViewById(R.id.txtColli)).setText(String.valueOf(spe.getPackages()));
        // Peso
        ((TextView) v.findViewById(R.id.txtPeso)).setText(String.valueOf(spe.getWeight() + res.getString(R.string.str_kg)));
        // Primo segnacollo
        LinearLayout primoSegnacollo = v.findViewById(R.id.containerSegnacollo);
        // When the first parcel label equals the str_numeroZero resource, ignoring case, the whole
        // label container is hidden. Otherwise the label's text is shown.
        TextView txtPrimoSeganecollo = v.findViewById(R.id.txtPrimoSegnacollo);
        if (!spe.getPrimo_segnacollo().equalsIgnoreCase(res.getString(R.string.str_numeroZero))) {
            txtPrimoSeganecollo.setText(spe.getPrimo_segnacollo());
        } else {
            primoSegnacollo.setVisibility(View.GONE);
        }
        // Ultimo segnacollo
        TextView txtUltimoSeganecollo = v.findViewById(R.id.txtUlitmoSegnacollo);
        TextView titleUltimoSegnacollo = v.findViewById(R.id.titleUltimoSegnacollo);
        // For the last label, the title and the value are hidden one by one instead of through a
        // container. The check matches the first label: the str_numeroZero resource, ignoring
        // case.
        if (!spe.getUltimo_segnacollo().equalsIgnoreCase(res.getString(R.string.str_numeroZero))) {
            txtUltimoSeganecollo.setText(spe.getUltimo_segnacollo());
        } else {
            titleUltimoSegnacollo.setVisibility(View.GONE);
            txtUltimoSeganecollo.setVisibility(View.GONE);
        }

    }


    /**
     * When the host is not a BordereauDetailActivity, the cast failure is only logged and the
     * activity field stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (BordereauDetailActivity) activity;
        } catch (ClassCastException e) {
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }
    }


}
