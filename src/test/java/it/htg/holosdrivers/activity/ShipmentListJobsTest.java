/*
 * Drives the shipment list screen and its options menu after a login against run.standIn. It
 * covers sending photos and logs by hand, the pending-transmission indicator, the GPS and network
 * icons, refuelling, the list tabs, filtering, and reloading. The tests put files into the app's
 * folders or change settings, connectivity and location through Robolectric shadows. They then run
 * the main looper or poll with AppRun.waitFor, and check the menu item states, dialogs, and the
 * tables that run.standIn records. Menu items come from the framework's options panel, read by
 * reflection in panelMenu, and select taps them only when visible. Started intents are consumed
 * from a shared queue, so the helpers that read it skip intents other screens started.
 */
package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.fragment.BordereauFragment;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.RefuelingManager;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.Utils;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The shipment list screen and its menus (jobs 10-17), from the launcher through login against
 * the web service stand-in. Menu items are the ones the framework built from the activity's
 * options menu, selected as a tap does.
 */
@RunWith(RobolectricTestRunner.class)
public class ShipmentListJobsTest {

    @Test
    public void sendPendingPhotosByHandUploadsThemAndShowsTheCount() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0")) {
            BordereauActivity list = openList(run);
            File image = new File(run.app.getFilesDir(), "image");
            // Two photo files are placed in files/image, and the count dialog must report 2.
            jpg(image, "FOTOFINELAVORO_S1001_202401011200001.jpg");
            jpg(image, "FOTOFINELAVORO_S1001_202401011200002.jpg");

            select(list, R.id.settingsFtp);
            AlertDialog count = AppRun.waitForDialog(null, 5000);
            assertEquals(list.getString(R.string.numero_file_presenti, 2), message(count));
            count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // An upload row whose "via" value begins with "zip" means the photo went inside a zip.
            // The wait also needs image/ to hold no plain files, so the photos are removed once
            // sent, and it allows up to 20 s.
            assertTrue("photos uploaded: " + run.standIn.state().table("upload"), AppRun.waitFor(() ->
                    "zip".equals(via(run, "FOTOFINELAVORO_S1001_202401011200001.jpg").split(" ")[0])
                            && "zip".equals(via(run, "FOTOFINELAVORO_S1001_202401011200002.jpg").split(" ")[0])
                            && image.listFiles(File::isFile).length == 0, 20000));
            // Each photo ends up in run.standIn's upload folder under its own name, so the zip was
            // unpacked on arrival.
            assertTrue(new File(run.standIn.uploadDir(), "FOTOFINELAVORO_S1001_202401011200001.jpg").isFile());
        }
    }

    @Test
    public void sendLogFilesByHandAppendsThemOnTheFtpFolder() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0", "CHKLOG=true")) {
            BordereauActivity list = openList(run);
            File logs = new File(run.app.getFilesDir(), "logs");
            // CHKLOG=true leaves log files in files/logs before any tap, so at least one must
            // exist for the count to mean anything.
            int present = logs.listFiles(File::isFile).length;
            assertTrue(present > 0);

            select(list, R.id.settingsLog);
            AlertDialog count = AppRun.waitForDialog(null, 5000);
            assertEquals(list.getString(R.string.numero_file_presenti, present), message(count));
            count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Looks for an upload whose name begins with LOGPLM_, sent with the FTP APPE (append)
            // command, whose content holds the log line written when OK was pressed. This proves
            // the log sent includes the tap itself.
            assertTrue("logs uploaded: " + run.standIn.state().table("upload"), AppRun.waitFor(() -> {
                for (Map.Entry<String, Map<String, String>> row : run.standIn.state().table("upload").entrySet()) {
                    if (row.getKey().startsWith("LOGPLM_") && "APPE".equals(row.getValue().get("command"))
                            && read(new File(run.standIn.uploadDir(), row.getKey())).contains("premuto OK su voce di menu INVIA LOG")) {
                        return true;
                    }
                }
                return false;
            }, 20000));
        }
    }

    @Test
    public void pendingTransmissionIndicatorFollowsWhatIsLeftToSend() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0")) {
            BordereauActivity list = openList(run);
            MenuItem indicator = item(list, R.id.settingsCheckImage);
            assertFalse("nothing to send", indicator.isVisible());

            // a photo screen leaves its photo in image/ and tells the screens
            jpg(new File(run.app.getFilesDir(), "image"), "FOTOFINELAVORO_S1001_202401011200001.jpg");
            // The broadcast tells the screen a photo exists. Idling the main looper runs the
            // receiver before the indicator is checked.
            LocalBroadcastManager.getInstance(run.app).sendBroadcast(new Intent("ActionImageAvailable"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("a photo to send", indicator.isVisible());

            select(list, R.id.settingsCheckImage);
            assertEquals(list.getString(R.string.str_sendWSImageOnLine), message(AppRun.waitForDialog(null, 5000)));

            ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = cm.getActiveNetworkInfo();
            // Clearing the active network info makes the same tap show the offline message.
            // Waiting for a dialog other than the online one keeps the older dialog from
            // satisfying the wait.
            shadowOf(cm).setActiveNetworkInfo(null);
            Dialog onlineMessage = ShadowDialog.getLatestDialog();
            select(list, R.id.settingsCheckImage);
            assertEquals(list.getString(R.string.str_sendWSImageOffLine), message(AppRun.waitForDialog(onlineMessage, 5000)));
            shadowOf(cm).setActiveNetworkInfo(online);

            // sent by hand from the menu, the indicator goes away at the next tap
            select(list, R.id.settingsFtp);
            AlertDialog count = AppRun.waitForDialog(null, 5000);
            count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The wait needs the upload row and also empty image and zip lists, since the
            // indicator counts both.
            assertTrue(AppRun.waitFor(() -> run.standIn.state().row("upload", "FOTOFINELAVORO_S1001_202401011200001.jpg") != null
                    && Utils.getlistFileImage(run.app).length == 0 && Utils.getlistFileZip(run.app).length == 0, 20000));
            // The indicator is updated only when tapped, so a tap must come before the check that
            // it is hidden.
            select(list, R.id.settingsCheckImage);
            assertFalse("all sent", indicator.isVisible());
        }
    }

    @Test
    public void sendingPhotosByHandUnpacksLeftZipsAndNeedsTheNetwork() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0")) {
            BordereauActivity list = openList(run);
            File image = new File(run.app.getFilesDir(), "image");

            select(list, R.id.settingsFtp);
            // With nothing to send, the menu shows this message in place of a count dialog.
            assertEquals(list.getString(R.string.message_verifica_presenza_file), message(AppRun.waitForDialog(null, 5000)));

            // a zip the upload page did not take stays in image/: it is unpacked and its photo goes by FTP
            File photo = jpg(run.app.getCacheDir(), "FOTOFINELAVORO_S1002_202401011200001.jpg");
            // A zip is built from a photo in the cache folder and left in image/ under the name
            // shape the app gives its zips.
            Utils.createZipImages(Arrays.asList(photo.getPath()), new File(image, "img_1_S1002_20240101120000.zip").getPath(), run.app);
            LocalBroadcastManager.getInstance(run.app).sendBroadcast(new Intent("ActionImageAvailable"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("a zip to send", item(list, R.id.settingsCheckImage).isVisible());
            Dialog before = ShadowDialog.getLatestDialog();
            select(list, R.id.settingsFtp);
            assertNotNull(AppRun.waitForDialog(before, 5000));
            // Here "via" must equal "ftp" exactly: the zip is unpacked and its photo sent on its
            // own, not as a zip.
            assertTrue("sent: " + run.standIn.state().table("upload"), AppRun.waitFor(() ->
                    "ftp".equals(via(run, "FOTOFINELAVORO_S1002_202401011200001.jpg")) && image.listFiles(File::isFile).length == 0, 20000));

            // offline when OK is pressed: the photo stays
            jpg(image, "FOTOFINELAVORO_S1001_202401011200001.jpg");
            before = ShadowDialog.getLatestDialog();
            select(list, R.id.settingsFtp);
            AlertDialog count = AppRun.waitForDialog(before, 5000);
            assertEquals(list.getString(R.string.numero_file_presenti, 1), message(count));
            ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network is removed after the count dialog opens and before OK. The OK then shows
            // the no-connection message and keeps the one photo.
            shadowOf(cm).setActiveNetworkInfo(null);
            count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(list.getString(R.string.message_reload_no_connect), message(AppRun.waitForDialog(count, 5000)));
            assertEquals(1, image.listFiles(File::isFile).length);
        }
    }

    @Test
    public void gpsAndNetworkIconsAreHiddenWhenTheMenuIsNotEnabled() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0", "MENUENAB=false")) {
            BordereauActivity list = openList(run);
            assertFalse(item(list, R.id.settingsGps).isVisible());
            assertFalse(item(list, R.id.settingsNetwork).isVisible());
        }
    }

    @Test
    public void gpsAndNetworkIconsFollowTheObserversAndOpenTheSystemSettings() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0")) {
            BordereauActivity list = openList(run);
            MenuItem gps = item(list, R.id.settingsGps);
            MenuItem network = item(list, R.id.settingsNetwork);
            // Icons are compared by the drawable resource they were created from, green while the
            // GPS provider and the network are available.
            assertEquals(R.drawable.ic_action_location_found_green, shadowOf(gps.getIcon()).getCreatedFromResId());
            assertEquals(R.drawable.ic_action_network_cell_green, shadowOf(network.getIcon()).getCreatedFromResId());

            LocationManager lm = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
            // Toggling the GPS provider and idling the looper lets the location observer swap the
            // icon to red and back.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.ic_action_location_found_red, shadowOf(gps.getIcon()).getCreatedFromResId());
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.ic_action_location_found_green, shadowOf(gps.getIcon()).getCreatedFromResId());

            // the host loses the network and tells the registered callbacks
            ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = cm.getActiveNetworkInfo();
            Network net = cm.getActiveNetwork();
            // Clearing the network info alone does not update the icon. Each registered callback
            // is also given onLost, and later onAvailable, with the same Network object.
            shadowOf(cm).setActiveNetworkInfo(null);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onLost(net);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.ic_action_network_cell_red, shadowOf(network.getIcon()).getCreatedFromResId());
            shadowOf(cm).setActiveNetworkInfo(online);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(net);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.ic_action_network_cell_green, shadowOf(network.getIcon()).getCreatedFromResId());

            select(list, R.id.settingsGps);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
            select(list, R.id.settingsNetwork);
            assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
            // With airplane mode on, the network item opens the airplane mode settings instead of
            // the data roaming ones.
            Settings.Global.putInt(run.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            select(list, R.id.settingsNetwork);
            assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void refuellingRefusesKmBelowTheStartAndSendsAValidEntry() throws Exception {
        // the log timer of the background service (TMRMSG) runs the queue flush every 2 s
        try (AppRun run = AppRun.start("START=true", "TMRMSG=2000")) {
            BordereauActivity list = openListInStartMode(run, "OP01");
            select(list, R.id.settingsMtrrif);
            RefuelingActivity refueling = started(list, RefuelingActivity.class, 5000);
            EditText km = refueling.findViewById(R.id.kmParziali);
            EditText fuel = refueling.findViewById(R.id.fuelInseriti);
            EditText cost = refueling.findViewById(R.id.fuelCost);
            Button end = refueling.findViewById(R.id.endButton);
            assertEquals("the starting km", "120000", km.getText().toString());

            // 119999 is one below the starting 120000, so the end button must be disabled and the
            // km text shown in red.
            km.setText("119999");
            fuel.setText("50");
            cost.setText("90.5");
            // a field can be cleared and filled again
            cost.setText("");
            assertEquals("", cost.getText().toString());
            cost.setText("90.5");
            assertFalse("km below the start", end.isEnabled());
            assertEquals(Color.RED, km.getCurrentTextColor());

            // 120250 is above the start, which enables the end button, and it becomes part of the
            // refuel key checked later.
            km.setText("120250");
            assertTrue(end.isEnabled());
            end.performClick();
            assertTrue(refueling.isFinishing());
            // back on the list, the queued refuel shows the pending-transmission indicator
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
            assertTrue(item(list, R.id.settingsCheckImage).isVisible());

            // The refuel key joins the device id, the vehicle the login proposed, and the km
            // entered.
            String key = Utils.getDeviceId(run.app) + "|AB123CD|120250";
            assertTrue("refuel sent: " + run.standIn.state().table("refuel"), AppRun.waitFor(() ->
                    run.standIn.state().row("refuel", key) != null && RefuelingManager.getInstance(run.app).getRecordsCount() == 0, 30000));
            assertEquals("50", run.standIn.state().row("refuel", key).get("fuel"));
            assertEquals("90.5", run.standIn.state().row("refuel", key).get("cost"));
            // the service's next message poll updates the indicator
            assertTrue("all sent", AppRun.waitFor(() -> !item(list, R.id.settingsCheckImage).isVisible(), 10000));
        }
    }

    @Test
    public void shipmentAndReclamationTabsListTheDayWithTheirIconsAndSwipeRebinds() throws Exception {
        // The extra text adds shipment S1011 with packages=0, which is why the shipment tab counts
        // 11 here while other tests see 10.
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0",
                "startTime=false\n[spe S1011]\nspe_unique=S1011\nspeditionNumber=MI 1011\nbarcode=8001011\ncolli=8001011001\npackages=0\n")) {
            BordereauActivity list = openList(run);
            ListView shipments = listOf(list, true);
            ListView reclamation = listOf(list, false);

            assertEquals(11, shipments.getAdapter().getCount());
            // Showing 1002 first makes 1011 bind after a row that has a package count. 1011 must
            // then show an empty count, not the count carried over from 1002.
            row(shipments, "1002");
            // a row with no package count does not show the count of the row bound before it
            assertEquals(String.format(list.getString(R.string.separatore_packages), "", "8001011001", "8001011001"),
                    text(row(shipments, "1011"), R.id.packagesStartEnd));
            View alfa = row(shipments, "1001");
            assertEquals("BAR CENTRALE SNC", text(alfa, R.id.shipmentRecipient));
            assertEquals(View.VISIBLE, alfa.findViewById(R.id.gdo).getVisibility());
            assertEquals(View.GONE, alfa.findViewById(R.id.adr).getVisibility());
            assertEquals(View.GONE, alfa.findViewById(R.id.prenotata).getVisibility());
            assertEquals(View.VISIBLE, row(shipments, "1002").findViewById(R.id.adr).getVisibility());
            assertEquals(View.VISIBLE, row(shipments, "1004").findViewById(R.id.prenotata).getVisibility());

            assertEquals(2, reclamation.getAdapter().getCount());
            assertEquals("MU COMPONENTI SRL", text(row(reclamation, "1009"), R.id.shipmentRecipient));
            assertEquals("NU PLASTICA SPA", text(row(reclamation, "1010"), R.id.shipmentRecipient));

            // a closed multibolla leaves its shipment waiting for photos; the shown row learns it
            // only when the list is pulled down
            assertEquals(View.GONE, row(shipments, "1006").findViewById(R.id.multibollaFoto).getVisibility());
            // The multibolla is saved straight through the manager, so the row already shown keeps
            // the old state until the pull-down rebinds it.
            MultibollaManager.getInstance(run.app).saveSpeMultibolla("S1006", "S1006", "SI", "NO", "true", Utils.getTodayDate(), "true");
            assertEquals(View.GONE, row(shipments, "1006").findViewById(R.id.multibollaFoto).getVisibility());
            swipeDown(shipments);
            assertEquals(View.VISIBLE, row(shipments, "1006").findViewById(R.id.multibollaFoto).getVisibility());
            // 1007 stays without the icon, so only the shipment whose multibolla was closed is
            // affected.
            assertEquals(View.GONE, row(shipments, "1007").findViewById(R.id.multibollaFoto).getVisibility());
        }
    }

    @Test
    public void findAShipmentByTypingOrScanningAndCancelTheFilter() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0")) {
            BordereauActivity list = openList(run);
            ListView shipments = listOf(list, true);

            // typed: the search field opens on the action bar and the query is submitted
            select(list, R.id.settingsSearch);
            SearchView search = (SearchView) item(list, R.id.settingsSearch).getActionView();
            // Passing true submits the query. The looper is idled so that the filter result
            // reaches the adapter before it is read.
            search.setQuery("kappa", true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(numbers("1006", "1007", "1008"), numbers(shipments));
            // While a filter is active, the search item's title becomes the cancel text, and the
            // same item removes the filter.
            assertEquals(list.getString(R.string.str_annulla), item(list, R.id.settingsSearch).getTitle().toString());

            // the same item now cancels the filter
            select(list, R.id.settingsSearch);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(10, numbers(shipments).size());
            assertEquals(list.getString(R.string.str_search), item(list, R.id.settingsSearch).getTitle().toString());

            // scanned: the camera scan is started and its result filters the list
            select(list, R.id.settingsSearch);
            // This third tap on the search item starts a scan for a result. receiveResult then
            // hands back a code as the scanner would.
            Intent scan = startedForResult(list, "com.google.zxing.client.android.SCAN", 5000);
            shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8001003")
                    .putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(numbers("1003"), numbers(shipments));

            // Back cancels the filter instead of leaving the list
            list.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(10, numbers(shipments).size());
            assertFalse(list.isFinishing());
            // Drains every intent the list started and fails if any targets EndActivity, which
            // would mean Back left the list.
            for (Intent i = shadowOf(list).getNextStartedActivity(); i != null; i = shadowOf(list).getNextStartedActivity()) {
                assertFalse("leaves the list: " + i, i.getComponent() != null && i.getComponent().getClassName().equals(EndActivity.class.getName()));
            }
        }
    }

    @Test
    public void theFilterMatchesBarcodeDdtNumberCompanyAndRecipient() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0")) {
            BordereauActivity list = openList(run);
            ListView shipments = listOf(list, true);
            // Each lookup goes through typed, which also cancels the filter and checks that all 10
            // shipments come back before the next query.
            assertEquals(numbers("1002"), typed(list, shipments, "8001002"));
            assertEquals(numbers("1002"), typed(list, shipments, "rif 77"));
            assertEquals(numbers("1003"), typed(list, shipments, "ddt 503"));
            assertEquals(numbers("1002"), typed(list, shipments, "beta elettronica"));
            assertEquals(numbers("1004"), typed(list, shipments, "farmacia"));
            assertEquals(numbers("1009", "1010"), typed(list, shipments, "HTG TRASPORTI"));
            assertEquals(numbers(), typed(list, shipments, "ZZZ"));

            // a scanned code is taken as it is read
            select(list, R.id.settingsSearch);
            Intent scan = startedForResult(list, "com.google.zxing.client.android.SCAN", 5000);
            // Typed, "farmacia" finds 1004. Scanned, the same text finds nothing, so a scanned
            // value is not matched the way a typed one is.
            shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "farmacia"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(numbers(), numbers(shipments));
        }
    }

    @Test
    public void reloadFlushesQueuedDataFirstThenReadsShipmentsNotesDocumentsAndContacts() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0")) {
            BordereauActivity list = openList(run);
            ListView shipments = listOf(list, true);
            assertFalse(numbers(shipments).contains("2001"));

            // a photo still to send: the reload sends it and asks to retry
            jpg(new File(run.app.getFilesDir(), "image"), "FOTOFINELAVORO_S1001_202401011200001.jpg");
            int before = run.standIn.state().requests().size();
            select(list, R.id.settingsReloadSpe);
            // With a photo pending, the reload first sends it and asks to retry. The only call
            // before the photo goes out is @WS.INIT.E01, with no SPE.
            assertEquals(list.getString(R.string.reload_trasmission), message(AppRun.waitForDialog(null, 10000)));
            assertTrue(AppRun.waitFor(() -> run.standIn.state().row("upload", "FOTOFINELAVORO_S1001_202401011200001.jpg") != null
                    && Utils.getlistFileImage(run.app).length == 0, 20000));
            assertEquals(commands("@WS.INIT.E01"), commands(run, before));

            // meanwhile the office gives the operator another shipment; the search field is open
            office(run, "WSINSBRDCORRISPONDENTE", "UFFICIO", "OP01", "8002001", "SI");
            select(list, R.id.settingsSearch);

            before = run.standIn.state().requests().size();
            select(list, R.id.settingsReloadSpe);
            // from is an effectively final copy of before, which the lambda needs because before
            // is reassigned.
            int from = before;
            assertTrue(AppRun.waitFor(() -> commands(run, from).contains("WSELENCONT"), 20000));
            // A full reload calls the services in this order: init, shipments, notes, documents,
            // then contacts.
            assertEquals(commands("@WS.INIT.E01", "SPE", "WSELENNOTE", "WSELENDOC", "WSELENCONT"), commands(run, before));
            assertTrue(numbers(shipments).contains("2001"));
            assertEquals(3, BordereauManager.getInstance(run.app).getNoteList().size());
            assertEquals(3, BordereauManager.getInstance(run.app).getContactsList().size());

            // a search submitted after the reload filters the reloaded list, and cancelling it
            // brings the whole list back
            ((SearchView) item(list, R.id.settingsSearch).getActionView()).setQuery("8002001", true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(numbers("2001"), numbers(shipments));
            select(list, R.id.settingsSearch);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(11, numbers(shipments).size());

            // the first web service down: the second one serves the whole reload chain
            android.database.sqlite.SQLiteDatabase db = new it.htg.holosdrivers.db.HtgDbHelper(run.app).getWritableDatabase();
            android.content.ContentValues ws = new android.content.ContentValues();
            // Port 1 on the loopback address is written as the first web service, straight into
            // the settings table. init makes SettingsManager read the table again.
            ws.put("ws", "http://127.0.0.1:1");
            db.update("settings", ws, null, null);
            db.close();
            it.htg.holosdrivers.manager.SettingsManager.getInstance(run.app).init();
            int down = run.standIn.state().requests().size();
            select(list, R.id.settingsReloadSpe);
            // Reaching WSELENCONT through the unreachable address shows the whole reload chain
            // fell back to the second web service.
            assertTrue(AppRun.waitFor(() -> commands(run, down).contains("WSELENCONT"), 20000));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static BordereauActivity openList(AppRun run) throws Exception {
        // run.login is given the login screen and operator, and its result is cast to the list
        // screen.
        return (BordereauActivity) run.login(run.toLogin(), "OP01");
    }

    /** Start mode: operator, then the proposed vehicle and its km, each checked by the stand-in. */
    private static BordereauActivity openListInStartMode(AppRun run, String operator) throws Exception {
        Activity login = run.toLogin();
        EditText op = login.findViewById(R.id.loginOperatorCode);
        EditText vehicle = login.findViewById(R.id.loginVehicleCode);
        EditText km = login.findViewById(R.id.loginKm);
        op.setText(operator);
        // The IME "next" action on the operator field triggers the check at run.standIn. The
        // vehicle field is usable only once it is enabled and filled.
        op.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue("vehicle proposed", AppRun.waitFor(() -> vehicle.isEnabled() && vehicle.length() > 0, 10000));
        vehicle.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue("km proposed", AppRun.waitFor(() -> km.isEnabled() && km.length() > 0, 10000));
        login.findViewById(R.id.loginButton).performClick();
        // Waits up to 30 s for the screen the login starts, cast to the caller's type.
        return AppRun.next(login, 30000);
    }

    /**
     * Waits for the screen of this class to be started and starts it (the services' alert screens
     * started meanwhile are passed over).
     */
    private static <T extends Activity> T started(Activity from, Class<T> screen, long ms) throws Exception {
        // A one-element array carries the match out of the lambda. Each intent that does not match
        // is consumed from the queue and lost to later reads.
        Intent[] found = new Intent[1];
        AppRun.waitFor(() -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, ms);
        // A timeout leaves the slot null, so the assertion names the screen that never started.
        assertNotNull(screen.getSimpleName() + " started", found[0]);
        return AppRun.start(found[0]);
    }

    /** Waits for the activity to start an activity for a result with this action. */
    private static Intent startedForResult(Activity from, String action, long ms) throws Exception {
        // Reads the separate queue of activities started for a result, so the scan intent is taken
        // from there and not from the normal queue.
        Intent[] found = new Intent[1];
        AppRun.waitFor(() -> {
            for (ShadowActivity.IntentForResult i = shadowOf(from).getNextStartedActivityForResult(); i != null;
                 i = shadowOf(from).getNextStartedActivityForResult()) {
                if (action.equals(i.intent.getAction())) {
                    found[0] = i.intent;
                    return true;
                }
            }
            return false;
        }, ms);
        assertNotNull(action + " started", found[0]);
        return found[0];
    }

    /** Types a query in the search field, submits it, reads the list and cancels the filter. */
    private static List<String> typed(BordereauActivity list, ListView shipments, String query) {
        select(list, R.id.settingsSearch);
        ((SearchView) item(list, R.id.settingsSearch).getActionView()).setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = numbers(shipments);
        select(list, R.id.settingsSearch);
        shadowOf(Looper.getMainLooper()).idle();
        // Checks 10 after each cancel, which fits only the default shipment list and not one with
        // extra shipments added.
        assertEquals("filter cancelled", 10, shipments.getAdapter().getCount());
        return shown;
    }

    /** The commands of the shwl calls the stand-in received from this one on (GPS and message polls left out). */
    private static List<String> commands(AppRun run, int from) {
        List<String> commands = new ArrayList<>();
        List<String> requests = run.standIn.state().requests();
        // Only requests from index from onward count. The command is the text before the first
        // space. subList throws if from exceeds the current count.
        for (String request : requests.subList(from, requests.size())) {
            String command = request.split(" ")[0];
            if (!command.equals("PLMGPS") && !command.equals("PEIMSG")) {
                commands.add(command);
            }
        }
        return commands;
    }

    private static List<String> commands(String... commands) {
        return Arrays.asList(commands);
    }

    /** A call to the stand-in from elsewhere (the office, another device). */
    private static void office(AppRun run, String command, String... params) throws Exception {
        String url = run.standIn.baseUrl() + "/shwl.aspx?database=HTG&command=" + command + "&params="
                + URLEncoder.encode(String.join("\u00a7", params), "UTF-8") + "&tipo=xml";
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(">SI<"));
        }
    }

    private static List<String> numbers(String... numbers) {
        return Arrays.asList(numbers);
    }

    /** The shipment numbers the list shows. */
    private static List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            numbers.add(number((Spe) list.getAdapter().getItem(position)));
        }
        return numbers;
    }

    /** The shipment's number, without the branch that may precede it. */
    private static String number(Spe spe) {
        String number = spe.getSpeditionNumber();
        // Takes the text after the last space: "MI 1011" gives "1011". With no space, lastIndexOf
        // gives -1, so the whole number is kept.
        return number.substring(number.lastIndexOf(' ') + 1);
    }

    /** The list of the "shipments" tab (true) or of the "reclamation" tab. */
    private static ListView listOf(BordereauActivity activity, boolean shipments) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The shipments tab is the BordereauFragment that has arguments, and the reclamation
            // tab the one without.
            if (fragment instanceof BordereauFragment && (fragment.getArguments() != null) == shipments) {
                return fragment.getView().findViewById(R.id.bordereauList);
            }
        }
        throw new AssertionError("no list tab");
    }

    /** Scrolls the list to the shipment's row, as the driver does, and returns the row shown. */
    private static View row(ListView list, String number) {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (number.equals(number((Spe) list.getAdapter().getItem(position)))) {
                // setSelection scrolls the row into view. The 50 ms idle lets the list lay it out,
                // and the child index is the position minus the first visible one.
                list.setSelection(position);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                assertTrue(text(row, R.id.shipmentCode).endsWith(number));
                return row;
            }
        }
        throw new AssertionError("no row for shipment " + number);
    }

    /** The pull-down gesture: the layout around the list tells its refresh listener. */
    private static void swipeDown(ListView list) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, so no gesture or animation runs.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The options menu the framework built for the activity (its action bar and overflow). */
    private static Menu menu(Activity activity) {
        // The options panel may not exist yet. It is then built by invalidating the menu and
        // idling 100 ms, and read again.
        Menu menu = panelMenu(activity);
        if (menu == null) {
            activity.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            menu = panelMenu(activity);
        }
        assertNotNull("options menu of " + activity.getClass().getSimpleName(), menu);
        return menu;
    }

    private static Menu panelMenu(Activity activity) {
        // Calls the window's getPanelState by reflection for the options panel, with false so that
        // no panel is created. The menu is then read from the panel's menu field.
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return panel == null ? null : ReflectionHelpers.getField(panel, "menu");
    }

    private static MenuItem item(Activity activity, int id) {
        MenuItem item = menu(activity).findItem(id);
        assertNotNull(item);
        return item;
    }

    /** Taps a visible menu item: the menu calls onOptionsItemSelected and opens its action view. */
    private static void select(Activity activity, int id) {
        MenuItem item = item(activity, id);
        // Only a visible item is tapped, so a hidden item fails here instead of running its
        // action.
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        menu(activity).performIdentifierAction(id, 0);
    }

    /** A photo as the camera leaves it: a JPEG file. */
    private static File jpg(File dir, String name) throws Exception {
        // mkdirs makes the folder if it does not exist. The content is a fixed set of bytes, the
        // same for every call.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0,
                1, 1, 0, 0, 1, 0, 1, 0, 0, (byte) 0xFF, (byte) 0xD9});
        return file;
    }

    private static String message(AlertDialog dialog) {
        assertNotNull("a dialog", dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    private static String via(AppRun run, String file) {
        Map<String, String> row = run.standIn.state().row("upload", file);
        // A missing row gives "", so callers can split the result while polling without a null
        // check.
        return row == null ? "" : row.get("via");
    }

    private static String read(File file) {
        try {
            // Any read error gives "", so a log file not yet written makes contains false and the
            // polling continues.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
