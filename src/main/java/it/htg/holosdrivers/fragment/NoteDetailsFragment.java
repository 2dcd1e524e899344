/*
 * Shows the notes passed in the arguments bundle in a RecyclerView, and picks one of two lists in
 * the layout by whether a delivery type was supplied. onCreate reads the bordereau type, operator
 * code, shipment, notes, delivery type and multi-bolla flag. onViewCreated passes the notes,
 * shipment, delivery type and flag to RecyclerViewNoteAdapter, which renders the rows. onAttach
 * stores the host in one of three typed fields chosen by its simple class name.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BordereauDetailActivity;
import it.htg.holosdrivers.activity.ConfirmBordereauActivity;
import it.htg.holosdrivers.activity.ConfirmMultibollaBordereauActivity;
import it.htg.holosdrivers.adapter.RecyclerViewNoteAdapter;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;

import java.util.ArrayList;

public class NoteDetailsFragment extends  Fragment {

    private static final String TAG = NoteDetailsFragment.class.getSimpleName();

    private String tag = null;
    private String operatorCode ;
    private ArrayList<Note> notes;
    public static String NOTES = "Notes";
    public static final String OPERATOR_CODE = "OperatorCode";
    public static final String BORDEREAU_TYPE = "BordereauType";
    public static final String SPE = "Spe";
    public static final String DELIVER_TYPE = "DeliveryType";
    public static final String MULTI_BOLLA_TYPE = "MultiBollaType";
    private BordereauDetailActivity activityDetails;
    private ConfirmBordereauActivity activityConfirm;
    private ConfirmMultibollaBordereauActivity activityConfirmMultibolla;

    private Spe spe ;
    /**
     * Null when the arguments carry no DeliveryType string; onViewCreated then uses the
     * noteListNonEsitato list.
     */
    private String deliveryType = null;
    /**
     * getBoolean gives false when the key is missing, so this stays null only when there are no
     * arguments at all.
     */
    private Boolean isMultiBolla;

    private RecyclerViewNoteAdapter NoteAdapter = null;
    private RecyclerView noteListRecycler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {

            tag = args.getString(BORDEREAU_TYPE);
            operatorCode = args.getString(OPERATOR_CODE);
            spe = args.getParcelable(SPE);
            notes = args.getParcelableArrayList(NOTES);
            deliveryType = args.getString(DELIVER_TYPE);
            isMultiBolla = args.getBoolean(MULTI_BOLLA_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_note_details, container, false);
    }

   @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

       // A non-null delivery type selects noteListEsitato; the same value is also handed to the
       // adapter.
       if (deliveryType != null) {
           noteListRecycler = (RecyclerView) view.findViewById(R.id.noteListEsitato);
       }
       else {
           noteListRecycler = (RecyclerView) view.findViewById(R.id.noteListNonEsitato);
       }
        noteListRecycler.setLayoutManager (new LinearLayoutManager(getActivity()));

       NoteAdapter = new RecyclerViewNoteAdapter(getActivity(), notes,spe,deliveryType,isMultiBolla);

       // Tells RecyclerView that adapter changes do not change its own size, so it can skip
       // re-measuring itself.
       noteListRecycler.setHasFixedSize(true);
       noteListRecycler.setAdapter(NoteAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Matched by simple name, ignoring case. Any host not named ConfirmBordereauActivity
            // or BordereauDetailActivity is cast to ConfirmMultibollaBordereauActivity, and a
            // failed cast is only logged, leaving that field unset.
            String cClass = activity.getClass().getSimpleName();
            if (cClass.equalsIgnoreCase("ConfirmBordereauActivity")) {
                this.activityConfirm = (ConfirmBordereauActivity) activity;
            }
            else if(cClass.equalsIgnoreCase("BordereauDetailActivity"))
            {
                this.activityDetails = (BordereauDetailActivity) activity;
            }
            else
            {
                this.activityConfirmMultibolla = (ConfirmMultibollaBordereauActivity) activity;
            }
        } catch (ClassCastException e) {
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
