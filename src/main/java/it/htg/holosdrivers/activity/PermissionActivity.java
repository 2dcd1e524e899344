package it.htg.holosdrivers.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.utils.DLog;

import java.util.ArrayList;

/**
 * Base of every screen that needs a runtime permission. Each check* method returns true when its
 * permissions are already granted; otherwise it asks for the missing ones and returns false. The
 * answer comes back through permissionsOK or permissionsKO with the request code of that check,
 * so the subclass can repeat the action that needed the permission.
 */
public abstract class PermissionActivity extends FragmentActivity {
    private final static String TAG = "PermissionActivity";

    /**
     * Request code of checkGPSPermissions (posizione precisa e approssimativa).
     */
    public static final int GPS_PERMISSIONS_REQUEST = 0;

    /**
     * Request code of checkPhonePermissions (stato del telefono, serve per l'id del dispositivo).
     */
    public static final int PHONE_PERMISSIONS_REQUEST = 1;

    /**
     * Request code of checkCameraPermissions (fotocamera e, fino ad Android 9, memoria esterna).
     */
    public static final int CAMERA_PERMISSIONS_REQUEST = 2;

    /**
     * Request code of checkCallPermissions (chiamata diretta).
     */
    public static final int CALL_PERMISSIONS_REQUEST = 3;

    /**
     * Called when every permission asked with requestCode has been granted.
     *
     * @param requestCode codice della richiesta (GPS, telefono, fotocamera o chiamata)
     */
    protected abstract void permissionsOK(int requestCode);

    /**
     * Called when at least one permission asked with requestCode has been denied, or the request
     * was interrupted.
     *
     * @param requestCode codice della richiesta (GPS, telefono, fotocamera o chiamata)
     */
    protected abstract void permissionsKO(int requestCode);

    /**
     * Controlla i permessi di geolocalizzazione.
     *
     * @return true se già concessi, false se è partita la richiesta all'utente
     */
    public boolean checkGPSPermissions() {
        return checkPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, GPS_PERMISSIONS_REQUEST);
    }

    /**
     * Controlla il permesso di lettura dello stato del telefono.
     *
     * @return true se già concesso, false se è partita la richiesta all'utente
     */
    public boolean checkPhonePermissions() {
        return checkPermissions(new String[]{
                Manifest.permission.READ_PHONE_STATE}, PHONE_PERMISSIONS_REQUEST);
    }

    /**
     * Controlla i permessi della fotocamera. Up to Android 9 the photos and the downloaded
     * documents also need the external storage permission. From Android 10 on, scoped storage
     * makes it useless (and from Android 11 it is never granted), so only the camera is asked for.
     *
     * @return true se già concessi, false se è partita la richiesta all'utente
     */
    public boolean checkCameraPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Write access to the external storage also grants read access.
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        return checkPermissions(permissions, CAMERA_PERMISSIONS_REQUEST);
    }

    /**
     * Controlla il permesso di effettuare chiamate.
     *
     * @return true se già concesso, false se è partita la richiesta all'utente
     */
    public boolean checkCallPermissions() {
        return checkPermissions(new String[]{
                Manifest.permission.CALL_PHONE}, CALL_PERMISSIONS_REQUEST);
    }

    /**
     * Only the permissions not granted yet are requested. The answer arrives later in
     * onRequestPermissionsResult, so a false result means "not now", not "denied".
     */
    private boolean checkPermissions(String[] permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            return true;
        }

        DLog.i(TAG, "checkPermissions requestCode " + requestCode + " richiesti " + missing);
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was interrupted, which counts as a denial.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        DLog.i(TAG, "onRequestPermissionsResult requestCode " + requestCode + " granted " + granted);
        if (granted) {
            permissionsOK(requestCode);
        } else {
            permissionsKO(requestCode);
        }
    }

    /**
     * Mostra un alert dialog di errore per un permesso negato.
     *
     * @param messageResId   messaggio per l'utente
     * @param requestCode    codice della richiesta negata
     * @param finishActivity true when the screen cannot work without the permission: OK then
     *                       closes the activity
     */
    protected void showErrorDialog(int messageResId, final int requestCode, final boolean finishActivity) {
        DLog.e(TAG, "showErrorDialog permesso negato, requestCode " + requestCode);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Non può essere annullato
        builder.setCancelable(false);
        builder.setMessage(messageResId);
        builder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishActivity) {
                            PermissionActivity.this.finish();
                        }
                    }
                });
        builder.create();
        builder.show();
    }
}
