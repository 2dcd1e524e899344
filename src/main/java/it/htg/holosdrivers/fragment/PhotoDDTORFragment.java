/*
 * Lets the user take RDDT photos for one shipment with the camera app, list them, and delete them
 * with a long press. A capture creates a cache file, passes it to the camera app through a
 * FileProvider URI and, on success, appends its path and name to two parallel lists. The adapter
 * shows these lists and the hosting ConfirmBordereauActivity receives them along with the DDT done
 * flag. A counter under its own preference key, separate from the CAS one, rises with each capture
 * and falls with each deletion. The host is cast in onAttach, which runs before onCreate uses it.
 */
package it.htg.holosdrivers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.ConfirmBordereauActivity;
import it.htg.holosdrivers.adapter.PhotoAdapter;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoDDTORFragment extends Fragment {

    private static final String TAG = PhotoDDTORFragment.class.getSimpleName();

    /**
     * onActivityResult checks this code, so a cancelled capture or any other request leaves the
     * lists as they were.
     */
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 10;

    private ConfirmBordereauActivity activity;
    private ListView photoList;
    private PhotoAdapter adapter;

    private Spe spe;
    /**
     * Prefix of every file name created here; it is read when each file is made.
     */
    private String sFoto = "RDDT";
    private Boolean fotoFatta = false;
    private int index;
    /**
     * The file handed to the camera; it is saved with fileName in the instance state because the
     * result may arrive after the fragment has been recreated.
     */
    private String currentPhotoPath;
    private String fileName;
    private boolean resultDeliver = true;

    /**
     * Parallel lists that must stay the same length, with the name at position i describing the
     * path at position i.
     */
    private ArrayList<String> photoNamesDDTList = new ArrayList<String>();
    private ArrayList<String> photoUriDDTList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            spe = args.getParcelable("Spe");
            resultDeliver = args.getBoolean("ResultDeliver");
        }

        /*restore the saved photo index, defaults to 1*/
        index = activity.getSharedPreferences("PrefHolosDrivers", Context.MODE_PRIVATE).getInt("PrefPhotoDdtIndex", 1);

        // The lists are replaced only when both were saved, so a partial state cannot misalign
        // them.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("CurrentPhotoPath");
            fileName = savedInstanceState.getString("FileName");
            ArrayList<String> savedUris = savedInstanceState.getStringArrayList("PhotoUriDDTList");
            ArrayList<String> savedNames = savedInstanceState.getStringArrayList("PhotoNamesDDTList");
            if (savedUris != null && savedNames != null) {
                photoUriDDTList = savedUris;
                photoNamesDDTList = savedNames;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("CurrentPhotoPath", currentPhotoPath);
        outState.putString("FileName", fileName);
        outState.putStringArrayList("PhotoUriDDTList", photoUriDDTList);
        outState.putStringArrayList("PhotoNamesDDTList", photoNamesDDTList);
    }

    @Override
    public void onDestroy() {
        DLog.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DLog.i(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_photo_ddt, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DLog.i(TAG, "onViewCreated");

        // The adapter shares these list objects, so notifyDataSetChanged after an add or remove is
        // all a refresh needs.
        adapter = new PhotoAdapter(getActivity(), photoUriDDTList, photoNamesDDTList);
        photoList = (ListView) view.findViewById(R.id.photoList);
        photoList.setAdapter(adapter);

        photoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                showDeleteDialog(photoUriDDTList.get(i));
                return false;
            }
        });

        final Button photoScanButton = (Button) view.findViewById(R.id.photoScanButton);
        photoScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startCaptureImage(activity);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);

        if (requestCode == CAPTURE_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // The returned Intent is ignored; the picture was written to the file at
            // currentPhotoPath because EXTRA_OUTPUT pointed there.
            photoUriDDTList.add(currentPhotoPath);
            photoNamesDDTList.add(fileName);
            adapter.notifyDataSetChanged();

            // For example, a stored counter of 4 becomes 5 after this capture and goes back to 4
            // if a photo is deleted.
            index++;
            /*save the current value*/
            activity.getSharedPreferences("PrefHolosDrivers", Context.MODE_PRIVATE).edit().putInt("PrefPhotoDdtIndex", index).apply();

            if (activity != null) {
                activity.setPhotoUriDDTList(photoUriDDTList);
                activity.setPhotoNamesDDTList(photoNamesDDTList);
                activity.setFotoDDTFatta(true);
            }

        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DLog.i(TAG, "onAttach");
        try {
            this.activity = (ConfirmBordereauActivity) activity;

        } catch (ClassCastException e) {
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }
    }

    /**
     * The capture starts only with camera permission and an app that can take pictures. A failed
     * temp file creation is logged and stops the launch, leaving currentPhotoPath unchanged.
     */
    public void startCaptureImage(ConfirmBordereauActivity activity) {

        if (activity != null && activity.checkCameraPermissions()) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

                File photoFile = null;

                try {
                    photoFile = createImageFile(activity);
                } catch (IOException ex) {
                    DLog.e(TAG, "startCaptureImage IOException " + ex.getMessage());
                }

                if (photoFile != null) {
                    currentPhotoPath = photoFile.getAbsolutePath();

                    // The FileProvider authority must equal the declared one; the camera app
                    // writes through this content URI rather than a file path.
                    Uri photoURI = FileProvider.getUriForFile(activity, "it.htg.holosdrivers.provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, CAPTURE_IMAGE_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * For example, prefix RDDT and shipment id 55 give RDDT_55_ followed by the timestamp, and
     * createTempFile appends random digits and .jpg in the cache directory.
     */
    private File createImageFile(Context activity) throws IOException {
        // Create an image file name
        fileName = sFoto + "_" + spe.getSpeditionId() + "_" + Utils.getCurrentTimestampF();
        File storageDir = activity.getCacheDir();

        File image = File.createTempFile(fileName, ".jpg", storageDir);

        return image;
    }

    /**
     * Deletes after confirmation: the file goes from the cache, both list entries are removed, the
     * counter and done flag are updated, and the list view refreshes.
     */
    private void showDeleteDialog(final String uri) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle(R.string.attention);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                File file = new File(uri);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DLog.v(TAG, "showDeleteDialog photo delete " + deleted);
                }

                // The index is taken before the path is removed so that the matching name can be
                // dropped by position.
                int foundPosition = photoUriDDTList.indexOf(uri);

                photoNamesDDTList.remove(foundPosition);
                // remove by value drops the first equal path, the same entry indexOf just found.
                photoUriDDTList.remove(uri);

                // The counter is lowered; the done flag is cleared only when no DDT photo
                // remains.
                index--;
                activity.setFotoDDTFatta(!photoUriDDTList.isEmpty());
                /*update the current value*/
                activity.getSharedPreferences("PrefHolosDrivers", Context.MODE_PRIVATE).edit().putInt("PrefPhotoDdtIndex", index).apply();

                adapter.notifyDataSetChanged();
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, null);

        alertDialog.setMessage(R.string.photo_delete);
        // Opens the dialog only if the activity has no dialog still showing, then stores the new
        // one on the activity.
        AlertDialog dialog = activity.getDialog();
        if (dialog == null || !dialog.isShowing()) {
            activity.setDialog(alertDialog.show());
        }

    }

}
