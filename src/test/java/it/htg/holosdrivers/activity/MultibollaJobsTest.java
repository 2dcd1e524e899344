package it.htg.holosdrivers.activity;

import static it.htg.holosdrivers.activity.DeliverySteps.message;
import static it.htg.holosdrivers.activity.DeliverySteps.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.model.Spe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 37 of the shipments (with 29 and 32 as the way in): closing the stand-in's commitment KAPPA
 * (S1006, S1007 with two packages, S1008: same sender reference and consignee) in one go.
 */
@RunWith(RobolectricTestRunner.class)
public class MultibollaJobsTest {

    /** The shipments of the commitment KAPPA in the stand-in's data. */
    static final String[] KAPPA = {"S1006", "S1007", "S1008"};

    /** The day already started on the vehicle sheet; no tassativa or pre-call alerts popping up. */
    static final String[] CFG = {"dayStarted=SI", "ABILITAPRECALL=false", "ABILALLTASS=false"};
    /** Accessories required in the confirm. */
    static final String[] CFG3 = {"dayStarted=SI", "ABILITAPRECALL=false", "ABILALLTASS=false", "ACCOBB=true"};
    /** Shipments whose signature, end-of-work photos and delivery photos are taken after the confirm. */
    static final String[] CFG2 = {"dayStarted=SI", "ABILITAPRECALL=false", "ABILALLTASS=false", "firma_tab=NO",
            "spe_check_foto_fine_lavoro=true", "spe_tipo_doc_foto_fine_lavoro=BOLLA", "spe_num_min_foto_fine_lavoro=1", "chk_foto_avv_consegna=SI"};

    /** Lays a scrolling view out on a tall page so its rows exist, as on a device screen. */
    static <T extends View> T laidOut(T v) {
        // Exact specs of 480×2400 and a matching layout make the view create its child rows, as a
        // ListView or RecyclerView that has not been laid out has none.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 2400);
        return v;
    }

    static View listRow(Activity list, String speUnique) throws Exception {
        final ListView[] lv = new ListView[1];
        final int[] pos = {-1};
        // The search polls for up to 10 s through every shown ListView with an adapter, casting
        // each item to Spe, until one has the wanted spe_unique; the array cells carry the list
        // and position out of the lambda.
        AppRun.waitFor(() -> {
            for (ListView l : views(list.getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
                if (l.getAdapter() == null || !l.isShown()) continue;
                for (int i = 0; i < l.getAdapter().getCount(); i++) {
                    if (speUnique.equals(((Spe) l.getAdapter().getItem(i)).getSpe_unique())) {
                        lv[0] = l;
                        pos[0] = i;
                        return true;
                    }
                }
            }
            return false;
        }, 10000);
        // The assertion fails when no shown list held the shipment within the wait.
        assertNotNull("no row for " + speUnique, lv[0]);
        laidOut(lv[0]);
        // A ListView's children are only its visible rows, so the adapter position is shifted by
        // the first visible one; a row beyond the 2400-pixel page gives null.
        return lv[0].getChildAt(pos[0] - lv[0].getFirstVisiblePosition());
    }

    static void tapRow(Activity list, String speUnique) throws Exception {
        View row = listRow(list, speUnique);
        ListView lv = (ListView) row.getParent();
        // The position is read back from the row so the click reports the same position and id the
        // list would.
        int pos = lv.getPositionForView(row);
        lv.performItemClick(row, pos, pos);
    }

    /** The shipment list reached by the last login. */
    static Activity list;

    /** From the start: login as OP01, the load of S1002 declared, then the shipment's detail. */
    static BordereauDetailActivity openDetail(AppRun run, String speUnique) throws Exception {
        // The shipment list is kept in the static field, since later steps return to it after the
        // detail screens finish.
        list = run.login(run.toLogin(), "OP01");
        // The load declaration of S1002 comes before the row tap.
        listRow(list, "S1002").findViewById(R.id.flagCaricoSi).performClick();
        tapRow(list, speUnique);
        return AppRun.next(list, 5000);
    }

    /** Start of work on S1006, delivered, yes to the commitment question: the multibolla screen. */
    static BordereauMultibollaActivity startCommitment(AppRun run) throws Exception {
        // The passive location fix and the mounted external storage are set before the start of
        // work, which runs with both in place.
        run.passiveFix(45.4960, 9.1780);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return startCommitment(openDetail(run, "S1006"));
    }

    static BordereauMultibollaActivity startCommitment(BordereauDetailActivity detail) throws Exception {
        // The latest dialog is noted first, so waitForDialog waits for a newer one rather than
        // taking a dialog left from earlier.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("no start-work button", detail.findViewById(R.id.Btnsetwork).isShown());
        detail.findViewById(R.id.Btnsetwork).performClick();
        AlertDialog start = AppRun.waitForDialog(before, 3000);
        // Accepting the start sends WSINIFINECONS INIZIO for each shipment of the commitment, not
        // only S1006.
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        detail.findViewById(R.id.sendResult).performClick();
        AlertDialog outcome = AppRun.waitForDialog(start, 3000);
        // The first item of the outcome list is taken; the tests that follow treat it as
        // delivered.
        shadowOf(outcome).clickOnItem(0);
        AlertDialog together = AppRun.waitForDialog(outcome, 3000);
        // The question names the commitment; the dialog text is also the failure message.
        assertTrue(AppRun.dialogText(), AppRun.dialogText().contains("KAPPA"));
        together.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BordereauMultibollaActivity multi = AppRun.next(detail, 3000);
        // The recycler is laid out at once so its row check boxes can be clicked.
        laidOut((RecyclerView) multi.findViewById(R.id.recycler_view_multibolla));
        return multi;
    }

    static Button button(Activity multi) {
        return multi.findViewById(R.id.BtnConfirmMultibolla);
    }

    /** The outcome chosen, an accessory ticked and the receiver's name typed, then confirm. */
    static void confirm(ConfirmMultibollaBordereauActivity conf, String receiver) throws Exception {
        // The result list is waited for but not asserted; if it never appears, the following
        // findViewById returns null and the click throws.
        AppRun.waitFor(() -> conf.findViewById(R.id.resultList) != null, 2000);
        ListView results = conf.findViewById(R.id.resultList);
        results.performItemClick(null, 0, 0);
        RecyclerView accs = conf.findViewById(R.id.recycler_view);
        // Accessories and the receiver's name are filled only when their views exist, e.g. with
        // CFG2 the signature tab is missing and the caller passes no name.
        if (accs != null) {
            // The third accessory row is ticked; the tests then expect the accessory code "3" in
            // the confirm rows.
            laidOut(accs).getChildAt(2).findViewById(R.id.acc_checked).performClick();
        }
        EditText name = conf.findViewById(R.id.signatureReceiver);
        if (name != null) name.setText(receiver);
        conf.findViewById(R.id.bordereauSend).performClick();
    }

    static long sent(AppRun run, String command, String speId, String what) {
        // Counts the requests of the command whose fields hold §speId§ followed by what, e.g. a
        // line containing "§S1006§INIZIO" counts once for S1006 and INIZIO.
        return run.standIn.state().requests().stream()
                .filter(r -> r.startsWith(command + " ") && r.contains("\u00a7" + speId + "\u00a7" + what)).count();
    }

    @Test
    public void closingTheCommitmentFromTheStartDeliversEachShipmentAtTheStandIn() throws Exception {
        try (AppRun run = AppRun.start(CFG)) {
            BordereauMultibollaActivity multi = startCommitment(run);
            // All three shipments got INIZIO, though only S1006's detail was opened.
            for (String id : KAPPA) assertTrue(id + " not started", sent(run, "WSINIFINECONS", id, "INIZIO") > 0);
            assertEquals("CONFERMA", button(multi).getText().toString().toUpperCase());

            button(multi).performClick();
            ConfirmMultibollaBordereauActivity conf = AppRun.next(multi, 3000);
            confirm(conf, "ANNA VERDI");
            BordereauMultibollaActivity back = AppRun.next(conf, 3000);
            // Any dialog text is printed if the label did not turn to FINE LAVORO.
            assertEquals(AppRun.dialogText(), "FINE LAVORO", button(back).getText().toString().toUpperCase());

            button(back).performClick();
            // The dialog shown after FINE LAVORO is closed with its neutral button.
            AppRun.waitForDialog(null, 3000).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertTrue(AppRun.waitFor(() -> run.standIn.state().table("confirm").keySet().containsAll(java.util.Arrays.asList(KAPPA)), 15000));
            for (String id : KAPPA) {
                java.util.Map<String, String> c = run.standIn.state().row("confirm", id);
                assertEquals(id, "CON", c.get("resultCode"));
                assertEquals(id, "ANNA VERDI", c.get("signer"));
                assertEquals(id, "3", c.get("accessories"));
                assertNotNull(id, run.standIn.state().row("accessory", id + "|3"));
                assertTrue(id + " not ended", sent(run, "WSINIFINECONS", id, "FINE") > 0);
            }
            assertTrue(back.isFinishing());
            for (Spe spe : it.htg.holosdrivers.manager.BordereauManager.getInstance(run.app).getShipmentsList()) {
                // Locally, every KAPPA shipment in the list is now marked delivered with "SI".
                if (java.util.Arrays.asList(KAPPA).contains(spe.getSpeditionId())) assertEquals(spe.getSpeditionId(), "SI", spe.getConsegnata());
            }
        }
    }

    /** A camera app the device offers for ACTION_IMAGE_CAPTURE. */
    static void cameraInstalled(AppRun run) {
        // A resolve info for ACTION_IMAGE_CAPTURE makes the package manager report a camera app,
        // so the activity can resolve the capture intent.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /** The camera the activity opened writes a picture into the file it was given and returns OK. */
    static void takePicture(Activity activity, String prefix) throws Exception {
        // The capture intent must be the next activity started by the screen.
        android.content.Intent camera = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no camera opened", camera);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        java.io.File shot = null;
        // The empty file whose name starts with the prefix is the one the activity made for the
        // camera to fill; with several matches the last one listed wins, and listFiles returning
        // null would throw here.
        for (java.io.File f : activity.getCacheDir().listFiles()) {
            if (f.getName().startsWith(prefix) && f.length() == 0) shot = f;
        }
        assertNotNull("no picture file " + prefix, shot);
        // A 64×48 black JPEG is written into that file, then RESULT_OK comes back with no data, as
        // a camera that wrote into the given file would return.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", shot);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The signature pad hands back the drawn signature as a Base64 PNG. */
    static void signOnThePad(Activity activity) throws Exception {
        android.content.Intent pad = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureSignatureActivity.class.getName(), pad.getComponent().getClassName());
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A blank 120×60 ARGB image is encoded as PNG, then as Base64 with the DEFAULT flags,
        // under the extra name the signature result is read from.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 60, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        android.content.Intent data = new android.content.Intent();
        data.putExtra("it.htg.holosdrivers.activity.Base64Signature", android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.DEFAULT));
        shadowOf(activity).receiveResult(pad, Activity.RESULT_OK, data);
    }

    static boolean photoDue(AppRun run, String speUnique) {
        // More than zero rows found for the shipment with both flags "true" means its delivery
        // photos are still due.
        return it.htg.holosdrivers.manager.MultibollaManager.getInstance(run.app).findSpeMultibollaFoto(speUnique, "true", "true") > 0;
    }

    static List<String> uploads(AppRun run, String prefix) {
        List<String> found = new ArrayList<>();
        for (String name : run.standIn.uploadDir().list()) if (name.startsWith(prefix)) found.add(name);
        return found;
    }

    @Test
    public void closingWithSignatureAndPhotosTakenAfterTheConfirm() throws Exception {
        try (AppRun run = AppRun.start(CFG2)) {
            cameraInstalled(run);
            BordereauMultibollaActivity multi = startCommitment(run);
            button(multi).performClick();
            ConfirmMultibollaBordereauActivity conf = AppRun.next(multi, 3000);
            // With firma_tab=NO the confirm has only two tabs, so confirm is called with no
            // receiver's name.
            assertEquals("no signature tab when no shipment has one", 2, conf.getActionBar().getNavigationItemCount());
            confirm(conf, null);

            // end-of-work photos: one taken, copied to every chosen shipment at the end of work
            FotoFineLavoroActivity fine = AppRun.next(conf, 3000);
            fine.findViewById(R.id.photoScanButton).performClick();
            // The BOLLA prefix follows spe_tipo_doc_foto_fine_lavoro, and the photo is named after
            // S1006, the shipment the work started on.
            takePicture(fine, "BOLLA_S1006_");
            fine.findViewById(R.id.fototdcSend).performClick();
            BordereauMultibollaActivity afterPhotos = AppRun.next(fine, 3000);
            assertEquals(afterPhotos.getString(R.string.btn_confirm_signature), button(afterPhotos).getText().toString());

            // the signature after the confirm, for every chosen shipment
            button(afterPhotos).performClick();
            SignatureNoActivity sign = AppRun.next(afterPhotos, 3000);
            sign.findViewById(R.id.buttonSign).performClick();
            signOnThePad(sign);
            ((EditText) sign.findViewById(R.id.signatureReceiver)).setText("LUCA NERI");
            sign.findViewById(R.id.buttonConfirmSignMutibolla).performClick();
            BordereauMultibollaActivity signed = AppRun.next(sign, 3000);
            // The receiver's name typed on the signature screen is stored as the confirm notes of
            // each shipment.
            for (String id : KAPPA) assertEquals(id, "LUCA NERI", it.htg.holosdrivers.manager.ConfirmManager.getInstance(run.app).findConfirmNotes(id));
            assertEquals("FINE LAVORO", button(signed).getText().toString().toUpperCase());

            // end of work: FINE sent, but the confirmations wait for the delivery photos
            button(signed).performClick();
            AppRun.waitForDialog(null, 3000).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // FINE for S1008 is waited for first; the loop then checks all three and that each
            // still has photos due.
            assertTrue(AppRun.waitFor(() -> sent(run, "WSINIFINECONS", "S1008", "FINE") > 0, 10000));
            for (String id : KAPPA) {
                assertTrue(id + " not ended", sent(run, "WSINIFINECONS", id, "FINE") > 0);
                assertTrue(id + " waits for no photo", photoDue(run, id));
            }

            // photo names carry the second they are named in: the driver takes the delivery photos
            // a second or more after the end-of-work ones, whose names they would otherwise take
            String ended = it.htg.holosdrivers.utils.Utils.getCurrentTimestampF();
            AppRun.waitFor(() -> !ended.equals(it.htg.holosdrivers.utils.Utils.getCurrentTimestampF()), 2000);

            // each list row of the commitment opens the delivery photos; confirming them removes it
            for (String id : KAPPA) {
                assertTrue("confirmations sent before the last photo", run.standIn.state().table("confirm").isEmpty());
                tapRow(list, id);
                FotoActivity foto = AppRun.next(list, 3000);
                // The photo screen is opened with the document type MULTIBOLLA.
                assertEquals("MULTIBOLLA", foto.getIntent().getStringExtra(BordereauDetailActivity.TYPE_DOC));
                foto.findViewById(R.id.photoScanButton).performClick();
                takePicture(foto, "BOLLA_" + id + "_");
                foto.findViewById(R.id.fototdcSend).performClick();
                assertTrue(foto.isFinishing());
                assertFalse(id + " still waits for photos", photoDue(run, id));
                // its end-of-work photo, signature and delivery photo reach the stand-in
                // an upload already under way holds a new one: ask again, as the app's timers do
                assertTrue(id + " photos", AppRun.waitFor(() -> {
                    // Each shipment expects two BOLLA uploads (the end-of-work photo copied to it
                    // and its delivery photo) and one signature; until then each poll calls
                    // inviaFotoChiamataPhp again.
                    if (uploads(run, "BOLLA_" + id + "_").size() == 2 && uploads(run, "Firma_" + id + "_").size() == 1) return true;
                    it.htg.holosdrivers.manager.NetworkManager.getInstance(run.app).inviaFotoChiamataPhp();
                    return false;
                }, 30000));
            }
            // sending is free again: the next round of the sending timer brings the confirmations
            assertTrue(AppRun.waitFor(() -> {
                it.htg.holosdrivers.manager.NetworkManager.getInstance(run.app).sendDati();
                return run.standIn.state().table("confirm").size() == 3;
            }, 30000));
            for (String id : KAPPA) assertEquals(id, "LUCA NERI", run.standIn.state().row("confirm", id).get("signer"));
        }
    }

    static void dismiss() {
        // Closes the last dialog Robolectric recorded; it does nothing when no dialog has been
        // shown.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null) d.dismiss();
    }

    /**
     * Lays the recycler out first so that the row at the given position exists.
     */
    static android.widget.CheckBox esito(Activity multi, int position) {
        RecyclerView rv = laidOut((RecyclerView) multi.findViewById(R.id.recycler_view_multibolla));
        return rv.getChildAt(position).findViewById(R.id.multibolla_esito_checked);
    }

    static List<String> uniques(List<Spe> spes) {
        List<String> out = new ArrayList<>();
        for (Spe spe : spes) out.add(spe.getSpe_unique());
        return out;
    }

    @Test
    public void confirmWritesOneRowPerChosenShipmentAndReturnsTheExtrasTheMultibollaScreenReads() throws Exception {
        try (AppRun run = AppRun.start(CFG3)) {
            BordereauMultibollaActivity multi = startCommitment(run);
            // The full commitment comes in the intent in the order S1006, S1007, S1008.
            ArrayList<Spe> tot = multi.getIntent().getParcelableArrayListExtra(BordereauMultibollaActivity.LIST_SPE_COMMITMENT_TOT);
            assertEquals(java.util.Arrays.asList("S1006", "S1007", "S1008"), uniques(tot));

            // no shipment chosen
            for (int i = 0; i < tot.size(); i++) esito(multi, i).performClick();
            button(multi).performClick();
            assertEquals(multi.getString(R.string.error_message_multibolla), message());
            dismiss();
            // a single shipment is not a commitment
            esito(multi, 0).performClick();
            button(multi).performClick();
            assertEquals(multi.getString(R.string.message_multibolla_n_spe_selected), message());
            dismiss();
            // S1006 and S1007 chosen, S1008 left out, also once the rows are bound again
            esito(multi, 1).performClick();
            ((RecyclerView) multi.findViewById(R.id.recycler_view_multibolla)).getAdapter().notifyDataSetChanged();
            assertFalse("the shipment left out shows chosen", esito(multi, 2).isChecked());
            button(multi).performClick();
            ConfirmMultibollaBordereauActivity conf = AppRun.next(multi, 3000);

            // accessories required: the accessories tab asks for them
            AppRun.waitFor(() -> conf.findViewById(R.id.resultList) != null, 2000);
            ((ListView) conf.findViewById(R.id.resultList)).performItemClick(null, 0, 0);
            // Sending with the outcome picked but no accessory ticked gives request_atleast_note.
            conf.findViewById(R.id.bordereauSend).performClick();
            assertEquals(conf.getString(R.string.request_atleast_note), message());
            dismiss();
            laidOut((RecyclerView) conf.findViewById(R.id.recycler_view)).getChildAt(2).findViewById(R.id.acc_checked).performClick();
            // the receiver's name is required: the signature tab asks for it
            conf.findViewById(R.id.bordereauSend).performClick();
            // The missing name is reported only on the second send, and no confirm row is written
            // while it is missing.
            conf.findViewById(R.id.bordereauSend).performClick();
            assertEquals(conf.getString(R.string.request_nome_cliente), message());
            dismiss();
            assertEquals(0, it.htg.holosdrivers.manager.ConfirmManager.getInstance(run.app).getRecordsCount());
            ((EditText) conf.findViewById(R.id.signatureReceiver)).setText("ANNA VERDI");
            conf.findViewById(R.id.bordereauSend).performClick();

            // one confirm row per chosen shipment, none for the one left out
            assertEquals(2, it.htg.holosdrivers.manager.ConfirmManager.getInstance(run.app).getRecordsCount());
            for (String id : new String[] {"S1006", "S1007"}) {
                assertEquals(id, 1, it.htg.holosdrivers.manager.ConfirmManager.getInstance(run.app).findSpeCons(id));
                assertEquals(id, "3", it.htg.holosdrivers.manager.ConfirmManager.getInstance(run.app).findConfirmAccessories(id));
            }
            assertEquals(0, it.htg.holosdrivers.manager.ConfirmManager.getInstance(run.app).findSpeCons("S1008"));

            // back to the multibolla screen with what it reads
            BordereauMultibollaActivity back = AppRun.next(conf, 3000);
            android.content.Intent extras = back.getIntent();
            assertEquals(java.util.Arrays.asList("S1006", "S1007"),
                    uniques(extras.getParcelableArrayListExtra(BordereauMultibollaActivity.LIST_SPE_COMMITMENT_UPDATE)));
            assertEquals(uniques(tot), uniques(extras.getParcelableArrayListExtra(BordereauMultibollaActivity.LIST_SPE_COMMITMENT_TOT)));
            // The extras hold the first shipment, the delivered flag, the CON result, the
            // CONSEGNATO type, the operator, NA and a start time, and mark the multibolla type.
            assertEquals("S1006", ((Spe) extras.getParcelableExtra(BordereauMultibollaActivity.SPE)).getSpe_unique());
            assertTrue(extras.getBooleanExtra(BordereauMultibollaActivity.RESULT_DELIVER, false));
            assertEquals("CON", extras.getStringExtra(BordereauMultibollaActivity.RESULT_SIGN));
            assertEquals("CONSEGNATO", extras.getStringExtra(BordereauMultibollaActivity.DELIVER_TYPE));
            assertEquals("OP01", extras.getStringExtra(BordereauMultibollaActivity.OPERATOR_CODE));
            assertEquals("NA", extras.getStringExtra(BordereauMultibollaActivity.WITHDRAWAL_TYPE));
            assertNotNull(extras.getStringExtra(BordereauMultibollaActivity.START_TIME));
            assertTrue(extras.getBooleanExtra(BordereauMultibollaActivity.MULTI_BOLLA_TYPE, false));
            assertEquals("FINE LAVORO", button(back).getText().toString().toUpperCase());
            assertTrue(esito(back, 0).isChecked());
            assertFalse("the shipment left out shows chosen", esito(back, 2).isChecked());
            // After the confirm, neither the chosen nor the left-out row can be changed.
            assertFalse(esito(back, 0).isEnabled() || esito(back, 2).isEnabled());
        }
    }

    static Spe shipment(AppRun run, String speUnique) {
        // Searches every shipment the manager holds and throws AssertionError when the unique id
        // is missing.
        for (Spe spe : it.htg.holosdrivers.manager.BordereauManager.getInstance(run.app).getAllSpeList()) {
            if (spe.getSpe_unique().equals(speUnique)) return spe;
        }
        throw new AssertionError("no shipment " + speUnique);
    }

    static android.widget.CheckBox accessories(Activity multi, int position) {
        RecyclerView rv = laidOut((RecyclerView) multi.findViewById(R.id.recycler_view_multibolla));
        return rv.getChildAt(position).findViewById(R.id.multibolla_acc_checked);
    }

    @Test
    public void shipmentsOfDifferentTypesAreRefusedOrTheirAccessoriesAskedOneKindAtATime() throws Exception {
        try (AppRun run = AppRun.start(CFG)) {
            list = run.login(run.toLogin(), "OP01");
            // S1006 and S1009 are shipments of different types.
            ArrayList<Spe> mixed = new ArrayList<>(java.util.Arrays.asList(shipment(run, "S1006"), shipment(run, "S1009")));

            // not delivered: shipments of different types cannot be closed together
            it.htg.holosdrivers.utils.Utils.startMultibollaBordereau(list, false, mixed.get(0), new ArrayList<>(), "NA", "08:00", 0, "OP01", "NON CONSEGNATO", mixed);
            BordereauMultibollaActivity refused = AppRun.next(list, 3000);
            laidOut((RecyclerView) refused.findViewById(R.id.recycler_view_multibolla));
            button(refused).performClick();
            assertEquals(refused.getString(R.string.message_spetype_multibolla_errato), message());
            // After the refusal no activity has been started, and the screen is finished before it
            // is opened again.
            assertNull(shadowOf(refused).getNextStartedActivity());
            dismiss();
            refused.finish();

            // delivered: a warning, then the confirm without the accessories of either kind
            it.htg.holosdrivers.utils.Utils.startMultibollaBordereau(list, true, mixed.get(0), new ArrayList<>(), "NA", "08:00", 0, "OP01", "CONSEGNATO", mixed);
            BordereauMultibollaActivity multi = AppRun.next(list, 3000);
            laidOut((RecyclerView) multi.findViewById(R.id.recycler_view_multibolla));
            button(multi).performClick();
            // For a delivered outcome, the message_same_type_acc warning is accepted with the
            // positive button, and the confirm opens.
            assertEquals(multi.getString(R.string.message_same_type_acc), message());
            ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ConfirmMultibollaBordereauActivity conf = AppRun.next(multi, 3000);
            assertEquals(2, conf.getActionBar().getNavigationItemCount());
            confirm(conf, "ANNA VERDI");
            BordereauMultibollaActivity asking = AppRun.next(conf, 3000);
            // The confirm button stays hidden until an accessory box is ticked.
            assertFalse(button(asking).isShown());

            // accessories of a delivery and of a pickup together: refused
            accessories(asking, 0).performClick();
            accessories(asking, 1).performClick();
            assertEquals(asking.getString(R.string.btn_confirm_accessories), button(asking).getText().toString());
            // Boxes on both rows give acc_selected_error_multibolla.
            button(asking).performClick();
            assertEquals(asking.getString(R.string.acc_selected_error_multibolla), message());
            dismiss();
            // the delivery's accessories alone
            accessories(asking, 1).performClick();
            button(asking).performClick();
            AccessoriesNoActivity accNo = AppRun.next(asking, 3000);
            laidOut((RecyclerView) accNo.findViewById(R.id.recycler_view)).getChildAt(2).findViewById(R.id.acc_checked).performClick();
            accNo.findViewById(R.id.btnAccNoActivity).performClick();
            // Only S1006 gets the accessory "3"; S1009 keeps an empty value.
            assertEquals("3", it.htg.holosdrivers.manager.ConfirmManager.getInstance(run.app).findConfirmAccessories("S1006"));
            assertEquals("", it.htg.holosdrivers.manager.ConfirmManager.getInstance(run.app).findConfirmAccessories("S1009"));
            BordereauMultibollaActivity pickupLeft = AppRun.next(accNo, 3000);
            laidOut((RecyclerView) pickupLeft.findViewById(R.id.recycler_view_multibolla));

            // the pickup's accessories are still due: no leaving the screen
            pickupLeft.onBackPressed();
            // Back is refused with message_acc_no_confirm while the accessories of the other
            // shipment are still due.
            assertEquals(pickupLeft.getString(R.string.message_acc_no_confirm), message());
            assertFalse(pickupLeft.isFinishing());
        }
    }

    @Test
    public void abandoningTheStartedCommitmentCancelsEachShipment() throws Exception {
        try (AppRun run = AppRun.start(CFG)) {
            // back from the detail after the start, then yes
            run.passiveFix(45.4960, 9.1780);
            BordereauDetailActivity detail = openDetail(run, "S1006");
            detail.findViewById(R.id.Btnsetwork).performClick();
            AppRun.waitForDialog(null, 3000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Work on the whole commitment has started once INIZIO for S1008 is seen.
            assertTrue(AppRun.waitFor(() -> sent(run, "WSINIFINECONS", "S1008", "INIZIO") > 0, 5000));
            // This dialog is noted so the back confirmation is waited for as a newer dialog.
            AlertDialog started = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            detail.onBackPressed();
            AlertDialog sure = AppRun.waitForDialog(started, 3000);
            // The question is formatted with "1006".
            assertEquals(detail.getString(R.string.confirm_not_save_end, "1006"), message());
            sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Exactly one cancel for S1008, then one or more for each shipment, and back leads to
            // the shipment list.
            assertTrue(AppRun.waitFor(() -> sent(run, "WSINIFINECONS", "S1008", "ANNULLA INIZIO LAVORO") == 1, 5000));
            for (String id : KAPPA) assertTrue(id + " not cancelled", sent(run, "WSINIFINECONS", id, "ANNULLA INIZIO LAVORO") > 0);
            assertEquals(BordereauActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

            // started again and brought to the multibolla screen: back there cancels each as well
            tapRow(list, "S1006");
            // The detail screen is opened from the kept list, and the overload taking a detail
            // screen starts work on the commitment again.
            BordereauMultibollaActivity multi = startCommitment((BordereauDetailActivity) AppRun.next(list, 5000));
            // The start on the multibolla screen left three multibolla rows.
            assertEquals(3, it.htg.holosdrivers.manager.MultibollaManager.getInstance(run.app).getRecordsCount());
            multi.onBackPressed();
            assertTrue(AppRun.waitFor(() -> sent(run, "WSINIFINECONS", "S1008", "ANNULLA INIZIO LAVORO") == 2, 5000));
            for (String id : KAPPA) assertTrue(id + " not cancelled", sent(run, "WSINIFINECONS", id, "ANNULLA INIZIO LAVORO") >= 2);
            assertEquals(0, it.htg.holosdrivers.manager.MultibollaManager.getInstance(run.app).getRecordsCount());
            assertTrue(multi.isFinishing());
            assertTrue(run.standIn.state().table("confirm").isEmpty());
        }
    }

    /** A shipment saved again rewrites its own row, not another shipment's of the same unique id. */
    @Test
    public void savingAShipmentAgainLeavesTheOtherRowsOfItsUniqueId() throws Exception {
        try (AppRun run = AppRun.start(CFG)) {
            it.htg.holosdrivers.manager.MultibollaManager m = it.htg.holosdrivers.manager.MultibollaManager.getInstance(run.app);
            // Two rows share the unique id U1 under different speid values; the third call saves
            // A1 again with a new checkspe value.
            m.saveSpeMultibolla("U1", "A1", "SI", "NO", "true", "01/01/2026", "false");
            m.saveSpeMultibolla("U1", "A2", "SI", "NO", "true", "01/01/2026", "false");
            m.saveSpeMultibolla("U1", "A1", "SI", "SI", "true", "01/01/2026", "false");
            List<String> rows = new ArrayList<>();
            for (java.util.Map<String, String> r : run.rows("multibolla")) rows.add(r.get("speid") + "|" + r.get("checkspe"));
            // Still two rows in the same order: A1's row is rewritten to SI, while A2 keeps NO.
            assertEquals(java.util.Arrays.asList("A1|SI", "A2|NO"), rows);
        }
    }
}
