/*
 * Lists shipment outcome codes (Sps) for single-choice selection in a ListView. The constructor
 * picks the SPSRIT or the SPSCON list from BordereauManager and keeps only the positive entries,
 * or only the negative ones not named in spe_inibiti. One row at a time is checked through
 * indexChecked, which toggleItem sets; the getSelected accessors then read fields of that checked
 * entry, or return null when nothing valid is selected.
 */
package it.htg.holosdrivers.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.Sps;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ResultAdapter extends BaseAdapter {

    private ArrayList<Sps> resultList = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Index of the checked row; -1 means nothing is checked.
     */
    private int indexChecked = -1;
    private Resources res;

    public ResultAdapter(Context context, boolean fromSpsrit, boolean fromPositives, String spe_inibiti) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.res = context.getResources();

        // A null source list leaves resultList empty, so the adapter shows no rows.
        ArrayList<Sps> sourceList = fromSpsrit ? BordereauManager.getInstance(context).getSpsritList() : BordereauManager.getInstance(context).getSpsconList();

        if (sourceList != null) {
            for (Sps sps : sourceList) {
                if (fromPositives) {
                    if (sps.isPositive()) {
                        resultList.add(sps);
                    }
                } else {
                    // The exclusion is a substring test on spe_inibiti, which must not be null on
                    // this path: with "A1;B2", code "B2" is excluded, and so is a code "A" because
                    // it occurs inside "A1".
                    if (sps.isNegative() && !spe_inibiti.contains(sps.getCode())) {
                        resultList.add(sps);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return (resultList != null ? resultList.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return (resultList != null ? resultList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.result_list_item, null);
            holder = new ViewHolder();
            holder.resultCode = convertView.findViewById(R.id.resultCode);
            holder.resultDescription = (TextView) convertView.findViewById(R.id.resultDescription);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Sps result = resultList.get(position);
        holder.resultCode.setText(result.getCode());
        // The checked state is set on every bind, because recycled rows would otherwise keep the
        // checkbox state of the row they last showed.
        if (position == indexChecked) {
            holder.resultCode.setChecked(true);
        } else {
            holder.resultCode.setChecked(false);
        }
        try {
            // The description is URL-decoded with the charset named by a string resource, so
            // "Non%20consegnato" shows as "Non consegnato" and a "+" becomes a space. If that
            // charset is unsupported, the row keeps whatever description text it had before.
            holder.resultDescription.setText(URLDecoder.decode(result.getDescription(), res.getString(R.string.str_encodingUTF8)));
        } catch (UnsupportedEncodingException e) {
            e.toString();
        }
        return convertView;
    }

    /**
     * Sets the selection to position, replacing any earlier one rather than flipping it.
     * notifyDataSetInvalidated makes the list rebuild its rows so every checkbox is redrawn.
     */
    public void toggleItem(int position) {
        indexChecked = position;
        notifyDataSetInvalidated();
    }

    public String getSelectedResultCode() {
        // A position outside the current list, including the initial -1, yields null. The three
        // accessors below use the same bounds check.
        return (indexChecked >= 0 && indexChecked < resultList.size()) ? resultList.get(indexChecked).getCode() : null;
    }

    public String getSelectedEsitoFotoAbilitato() {
        return (indexChecked >= 0 && indexChecked < resultList.size()) ? resultList.get(indexChecked).getEsitoFotoAbilitato() : null;
    }

    public String getSelectedDescrizioneEsito() {
        return (indexChecked >= 0 && indexChecked < resultList.size()) ? resultList.get(indexChecked).getDescription() : null;
    }

    public String getSelectedPrefissoEsitoFotoAnl() {
        return (indexChecked >= 0 && indexChecked < resultList.size()) ? resultList.get(indexChecked).getPrefissoEsitoFotoAnl() : null;
    }

    private static class ViewHolder {
        private CheckBox resultCode;
        private TextView resultDescription;
    }
}
