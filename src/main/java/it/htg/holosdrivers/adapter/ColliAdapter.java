package it.htg.holosdrivers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.htg.holosdrivers.model.Collo;

import java.util.List;

/**
 * Lists the codes of the packages of a shipment still to be read. The list belongs to the caller,
 * which removes each package once it is read, so it is kept by reference.
 */
public class ColliAdapter extends BaseAdapter {

    private final List<Collo> colli;
    private final LayoutInflater inflater;

    public ColliAdapter(Context context, List<Collo> colli) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.colli = colli;
    }

    @Override
    public int getCount() {
        return colli != null ? colli.size() : 0;
    }

    /**
     * Returns the Collo at position.
     */
    @Override
    public Object getItem(int position) {
        return colli.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView codeText = convertView.findViewById(android.R.id.text1);
        codeText.setText(colli.get(position).getCode());
        return convertView;
    }
}
