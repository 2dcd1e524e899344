/*
 * Shows a list of documents in a RecyclerView and opens each one when its row is tapped.
 * onBindViewHolder chooses what a row shows: a file-type icon when the document is marked for
 * download, or else its link as text. The inner ViewHolder handles taps on either view. A text
 * link is opened in an external viewer. An icon looks up the downloaded copy in public storage and
 * passes it to openFile. openFile picks a MIME type and shows a popup if no app can open the file.
 * Every tap on a document whose reading is mandatory also records a read log and marks the
 * document as read.
 */
package it.htg.holosdrivers.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.Constants;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.DocLogManager;
import it.htg.holosdrivers.model.Documents;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class RecyclerViewDocumentsAdapter extends RecyclerView.Adapter<RecyclerViewDocumentsAdapter.ViewHolder> {

    private static final String TAG = "RecyclerViewDocumentsAdapter";

    /**
     * Created once from the constructor's context and reused for every row inflation.
     */
    private final LayoutInflater mInflater;
    /**
     * Backing list: positions used by onBindViewHolder and the click handler index straight into
     * it, and its size is the item count.
     */
    private final ArrayList<Documents> docList;
    /**
     * Holds the most recently created message popup; each call to showMessagesDialogPopup replaces
     * it.
     */
    protected AlertDialog dialogDoc = null;
    /**
     * Shared by the adapter and its holders; each ViewHolder constructor assigns it again with the
     * context it receives.
     */
    private Context context;
    private Resources resources;

    // Constructor
    public RecyclerViewDocumentsAdapter(Context context, ArrayList<Documents> docList) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.docList = docList;
        resources = context.getResources();
    }

    @Override
    public RecyclerViewDocumentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.documents_list_item, parent, false);

        return new RecyclerViewDocumentsAdapter.ViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(RecyclerViewDocumentsAdapter.ViewHolder holder, int position) {

        Documents documents = docList.get(position);
        holder.docDesription.setText(documents.getDescription());
        // Both views are hidden first because holders are recycled; each branch below then turns
        // on only the view it needs.
        holder.docLink.setVisibility(View.GONE);
        holder.docImageLink.setVisibility(View.GONE);
        // A download flag matching R.string.str_si selects the icon view; any other value shows
        // the raw link as text.
        if(documents.getDownloadDoc().equalsIgnoreCase(resources.getString(R.string.str_si))){
            holder.docImageLink.setVisibility(View.VISIBLE);
            // Each check lowercases the link and tests whether it contains the
            // R.string.str_extension pattern filled with an extension. The checks run in order and
            // the first match picks the icon; anything unmatched gets the generic download icon.
            if(documents.getLink().toLowerCase().contains(String.format(resources.getString(R.string.str_extension),"pdf"))){
                holder.docImageLink.setImageResource(R.drawable.ic_pdf);
            }else if(documents.getLink().toLowerCase().contains(String.format(resources.getString(R.string.str_extension),"doc")) ||
                    documents.getLink().toLowerCase().contains(String.format(resources.getString(R.string.str_extension),"docx"))){
                holder.docImageLink.setImageResource(R.drawable.ic_doc);
            }else if(documents.getLink().toLowerCase().contains(String.format(resources.getString(R.string.str_extension),"txt"))){
                holder.docImageLink.setImageResource(R.drawable.ic_txt);
            }else if(documents.getLink().toLowerCase().contains(String.format(resources.getString(R.string.str_extension),"xls")) ||
                    documents.getLink().toLowerCase().contains(String.format(resources.getString(R.string.str_extension),"xlsx"))){
                holder.docImageLink.setImageResource(R.drawable.ic_xls);
            }else if(documents.getLink().toLowerCase().contains(String.format(resources.getString(R.string.str_extension),".jpg")) ||
                    documents.getLink().toLowerCase().contains(String.format(resources.getString(R.string.str_extension),".jpeg")) ||
                    documents.getLink().toLowerCase().contains(String.format(resources.getString(R.string.str_extension),".png"))){
                holder.docImageLink.setImageResource(R.drawable.ic_img);
            }else{
                holder.docImageLink.setImageResource(R.drawable.ic_download);
            }
        }else{
            holder.docLink.setVisibility(View.VISIBLE);
            holder.docLink.setText(documents.getLink());
        }
    }

    @Override
    public int getItemCount() {
        return docList.size();
    }

    // ---------------------------------------------------
    // ---------------------------------------------------
    // OPEN FILE
    // ---------------------------------------------------
    // ---------------------------------------------------

    public void openFile(Context context, File url) {

        // Both the URI lookup and startActivity can throw, so the whole launch sits in one try
        // block.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Wraps the local file in a content URI under this provider authority; the
            // read-permission flag below lets the receiving app open it.
            Uri uri = FileProvider.getUriForFile(context, "it.htg.holosdrivers.provider", url);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Check what kind of file you are trying to download and add its specific type at the end of the intent
            if (url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".doc")) || url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".docx"))) {
                // Word document
                intent.setDataAndType(uri, "application/msword");
            } else if (url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".pdf"))) {
                // PDF file
                intent.setDataAndType(uri, "application/pdf");
            } else if (url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".xls")) || url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".xlsx"))) {
                // Excel file
                intent.setDataAndType(uri, "application/vnd.ms-excel");
            } else if (url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".gif"))) {
                // GIF file
                intent.setDataAndType(uri, "image/gif");
            } else if (url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".tif"))) {
                // TIF file
                intent.setDataAndType(uri, "image/*");
            } else if (url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".jpg"))
                    || url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".jpeg"))
                    || url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".png"))) {
                // JPG file
                intent.setDataAndType(uri, "image/jpeg");
            } else if (url.toString().toLowerCase().contains(String.format(resources.getString(R.string.str_extension), ".txt"))) {
                // Text file
                intent.setDataAndType(uri, "text/plain");
            }
            // NEW_TASK is added because the given context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Appends the lowercased extension to the error text; for example, a file named
            // report.PDF yields the message followed by "pdf".
            showMessagesDialogPopup(resources.getString(R.string.str_errorAppDoc) + FilenameUtils.getExtension(url.toString()).toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a message into a popup
     *
     * @param message - message to show
     */
    protected void showMessagesDialogPopup(String message) {

        // Non-cancelable, so the popup closes only through its single OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogDoc, int which) {
                // The parameter shares the field's name, so this dismisses the dialog that was
                // clicked rather than the field's reference.
                dialogDoc.dismiss();
            }
        });
        builder.setMessage(message);
        dialogDoc = builder.create();
        dialogDoc.show();
    }

    // ---------------------------------------------------
    // ---------------------------------------------------
    // VIEW HOLDER
    // ---------------------------------------------------
    // ---------------------------------------------------
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Bound per row by onBindViewHolder; at any time only one of docLink or docImageLink is
         * visible.
         */
        private final TextView docDesription, docLink;
        private final ImageView docImageLink;

        // Constructor
        public ViewHolder(View convertView, final Context ctx) {
            super(convertView);
            context = ctx;

            docDesription = convertView.findViewById(R.id.documentDescription);
            docImageLink = convertView.findViewById(R.id.documentImageLink);
            docLink = convertView.findViewById(R.id.documentLink);

            // Both views share this holder as their listener; onClick tells them apart by view id.
            docImageLink.setOnClickListener(this);
            docLink.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The position is read at click time so the handler gets the current row even after
            // items move.
            int adapterPosition = getAdapterPosition();
            Documents documents = docList.get(adapterPosition);

            switch (v.getId()){

                case R.id.documentLink:
                    try {
                        // The stored link is URL-decoded using the encoding named in resources
                        // before it is parsed into a URI for an external viewer.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(documents.getLink(), resources.getString(R.string.str_encodingUTF8))));
                        context.startActivity(intent);
                    } catch (UnsupportedEncodingException | ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.documentImageLink:
                    try {
                        File fileToOpen = null;
                        // Downloaded copies are looked up in a public folder for each document,
                        // built from Constants.DOWNLOAD_PDF_FOLDER plus the document's idSpe.
                        File fileDir = Environment.getExternalStoragePublicDirectory(Constants.DOWNLOAD_PDF_FOLDER + documents.getIdSpe() + File.separator);
                        File[] files;
                        files = fileDir.listFiles();
                        // Only the name of this decoded path is used, to match it against the
                        // files already in that folder.
                        File file = new File(URLDecoder.decode(documents.getLink(), resources.getString(R.string.str_encodingUTF8)));
                        if (files != null) {
                            for (File mFile : files) {
                                // Literal %20 left after one decode is turned into spaces before a
                                // case-insensitive comparison. For example, a%2520b.pdf decodes to
                                // a%20b.pdf, which becomes a b.pdf and matches a stored a B.pdf.
                                // If several files match, the last one listed wins.
                                if (file.getName().replace("%20", " ").equalsIgnoreCase(mFile.getName())) {
                                    fileToOpen = new File(mFile.getPath());
                                }
                            }
                        }
                        // fileToOpen stays null when the folder is missing or holds no matching
                        // name, and it is passed on unchanged.
                        openFile(context, fileToOpen);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Runs after either branch. A mandatory-read document gets a log entry with today's
            // date, and its read flag is set on the shared model object.
            if(documents.getReadObbligatory().equalsIgnoreCase(resources.getString(R.string.str_si))) {
                DocLogManager.getInstance(context).saveDocLog(documents.getIdSpe(), documents.getProgressive(), Utils.getTodayDate(),"true");
                documents.setDocRead(resources.getString(R.string.str_si));
            }
        }

    }
}
