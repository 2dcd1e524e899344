package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.fragment.BordereauFragment;
import it.htg.holosdrivers.model.Spe;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Steps shared by the activity tests: the host's devices (storage, a camera app), opening a
 * shipment from the list, the dialog showing, and answering the camera.
 */
final class DeliverySteps {

    private DeliverySteps() {
    }

    /** The host's storage is mounted and a camera app answers ACTION_IMAGE_CAPTURE. */
    static void hostDevices(AppRun run) throws Exception {
        // FileProvider keeps the roots it resolved in a static cache that outlives a test's
        // (per-test) data folders: a new process starts without it
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the public folders (Download) lie in the external storage, as on a device
        java.nio.file.Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    /**
     * From the launcher through the activation popup's demo button to the shipment list of the
     * operator. The popup is waited for past the configuration's progress dialog (a ProgressDialog
     * is an AlertDialog too).
     */
    static Activity loginTo(AppRun run, String operator) throws Exception {
        hostDevices(run);
        return run.login(run.toLogin(), operator);
    }

    /** The views of the class in the tree, depth first. */
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add((T) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), c, out);
        }
        return out;
    }

    /** The texts of the screen's action bar tabs, comma separated. */
    static String tabs(Activity a) {
        android.app.ActionBar bar = a.getActionBar();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            b.append(i == 0 ? "" : ",").append(bar.getTabAt(i).getText());
        }
        return b.toString();
    }

    /** The options menu as the action bar builds it. */
    static android.view.Menu optionsMenu(Activity a) throws InterruptedException {
        a.invalidateOptionsMenu();
        AppRun.waitFor(() -> true, 0);
        if (shadowOf(a).getOptionsMenu() != null) {
            return shadowOf(a).getOptionsMenu();
        }
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps the row of the shipment on the list's shipments tab and starts the detail screen. */
    static BordereauDetailActivity openShipment(Activity list, String speUnique) throws Exception {
        ListView rows = null;
        for (Fragment f : ((BordereauActivity) list).getSupportFragmentManager().getFragments()) {
            if (f instanceof BordereauFragment && f.getArguments() != null) {
                rows = f.getView().findViewById(R.id.bordereauList);
            }
        }
        assertNotNull(rows);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (speUnique.equals(((Spe) rows.getAdapter().getItem(i)).getSpe_unique())) {
                rows.performItemClick(null, i, i);
                return started(list, BordereauDetailActivity.class);
            }
        }
        throw new AssertionError("no row for " + speUnique);
    }

    /** Starts the work on the shipment and answers the start question; returns the detail. */
    static BordereauDetailActivity startWork(Activity list, String spe) throws Exception {
        BordereauDetailActivity detail = openShipment(list, spe);
        detail.findViewById(R.id.Btnsetwork).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        return detail;
    }

    /**
     * The intent the activity started for the class, skipping the alert screens the services
     * start meanwhile, or null.
     */
    static Intent startedIntent(Activity from, Class<?> c) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(c.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * The next intent with the action the activity started, skipping the alert screens the
     * services start meanwhile, or null.
     */
    static Intent startedAction(Activity from, String action) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** Starts the screen the activity started for the class. */
    static <T extends Activity> T started(Activity from, Class<T> c) throws Exception {
        Intent next = startedIntent(from, c);
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no " + c.getSimpleName() + "; dialog: " + AppRun.dialogText());
        }
        return AppRun.start(next);
    }

    /** The latest dialog when it is showing. */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Message of the latest showing dialog. */
    static String message() {
        AlertDialog d = dialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Presses a button of the latest showing dialog. */
    static void press(int which) throws InterruptedException {
        AlertDialog d = dialog();
        if (d == null) {
            throw new AssertionError("no dialog showing");
        }
        d.getButton(which).performClick();
        AppRun.waitFor(() -> true, 0);
    }

    /**
     * The camera app: writes a small JPEG where the capture intent asks and hands the result back
     * (taken), or hands back a cancel. Returns the capture intent.
     */
    static Intent takePicture(Activity host, boolean taken) throws Exception {
        Intent capture = null;
        Intent next;
        while ((next = shadowOf(host).getNextStartedActivity()) != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
                capture = next;
            }
        }
        if (capture == null) {
            throw new AssertionError("no camera intent; dialog: " + AppRun.dialogText());
        }
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the app's FileProvider roots (res/xml/file_paths.xml) the camera writes through
        String root = out.getPathSegments().get(0);
        File dir = root.equals("cache") ? host.getCacheDir() : host.getFilesDir();
        File picture = new File(dir, out.getPath().substring(root.length() + 2));
        if (taken) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_RGB);
            javax.imageio.ImageIO.write(image, "jpg", picture);
        }
        shadowOf(host).receiveResult(capture, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        AppRun.waitFor(() -> true, 0);
        return capture;
    }

    /** Hands the result the started screen set back to the screen that started it for a result. */
    static void handBack(Activity caller, Intent started, Activity screen) throws InterruptedException {
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.waitFor(() -> true, 0);
    }

    /** A request to the stand-in as another device would make it; returns the reply. */
    static String standIn(AppRun run, String command, String... params) throws Exception {
        String url = run.standIn.baseUrl() + "/shwl.aspx?database=HTG&command=" + URLEncoder.encode(command, "UTF-8")
                + "&params=" + URLEncoder.encode(String.join("\u00a7", params), "UTF-8") + "&tipo=xml";
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
