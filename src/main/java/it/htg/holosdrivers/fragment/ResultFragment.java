/*
 * Shows the possible outcomes (Sps) for one shipment and passes the chosen outcome to whichever
 * host it is attached to: the single-shipment ConfirmBordereauActivity or
 * ConfirmMultibollaBordereauActivity. The arguments supply the shipment, the delivery flag and the
 * delivery type, and the list adapter is built from these. A tap toggles an item and then copies
 * its code, photo-enabled flag, description and photo prefix into the host. It notifies the
 * listener for any code other than the delivered code, and moves to the next tab depending on the
 * delivery type and the shipment type. When exactly one outcome is listed and its code is "C", it
 * is selected automatically once the view exists.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.ConfirmBordereauActivity;
import it.htg.holosdrivers.activity.ConfirmMultibollaBordereauActivity;
import it.htg.holosdrivers.adapter.ResultAdapter;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.Sps;
import it.htg.holosdrivers.utils.DLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ResultFragment extends Fragment {

    private static final String TAG = "ResultFragment";

    public static final String DELIVER_TYPE = "DeliveryType";

    private boolean resultDeliver = true;
    private ResultAdapter adapter;
    private ListView resultList;
    private ResultFragmentListener mListener;
    private ConfirmBordereauActivity activity;
    private Spe spe;
    /**
     * onCreate replaces this default with the argument value, and sets it to null if arguments
     * exist but lack the key.
     */
    private String deliveryType = "CONSEGNATO";
    private Resources res;
    /**
     * When true, the next tab is shown even for RT and PR shipment types.
     */
    private Boolean sMostraTabfirmaRT;
    /**
     * Set in onAttach whenever the host is not the single-shipment activity.
     */
    public ConfirmMultibollaBordereauActivity activity_multibolla;
    private String lEsiti;

    ArrayList<Sps> aSps = new ArrayList<Sps>(); // istanza


    /**
     * Implemented by the host; it receives the selected code, its photo prefix and its
     * description.
     */
    public interface ResultFragmentListener {
        public void onSelectedResultFragment(String code, String prefissoFotoEsitoAnl, String desc) throws UnsupportedEncodingException;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        res = getResources();
        if (extras != null) {
            resultDeliver = extras.getBoolean("ResultDeliver");
            spe = extras.getParcelable("Spe");
            deliveryType = extras.getString(DELIVER_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // spe must have come from the arguments by now, otherwise this line throws.
        adapter = new ResultAdapter(getActivity(), spe.isReclamation(), resultDeliver, spe.getSpe_esiti_inibiti());
        resultList = (ListView) v.findViewById(R.id.resultList);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    setSelection(position);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // The count is taken after the adapter has been built from the shipment's data.
        int iReSps = adapter.getCount(); // numero di elementi dell'adapter


        sMostraTabfirmaRT = SettingsManager.getInstance(getContext()).getTabfirmart();

            // con un solo esito disponibile ed esito "C" lo seleziona in automatico
            if (iReSps == 1) {
                // Only the single listed item is added, so the loop leaves lEsiti equal to that
                // item's code.
                aSps.add((Sps) adapter.getItem(0));
                if (aSps != null) {
                    for (Sps sps : aSps) {
                        lEsiti = sps.getCode();
                    }
                }
                if (lEsiti.equals("C")) {
                    try {
                        setSelection(0);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            // The host is recognised by its simple class name, ignoring case; any other host is
            // cast to the multi-shipment activity, and a failed cast leaves both fields null.
            if(activity.getClass().getSimpleName().equalsIgnoreCase("ConfirmBordereauActivity"))
                this.activity = (ConfirmBordereauActivity) activity;
            else this.activity_multibolla = (ConfirmMultibollaBordereauActivity) activity;
            // During onAttach, getActivity() returns the same host that was passed in.
            if (activity instanceof ResultFragmentListener)
                mListener = (ResultFragmentListener) getActivity();
        }
        catch (ClassCastException e){
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later selections do not call back into a detached host.
        mListener = null;
    }

    /**
     * toggleItem runs first so that the adapter's getters return the new selection. Only one of
     * the two host fields is set, so only one branch runs.
     */
    private void setSelection(int pos) throws UnsupportedEncodingException {
        adapter.toggleItem(pos);

        if (activity != null) {
            String selectedResultCode = adapter.getSelectedResultCode();
            String selectedEsitoFotoAbilitato = adapter.getSelectedEsitoFotoAbilitato();
            String selectedDescrizioneEsito = adapter.getSelectedDescrizioneEsito();
            String selectedPrefissoEsitoFotoAnl = adapter.getSelectedPrefissoEsitoFotoAnl();

            activity.setResultCode(selectedResultCode);
            activity.setEsitoFotoAbilitato(Boolean.parseBoolean(selectedEsitoFotoAbilitato));
            activity.setDescrizioneEsito(selectedDescrizioneEsito);
            activity.setPrefissoEsitoFotoAnl(selectedPrefissoEsitoFotoAnl);
            // The delivered code does not notify the listener; every other code passes its prefix
            // and description, which the host can use for the photo tab.
            if (!selectedResultCode.equals(res.getString(R.string.str_siglaConsegnato)))
                if (mListener != null)
                    mListener.onSelectedResultFragment(selectedResultCode, selectedPrefissoEsitoFotoAnl, selectedDescrizioneEsito);
            // Shipments whose original type is NS never advance the tab here; the multi-shipment
            // branch below has no such check.
            if (!spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NS))) {
                // The tab advances for a not-delivered, delivered or picked-up type when the
                // RT-signature setting is on or the shipment type is neither RT nor PR. For
                // example, with the setting off, a delivered RT shipment stays on this tab.
                if (deliveryType.equalsIgnoreCase(res.getString(R.string.str_nonConsegnato)) && selectedResultCode != null &&
                        (sMostraTabfirmaRT || (!spe.getSpeditionType().equals(res.getString(R.string.str_type_RT)) && !spe.getSpeditionType().equals(res.getString(R.string.str_type_PR))))) {
                    activity.showNextTab();
                }
                if ((deliveryType.equalsIgnoreCase(res.getString(R.string.str_consegnato)) || deliveryType.equalsIgnoreCase(res.getString(R.string.str_ritirato))) &&
                        selectedResultCode != null && (sMostraTabfirmaRT || (!spe.getSpeditionType().equals(res.getString(R.string.str_type_RT)) && !spe.getSpeditionType().equals(res.getString(R.string.str_type_PR))))) {
                    activity.showNextTab();
                }

            }



        }
        if (activity_multibolla != null) {
            String selectedResultCode = adapter.getSelectedResultCode();
            String selectedEsitoFotoAbilitato = adapter.getSelectedEsitoFotoAbilitato();
            String selectedDescrizioneEsito = adapter.getSelectedDescrizioneEsito();
            String selectedPrefissoEsitoFotoAnl = adapter.getSelectedPrefissoEsitoFotoAnl();

            activity_multibolla.setResultCode(selectedResultCode);
            activity_multibolla.setEsitoFotoAbilitato(Boolean.parseBoolean(selectedEsitoFotoAbilitato));
            activity_multibolla.setDescrizioneEsito(selectedDescrizioneEsito);
            activity_multibolla.setPrefissoEsitoFotoAnl(selectedPrefissoEsitoFotoAnl);
            if (!selectedResultCode.equals(res.getString(R.string.str_siglaConsegnato)))
                if (mListener != null)
                    mListener.onSelectedResultFragment(selectedResultCode, selectedPrefissoEsitoFotoAnl, selectedDescrizioneEsito);

                // Same advance rule as the single-shipment host, applied without the NS exclusion.
                if (deliveryType.equalsIgnoreCase(res.getString(R.string.str_nonConsegnato)) && selectedResultCode != null
                        && (sMostraTabfirmaRT || (!spe.getSpeditionType().equals(res.getString(R.string.str_type_RT)) &&
                        !spe.getSpeditionType().equals(res.getString(R.string.str_type_PR)))))
                    activity_multibolla.showNextTab();

                if ((deliveryType.equalsIgnoreCase(res.getString(R.string.str_consegnato)) || deliveryType.equalsIgnoreCase(res.getString(R.string.str_ritirato))) && selectedResultCode != null
                        && (sMostraTabfirmaRT || (!spe.getSpeditionType().equals(res.getString(R.string.str_type_RT)) &&
                        !spe.getSpeditionType().equals(res.getString(R.string.str_type_PR)))))
                    activity_multibolla.showNextTab();


        }
    }
}
