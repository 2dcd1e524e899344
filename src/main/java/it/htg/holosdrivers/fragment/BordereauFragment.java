/*
 * Shows the shipment list for one tab of the bordereau screen and routes each tap. The
 * BORDEREAU_TYPE argument picks the tab. loadSpeList then fills speList from the shipments list or
 * the reclamation list, and BordereauAdapter displays it. The adapter is also registered with the
 * activity's query observer. A tap either opens the multibolla photo capture, or blocks with a
 * dialog while other multibolla photos are still pending today, or opens BordereauDetailActivity
 * with the data of that shipment. Swipe-to-refresh and reloadSpeList rebuild the list from
 * BordereauManager. onResume switches to the BRD tab once every non-NN shipment is delivered.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.htg.holosdrivers.HolosDriversApplication;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BordereauActivity;
import it.htg.holosdrivers.activity.BordereauDetailActivity;
import it.htg.holosdrivers.activity.FotoActivity;
import it.htg.holosdrivers.adapter.BordereauAdapter;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Contacts;
import it.htg.holosdrivers.model.Documents;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BordereauFragment extends Fragment {
    private static final int BORDEREAU_ACTIVITY_ID = 20;
    /**
     * Request code for the photo activity; onActivityResult reacts only to this code.
     */
    private static final int FOTO_END = 2;
    private static final String TAG = BordereauFragment.class.getSimpleName();

    private String tag = null;
    /**
     * Fixed at 0. It is sent as indexCode to the detail activity and used in onResume to scroll
     * the list back to its first row.
     */
    private final int index = 0;
    private String operatorCode;
    private Resources res;

    private List<Spe> speList = null;
    private BordereauAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView bordereauList;
    protected AlertDialog dialog = null;

    public static final String BORDEREAU_TYPE = "BordereauType";
    public static final String OPERATOR_CODE = "OperatorCode";
    public static final String SPE = "Spe";
    public static final String CONTACTS = "Contacts";
    public static final String DOCUMENTS = "Documents";
    public static final String NOTES = "Notes";
    public static final String BRD_CARD = "BrdCard";
    public static final String TYPE_DOC = "TypeDoc";


    /**
     * Starts as an empty list and is replaced by the manager's BRD list only when arguments are
     * present.
     */
    private ArrayList<Brd> brdCard = new ArrayList<>();


    public BordereauFragment() {
        //required empty contstructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached because the click listener and onResume compare strings through res.
        res = getResources();
        Bundle args = getArguments();
        if (args != null) {
            tag = args.getString(BORDEREAU_TYPE);
            operatorCode = args.getString(OPERATOR_CODE);
            brdCard = BordereauManager.getInstance(getContext()).getBrdList();
        }
        // lista attuale di spedizioni
        loadSpeList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bordereau, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeToRefresh);

        bordereauList = view.findViewById(R.id.bordereauList);
        // listener click sulla ListView
        bordereauList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row from the adapter rather than from speList, so the position matches
                // what the current adapter shows.
                final Spe speClicked = adapter.getItem(position);
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - " + BordereauFragment.class.getSimpleName() + ": Cliccato sulla spedizione " + speClicked.getSpeditionNumber());
                }
                // A count of at least one pending multibolla photo for this shipment's unique id
                // sends the driver straight to photo capture; none of the other branches runs
                // then.
                if (MultibollaManager.getInstance(getContext()).findSpeMultibollaFoto(speClicked.getSpe_unique(), "true", "true") >= 1L) {
                    startFoto(speClicked);
                } else if (speClicked.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && MultibollaManager.getInstance(getContext()).findMultibollaFotoIsTrue("true", Utils.getTodayDate(), "true") > 0) {
                    // Only an undelivered shipment is blocked here, and only when today's date has
                    // pending multibolla photos. The message lists the spedition numbers that
                    // still need photos.
                    ArrayList<String> speListMultibolla = MultibollaManager.getInstance(getContext()).findMultibollaFotoIsTrueList("true", Utils.getTodayDate(), "true");
                    String message = "Non è possibile gestire la spedizione " + speClicked.getSpeditionNumber() + "\nCompletare le foto del multibolla sulle seguenti spedizioni: ";
                    for (int i = 0; i < speListMultibolla.size(); i = i + 1) {
                        message += speListMultibolla.get(i) + ", ";
                    }
                    // Each number is followed by ", ", so two chops strip that trailing pair. With
                    // numbers A and B, the text "...: A, B, " becomes "...: A, B".
                    showMessagesDialogPopup(StringUtils.chop(StringUtils.chop(message)));
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - " + BordereauFragment.class.getSimpleName() + ": Cliccato spedizione " + speClicked.getSpeditionNumber() + ". Messaggio MULTIBOLLA spedizioni ancora da completare foto: " + StringUtils.chop(message));
                    }
                } else {
                    // Lista complessiva
                    final ArrayList<Contacts> listContacts = BordereauManager.getInstance(getContext()).getContactsList();
                    final ArrayList<Documents> docs = BordereauManager.getInstance(getContext()).getDocumentsList();
                    final ArrayList<Note> note = BordereauManager.getInstance(getContext()).getNoteList();

                    // estraggo la lista relativa alla spedizione
                    final ArrayList<Contacts> singleBrdContacts = BordereauManager.getInstance(getContext()).getContact(listContacts, speClicked);
                    // The full contact, document and note lists are narrowed to the entries of the
                    // clicked shipment, so the detail screen receives only those.
                    final ArrayList<Documents> singleBrdDoc = BordereauManager.getInstance(getContext()).getDocument(docs, speClicked);
                    final ArrayList<Note> singleBrdNote = BordereauManager.getInstance(getContext()).getNote(note, speClicked);

                    /**
                     * inizio activity bordereau detail
                     */
                    BordereauActivity activity = (BordereauActivity) getActivity();
                    // The host's stopBordereau runs before the detail screen opens. When there is
                    // no host activity, the detail activity is not started.
                    if (activity != null) {
                        activity.stopBordereau();
                    }
                    Intent intent = new Intent(activity, BordereauDetailActivity.class);
                    intent.putExtra(OPERATOR_CODE, operatorCode);
                    // The detail screen receives the full BRD list, the fixed index, the clicked
                    // Spe and the three lists for that shipment, under the public key constants.
                    intent.putParcelableArrayListExtra(BRD_CARD, brdCard);
                    intent.putExtra("indexCode", index);
                    intent.putExtra(SPE, speClicked);
                    intent.putParcelableArrayListExtra(CONTACTS, singleBrdContacts);
                    intent.putParcelableArrayListExtra(DOCUMENTS, singleBrdDoc);
                    intent.putParcelableArrayListExtra(NOTES, singleBrdNote);
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - " + BordereauFragment.class.getSimpleName() + ": entra in " + BordereauDetailActivity.class.getSimpleName() + ", spedizione " + speClicked.getSpeditionNumber());
                    }
                    if (activity != null) {
                        activity.startActivity(intent);
                    }
                }

            }
        });

        // speList was already assigned by loadSpeList in onCreate, so its size can be logged here.
        DLog.d(TAG, "onViewCreated " + speList.size());
        BordereauActivity activity = (BordereauActivity) getActivity();
        if (activity != null) {
            // The adapter is registered with the activity's query observer so that search text
            // filters this list; onDestroyView removes it again.
            adapter = new BordereauAdapter(activity, speList);
            bordereauList.setAdapter(adapter);
            activity.getQueryTextObserver().addBordereauAdapter(adapter);
        }

        // gestore swipe per lo shuffle
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pulling down the list starts shuffle, which also stops the refresh
                        // spinner.
                        shuffle();
                    }
                }
        );

    }


    /**
     * Opens FotoActivity with the multibolla document type and the clicked shipment. Its result
     * comes back to onActivityResult under FOTO_END.
     */
    private void startFoto(Spe speClicked) {
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - " + BordereauFragment.class.getSimpleName() + ": elenco spedizioni " + BordereauActivity.class.getSimpleName() + ": chiama " + FotoActivity.class.getSimpleName() + " per scatto foto MULTIBOLLA per la spedizione " + speClicked.getSpeditionNumber());
        }
        Intent fotoIntent = new Intent(getContext(), FotoActivity.class);
        fotoIntent.putExtra(TYPE_DOC, res.getString(R.string.str_multibolla));
        fotoIntent.putExtra(SPE, speClicked);
        startActivityForResult(fotoIntent, FOTO_END);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FOTO_END && resultCode == Activity.RESULT_OK) {
            // Only a successful photo capture redraws the list, which lets rows reflect the new
            // photo state through the existing adapter.
            adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Any dialog already showing is dismissed first, so at most one popup is visible. The popup
     * cannot be cancelled, so the driver must press OK to close it.
     */
    protected void showMessagesDialogPopup(final String msg) {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setMessage(msg);
        dialog = builder.create();
        dialog.show();
    }


    /**
     * Builds a fresh adapter over the current list, but only when an activity is attached;
     * otherwise the old adapter is set again. reloadSpeList then refills that adapter from the
     * manager, and finally the spinner is stopped.
     */
    public void shuffle() {
        BordereauActivity activity = (BordereauActivity) getActivity();
        if (activity != null) {
            adapter = new BordereauAdapter(activity, this.speList);
        }
        bordereauList.setAdapter(adapter);
        reloadSpeList();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        DLog.d(TAG, "onDestroyView");
        BordereauActivity activity = (BordereauActivity) getActivity();
        if (activity != null) {
            activity.getQueryTextObserver().removeBordereauAdapter(adapter);
        }
        super.onDestroyView();
    }


    /**
     * The tab is chosen by comparing tag with the bordereau_shipments_title string, and any other
     * value loads the reclamation list. Both sources pass through getSingleSpeditionNumberList
     * before they are stored.
     */
    private void loadSpeList() {
        DLog.d(TAG, "loadSpeList tag " + tag);
        // individua il tab che è settato nel fragment
        if (HolosDriversApplication.getAppContext().getString(R.string.bordereau_shipments_title).equals(tag)) {
            this.speList = BordereauManager.getInstance(getContext()).getSingleSpeditionNumberList(BordereauManager.getInstance(getContext()).getShipmentsList());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - " + BordereauFragment.class.getSimpleName() + " LISTA SPEDIZIONI BORDEREAUFRAGMENT: caricamento lista TAB SPEDIZIONI numero spedizioni = " + speList.size());
            }
        } else {
            this.speList = BordereauManager.getInstance(getContext()).getSingleSpeditionNumberList(BordereauManager.getInstance(getContext()).getReclamationList());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - " + BordereauFragment.class.getSimpleName() + " LISTA SPEDIZIONI BORDEREAUFRAGMENT: caricamento lista TAB RITIRI numero spedizioni = " + speList.size());
            }
        }

    }


    @Override
    public void onResume() {
        // The host must be attached here, because its fields are read without a null check. The
        // warning icon is hidden first and shown again only when checkWsFoto returns false.
        BordereauActivity activity = (BordereauActivity) getActivity();
        // icona di avviso mostrata se il controllo foto ws fallisce
        if (activity.settingsCheckImage != null) {
            activity.settingsCheckImage.setVisible(false);
            if (!activity.checkWsFoto()) {
                activity.settingsCheckImage.setVisible(true);
            }
        }
        // This local list shadows the field and holds every shipment from the manager, not only
        // this tab's, so the delivery check covers all tabs.
        List<Spe> speList = new ArrayList<Spe>();
        List<Spe> speSingleList = new ArrayList<Spe>();
        speList = BordereauManager.getInstance(getContext()).getSpeList();
        // tutte le spedizioni con tipo originale diverso da NN
        for (Spe spedizione : speList) {
            if (!spedizione.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NN))) {
                speSingleList.add(spedizione);
            }
        }
        // tutte le spedizioni con tipo originale diverso da NN consegnate
        ArrayList<Spe> speSingleListConsegnate = new ArrayList<Spe>();
        for (Spe spedizione : speList) {
            if (spedizione.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si)) && !spedizione.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NN))) {
                speSingleListConsegnate.add(spedizione);
            }
        }
        // se sono state consegnate tutte le spedizioni passa al tab BRD
        if (speSingleList.size() == speSingleListConsegnate.size()) {
            activity.setBRDTab();
        } else {
            if (activity != null) {
                adapter = new BordereauAdapter(activity, this.speList);
            }
            bordereauList.setAdapter(adapter);
            bordereauList.setSelection(index);
        }
        super.onResume();
    }

    /**
     * Does nothing while the fragment is detached. Otherwise it clears the adapter's filter,
     * reloads the tab's list, gives that list to the adapter and redraws.
     */
    public void reloadSpeList() {
        DLog.d(TAG, "reloadSpeList isAdded " + isAdded());
        if (isAdded()) {
            adapter.clearFilterList();
            loadSpeList();
            adapter.setSpeList(speList);
            adapter.notifyDataSetChanged();
        }
    }


}
