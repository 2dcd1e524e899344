/*
 * Shows up to three call buttons for the first contact record passed in the fragment arguments,
 * and dials the chosen number after the driver confirms. onCreate reads the contacts list,
 * shipment and resources from the arguments. init, run from onViewCreated, reveals each button
 * whose phone number is not empty and labels it. A click stores a marker string in
 * telefonata_contatto and opens the dialog from chiamata, whose OK button calls startcall;
 * startcall reads the marker back to pick the number. The host must be a BordereauDetailActivity,
 * because startcall casts getActivity() to it to check call permissions.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BordereauDetailActivity;
import it.htg.holosdrivers.model.Contacts;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;

import java.util.ArrayList;

public class ContactDetailsFragment extends  Fragment {

    private static final String TAG = BordereauFragment.class.getSimpleName();
    /**
     * Set only in onCreate when arguments exist, yet init, the click handlers and startcall all
     * read it, so the fragment needs arguments before its view is created.
     */
    private Resources res ;
    private String tag = null;
    private String operatorCode ;

    private ArrayList<Contacts> contacts;
    public static final String CONTACTS = "Contacts";
    private BordereauDetailActivity activity;
    private Spe spe ;
    public static final String BORDEREAU_TYPE = "BordereauType";
    public static final String OPERATOR_CODE = "OperatorCode";
    /**
     * Marker of the last pressed button, equal to one of the str_contactTel1/2/3 strings; it must
     * be set before chiamata runs because startcall matches against it.
     */
    private String telefonata_contatto;
    /**
     * Number picked by startcall and appended to the tel: URI.
     */
    private  String nTelContatto;
    /**
     * Title of the second button, picked in init from the shipment type.
     */
    private String _title_label2;

    /**
     * Latest confirmation dialog; each chiamata call replaces it.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All state comes from this bundle; the keys are this class's constants plus the literal
        // "Spe".
        Bundle args = getArguments();
        if (args != null) {

            tag = args.getString(BORDEREAU_TYPE);
            operatorCode = args.getString(OPERATOR_CODE);
            spe = args.getParcelable("Spe");
            contacts = args.getParcelableArrayList(CONTACTS);


            res = getResources();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init(view);
    }

    /**
     * Only element 0 of contacts is used. Each button is gated by its own phone field, so a button
     * whose number is empty keeps the visibility the layout gives it. Each label is
     * message_contact_format filled with a title and that button's three text lines.
     */
    private void init(View view){

        if (!contacts.get(0).getTel_pulsante1().isEmpty()) {
            Button btnContactTel1 = (Button) view.findViewById(R.id.btnTelPulsante1);
            btnContactTel1.setVisibility(View.VISIBLE);
            btnContactTel1.setText(String.format(res.getString(R.string.message_contact_format),
                    contacts.get(0).getRiga1_Label1().toUpperCase(),
                    contacts.get(0).getRiga1_pulsante1(),
                    contacts.get(0).getRiga2_pulsante1(),
                    contacts.get(0).getRiga3_pulsante1()));
            btnContactTel1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only which button was pressed is stored; the number is looked up after
                    // confirmation.
                    telefonata_contatto  = res.getString(R.string.str_contactTel1);
                    chiamata();
                }
            });
        }

        if (!contacts.get(0).getTel_pulsante2().isEmpty()) {

            // Types equal to str_type_RT or str_type_PR take the str_mittente title; any other
            // type takes str_destinatario.
            if (spe.getSpeditionType().equals(res.getString(R.string.str_type_RT)) ||
                    spe.getSpeditionType().equals(res.getString(R.string.str_type_PR))) {
                _title_label2 = res.getString(R.string.str_mittente);
            }
            else{
                _title_label2 = res.getString(R.string.str_destinatario);
            }
            Button btnContactTel2 = (Button) view.findViewById(R.id.btnTelPulsante2);
            btnContactTel2.setVisibility(View.VISIBLE);

            btnContactTel2.setText(String.format(res.getString(R.string.message_contact_format),
                   _title_label2.toUpperCase(),
                    contacts.get(0).getRiga1_pulsante2(),
                    contacts.get(0).getRiga2_pulsante2(),
                    contacts.get(0).getRiga3_pulsante2()));
            btnContactTel2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    telefonata_contatto  = res.getString(R.string.str_contactTel2);
                    chiamata();
                }
            });
        }

        if (!contacts.get(0).getTel_pulsante3().isEmpty()) {
            Button btnContactTel3 = (Button) view.findViewById(R.id.btnTelPulsante3);
            btnContactTel3.setVisibility(View.VISIBLE);

            // The third title comes from getRiga3_Label3, the first from getRiga1_Label1, while
            // the second uses the type-based title.
            btnContactTel3.setText(String.format(res.getString(R.string.message_contact_format),contacts.get(0).getRiga3_Label3().toUpperCase(),
                    contacts.get(0).getRiga1_pulsante3(),
                    contacts.get(0).getRiga2_pulsante3(),
                    contacts.get(0).getRiga3_pulsante3()));
            btnContactTel3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    telefonata_contatto  = res.getString(R.string.str_contactTel3);
                    chiamata();
                }
            });
        }

    }

    /**
     * Runs from the dialog's OK button and does nothing unless the host's checkCallPermissions
     * returns true. The marker is tested with contains for 1, then 2, and anything else falls to
     * number 3; for example, a marker equal to str_contactTel2 dials getTel_pulsante2.
     */
    public void startcall (){

        if (((BordereauDetailActivity) getActivity()).checkCallPermissions()) {

            if (telefonata_contatto.contains(res.getString(R.string.str_contactTel1)))
                nTelContatto = contacts.get(0).getTel_pulsante1();
            else if (telefonata_contatto.contains(res.getString(R.string.str_contactTel2)))
                nTelContatto = contacts.get(0).getTel_pulsante2();
            else  {
                nTelContatto = contacts.get(0).getTel_pulsante3();
            }

            // ACTION_CALL dials directly instead of opening the dialer, which is why it sits
            // behind the permission check and the SecurityException catch; a refused call is only
            // logged.
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + nTelContatto));
            try {
                startActivity(intent);
            } catch (SecurityException e) {
                DLog.e(TAG, "startCall  SecurityException " + e.getMessage());
            }
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it, so the driver must choose OK, which
     * calls startcall, or Cancel, which only closes it.
     */
    public void chiamata (){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                startcall();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setMessage("Sei sicuro di voler effettuare la chiamata?");

        dialog = builder.create();

        dialog.show();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host of another type is logged and leaves activity null.
        try {
            this.activity = (BordereauDetailActivity) activity;
        } catch (ClassCastException e) {
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }
    }
}
