/*
 * Runs delivery jobs 32-36 end to end under Robolectric: each test logs in as OP04 from the splash
 * screen, opens one shipment's detail, starts work and picks an outcome. It then walks the
 * packages, EPAL and confirmation screens that follow. Screens are reached by draining the intents
 * a screen started (nextIntent) and launching the matching one with AppRun.start (nextOf), so each
 * step begins from the activity the previous one returned. Local rows are checked through run.rows
 * and what reached the service through run.standIn.state(). openDetail stores the list screen in
 * the static list field, which openRow and the final row lookup read, so every test must call it
 * first.
 */
package it.htg.holosdrivers.activity;

import static it.htg.holosdrivers.activity.DeliverySteps.message;
import static it.htg.holosdrivers.activity.DeliverySteps.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.model.Spe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Issue 6, jobs 32-36: the outcome of a shipment, the package scan, the EPAL count, the
 * confirmation screen and the end of work, run from the app's start against the stand-in with
 * operator OP04 (shipments S4001 cash on delivery with notes and original DDT, S4002 three
 * packages and two EPAL, S4003 pickup).
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryJobsTest {

    // ------------------------------------------------------------------ job 32: the outcome

    @Test
    public void job32_outcomeOfADeliveryAsksTheCashOnDeliveryThenOpensTheConfirmation() throws Exception {
        // With COLSCAN=false the outcome skips PackagesActivity and goes to the cash question or
        // the confirmation directly; the tests run without it reach the packages screen instead.
        try (AppRun run = AppRun.start("COLSCAN=false")) {
            BordereauDetailActivity detail = openDetail(run, "S4001");
            startWork(detail);

            detail.findViewById(R.id.sendResult).performClick();
            // A null "before" dialog accepts any dialog; the outcome list has CONSEGNATA at 0 and
            // NON CONSEGNATA at 1.
            AlertDialog outcomes = AppRun.waitForDialog(null, 2000);
            assertEquals("CONSEGNATA", outcomes.getListView().getAdapter().getItem(0));
            assertEquals("NON CONSEGNATA", outcomes.getListView().getAdapter().getItem(1));
            // the anomaly goes straight to the confirmation as not delivered
            shadowOf(outcomes).clickOnItem(1);
            Intent anomaly = nextIntent(detail, ConfirmBordereauActivity.class);
            assertFalse(anomaly.getBooleanExtra("ResultDeliver", true));
            assertEquals("NON CONSEGNATO", anomaly.getStringExtra("DeliveryType"));

            // delivered, with 150.00 to collect: the cash-on-delivery question comes first
            outcome(detail, 0);
            // Passing the earlier dialog makes the wait return only a newer one, the cash
            // question, not the outcome list still recorded as latest.
            AlertDialog cash = AppRun.waitForDialog(outcomes, 2000);
            // The title shows the amount as a double (150.0). Item 1 leads to WithdrawalType NO,
            // while item 0 in job 35 is saved as wdtype SI.
            assertEquals("Contrassegno di 150.0 €", String.valueOf(shadowOf(cash).getTitle()));
            shadowOf(cash).clickOnItem(1);
            Intent delivered = nextIntent(detail, ConfirmBordereauActivity.class);
            assertTrue(delivered.getBooleanExtra("ResultDeliver", false));
            assertEquals("NO", delivered.getStringExtra("WithdrawalType"));
            assertEquals("CONSEGNATO", delivered.getStringExtra("DeliveryType"));
            // S4001 has no EPAL, so 0 is passed on and the EPAL screen is skipped.
            assertEquals(0, delivered.getIntExtra("NumEpal", -1));
            assertEquals("S4001", ((Spe) delivered.getParcelableExtra("Spe")).getSpe_unique());
            // the outcome button records where the delivery began
            assertTrue(run.rows("gps").stream().anyMatch(r -> "INIZIO CONSEGNA".equals(r.get("finecons")) && "S4001".equals(r.get("speid"))));
        }
    }

    @Test
    public void job32_pickupDoneIsConfirmedAsPickedUpWithThePickupOutcomes() throws Exception {
        // No options here, yet the pickup S4003 goes from the outcome straight to the
        // confirmation, with no packages screen and no cash question, and DeliveryType is
        // RITIRATO.
        try (AppRun run = AppRun.start()) {
            BordereauDetailActivity detail = openDetail(run, "S4003");
            startWork(detail);
            outcome(detail, 0);
            ConfirmBordereauActivity confirm = nextOf(detail, ConfirmBordereauActivity.class);
            assertEquals("RITIRATO", confirm.getIntent().getStringExtra("DeliveryType"));
            // Tab 0 of the pager holds the outcome list; for a pickup it lists only RIT.
            ListView outcomes = tab(confirm, 0).getView().findViewById(R.id.resultList);
            // the positive pickup codes of the stand-in's spsrit list
            assertEquals(1, outcomes.getAdapter().getCount());
            assertEquals("RIT", ((it.htg.holosdrivers.model.Sps) outcomes.getAdapter().getItem(0)).getCode());
        }
    }

    // ------------------------------------------------------------------ job 33: packages

    @Test
    public void job33_packagesAreReadMarkedNotInListOrMissingAndSavedWithTheShipmentsCommand() throws Exception {
        // S4002 has three packages and two EPAL; the list shows the packages still to read, so
        // each read removes a row.
        try (AppRun run = AppRun.start()) {
            BordereauDetailActivity detail = openDetail(run, "S4002");
            startWork(detail);
            outcome(detail, 0);
            PackagesActivity packages = nextOf(detail, PackagesActivity.class);
            ListView list = packages.findViewById(R.id.colli_List);
            assertEquals(3, list.getAdapter().getCount());
            assertEquals(View.VISIBLE, packages.findViewById(R.id.continuaContainer).getVisibility());

            EditText code = packages.findViewById(R.id.codecollo);
            code.setText("8004002001");
            packages.findViewById(R.id.conferma).performClick();
            assertEquals(2, list.getAdapter().getCount());

            // A code outside the shipment leaves the list at 2 and shows the message, but it is
            // still saved, with statocollo 2 (see the expected states below).
            code.setText("8009999999");
            packages.findViewById(R.id.conferma).performClick();
            assertEquals("Leggere tutti i colli della spedizione", message());
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(2, list.getAdapter().getCount());

            // a tap on a row reads it too
            assertEquals("8004002002", ((it.htg.holosdrivers.model.Collo) list.getAdapter().getItem(0)).getCode());
            // A row tap reads that row's package: 8004002002 at position 0, which leaves 1.
            list.performItemClick(null, 0, 0);
            assertEquals(1, list.getAdapter().getCount());

            // Continuing with packages unread asks to confirm them as not found. The count in the
            // message is 1, and a yes saves the missing package with state 4 and moves on to EPAL,
            // finishing the packages screen.
            packages.findViewById(R.id.continua).performClick();
            AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Colli ancora da leggere: 1. Confermi i colli mancanti come non trovati?", String.valueOf(shadowOf(missing).getMessage()));
            missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // two EPAL to give back: the count comes next
            assertNotNull(nextIntent(packages, EpalActivity.class));
            assertTrue(packages.isFinishing());

            // Every saved row belongs to S4002, carries the shipment's getCommandConfirmWeb value
            // and has rete false. The map keyed by package code then compares the states: 1 read,
            // 2 not in the list, 4 missing.
            Map<String, String> states = new LinkedHashMap<>();
            for (Map<String, String> r : run.rows("packages")) {
                assertEquals("S4002", r.get("idspe"));
                assertEquals(detail.getIntent().<Spe>getParcelableExtra("Spe").getCommandConfirmWeb(), r.get("shwdachiamare"));
                assertEquals("false", r.get("rete"));
                states.put(r.get("idcollo"), r.get("statocollo"));
            }
            Map<String, String> expected = new LinkedHashMap<>();
            expected.put("8004002001", "1");
            expected.put("8009999999", "2");
            expected.put("8004002002", "1");
            expected.put("8004002003", "4");
            assertEquals(expected, states);
            // queued: nothing goes out while the work is running
            assertFalse(run.standIn.state().requests().stream().anyMatch(r -> r.startsWith("WSCONFCOLLI")));
        }
    }

    @Test
    public void job33_withScanColObbEveryPackageMustBeRead() throws Exception {
        // SCANCOLOBB=true hides the continue button, so the EPAL screen opens by itself only once
        // the last of the three packages is read. The null check waits just 300 ms, since a later
        // start would still count as none.
        try (AppRun run = AppRun.start("SCANCOLOBB=true")) {
            BordereauDetailActivity detail = openDetail(run, "S4002");
            startWork(detail);
            outcome(detail, 0);
            PackagesActivity packages = nextOf(detail, PackagesActivity.class);
            assertEquals(View.GONE, packages.findViewById(R.id.continuaContainer).getVisibility());
            EditText code = packages.findViewById(R.id.codecollo);
            for (String c : new String[]{"8004002003", "8004002001"}) {
                code.setText(c);
                packages.findViewById(R.id.conferma).performClick();
            }
            assertNull(nextIntent(packages, EpalActivity.class, 300));
            code.setText("8004002002");
            packages.findViewById(R.id.conferma).performClick();
            assertNotNull(nextIntent(packages, EpalActivity.class));
        }
    }

    // ------------------------------------------------------------------ job 34: EPAL

    @Test
    public void job34_aDifferentEpalCountAsksConfirmationAndGoesOnToTheConfirmation() throws Exception {
        try (AppRun run = AppRun.start("COLSCAN=false")) {
            BordereauDetailActivity detail = openDetail(run, "S4002");
            startWork(detail);
            outcome(detail, 0);
            Intent toEpal = nextIntent(detail, EpalActivity.class);
            // The same intent is started twice in this test, so the second EpalActivity begins
            // from the same extras.
            EpalActivity epal = AppRun.start(toEpal);
            NumberPicker count = epal.findViewById(R.id.epalWithdrawnNumber);
            // The picker ranges from 0 to the expected two EPAL and starts at 2.
            assertEquals(0, count.getMinValue());
            assertEquals(2, count.getMaxValue());
            assertEquals(2, count.getValue());

            // A count below the expected one asks for confirmation; a no keeps the screen, and no
            // confirmation is started within 300 ms.
            count.setValue(1);
            epal.findViewById(R.id.epalConfirm).performClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Confermi il numero di EPAL ritirati?", String.valueOf(shadowOf(ask).getMessage()));
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertNull(nextIntent(epal, ConfirmBordereauActivity.class, 300));

            epal.findViewById(R.id.epalConfirm).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // After yes, the confirmation holds the changed count as the string "1" and withdrawal
            // type NA.
            ConfirmBordereauActivity confirm = nextOf(epal, ConfirmBordereauActivity.class);
            assertEquals("1", confirm.getNumEpal());
            assertEquals("NA", confirm.getWithdrawalType());

            // the expected count goes on without a question
            EpalActivity again = AppRun.start(toEpal);
            // At the expected count no dialog opens (the latest dialog is unchanged), and NumEpal
            // 2 goes straight on.
            Dialog before = ShadowDialog.getLatestDialog();
            again.findViewById(R.id.epalConfirm).performClick();
            assertEquals(before, ShadowDialog.getLatestDialog());
            assertEquals(2, nextIntent(again, ConfirmBordereauActivity.class).getIntExtra("NumEpal", -1));
        }
    }

    // ------------------------------------------------------------------ job 35: the confirmation

    @Test
    public void job35_aCompleteConfirmationSavesItsRowsAndSummariesAndReturnsToTheDetail() throws Exception {
        try (AppRun run = AppRun.start("COLSCAN=false")) {
            BordereauDetailActivity detail = openDetail(run, "S4001");
            startWork(detail);
            outcome(detail, 0);
            // Item 0 of the cash question is the collected choice, saved below as wdtype SI.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            ConfirmBordereauActivity confirm = nextOf(detail, ConfirmBordereauActivity.class);
            // result, notes, accessories, signature, photo, original DDT
            assertEquals(6, confirm.getActionBar().getNavigationItemCount());

            ListView outcomes = tab(confirm, 0).getView().findViewById(R.id.resultList);
            assertEquals("CON", ((it.htg.holosdrivers.model.Sps) outcomes.getAdapter().getItem(0)).getCode());
            // Choosing an outcome moves the pager on to tab 1, the notes.
            outcomes.performItemClick(null, 0, 0);
            assertEquals(1, confirm.getActionBar().getSelectedNavigationIndex());

            RecyclerView notes = tab(confirm, 1).getView().findViewById(R.id.noteListEsitato);
            // The first note gets yes. A no on the second opens the reason dialog, and the reason
            // is saved uppercased as PIANO TERRA CHIUSO.
            notes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSiNote).performClick();
            notes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnNoNote).performClick();
            AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) reason.findViewById(R.id.itemNoteMotivation)).setText("piano terra chiuso");
            reason.findViewById(R.id.confirmButtonMotivationNote).performClick();

            RecyclerView accessories = tab(confirm, 2).getView().findViewById(R.id.recycler_view);
            // Checking accessory 0 opens a quantity dialog titled with its description; quantity 2
            // is saved as idacc 1 with quantita 2.
            accessories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.acc_checked).performClick();
            AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("SCARICO AL PIANO", String.valueOf(shadowOf(quantity).getTitle()));
            ((EditText) quantity.findViewById(R.id.itemQuantity)).setText("2");
            quantity.findViewById(R.id.saveButton).performClick();

            // With the stamp checked the note becomes TIMBRO|GIULIO+VERDI: the receiver's name is
            // uppercased and TIMBRO is added in front.
            sign(confirm, tab(confirm, 3), "Giulio+Verdi");
            ((CompoundButton) tab(confirm, 3).getView().findViewById(R.id.signatureStamp)).setChecked(true);
            // The DDT photo is taken first. The delivery photo's result then sends the
            // confirmation, which starts the detail again.
            File ddt = takePhoto(confirm, tab(confirm, 5));
            takePhoto(confirm, tab(confirm, 4));

            BordereauDetailActivity back = nextOf(confirm, BordereauDetailActivity.class);
            assertTrue(confirm.isFinishing());
            // The confirmation row holds the outcome CON, the note, SI from the cash choice,
            // accessori 1, CONSEGNATO and rete false, which means not sent yet.
            Map<String, String> c = run.rows("confirm").get(0);
            assertEquals("S4001", c.get("speid"));
            assertEquals("CON", c.get("rsltcode"));
            assertEquals("TIMBRO|GIULIO+VERDI", c.get("note"));
            assertEquals("SI", c.get("wdtype"));
            assertEquals("1", c.get("accessori"));
            assertEquals("CONSEGNATO", c.get("consegnato"));
            assertEquals("false", c.get("rete"));
            List<Map<String, String>> n = run.rows("notes");
            assertEquals(2, n.size());
            assertEquals("N41|SI|", n.get(0).get("codNota") + "|" + n.get(0).get("obbligatorio") + "|" + n.get(0).get("description"));
            assertEquals("N42|NO|PIANO TERRA CHIUSO", n.get(1).get("codNota") + "|" + n.get(1).get("obbligatorio") + "|" + n.get(1).get("description"));
            Map<String, String> a = run.rows("accessories").get(0);
            assertEquals("1|2", a.get("idacc") + "|" + a.get("quantita"));
            // Two note summaries, one accessory summary with the description, and a signature
            // summary with esito C.
            assertEquals(2, run.rows("spesummarynotes").size());
            assertEquals("SCARICO AL PIANO", run.rows("spesummaryaccessories").get(0).get("descrizioneaccessorio"));
            assertEquals("C", run.rows("spesummaryfirma").get(0).get("esito"));
            // the DDT photo and the signature moved to image/
            List<String> image = java.util.Arrays.asList(it.htg.holosdrivers.utils.Utils.getFilesFolder(confirm, "image").list());
            assertFalse(ddt.exists());
            assertTrue(image.toString(), image.stream().anyMatch(f -> f.startsWith("Firma_S4001_")));
            assertEquals(2, image.stream().filter(f -> f.endsWith(".jpg")).count());
            // back on the detail, the end of work is what is left
            assertEquals("S4001", back.getIntent().<Spe>getParcelableExtra("Spe").getSpe_unique());
            // Once confirmed, the outcome button is disabled and Btnsetwork offers FINE LAVORO.
            assertEquals("FINE LAVORO", ((Button) back.findViewById(R.id.Btnsetwork)).getText().toString());
            assertTrue(back.findViewById(R.id.Btnsetwork).isEnabled());
            assertFalse(back.findViewById(R.id.sendResult).isEnabled());
        }
    }

    @Test
    public void job35_sendChecksEachMissingPieceInTheCodesOrderWithItsMessage() throws Exception {
        // cash on delivery not collected (its photo), original DDT, mandatory notes and
        // accessories, the receiver's signature on the pad and (the shipments' default changed)
        // a delivery photo all required
        try (AppRun run = AppRun.start("COLSCAN=false", "ACCOBB=true", "TAB_FIRMA_RT=true", "chk_foto_avv_consegna=SI")) {
            BordereauDetailActivity detail = openDetail(run, "S4001");
            startWork(detail);
            outcome(detail, 0);
            // Item 1, not collected, adds a seventh tab for the cheque photo and is saved as
            // wdtype NO.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            ConfirmBordereauActivity confirm = nextOf(detail, ConfirmBordereauActivity.class);
            // result, notes, accessories, signature, photo, cheque photo, original DDT
            assertEquals(7, confirm.getActionBar().getNavigationItemCount());

            // no outcome: back to the outcome tab
            confirm.getActionBar().setSelectedNavigationItem(3);
            assertNull(send(confirm));
            assertEquals(0, confirm.getActionBar().getSelectedNavigationIndex());
            ((ListView) tab(confirm, 0).getView().findViewById(R.id.resultList)).performItemClick(null, 0, 0);

            // each missing piece: the first send opens its tab, the next one on the tab says what is missing
            assertNull(send(confirm));
            assertEquals(5, confirm.getActionBar().getSelectedNavigationIndex());
            assertEquals("Scattare la foto del contrassegno.", send(confirm));
            takePhoto(confirm, tab(confirm, 5));

            assertNull(send(confirm));
            assertEquals(6, confirm.getActionBar().getSelectedNavigationIndex());
            assertEquals("Scattare la foto del DDT originale.", send(confirm));
            takePhoto(confirm, tab(confirm, 6));

            assertNull(send(confirm));
            assertEquals(1, confirm.getActionBar().getSelectedNavigationIndex());
            assertEquals("Confermare tutte le note obbligatorie.", send(confirm));
            RecyclerView notes = tab(confirm, 1).getView().findViewById(R.id.noteListEsitato);
            notes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSiNote).performClick();
            // One yes is not enough: the message stays until the second note is answered too.
            assertEquals("Confermare tutte le note obbligatorie.", send(confirm));
            // a NO needs its reason
            notes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnNoNote).performClick();
            AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
            // An empty reason shows "Inserire la motivazione" and keeps the reason dialog open;
            // once text is typed, the same button closes it.
            reason.findViewById(R.id.confirmButtonMotivationNote).performClick();
            assertEquals("Inserire la motivazione", message());
            ShadowDialog.getLatestDialog().dismiss();
            ((EditText) reason.findViewById(R.id.itemNoteMotivation)).setText("scarico sul retro");
            reason.findViewById(R.id.confirmButtonMotivationNote).performClick();
            assertFalse(reason.isShowing());

            assertNull(send(confirm));
            assertEquals(2, confirm.getActionBar().getSelectedNavigationIndex());
            // With ACCOBB=true at least one accessory must be checked.
            assertEquals("Inserire almeno una nota.", send(confirm));
            RecyclerView accessories = tab(confirm, 2).getView().findViewById(R.id.recycler_view);
            accessories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.acc_checked).performClick();
            AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) quantity.findViewById(R.id.itemQuantity)).setText("3");
            quantity.findViewById(R.id.saveButton).performClick();

            assertNull(send(confirm));
            assertEquals(3, confirm.getActionBar().getSelectedNavigationIndex());
            assertEquals("Inserire il nome di chi riceve la merce.", send(confirm));
            ((EditText) tab(confirm, 3).getView().findViewById(R.id.signatureReceiver)).setText("Luisa Neri");
            // With radio_no_signature chosen, an empty remarks field stops the send. Once remarks
            // are filled, the pad signature is what is missing. The remarks are saved as typed
            // after NO, while the receiver's name is uppercased.
            confirm.findViewById(R.id.radio_no_signature).performClick();
            assertEquals("Indicare se la consegna è regolare.", send(confirm));
            ((EditText) confirm.findViewById(R.id.txtSignatureRemarks)).setText("un cartone bagnato");
            assertEquals("Far firmare il destinatario.", send(confirm));
            sign(confirm, tab(confirm, 3), "Luisa Neri");

            assertNull(send(confirm));
            assertEquals(4, confirm.getActionBar().getSelectedNavigationIndex());
            assertEquals("Scattare almeno una foto di consegna.", send(confirm));
            // the photo's result sends again, and now everything is there
            takePhoto(confirm, tab(confirm, 4));
            assertNotNull(nextIntent(confirm, BordereauDetailActivity.class));
            Map<String, String> c = run.rows("confirm").get(0);
            assertEquals("NO", c.get("wdtype"));
            assertEquals("LUISA NERI", c.get("note"));
            assertEquals("NO|un cartone bagnato", c.get("consegnaregolare"));
            assertEquals("1", c.get("accessori"));
            assertEquals("SCARICO SUL RETRO", run.rows("notes").get(1).get("description"));
        }
    }

    @Test
    public void job35_aFailedDeliveryIsConfirmedWithItsReasonAndThePhotoOfTheMissedDelivery() throws Exception {
        try (AppRun run = AppRun.start("COLSCAN=false")) {
            BordereauDetailActivity detail = openDetail(run, "S4001");
            startWork(detail);
            outcome(detail, 1);
            ConfirmBordereauActivity confirm = nextOf(detail, ConfirmBordereauActivity.class);
            // meanwhile no position is known any more, not even the passive one
            shadowOf((android.location.LocationManager) run.app.getSystemService(android.content.Context.LOCATION_SERVICE))
                    .setLastKnownLocation(android.location.LocationManager.PASSIVE_PROVIDER, null);
            // result, the note for the customer, the photo
            assertEquals(3, confirm.getActionBar().getNavigationItemCount());
            ListView outcomes = tab(confirm, 0).getView().findViewById(R.id.resultList);
            assertEquals(2, outcomes.getAdapter().getCount());
            assertEquals("ASS", ((it.htg.holosdrivers.model.Sps) outcomes.getAdapter().getItem(1)).getCode());
            // Choosing item 0 fills the receiver field with the refusal text and moves to tab 1;
            // it is saved as rsltcode RIF, and the signature summary's esito is RIF too.
            outcomes.performItemClick(null, 0, 0);
            assertEquals(1, confirm.getActionBar().getSelectedNavigationIndex());
            assertEquals("RIFIUTATA DAL DESTINATARIO", ((EditText) tab(confirm, 1).getView().findViewById(R.id.signatureReceiver)).getText().toString());

            assertNull(send(confirm));
            assertEquals(2, confirm.getActionBar().getSelectedNavigationIndex());
            assertEquals("Scattare almeno una foto di mancata consegna.", send(confirm));
            takePhoto(confirm, tab(confirm, 2));

            assertNotNull(nextIntent(confirm, BordereauDetailActivity.class));
            Map<String, String> c = run.rows("confirm").get(0);
            assertEquals("RIF|NON CONSEGNATO|RIFIUTATA DAL DESTINATARIO", c.get("rsltcode") + "|" + c.get("consegnato") + "|" + c.get("note"));
            assertEquals("RIF", run.rows("spesummaryfirma").get(0).get("esito"));
        }
    }

    // ------------------------------------------------------------------ job 36: end of work

    @Test
    public void job36_endOfWorkSendsFineReleasesTheRowsAndTheStandInHoldsTheDelivery() throws Exception {
        // Without COLSCAN the packages screen comes first. S4001's single package read brings up
        // the cash question, and item 0 of it is the collected choice.
        try (AppRun run = AppRun.start()) {
            BordereauDetailActivity detail = openDetail(run, "S4001");
            startWork(detail);
            outcome(detail, 0);
            PackagesActivity packages = nextOf(detail, PackagesActivity.class);
            ((EditText) packages.findViewById(R.id.codecollo)).setText("8004001001");
            packages.findViewById(R.id.conferma).performClick();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            ConfirmBordereauActivity confirm = nextOf(packages, ConfirmBordereauActivity.class);
            ((ListView) tab(confirm, 0).getView().findViewById(R.id.resultList)).performItemClick(null, 0, 0);
            RecyclerView notes = tab(confirm, 1).getView().findViewById(R.id.noteListEsitato);
            notes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSiNote).performClick();
            notes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnSiNote).performClick();
            // an accessory asking for nothing more
            RecyclerView accessories = tab(confirm, 2).getView().findViewById(R.id.recycler_view);
            // Accessory 2 opens no quantity dialog, and it reaches the service keyed S4001|3.
            accessories.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.acc_checked).performClick();
            sign(confirm, tab(confirm, 3), "Piero Blu");
            takePhoto(confirm, tab(confirm, 5));
            takePhoto(confirm, tab(confirm, 4));
            BordereauDetailActivity back = nextOf(confirm, BordereauDetailActivity.class);
            // The service's confirm table is still empty: nothing is sent before the end of work.
            assertTrue(run.standIn.state().table("confirm").isEmpty());

            Button work = back.findViewById(R.id.Btnsetwork);
            assertEquals("FINE LAVORO", work.getText().toString());
            // FINE LAVORO shows the confirmation message; its neutral button closes the detail.
            work.performClick();
            AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Spedizione confermata correttamente.", String.valueOf(shadowOf(done).getMessage()));
            done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertTrue(AppRun.waitFor(back::isFinishing, 2000));

            // Delivery is polled for up to 15 s until the confirmation, accessory, note answer,
            // package and signature upload have all arrived; on failure the message lists the
            // requests made.
            boolean ok = AppRun.waitFor(() ->
                    run.standIn.state().row("confirm", "S4001") != null
                            && run.standIn.state().row("accessory", "S4001|3") != null
                            && run.standIn.state().row("noteAnswer", "S4001|N42") != null
                            && run.standIn.state().row("package", "S4001|8004001001") != null
                            && run.standIn.state().table("upload").keySet().stream().anyMatch(k -> k.startsWith("Firma_S4001_")), 15000);
            assertTrue("not delivered at the stand-in: " + run.standIn.state().requests(), ok);
            // A work row keyed S4001|FINE|... records the end of work.
            assertTrue(run.standIn.state().table("work").keySet().stream().anyMatch(k -> k.startsWith("S4001|FINE|")));
            Map<String, String> c = run.standIn.state().row("confirm", "S4001");
            // The service holds the outcome, the uppercased signer, SI from the cash choice and
            // accessories 3.
            assertEquals("CON|PIERO BLU|SI|3", c.get("resultCode") + "|" + c.get("signer") + "|" + c.get("withdrawalType") + "|" + c.get("accessories"));
            assertEquals("SI", run.standIn.state().row("noteAnswer", "S4001|N41").get("confirmed"));
            assertEquals("1", run.standIn.state().row("package", "S4001|8004001001").get("state"));
            // the delivery photo, the DDT photo and the signature went in the zip
            assertEquals(3, run.standIn.state().table("upload").keySet().stream().filter(k -> k.endsWith(".jpg") && k.contains("S4001")).count());
            // sent rows are gone, the summaries are released
            AppRun.waitFor(() -> run.rows("confirm").isEmpty() && run.rows("notes").isEmpty() && run.rows("accessories").isEmpty(), 5000);
            assertTrue(run.rows("confirm").isEmpty());
            assertTrue(run.rows("notes").isEmpty());
            assertTrue(run.rows("accessories").isEmpty());
            assertTrue(run.rows("spesummarynotes").stream().allMatch(r -> "true".equals(r.get("rete"))));
            // the list shows the shipment delivered
            ListView[] shown = new ListView[1];
            int[] at = {-1};
            row(list, "S4001", shown, at);
            assertEquals("SI", ((Spe) shown[0].getAdapter().getItem(at[0])).getConsegnata());
            // The row's view is built through the adapter; a delivered shipment gets the
            // title_box_spe_details_bg color as its background.
            View line = shown[0].getAdapter().getView(at[0], null, shown[0]);
            assertEquals(list.getResources().getColor(R.color.title_box_spe_details_bg),
                    ((android.graphics.drawable.ColorDrawable) line.getBackground()).getColor());
        }
    }

    // ------------------------------------------------------------------ steps

    /** The shipment list screen of the current run. */
    static Activity list;

    /** From the start: login as OP04, then a tap on the shipment's row of the list. */
    static BordereauDetailActivity openDetail(AppRun run, String speUnique) throws Exception {
        // Both are set up before launch so they are in place when the app starts; the fix at
        // 45.4642, 9.19 is on the passive provider, the one job 35 clears.
        DeliverySteps.hostDevices(run);
        run.passiveFix(45.4642, 9.19);
        // the activation popup, past the configuration's progress dialog (an AlertDialog too)
        Activity splash = run.disclaimerAccepted().launch();
        // ProgressDialog is itself an AlertDialog, so it is excluded explicitly. The wait's result
        // is ignored: the click on lbl_demo that follows fails if the popup never showed.
        AppRun.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing();
        }, 20000);
        AppRun.onClick(splash, ShadowDialog.getLatestDialog(), R.string.lbl_demo, "popupDemoMail");
        // Login as OP04. The list screen is kept in the static field for openRow here and for the
        // row lookup at the end of job 36.
        list = run.login(AppRun.next(splash, 10000), "OP04");
        return openRow(list, speUnique);
    }

    /** A tap on the shipment's row of the list screen. */
    static BordereauDetailActivity openRow(Activity list, String speUnique) throws Exception {
        // One-element arrays act as out-parameters that row fills in.
        final ListView[] rows = new ListView[1];
        final int[] pos = {-1};
        row(list, speUnique, rows, pos);
        rows[0].performItemClick(null, pos[0], pos[0]);
        return nextOf(list, BordereauDetailActivity.class);
    }

    /** The list view and position of the shipment's row. */
    static void row(Activity list, String speUnique, ListView[] rows, int[] pos) throws Exception {
        // Polls for up to 10 s because the list fills asynchronously. It searches every ListView
        // under the decor view and casts each item to Spe; when nothing matches, the assertion
        // names the missing id.
        AppRun.waitFor(() -> {
            for (ListView lv : views(list.getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
                for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                    if (speUnique.equals(((Spe) lv.getAdapter().getItem(i)).getSpe_unique())) {
                        rows[0] = lv;
                        pos[0] = i;
                        return true;
                    }
                }
            }
            return false;
        }, 10000);
        assertNotNull("no row for " + speUnique, rows[0]);
    }

    /** Btnsetwork (INIZIO LAVORO), then yes. */
    static void startWork(BordereauDetailActivity detail) throws Exception {
        Button work = detail.findViewById(R.id.Btnsetwork);
        // The button must be both shown and enabled, or the assertion fails before the click.
        assertTrue("start of work not offered", work.isShown() && work.isEnabled());
        work.performClick();
        AlertDialog yes = AppRun.waitForDialog(null, 2000);
        yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work counts as started once the outcome button is enabled; the wait's result is ignored,
        // and outcome's own check fails if the button never became enabled.
        AppRun.waitFor(() -> detail.findViewById(R.id.sendResult).isEnabled(), 2000);
    }

    /** The outcome button, then the choice in the outcome dialog (0 done, 1 anomaly). */
    static void outcome(BordereauDetailActivity detail, int choice) throws Exception {
        Button result = detail.findViewById(R.id.sendResult);
        assertTrue("outcome not offered", result.isShown() && result.isEnabled());
        // The latest dialog is kept, so that the wait returns the new outcome list and not a
        // dialog left over from an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        result.performClick();
        AlertDialog d = AppRun.waitForDialog(before, 2000);
        shadowOf(d).clickOnItem(choice);
    }

    /** Waits for an activity of the class to be started (others started meanwhile are passed over) and starts it. */
    static <T extends Activity> T nextOf(Activity from, Class<T> c) throws Exception {
        Intent i = nextIntent(from, c);
        // The error message includes the current dialog's text, which usually explains why the
        // screen did not move on.
        if (i == null) throw new AssertionError("no " + c.getSimpleName() + " started; dialog: " + AppRun.dialogText());
        return AppRun.start(i);
    }

    /** The next intent started for the class, or null. */
    static Intent nextIntent(Activity from, Class<?> c) throws Exception {
        return nextIntent(from, c, 2000);
    }

    /** The next intent started for the class within the time, or null. */
    static Intent nextIntent(Activity from, Class<?> c, long ms) throws Exception {
        // Each poll pops started intents until one names the class, and drops the others. Those
        // are then gone for later calls, and intents without a component, such as implicit ones,
        // never match.
        final Intent[] found = new Intent[1];
        AppRun.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, ms);
        return found[0];
    }

    /** The fragment of a ViewPager tab of the screen. */
    static Fragment tab(FragmentActivity a, int i) {
        // FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" + position,
        // so this finds only tabs whose fragment has already been created.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.bordereauPager + ":" + i);
    }

    /** The bordereauSend button; returns the message shown, if any (and closes it). */
    static String send(ConfirmBordereauActivity confirm) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.bordereauSend).performClick();
        // The always-false condition just lets 100 ms of main-loop work run before the dialog is
        // read.
        AppRun.waitFor(() -> false, 100);
        Dialog d = ShadowDialog.getLatestDialog();
        // A null result means the send showed no new AlertDialog: it switched tab, or went on to
        // save.
        if (d == before || !(d instanceof AlertDialog) || !d.isShowing()) return null;
        String m = String.valueOf(shadowOf((AlertDialog) d).getMessage());
        d.dismiss();
        return m;
    }

    /**
     * The camera, as a device would answer: the fragment's button starts ACTION_IMAGE_CAPTURE,
     * the picture is written to the file given in EXTRA_OUTPUT and RESULT_OK comes back.
     */
    static File takePhoto(ConfirmBordereauActivity confirm, Fragment f) throws Exception {
        f.getView().findViewById(R.id.photoScanButton).performClick();
        ShadowActivity.IntentForResult capture;
        // Started-for-result intents are popped until the camera's, because other screens may have
        // been started first.
        do {
            capture = shadowOf(confirm).getNextStartedActivityForResult();
        } while (capture != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction()));
        assertNotNull("no camera started", capture);
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written under the EXTRA_OUTPUT URI's last path segment in the cache dir.
        // The 64×48 JPEG with one colored pixel is a valid image for the code that moves it.
        File picture = new File(confirm.getCacheDir(), out.getLastPathSegment());
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xFF8800);
        javax.imageio.ImageIO.write(image, "jpg", picture);
        // The result carries an empty intent, as a camera writing to EXTRA_OUTPUT returns no data.
        shadowOf(confirm).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        AppRun.waitFor(() -> false, 100);
        return picture;
    }

    /** The signature tab: the receiver's name, then the pad (CaptureSignatureActivity) signed and saved. */
    static void sign(ConfirmBordereauActivity confirm, Fragment signature, String receiver) throws Exception {
        ((EditText) signature.getView().findViewById(R.id.signatureReceiver)).setText(receiver);
        signature.getView().findViewById(R.id.buttonSign).performClick();
        ShadowActivity.IntentForResult pad;
        // Intents are popped until one names CaptureSignatureActivity, which is then started
        // directly.
        do {
            pad = shadowOf(confirm).getNextStartedActivityForResult();
        } while (pad != null && !CaptureSignatureActivity.class.getName().equals(pad.intent.getComponent().getClassName()));
        assertNotNull("no signature pad started", pad);
        CaptureSignatureActivity capture = AppRun.start(pad.intent);
        SignatureView view = capture.findViewById(R.id.viewSignature);
        long t = SystemClock.uptimeMillis();
        // A down, a move and an up across the view draw one stroke, so the pad has a signature to
        // save.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 90, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140, 60, 0));
        capture.findViewById(R.id.buttonSignatureSave).performClick();
        assertTrue("signature not saved", AppRun.waitFor(capture::isFinishing, 5000));
        // The pad's own result code and intent are passed back to the confirmation, as the system
        // would deliver them.
        shadowOf(confirm).receiveResult(pad.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }
}
