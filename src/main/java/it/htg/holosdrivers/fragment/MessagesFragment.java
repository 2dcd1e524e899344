/*
 * Shows the messages held by BordereauManager in a list and opens MessageActivity for a tapped
 * message, passing its position. The list is read from the manager in onCreate and given to a
 * MessagesAdapter in onViewCreated. The public reloadMessagesList swaps in a fresh list. onResume
 * invalidates the adapter so rows are redrawn on return, for example with the read flag set on
 * tap. When the manager holds PEI texts, a button offers them in a picker and starts
 * MessageActivityPei with the chosen text.
 */
package it.htg.holosdrivers.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.MessageActivity;
import it.htg.holosdrivers.activity.MessageActivityPei;
import it.htg.holosdrivers.adapter.MessagesAdapter;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.Msg;
import it.htg.holosdrivers.model.Smstxt;

import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends Fragment {

    private static final String TAG = MessagesFragment.class.getSimpleName();
    private ListView messagesList;


    /**
     * Taps index into this list by position, so it must be the same list the adapter shows.
     */
    private ArrayList<Msg> messages = null;
    private MessagesAdapter adapter = null;

    /**
     * Extra key for the tapped position; MessageActivity receives only the index, not the Msg
     * itself.
     */
    public static final String MESSAGE_INDEX = "MessageIndex";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadMessagesList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messagesList = (ListView)view.findViewById(R.id.messagesList);
        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting read changes the Msg object held in messages, and onResume's
                // invalidation redraws it after the detail screen closes.
                Msg m = messages.get(position);
                if (!m.isRead())
                    m.setRead(true);
                Intent messageDetailsIntent = new Intent(getActivity(), MessageActivity.class);
                messageDetailsIntent.putExtra(MESSAGE_INDEX, position);
                getActivity().startActivity(messageDetailsIntent);
            }
        });

        Button btnnewMessage = view.findViewById(R.id.newMessage);

        // The button is shown and wired only when the manager holds at least one PEI text;
        // otherwise it keeps the layout's visibility and has no listener.
        if (BordereauManager.getInstance(getContext()).getSmstxtPeiList().size() > 0) {
            btnnewMessage.setVisibility(View.VISIBLE);
            btnnewMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The driver picks one of the PEI texts and answers it in MessageActivityPei.
                    final List<Smstxt> pei = BordereauManager.getInstance(getContext()).getSmstxtPeiList();
                    // The list is read again on each click, so the picker reflects the manager's
                    // texts at that moment, not at view creation.
                    final String[] texts = new String[pei.size()];
                    for (int i = 0; i < texts.length; i++)
                        texts[i] = pei.get(i).getMessage();
                    new AlertDialog.Builder(getActivity()).setItems(texts, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the chosen text is passed, under the Message_Sms extra.
                            startActivity(new Intent(getActivity(), MessageActivityPei.class).putExtra("Message_Sms", texts[which]));
                        }
                    }).show();
                }
            });
        }

        adapter = new MessagesAdapter(getActivity(), messages);

        messagesList.setAdapter(adapter);
    }


    @Override
    public void onResume() {
        // adapter is still null before onViewCreated; invalidation redraws every row.
        if (adapter != null)
            adapter.notifyDataSetInvalidated();
        super.onResume();
    }


    private void loadMessagesList (){
        messages = BordereauManager.getInstance(getContext()).getMessagesList();
    }

    /**
     * isAdded guards getContext, which returns null once the fragment is detached. The adapter
     * must already exist from onViewCreated. Replacing messages also keeps item taps indexing the
     * new list.
     */
    public void reloadMessagesList (){
        if (isAdded()) {
            messages = BordereauManager.getInstance(getContext()).getMessagesList();
            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
        }
    }


}
