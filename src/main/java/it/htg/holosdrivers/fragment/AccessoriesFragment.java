/*
 * Shows, in one tab of ConfirmBordereauActivity, the accessories that can be declared for a single
 * shipment. Android calls onAttach, onCreate and onViewCreated in that order, so the host activity
 * and the shipment are both set before the list is built. The list is built in onViewCreated: it
 * picks a catalogue by shipment type and fills four working collections with
 * AccessoriesNoActivity.prepareCatalogue. It then passes the catalogue, the collections, the
 * shipment and the host activity to a RecyclerViewAccessoriesAdapter.
 */
package it.htg.holosdrivers.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.AccessoriesNoActivity;
import it.htg.holosdrivers.activity.ConfirmBordereauActivity;
import it.htg.holosdrivers.adapter.RecyclerViewAccessoriesAdapter;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.Acc;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Scheda accessori della conferma di una singola spedizione. It prepares the accessory catalogue
 * with AccessoriesNoActivity.prepareCatalogue, as that screen does for several shipments, and hands it to
 * RecyclerViewAccessoriesAdapter in single-shipment mode. The adapter itself stores the driver's
 * answers in BordereauManager and in ConfirmBordereauActivity, where send() reads them.
 */
public class AccessoriesFragment extends Fragment {

    private static final String TAG = AccessoriesFragment.class.getSimpleName();

    /**
     * Key of the argument that must carry the Spe parcelable; onViewCreated reads the shipment
     * without a null check.
     */
    public static final String SPE = "Spe";

    private Spe spe;
    private Resources res;
    /**
     * Stays null if the host is another activity, since the failed cast is only logged; it is
     * passed as-is to the adapter.
     */
    private ConfirmBordereauActivity activity;

    private RecyclerView accListRecycler;
    /**
     * Built anew on each onViewCreated, so a recreated view gets a fresh adapter over fresh
     * collections.
     */
    private RecyclerViewAccessoriesAdapter adapter = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The tab exists only in ConfirmBordereauActivity.
            activity = (ConfirmBordereauActivity) context;
        } catch (ClassCastException e) {
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the type strings and background colours read in onViewCreated.
        res = getResources();

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments spe stays null, and onViewCreated would then fail on its first
            // use.
            spe = args.getParcelable(SPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accessories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DLog.i(TAG, "onViewCreated");

        // The four collections start empty on every view creation and go to prepareCatalogue
        // alongside the chosen catalogue. The mandatory-SI one is a HashSet, so an Acc added twice
        // is kept once.
        ArrayList<String> accListCodeOmologia = new ArrayList<>();
        Set<Acc> accListObbligatorySI = new HashSet<>();
        ArrayList<Acc> accListHomologyOmologia = new ArrayList<>();
        ArrayList<Acc> accListObbligatoryOmologia = new ArrayList<>();

        BordereauManager bordereauManager = BordereauManager.getInstance(getContext());
        ArrayList<Acc> listAccessories;

        View vc = view.findViewById(R.id.containerAcc);

        // Same choice as ConfirmBordereauActivity.checkAlertAcc, which later looks up the warning
        // accessories in this catalogue: SL and IT have their own filter on the delivery list,
        // every other type uses the pickup list.
        if (spe.getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_SL))) {

            listAccessories = bordereauManager.getAccessoriesSL(bordereauManager.getAccList());
            // SL and IT share the normal background, while every other type gets reclamation_bg,
            // marking the pickup catalogue.
            vc.setBackgroundColor(res.getColor(R.color.activity_bg));

        } else if (spe.getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_IT))) {

            listAccessories = bordereauManager.getAccessoriesIT(bordereauManager.getAccList());
            vc.setBackgroundColor(res.getColor(R.color.activity_bg));

        } else {

            listAccessories = bordereauManager.getAccessoriesRIT(bordereauManager.getAccRtList());
            vc.setBackgroundColor(res.getColor(R.color.reclamation_bg));

        }

        AccessoriesNoActivity.prepareCatalogue(res, listAccessories, accListCodeOmologia, accListObbligatorySI,
                accListObbligatoryOmologia, accListHomologyOmologia);

        // The layout manager is attached before the adapter, so the first bind already has a
        // layout to measure rows in.
        accListRecycler = (RecyclerView) view.findViewById(R.id.recycler_view);
        accListRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The recycler itself is handed to the adapter as well as being its host.
        adapter = new RecyclerViewAccessoriesAdapter(getActivity(), listAccessories, accListCodeOmologia,
                accListObbligatorySI, accListObbligatoryOmologia, accListHomologyOmologia, spe,
                activity, accListRecycler);
        accListRecycler.setAdapter(adapter);

        DLog.v(TAG, "onViewCreated accessori " + listAccessories.size() + " spedizione " + spe.getSpeditionNumber());
    }
}
