/*
 * Lists the SMS message texts held in BordereauManager's Smstxt list, one text row each, in a
 * ListView. Rows are recycled: a ViewHolder, bound by ButterKnife, is created once per inflated
 * view and stored in its tag.
 */
package it.htg.holosdrivers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.Smstxt;

import java.util.ArrayList;

public class SmsAdapter extends BaseAdapter {

    private ArrayList<Smstxt> smstxtList;
    private LayoutInflater inflater;

    public SmsAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.smstxtList = BordereauManager.getInstance(context).getSmstxtList();
    }

    @Override
    public int getCount() {
        // A null or empty list counts as zero rows, so getView is not asked for any position then.
        return smstxtList != null && !smstxtList.isEmpty() ? smstxtList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return smstxtList != null && !smstxtList.isEmpty() ? smstxtList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return smstxtList != null && !smstxtList.isEmpty() ? position : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sms_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Relies on the list being non-null, which holds when the ListView only asks for positions
        // below getCount.
        holder.smsText.setText(smstxtList.get(position).getMessage());
        return convertView;
    }

    static class ViewHolder {
        @BindView(R.id.smsText)
        TextView smsText;

        public ViewHolder(View view) {
            // Fills smsText from the inflated row through the generated
            // SmsAdapter$ViewHolder_ViewBinding.
            ButterKnife.bind(this, view);
        }
    }
}
