/*
 * Shows the shipment documents passed in the arguments bundle as a vertical RecyclerView list.
 * onCreate copies the bordereau type, operator code, shipment and document list out of the
 * arguments. onViewCreated hands the documents to RecyclerViewDocumentsAdapter, which renders
 * every row. onAttach keeps a typed reference to the host BordereauDetailActivity.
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
import it.htg.holosdrivers.adapter.RecyclerViewDocumentsAdapter;
import it.htg.holosdrivers.model.Documents;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;

import java.util.ArrayList;

public class DocDetailsFragment extends  Fragment {

    private static final String TAG = BordereauFragment.class.getSimpleName();
    private String tag = null;
    private String operatorCode ;
    private ArrayList<Documents> documents;
    public static final String DOCUMENTS = "Documents";
    private BordereauDetailActivity activity;
    private Spe spe ;
    public static final String BORDEREAU_TYPE = "BordereauType";
    public static final String OPERATOR_CODE = "OperatorCode";
    public static final String SPE = "Spe";
    /**
     * Built again on each onViewCreated, so a recreated view gets a fresh adapter over the same
     * documents list.
     */
    private RecyclerViewDocumentsAdapter DocAdapter = null;
    private RecyclerView docList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, and the adapter is then built over a null
        // list.
        Bundle args = getArguments();
        if (args != null) {

            tag = args.getString(BORDEREAU_TYPE);
            operatorCode = args.getString(OPERATOR_CODE);
            spe = args.getParcelable(SPE);
            documents = args.getParcelableArrayList(DOCUMENTS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doc_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        docList = (RecyclerView) view.findViewById(R.id.documentsList);
        // LinearLayoutManager lays the documents out in a single vertical column.
        docList.setLayoutManager (new LinearLayoutManager(getActivity()));
        DocAdapter = new RecyclerViewDocumentsAdapter(getActivity(), documents);
        docList.setAdapter(DocAdapter);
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
