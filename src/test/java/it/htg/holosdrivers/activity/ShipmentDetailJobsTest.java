package it.htg.holosdrivers.activity;

import static it.htg.holosdrivers.activity.DeliverySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.fragment.ContactDetailsFragment;
import it.htg.holosdrivers.fragment.DocDetailsFragment;
import it.htg.holosdrivers.manager.DocLogManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Jobs 25 to 30 of issue 6: the shipment detail, its documents, calls, navigation, start and abandon of work. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentDetailJobsTest {

    /**
     * A RecyclerView creates no view holders until it is measured and laid out, so the list gets a
     * fixed exact size of 480 by 800 first. A position outside the laid-out rows has no holder,
     * and the lookup then fails with a NullPointerException.
     */
    private static View row(RecyclerView list, int position, int viewId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /**
     * Reads the private sendDatiRunning flag of the NetworkManager singleton by reflection. The
     * tests expect it true after a start of work and false again after the work is abandoned.
     */
    private static boolean sendingHeld() throws Exception {
        Field f = NetworkManager.class.getDeclaredField("sendDatiRunning");
        f.setAccessible(true);
        return f.getBoolean(NetworkManager.getInstance(null));
    }

    // ---------------------------------------------------------------- 25. detail tabs

    @Test
    public void detailShowsTheTabsTheShipmentAndSettingsAllow() throws Exception {
        // TABBRD=false removes the vehicle-sheet start-of-day requirement that the TABBRD=true
        // test checks. TMRMSG=0 is passed by every test in this file.
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            // S1003 was delivered earlier in the day: the stand-in holds its confirmation
            standIn(run, "CONFERMA", "a1b2c3d4e5f60718", "S1003", "01/01/2025", "1", "ROSSI", "08:00", "08:10", "NA", "2", "SI");
            Activity list = loginTo(run, "OP01");

            BordereauDetailActivity s1001 = openShipment(list, "S1001");
            // The tab titles are joined with commas in display order. S1001 has all four tabs, and
            // S1002 only the shipment and documents tabs.
            assertEquals("Spedizione,Note,Documenti,Contatti", tabs(s1001));
            s1001.finish();

            BordereauDetailActivity s1002 = openShipment(list, "S1002");
            assertEquals("Spedizione,Documenti", tabs(s1002));
            s1002.finish();

            BordereauDetailActivity s1003 = openShipment(list, "S1003");
            // With a confirmation recorded, a Riepilogo tab comes first and both work buttons are
            // hidden, so the shipment cannot be worked again.
            assertEquals("Riepilogo,Spedizione,Note,Documenti", tabs(s1003));
            assertEquals(View.GONE, s1003.findViewById(R.id.Btnsetwork).getVisibility());
            assertEquals(View.GONE, s1003.findViewById(R.id.sendResult).getVisibility());
        }
    }

    @Test
    public void tabsTurnedOffInTheSettingsAreLeftOut() throws Exception {
        // Turning the three GESTAB settings off leaves only the shipment tab, even for S1001,
        // which shows all four tabs with the defaults.
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0", "GESTABNOTE=false", "GESTABDOC=false", "GESTABCONT=false")) {
            BordereauDetailActivity s1001 = openShipment(loginTo(run, "OP01"), "S1001");
            assertEquals("Spedizione", tabs(s1001));
        }
    }

    @Test
    public void aShipmentGoneFromTheRefreshedListClosesItsDetail() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            Activity list = loginTo(run, "OP03");
            BordereauDetailActivity s3001 = openShipment(list, "S3001");
            BordereauDetailActivity s3003 = openShipment(list, "S3003");
            // meanwhile the office gives S3003 to the corrispondente, and the service reloads the
            // list (as a server message asks it to)
            standIn(run, "WSINSBRDCORRISPONDENTE", "ffff000011112222", "CORRISPONDENTE", "S3003", "SI");
            // Calls the service's private doSpeRequest directly on the running BordereauService
            // instance, so the reload happens now instead of at the service's next timer.
            java.lang.reflect.Method reload = it.htg.holosdrivers.service.BordereauService.class.getDeclaredMethod("doSpeRequest");
            reload.setAccessible(true);
            reload.invoke(it.htg.holosdrivers.HostServices.service(it.htg.holosdrivers.service.BordereauService.class));
            // Only S3003 was reassigned, so only its detail should close; S3001 is checked to stay
            // open.
            assertTrue("the refreshed list closes the detail", AppRun.waitFor(s3003::isFinishing, 10000));
            assertFalse("a shipment still listed stays open", s3001.isFinishing());
        }
    }

    // ---------------------------------------------------------------- 26. documents

    @Test
    public void aMandatoryDocumentMustBeReadBeforeWorkAndItsReadingIsSent() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            BordereauDetailActivity detail = openShipment(loginTo(run, "OP03"), "S3003");
            assertEquals("Spedizione,Documenti", tabs(detail));

            // start of work is refused and the documents tab comes forward
            detail.findViewById(R.id.Btnsetwork).performClick();
            // The count and titles in the message come from the shipment's unread mandatory
            // documents. With tabs Spedizione and Documenti, navigation index 1 is the documents
            // tab brought forward.
            assertEquals("Sono presenti 1 istruzioni operative da leggere: \n\n - ISTRUZIONI DI MONTAGGIO\n", message());
            assertEquals(1, detail.getActionBar().getSelectedNavigationIndex());
            press(DialogInterface.BUTTON_NEUTRAL);

            RecyclerView docs = AppRun.fragment(detail, DocDetailsFragment.class).getView().findViewById(R.id.documentsList);
            // the link of a document not downloaded opens in the browser
            row(docs, 1, R.id.documentLink).performClick();
            Intent link = startedAction(detail, Intent.ACTION_VIEW);
            assertEquals(run.standIn.baseUrl() + "/docs/DOC_S3003_2.pdf", link.getDataString());
            assertEquals(0, DocLogManager.getInstance(run.app).findDocLogReadSpe("S3003", "true"));

            // the downloaded instruction opens through the app's FileProvider
            row(docs, 0, R.id.documentImageLink).performClick();
            Intent open = startedAction(detail, Intent.ACTION_VIEW);
            assertEquals("content://it.htg.holosdrivers.provider/external/Download/HolosDrivers/S3003/DOC_S3003_1.pdf", open.getDataString());
            assertEquals("application/pdf", open.getType());
            assertEquals(1, DocLogManager.getInstance(run.app).findDocLogReadSpe("S3003", "true"));

            // the next sending (the service's timer) tells the stand-in
            NetworkManager.getInstance(run.app).sendDati();
            assertTrue(AppRun.waitFor(() -> run.standIn.state().row("docRead", "S3003|1") != null, 10000));
            assertTrue(AppRun.waitFor(() -> DocLogManager.getInstance(run.app).getRecordsCount() == 0, 5000));

            // now the start of work is asked
            detail.findViewById(R.id.Btnsetwork).performClick();
            // Once the instruction is read, the button asks the normal confirmation, which shows
            // the number without its leading "S".
            assertEquals("Vuoi iniziare il lavoro sulla spedizione 3003?", message());
        }
    }

    // ---------------------------------------------------------------- 27. calls

    @Test
    public void callsTheCustomerAndAContactOnceTheCallPermissionIsThere() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            BordereauDetailActivity detail = openShipment(loginTo(run, "OP01"), "S1001");
            assertTrue(optionsMenu(detail).findItem(R.id.settingsCall).isVisible());

            // the customer from the menu
            shadowOf(detail).clickMenuItem(R.id.settingsCall);
            Intent call = startedAction(detail, Intent.ACTION_CALL);
            // The menu call goes straight to the customer's number, with no confirmation dialog.
            assertEquals("tel:0211223344", call.getDataString());

            // the second contact of the contacts tab, after the confirmation
            View contacts = AppRun.fragment(detail, ContactDetailsFragment.class).getView();
            Button second = contacts.findViewById(R.id.btnTelPulsante2);
            second.performClick();
            // A contact button asks for confirmation first; the call intent starts only after the
            // positive button.
            press(DialogInterface.BUTTON_POSITIVE);
            call = startedAction(detail, Intent.ACTION_CALL);
            assertEquals("tel:0299001122", call.getDataString());

            // without the permission the driver is asked; a refusal shows the code's message
            shadowOf(run.app).denyPermissions(Manifest.permission.CALL_PHONE);
            shadowOf(detail).clickMenuItem(R.id.settingsCall);
            assertNull(startedAction(detail, Intent.ACTION_CALL));
            assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
            detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(detail.getString(R.string.error_call_permission), message());
            press(DialogInterface.BUTTON_NEUTRAL);
            assertFalse(detail.isFinishing());

            // granted this time: the call goes out
            shadowOf(detail).clickMenuItem(R.id.settingsCall);
            shadowOf(run.app).grantPermissions(Manifest.permission.CALL_PHONE);
            detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals("tel:0211223344", startedAction(detail, Intent.ACTION_CALL).getDataString());
        }
    }

    // ---------------------------------------------------------------- 28. navigation

    @Test
    public void navigatesToTheAddressTheShipmentTypeSelects() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            Activity list = loginTo(run, "OP03");

            // a delivery (SL) goes to the consignee
            BordereauDetailActivity delivery = openShipment(list, "S3001");
            assertTrue(optionsMenu(delivery).findItem(R.id.settingsNavigator).isVisible());
            shadowOf(delivery).clickMenuItem(R.id.settingsNavigator);
            Intent nav = startedAction(delivery, Intent.ACTION_VIEW);
            // The navigation URI carries the consignee's address for the SL shipment and the
            // pickup address for the RT one.
            assertEquals("google.navigation:q=VIA MADONNA 12 20017 RHO (MI)", nav.getDataString());
            delivery.finish();

            // a pickup (RT) goes to the pickup place
            BordereauDetailActivity pickup = openShipment(list, "S3002");
            shadowOf(pickup).clickMenuItem(R.id.settingsNavigator);
            assertEquals("google.navigation:q=VIA MECENATE 90 20138 MILANO (MI)", startedAction(pickup, Intent.ACTION_VIEW).getDataString());

            // without a navigator app the code's message shows
            shadowOf(run.app).checkActivities(true);
            shadowOf(pickup).clickMenuItem(R.id.settingsNavigator);
            assertEquals(pickup.getString(R.string.info_app_google_maps), message());
        }
    }

    // ---------------------------------------------------------------- 29. start of work

    @Test
    public void startOfWorkIsSentHoldsSendingDisablesTheAlarmsAndAsksThePhoto() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            BordereauDetailActivity detail = openShipment(loginTo(run, "OP03"), "S3001");
            Button work = detail.findViewById(R.id.Btnsetwork);
            Button result = detail.findViewById(R.id.sendResult);
            assertTrue(work.isShown() && work.isEnabled());
            assertFalse(result.isEnabled());

            work.performClick();
            assertEquals("Vuoi iniziare il lavoro sulla spedizione 3001?", message());
            press(DialogInterface.BUTTON_POSITIVE);

            // A start of work reaches run.standIn as a row in its "work" table whose key begins
            // with the shipment and INIZIO.
            assertTrue(AppRun.waitFor(() -> run.standIn.state().table("work").keySet().stream().anyMatch(k -> k.startsWith("S3001|INIZIO|")), 10000));
            assertTrue(sendingHeld());
            // Both alarms of the shipment are stored as the string "false" once work starts.
            assertEquals("false", OrarioTaxManager.getInstance(run.app).findOrarioTaxAbilitato("S3001"));
            assertEquals("false", OrarioPreCallManager.getInstance(run.app).findOrarioPreCallAbilitato("S3001"));
            // The two buttons swap: start of work is disabled and the outcome button is enabled.
            assertFalse(work.isEnabled());
            assertTrue(result.isEnabled());
            // the start-of-work photo the shipment asks for
            assertEquals("FOTOGRAFARE LA MERCE PRIMA DELLO SCARICO", message());
            press(DialogInterface.BUTTON_POSITIVE);
            // FotoActivity is started with TYPE_DOC set to FOTOINIZIOLAVORO, so the photos are
            // filed as start-of-work photos.
            Intent foto = startedIntent(detail, FotoActivity.class);
            assertEquals("FOTOINIZIOLAVORO", foto.getStringExtra(BordereauDetailActivity.TYPE_DOC));
        }
    }

    @Test
    public void refusingTheStartOfWorkPhotoLeavesOnlyTheAnomalyAsOutcome() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            BordereauDetailActivity detail = startWork(loginTo(run, "OP03"), "S3001");
            assertEquals("FOTOGRAFARE LA MERCE PRIMA DELLO SCARICO", message());
            // Refusing the photo starts no FotoActivity. The outcome list then offers exactly one
            // entry, the non-delivery anomaly.
            press(DialogInterface.BUTTON_NEGATIVE);
            assertNull(startedIntent(detail, FotoActivity.class));

            detail.findViewById(R.id.sendResult).performClick();
            android.widget.ListAdapter outcomes = dialog().getListView().getAdapter();
            assertEquals(1, outcomes.getCount());
            assertEquals("NON CONSEGNATA", outcomes.getItem(0));
        }
    }

    @Test
    public void withoutTheStartOfDayOnTheVehicleSheetWorkIsRefused() throws Exception {
        // TABBRD=true with no start of day recorded: the detail shows the error as soon as it
        // opens and hides both work buttons.
        try (AppRun run = AppRun.start("START=false", "TABBRD=true", "TMRMSG=0")) {
            BordereauDetailActivity detail = openShipment(loginTo(run, "OP03"), "S3001");
            assertEquals(detail.getString(R.string.brd_init_error_message), message());
            assertEquals(View.GONE, detail.findViewById(R.id.Btnsetwork).getVisibility());
            assertEquals(View.GONE, detail.findViewById(R.id.sendResult).getVisibility());
        }
    }

    // ---------------------------------------------------------------- 30. abandon

    @Test
    public void abandoningAStartedJobCancelsItReleasesSendingRearmsTheAlarmAndDropsThePhotos() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            Activity list = loginTo(run, "OP03");
            BordereauDetailActivity detail = startWork(list, "S3001");
            press(DialogInterface.BUTTON_POSITIVE); // take the start-of-work photos
            Intent fotoIntent = startedIntent(detail, FotoActivity.class);
            FotoActivity foto = AppRun.start(fotoIntent);
            // Two pictures are taken and accepted, so the gallery should hold exactly two files.
            for (int i = 0; i < 2; i++) {
                foto.findViewById(R.id.photoScanButton).performClick();
                takePicture(foto, true);
            }
            foto.findViewById(R.id.fototdcSend).performClick();
            // handBack returns the photo screen's result to the detail before the gallery is
            // counted.
            handBack(detail, fotoIntent, foto);
            java.io.File gallery = new java.io.File(it.htg.holosdrivers.utils.Utils.getFilesFolder(run.app, "image"), "Gallery");
            assertEquals(2, gallery.list().length);
            // Starting work has already disabled the tax alarm, which the abandon must re-enable.
            assertEquals("false", OrarioTaxManager.getInstance(run.app).findOrarioTaxAbilitato("S3001"));

            // Back during started work asks for confirmation; its positive button abandons the
            // job.
            detail.onBackPressed();
            assertEquals("Vuoi uscire senza confermare la spedizione 3001?", message());
            press(DialogInterface.BUTTON_POSITIVE);

            // The cancellation is recorded under the cancelInitWork string in place of INIZIO in
            // the work key.
            assertTrue(AppRun.waitFor(() -> run.standIn.state().table("work").keySet().stream()
                    .anyMatch(k -> k.startsWith("S3001|" + detail.getString(R.string.cancelInitWork) + "|")), 10000));
            // Abandoning undoes each effect of the start: sending is released, the tax alarm is
            // re-enabled and the start-of-work photos are deleted.
            assertFalse(sendingHeld());
            assertEquals("true", OrarioTaxManager.getInstance(run.app).findOrarioTaxAbilitato("S3001"));
            assertEquals(0, gallery.list().length);
            // back on the same list (singleTask), the detail closed
            assertSame(list, AppRun.follow(startedIntent(detail, BordereauActivity.class)));
            assertTrue(detail.isFinishing());

            // the shipment starts afresh, and so does another one
            BordereauDetailActivity again = openShipment(list, "S3001");
            // The abandoned shipment can be started again, and another shipment's start is also
            // offered, so no work lock is left behind.
            assertTrue(again.findViewById(R.id.Btnsetwork).isEnabled());
            again.findViewById(R.id.Btnsetwork).performClick();
            assertEquals("Vuoi iniziare il lavoro sulla spedizione 3001?", message());
            press(DialogInterface.BUTTON_NEGATIVE);
            openShipment(list, "S3002").findViewById(R.id.Btnsetwork).performClick();
            assertEquals("Vuoi iniziare il lavoro sulla spedizione 3002?", message());
        }
    }
}
