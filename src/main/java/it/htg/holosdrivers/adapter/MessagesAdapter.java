package it.htg.holosdrivers.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.htg.holosdrivers.model.Msg;

import java.util.ArrayList;

/**
 * Lists the text of the messages received from the office. Unread messages are shown in bold. The
 * list is BordereauManager's own, kept by reference, so read flags changed elsewhere show up on
 * the next redraw.
 */
public class MessagesAdapter extends BaseAdapter {

    private ArrayList<Msg> messages;
    private final LayoutInflater inflater;

    public MessagesAdapter(Context context, ArrayList<Msg> messages) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.messages = messages;
    }

    /**
     * Replaces the list; the caller then calls notifyDataSetChanged.
     */
    public void setMessages(ArrayList<Msg> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never called with it.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return messages != null ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView messageText;
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        messageText = convertView.findViewById(android.R.id.text1);

        Msg msg = messages.get(position);
        messageText.setText(msg.getText());
        // I messaggi non ancora letti sono in grassetto
        messageText.setTypeface(null, msg.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        return convertView;
    }
}
