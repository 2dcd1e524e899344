/*
 * Backs an accessory list taken from BordereauManager when the adapter is built. Each row shows a
 * checkbox with the accessory code and a description. Checked rows are tracked only by position. A
 * caller flips a row with toggleItem, which refreshes the list, and later reads the selected ids
 * as one joined string from getAccessories.
 */
package it.htg.holosdrivers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.Acc;

import java.util.ArrayList;

public class AccessoriesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Acc> accList;
    /**
     * Positions of checked rows, in the order they were first checked, which is also the order
     * getAccessories joins their ids in.
     */
    private ArrayList<Integer> indexChecked = new ArrayList<Integer>();

    public AccessoriesAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accList = BordereauManager.getInstance(context).getAccList();
    }

    @Override
    public int getCount() {
        if (accList != null) {
            return accList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (accList != null) {
            return accList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder = null;
        Integer tpos = position;

        // A recycled row already carries its ViewHolder as tag, so inflating and finding views
        // happens only for new rows.
        if (row == null) {
            row = inflater.inflate(R.layout.acc_list_item, null);
            holder = new ViewHolder();
            holder.accCode = (CheckBox) row.findViewById(R.id.accCode);
            holder.accDescription = (TextView) row.findViewById(R.id.accDescription);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Acc acc = accList.get(position);

        holder.accCode.setText(acc.getCode());
        // The tick comes from the position list rather than the recycled view, so a reused row
        // never keeps another item's checked state.
        holder.accCode.setChecked(indexChecked.contains(tpos));
        holder.accDescription.setText(acc.getDescription());

        return row;
    }

    /*
     * Put or delete item from list
     */
    public void toggleItem(int position) {
        // Boxing matters here: remove(Integer) drops the matching value, whereas remove(int) would
        // treat the position as an index.
        Integer tpos = position;

        if (indexChecked.contains(tpos)) {
            indexChecked.remove(tpos);
        } else {
            indexChecked.add(tpos);
        }
        notifyDataSetInvalidated();
    }

    /*
     * Returns string value with checked accessories
     * es. A_B_C
     */
    public String getAccessories() {
        // Stays null when nothing is checked; e.g. checking positions 2 then 0 yields the id at 2,
        // an underscore, then the id at 0.
        String accessories = null;

        for (int i = 0; i < indexChecked.size(); i++) {
            int pos = indexChecked.get(i);

            if (i == 0) {
                accessories = accList.get(pos).getId();
            } else {
                accessories += "_" + accList.get(pos).getId();
            }
        }

        return accessories;
    }

    private static class ViewHolder {
        private CheckBox accCode;
        private TextView accDescription;
    }
}
