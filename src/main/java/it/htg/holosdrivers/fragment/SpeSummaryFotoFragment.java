/*
 * Lists the photos stored for one shipment in a RecyclerView on the bordereau detail screen.
 * onViewCreated and reloadSpeImageSummary both scan the shipment's Gallery subfolder under image,
 * keep only the files matching the spedition id through Utils.searchInDirectory, and give the
 * result to the adapter. The reload reuses the adapter built in onViewCreated, so it must be
 * called after the view exists.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BordereauDetailActivity;
import it.htg.holosdrivers.adapter.RecyclerViewPhotoSummaryAdapter;
import it.htg.holosdrivers.model.PhotoSummary;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class SpeSummaryFotoFragment extends Fragment {
    private final static String TAG = SpeSummaryFotoFragment.class.getSimpleName();
    /**
     * Argument key for the shipment; both folder lookups need the shipment it carries.
     */
    public final static String SPE = "Spe";

    private RecyclerView photoSummaryList;
    private RecyclerViewPhotoSummaryAdapter adapter = null;

    private BordereauDetailActivity activity;
    private Spe spe;
    private Resources res;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Without arguments, spe and res stay null.
        if (null != args) {
            spe = args.getParcelable(SPE);
            res = getResources();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_summary_photo_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers its tag with the host, which must be a BordereauDetailActivity for the cast to
        // succeed.
        final String fragmentTag = getTag();
        ((BordereauDetailActivity) getActivity()).setTabPhotoSummaryFragment(fragmentTag);

        // The folder is image/Gallery plus the per-shipment part from Utils.getFolderTR; the files
        // in it are filtered by spedition id.
        final File imagesFolder = new File(Utils.getFilesFolder(getContext(), "image") + "/Gallery" + Utils.getFolderTR(spe));
        final ArrayList<PhotoSummary> filteredAll = Utils.searchInDirectory(imagesFolder, spe.getSpeditionId());

        photoSummaryList = view.findViewById(R.id.photoSummaryList);
        photoSummaryList.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new RecyclerViewPhotoSummaryAdapter(getActivity(), filteredAll);
        photoSummaryList.setAdapter(adapter);
    }

    /**
     * Rescans the same folder and replaces the adapter's list, then redraws every row. It needs
     * the adapter created in onViewCreated.
     */
    public void reloadSpeImageSummary(){
        final File imagesFolder = new File(Utils.getFilesFolder(getContext(), "image") + "/Gallery" + Utils.getFolderTR(spe));
        final ArrayList<PhotoSummary> filteredAll = Utils.searchInDirectory(imagesFolder, spe.getSpeditionId());
        adapter.setImages(filteredAll);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is only logged, and the field stays null.
            this.activity = (BordereauDetailActivity) activity;
        } catch (ClassCastException e) {
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }
    }
}
