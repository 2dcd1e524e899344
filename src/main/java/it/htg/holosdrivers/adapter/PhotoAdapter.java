package it.htg.holosdrivers.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.utils.DLog;

import java.util.ArrayList;

/**
 * Lists the photos taken for a shipment: a thumbnail and the file name per row. The two lists
 * belong to the caller and are index-aligned (entry i of the paths is the file named by entry i of
 * the names); the caller changes them and then calls notifyDataSetChanged, so they are kept by
 * reference, never copied. Row clicks are handled by the caller by position.
 */
public class PhotoAdapter extends BaseAdapter {

    private static final String TAG = "PhotoAdapter";

    /**
     * Lato della miniatura in dp.
     */
    private static final int THUMBNAIL_SIZE_DP = 64;

    private final ArrayList<String> photoUris;
    private final ArrayList<String> photoNames;
    private final LayoutInflater inflater;
    private final int thumbnailSize;

    /**
     * @param context    contesto
     * @param photoUris  percorsi assoluti dei file jpg
     * @param photoNames nomi dei file, nello stesso ordine
     */
    public PhotoAdapter(Context context, ArrayList<String> photoUris, ArrayList<String> photoNames) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.photoUris = photoUris;
        this.photoNames = photoNames;
        this.thumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_SIZE_DP,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public int getCount() {
        return photoUris != null ? photoUris.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return photoUris.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.photo_list_summary_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String path = photoUris.get(position);
        holder.photoName.setText(photoNames.get(position));

        Bitmap thumbnail = decodeThumbnail(path, thumbnailSize);
        if (thumbnail == null) {
            DLog.e(TAG, "getView impossibile leggere la foto " + path);
        }
        holder.photoIcon.setImageBitmap(thumbnail);
        return convertView;
    }

    /**
     * Decodes the photo reduced by a power of two so that its smaller side stays at least size
     * pixels. Returns null when the file is missing or not an image.
     */
    private static Bitmap decodeThumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int inSampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (inSampleSize * 2) >= size) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    static class ViewHolder {
        final ImageView photoIcon;
        final TextView photoName;

        ViewHolder(View view) {
            photoIcon = view.findViewById(R.id.photoSummaryIcon);
            photoName = view.findViewById(R.id.photoSummaryName);
            // The row layout is shared with the photo summary, where the icon takes clicks itself.
            // Here the whole row must reach the list's item click and long click listeners.
            photoIcon.setClickable(false);
            photoIcon.setFocusable(false);
        }
    }
}
