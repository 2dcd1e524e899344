/*
 * Shows photo summaries in a RecyclerView, each row holding a thumbnail loaded from the photo's
 * path and a text label. The label comes from matching the leading part of the image name against
 * the Tdc list, which is read from BordereauManager once, at construction. Tapping a thumbnail
 * opens ViewFotoActivity with that photo's path as an extra. The holders are inner classes and
 * read the adapter's current photoSummaryList, so a click always resolves against the list set by
 * the constructor or the latest setImages call.
 */
package it.htg.holosdrivers.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.ViewFotoActivity;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.model.PhotoSummary;
import it.htg.holosdrivers.model.Tdc;

import java.util.ArrayList;
import java.util.Optional;

public class RecyclerViewPhotoSummaryAdapter extends RecyclerView.Adapter<RecyclerViewPhotoSummaryAdapter.ViewHolder> {
    private final static String TAG = RecyclerViewPhotoSummaryAdapter.class.getSimpleName();
    /**
     * Extra key under which the photo path is passed to ViewFotoActivity.
     */
    private final static String URI = "Uri";
    private final LayoutInflater mInflater;
    private ArrayList<PhotoSummary> photoSummaryList;
    private Resources resources;
    private ArrayList<Tdc> tdcList;
    /**
     * Context of this adapter instance, used to start click intents.
     */
    private Context context;

    public RecyclerViewPhotoSummaryAdapter(Context context, ArrayList<PhotoSummary> photoSummaryList) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.photoSummaryList = photoSummaryList;
        this.resources = context.getResources();
        // The Tdc list reference is taken once, here, and every bind matches against it.
        this.tdcList = BordereauManager.getInstance(context).getTdcList();
    }

    @Override
    public RecyclerViewPhotoSummaryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.photo_list_summary_item, parent, false);
        return new ViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PhotoSummary fotoSummary = photoSummaryList.get(position);
        holder.summaryImagePath.setImageURI(Uri.parse(fotoSummary.getPathimage()));

        // The match key is the image name up to its first underscore, with the str_fotoTdc text
        // removed. The first Tdc whose code contains that key wins, so a short key can match
        // several codes and list order decides which one is used.
        Optional<Tdc> tdc = tdcList
                .stream()
                .filter(p -> p.getCode().contains(fotoSummary.getNameimage().split("_")[0].replace(resources.getString(R.string.str_fotoTdc), "")))
                .findFirst();

        if (tdc.isPresent()) {
            tdc.ifPresent(p -> {
                // The label is the Tdc description, plus the str_fotoTdcDesc suffix when the full
                // image name contains the str_fotoTdc marker.
                holder.summaryImageName.setText(p.getDescription() + (fotoSummary.getNameimage().contains(resources.getString(R.string.str_fotoTdc)) ? resources.getString(R.string.str_fotoTdcDesc) : ""));
            });
        } else {
            // With no Tdc match, the label is the first two underscore-separated segments, so
            // "A_B_C" shows "A_B". The name needs at least one underscore here, otherwise index 1
            // of the split is out of range.
            holder.summaryImageName.setText(fotoSummary.getNameimage().split("_")[0] + "_" + fotoSummary.getNameimage().split("_")[1]);
        }
    }

    @Override
    public int getItemCount() {
        return photoSummaryList.size();
    }

    /**
     * Only the reference is replaced; the caller must notify the adapter for the RecyclerView to
     * redraw.
     */
    public void setImages(ArrayList<PhotoSummary> photoSummaries) {
        this.photoSummaryList = photoSummaries;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView summaryImagePath;
        private final TextView summaryImageName;

        public ViewHolder(View itemView, Context context) {
            super(itemView);
            summaryImagePath = itemView.findViewById(R.id.photoSummaryIcon);
            summaryImageName = itemView.findViewById(R.id.photoSummaryName);
            // Only the thumbnail is given the listener, so the name text does not react to taps.
            summaryImagePath.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION is returned while the holder's item is being removed or the data changed
            // before the next layout; the click is ignored then, so no stale index is read.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            PhotoSummary photoSummary = photoSummaryList.get(position);

            //va al fullscreen della foto
            if (view.getId() == R.id.photoSummaryIcon) {
                Intent mIntent = new Intent(context, ViewFotoActivity.class);
                mIntent.putExtra(URI, photoSummary.getPathimage());
                context.startActivity(mIntent);
            }
        }
    }
}
