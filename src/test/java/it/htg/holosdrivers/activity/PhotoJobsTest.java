/*
 * Drives the shipment photo screens end to end under Robolectric: each test starts an AppRun with
 * the same three settings, logs in as OP03 through the DeliverySteps helpers, opens a shipment,
 * and walks FotoActivity or ScanDocActivity as a user would. Outcomes are checked in three places:
 * the files left under the app's image/ folder, the photos of the shipment in its Gallery
 * subfolder, and the upload table of run.standIn. Each AppRun sits in try-with-resources, so it is
 * closed even when an assertion fails.
 */
package it.htg.holosdrivers.activity;

import static it.htg.holosdrivers.activity.DeliverySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.fragment.PhotoFragment;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Job 31 of issue 6: the shipment photos (FotoActivity for each TypeDoc, ScanDocActivity). */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    /** The files of the app's image/ folder (the photos waiting to be sent). */
    private static List<String> images(AppRun run) {
        // Keeping only regular files leaves the Gallery subdirectory out, so an empty result means
        // nothing is waiting to be sent. Sorting makes the list order stable, so a whole list can
        // be compared with assertEquals, as the last test does.
        return Arrays.stream(Utils.getFilesFolder(run.app, "image").listFiles()).filter(File::isFile)
                .map(File::getName).sorted().collect(Collectors.toList());
    }

    /** The photos of the shipment in the gallery (what the detail's photo summary shows). */
    private static List<String> gallery(AppRun run, String speId) {
        // Gallery is a subfolder of image/; listFiles returns null while it doesn't exist yet.
        File[] files = new File(Utils.getFilesFolder(run.app, "image"), "Gallery").listFiles();
        // A missing folder gives an empty list rather than null, so size and equality checks still
        // work. Names are matched by substring: with "S3001", "TIL_S3001_5.jpg" is kept.
        return files == null ? Arrays.asList() : Arrays.stream(files).map(File::getName).filter(n -> n.contains(speId)).collect(Collectors.toList());
    }

    /** The photo files the stand-in received by the zip route. */
    private static List<String> received(AppRun run, String prefix) {
        // Only upload keys that start with the prefix and end in ".jpg" are counted. Prefixes such
        // as "TIL_S3001_" include the trailing underscore, so one shipment's photos are told apart
        // from another's.
        return run.standIn.state().table("upload").keySet().stream().filter(n -> n.startsWith(prefix) && n.endsWith(".jpg")).collect(Collectors.toList());
    }

    @Test
    public void startOfWorkPhotosNeedTheMinimumThenMoveToImageAndReachTheStandIn() throws Exception {
        // Every test builds its AppRun from these same three settings.
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            BordereauDetailActivity detail = startWork(loginTo(run, "OP03"), "S3001");
            assertEquals("FOTOGRAFARE LA MERCE PRIMA DELLO SCARICO", message());
            press(DialogInterface.BUTTON_POSITIVE);
            Intent fotoIntent = startedIntent(detail, FotoActivity.class);
            // The intent is recorded rather than only the activity, so handBack can later return
            // the result to the detail screen.
            FotoActivity foto = AppRun.start(fotoIntent);
            assertEquals("FOTO INIZIO LAVORO", foto.getTitle().toString());
            assertEquals("MI 3001 CRISTALLERIA RHO\n\nMERCE PRIMA DELLO SCARICO" + foto.getString(R.string.info_foto),
                    ((android.widget.TextView) foto.findViewById(R.id.photoEsito)).getText().toString());
            Button shoot = foto.findViewById(R.id.photoScanButton);
            Button send = foto.findViewById(R.id.fototdcSend);
            assertFalse(send.isEnabled());

            // one photo is not enough
            shoot.performClick();
            takePicture(foto, true);
            assertEquals(1, FotoActivity.getPhotoUriList().size());
            // a tap on the photo shows it
            android.widget.ListView taken = foto.findViewById(R.id.photoList);
            // A null view and id 0 are enough here; position 0 selects the first photo taken.
            taken.performItemClick(null, 0, 0);
            Intent view = startedIntent(foto, ViewFotoActivity.class);
            // The viewer receives the same URI string that sits first in FotoActivity's list.
            assertEquals(FotoActivity.getPhotoUriList().get(0), view.getStringExtra(ViewFotoActivity.URI));
            ViewFotoActivity shown = AppRun.start(view);
            assertFalse(shown.isFinishing());
            android.widget.ImageView picture = (android.widget.ImageView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(picture.getDrawable() != null);
            send.performClick();
            // One photo is below the minimum of two, so sending is refused and the activity stays
            // open.
            assertEquals("Scattare almeno 2 foto.", message());
            assertFalse(foto.isFinishing());
            press(DialogInterface.BUTTON_NEUTRAL);

            // a cancelled capture adds nothing
            shoot.performClick();
            takePicture(foto, false);
            assertEquals(1, FotoActivity.getPhotoUriList().size());

            shoot.performClick();
            takePicture(foto, true);
            send.performClick();
            assertTrue(foto.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(foto).getResultCode());
            // After a valid send the cache directory holds no photo files, while the gallery holds
            // a copy of each of the two photos.
            assertEquals(0, run.app.getCacheDir().listFiles(File::isFile).length);
            assertEquals(2, gallery(run, "S3001").size());

            // moved to image/, zipped and sent: the stand-in holds both photos and image/ is empty
            assertTrue(AppRun.waitFor(() -> received(run, "TIL_S3001_").size() == 2, 15000));
            // image/ is expected to empty only after the upload, hence the second wait.
            assertTrue(AppRun.waitFor(() -> images(run).isEmpty(), 5000));
            handBack(detail, fotoIntent, foto);
            assertFalse(detail.isFinishing());
        }
    }

    @Test
    public void startOfWorkPhotosOfAMultibollaStayOnTheDeviceForTheEndOfWork() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            BordereauDetailActivity detail = startWork(loginTo(run, "OP03"), "S3004");
            // the start goes out for the whole multibolla
            assertTrue(AppRun.waitFor(() -> run.standIn.state().table("work").keySet().stream()
                    .filter(k -> k.matches("S300[45]\\|INIZIO\\|.*")).count() == 2, 10000));
            assertEquals("FOTOGRAFARE LE PIASTRELLE PRIMA DELLO SCARICO", message());
            press(DialogInterface.BUTTON_POSITIVE);
            Intent fotoIntent = startedIntent(detail, FotoActivity.class);
            // The multibolla start photo uses its own TYPE_DOC value, and the activity title
            // follows from it.
            assertEquals("FOTOINIZIOLAVOROMULTIBOLLA", fotoIntent.getStringExtra(BordereauDetailActivity.TYPE_DOC));
            FotoActivity foto = AppRun.start(fotoIntent);
            assertEquals("FOTO INIZIO LAVORO MULTIBOLLA", foto.getTitle().toString());

            foto.findViewById(R.id.photoScanButton).performClick();
            takePicture(foto, true);
            foto.findViewById(R.id.fototdcSend).performClick();
            assertTrue(foto.isFinishing());
            // kept in the cache (and the gallery) until the end of work, not sent now
            assertEquals(1, run.app.getCacheDir().listFiles((d, n) -> n.startsWith("TIL_S3004_")).length);
            assertEquals(1, gallery(run, "S3004").size());
            assertTrue(images(run).isEmpty());
            // The "TIL_" prefix covers every shipment, so nothing of this kind was uploaded at
            // all.
            assertTrue(received(run, "TIL_").isEmpty());
        }
    }

    @Test
    public void photosRefusedByTheCustomerNeedTheNameAndNoMinimum() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            BordereauDetailActivity detail = startWork(loginTo(run, "OP03"), "S3001");
            press(DialogInterface.BUTTON_POSITIVE);
            FotoActivity foto = started(detail, FotoActivity.class);
            Button refused = foto.findViewById(R.id.photoNonObbligatorieButton);
            assertEquals("IL CLIENTE NON AUTORIZZA LE FOTO", refused.getText().toString());

            refused.performClick();
            // The name field is looked up in the latest dialog, and getRootView climbs to the
            // popup's root so its confirm button can be reached.
            View popup = ShadowDialog.getLatestDialog().findViewById(R.id.itemPhotoUnauthorized).getRootView();
            // Confirming with the field still empty shows the confirm_photo_unauthorized message
            // and stores no name.
            popup.findViewById(R.id.confirmButtonNameUnauthorized).performClick();
            assertEquals(foto.getString(R.string.confirm_photo_unauthorized), message());
            press(DialogInterface.BUTTON_NEUTRAL);
            ((EditText) popup.findViewById(R.id.itemPhotoUnauthorized)).setText("SIG. BIANCHI ");
            popup.findViewById(R.id.confirmButtonNameUnauthorized).performClick();
            assertEquals("SIG. BIANCHI", BordereauManager.getInstance(run.app).getNamePhotoUnauthorized());
            // Once the customer refuses, shooting is disabled, and sending succeeds with no photo
            // and no minimum.
            assertFalse(foto.findViewById(R.id.photoScanButton).isEnabled());

            foto.findViewById(R.id.fototdcSend).performClick();
            assertTrue(foto.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(foto).getResultCode());
            // No photo was taken, so nothing reaches image/.
            assertTrue(images(run).isEmpty());
        }
    }

    @Test
    public void damagePhotosOfAPickupAreAskedAtTheStartAndSent() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            BordereauDetailActivity detail = startWork(loginTo(run, "OP03"), "S3002");
            // A pickup asks about damage first; answering yes leads to the damage instruction and
            // then to FotoActivity with TYPE_DOC "FOTODNM".
            assertEquals("LA MERCE DA RITIRARE E' DANNEGGIATA?", message());
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("FOTOGRAFARE I DANNI", message());
            press(DialogInterface.BUTTON_POSITIVE);
            Intent fotoIntent = startedIntent(detail, FotoActivity.class);
            assertEquals("FOTODNM", fotoIntent.getStringExtra(BordereauDetailActivity.TYPE_DOC));
            FotoActivity foto = AppRun.start(fotoIntent);
            assertEquals("FOTO DANNI", foto.getTitle().toString());

            foto.findViewById(R.id.photoScanButton).performClick();
            takePicture(foto, true);
            foto.findViewById(R.id.fototdcSend).performClick();
            assertTrue(foto.isFinishing());
            // Damage photos are uploaded under the "DNM_" prefix, and one photo is enough.
            assertTrue(AppRun.waitFor(() -> received(run, "DNM_S3002_").size() == 1, 15000));
        }
    }

    @Test
    public void documentPhotosTakeTheChosenTypeOrAreMarkedNotRequired() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            Activity list = loginTo(run, "OP03");
            BordereauDetailActivity detail = openShipment(list, "S3003");
            assertEquals("Spedizione,Documenti", tabs(detail));

            // The menu entry must be visible before clickMenuItem is used, so the photo is reached
            // from the menu rather than from a start of work.
            assertTrue(optionsMenu(detail).findItem(R.id.settingsFotestadesi).isVisible());
            shadowOf(detail).clickMenuItem(R.id.settingsFotestadesi);
            Intent fotoIntent = startedIntent(detail, FotoActivity.class);
            assertEquals("TDC", fotoIntent.getStringExtra(BordereauDetailActivity.TYPE_DOC));
            FotoActivity foto = AppRun.start(fotoIntent);
            Spinner types = foto.findViewById(R.id.photoChooser);
            Button notRequired = foto.findViewById(R.id.photoDocNonRichiestoButton);
            Button send = foto.findViewById(R.id.fototdcSend);

            // the first type offers "not required"
            assertEquals("BOLLA", ((it.htg.holosdrivers.model.Tdc) types.getSelectedItem()).getCode());
            assertEquals(View.VISIBLE, notRequired.getVisibility());
            assertEquals("BOLLA NON RICHIESTA", notRequired.getText().toString());
            // Marking the first type "not required" shows its message and enables send even
            // without a photo.
            notRequired.performClick();
            assertEquals("Documento BOLLA FIRMATA non obbligatorio.", message());
            assertTrue(send.isEnabled());
            press(DialogInterface.BUTTON_NEUTRAL);

            // a photo of the transport document
            types.setSelection(1);
            // With a condition that is already true and a zero timeout this waits for nothing of
            // its own; it only sits between setSelection and the checks that depend on the new
            // selection.
            AppRun.waitFor(() -> true, 0);
            // The "not required" button belongs to the first type only, so it is gone for the
            // second.
            assertEquals(View.GONE, notRequired.getVisibility());
            foto.findViewById(R.id.photoScanButton).performClick();
            takePicture(foto, true);
            send.performClick();
            assertTrue(foto.isFinishing());
            // The upload name combines TDC with the chosen type's code, DDT.
            assertTrue(AppRun.waitFor(() -> received(run, "TDCDDT_S3003_").size() == 1, 15000));
            handBack(detail, fotoIntent, foto);

            // back on the list and again on the shipment: the photo summary tab shows it
            detail.onBackPressed();
            // finish() is called after onBackPressed so the old detail activity is closed before
            // the shipment is reopened.
            detail.finish();
            BordereauDetailActivity again = openShipment(list, "S3003");
            // A shipment with photos gains a Foto tab, placed before the other two.
            assertEquals("Foto,Spedizione,Documenti", tabs(again));
            // the unread instruction still holds the start back and brings its tab forward
            again.findViewById(R.id.Btnsetwork).performClick();
            assertTrue(message().contains("ISTRUZIONI DI MONTAGGIO"));
            // The tab is read through the action bar's selected tab after the start is refused.
            assertEquals("Documenti", again.getActionBar().getSelectedTab().getText());
        }
    }

    @Test
    public void scannedDocumentsOfTheConfirmationNeedTheMandatoryTypesAndStopAtTheScannerLicence() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TABBRD=false", "TMRMSG=0")) {
            BordereauDetailActivity detail = startWork(loginTo(run, "OP03"), "S3002");
            // S3002 is the pickup whose damage question comes first, so answering no skips the
            // damage photos.
            press(DialogInterface.BUTTON_NEGATIVE); // no damage
            detail.findViewById(R.id.sendResult).performClick();
            // Item 0 of the result dialog is the "picked up" outcome.
            shadowOf(dialog()).clickOnItem(0); // picked up
            ConfirmBordereauActivity confirm = started(detail, ConfirmBordereauActivity.class);
            // The photo section is found among the confirmation's fragments; the loop keeps the
            // last PhotoFragment it meets.
            PhotoFragment photos = null;
            for (Fragment f : confirm.getSupportFragmentManager().getFragments()) {
                if (f instanceof PhotoFragment) {
                    photos = (PhotoFragment) f;
                }
            }
            photos.getView().findViewById(R.id.photoDocScanButton).performClick();
            Intent scanIntent = startedIntent(confirm, ScanDocActivity.class);
            ScanDocActivity scan = AppRun.start(scanIntent);
            Spinner types = scan.findViewById(R.id.photoChooserScan);
            Button send = scan.findViewById(R.id.fotoScanSend);

            // a DDT photo alone: the signed note (BOLLA) is still missing
            types.setSelection(1);
            AppRun.waitFor(() -> true, 0);
            scan.findViewById(R.id.photoScanButton).performClick();
            takePicture(scan, true);
            send.performClick();
            // The mandatory-type check runs on send, and the scan screen stays open.
            assertEquals("Scattare almeno una foto per i documenti: BOLLA,DDT", message());
            assertFalse(scan.isFinishing());
            press(DialogInterface.BUTTON_NEUTRAL);

            // the signed note was not required this time
            types.setSelection(0);
            AppRun.waitFor(() -> true, 0);
            // Marking BOLLA as not required satisfies its mandatory check without a photo, so the
            // earlier DDT photo alone is now enough.
            scan.findViewById(R.id.photoScanDocNonRichiestoButton).performClick();
            assertEquals("Documento BOLLA FIRMATA non obbligatorio.", message());
            press(DialogInterface.BUTTON_NEUTRAL);
            send.performClick();
            assertTrue(scan.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
            List<String> moved = images(run);
            assertEquals(1, moved.size());
            // The saved name is the type code, the shipment id and a number, for example
            // "DDT_S3002_17.jpg"; the name itself is the failure message.
            assertTrue(moved.get(0), moved.get(0).matches("DDT_S3002_\\d+\\.jpg"));
            // The gallery holds exactly the same single file as image/.
            assertEquals(Arrays.asList(moved.get(0)), gallery(run, "S3002"));
            handBack(confirm, scanIntent, scan);

            // a type read with the scanner: the scanner SDK refuses its licence and stops there
            photos.getView().findViewById(R.id.photoDocScanButton).performClick();
            scan = started(confirm, ScanDocActivity.class);
            ((Spinner) scan.findViewById(R.id.photoChooserScan)).setSelection(2);
            AppRun.waitFor(() -> true, 0);
            scan.findViewById(R.id.photoScanButton).performClick();
            assertEquals("This version is not valid anymore. Please update to the latest version.", message());
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(scan.isFinishing());
            // The licence refusal closes the screen without adding any file, so image/ still holds
            // only the DDT photo.
            assertEquals(moved, images(run));
        }
    }
}
