/*
 * Saves rows through the managers' public methods, then checks what standIn receives and what
 * stays in the local tables. One path is the queue flush, NetworkManager.sendDati: an OK answer
 * clears or flags a row, while a KO answer, an unreachable server or the busy flag set by
 * setSendDatiRunning leaves it queued. Another case runs every manager's write on empty queues
 * from its own thread to show none of them hangs. The photo path covers
 * NetworkManager.inviaFotoChiamataPhp, which zips the image folder's photos in batches of 25, and
 * the FTP cases from Utils.checkFotoAndCallPhp, chiamataPHPFoto and the settingsFtp menu. The
 * helpers count pending rows per table with SQL filters and write small photo files and
 * single-entry zips.
 */
package it.htg.holosdrivers.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.model.OrarioPreCall;
import it.htg.holosdrivers.model.OrarioTax;
import it.htg.holosdrivers.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * B6 (queue flush by NetworkManager.sendDati) and B7 (photo upload), against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerJobsTest {

    /** B6: one row in every queue; sendDati sends each by its Thread class and drops it on OK. */
    @Test
    public void sendDatiSendsEveryQueueAndDropsEachRowOnTheOk() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.toLogin();
            Context c = run.app;
            // The device id, today's date and the current timestamp become fields and keys of the
            // rows below.
            String dev = Utils.getDeviceId(c);
            String today = Utils.getTodayDate();
            String now = Utils.getCurrentTimestamp();
            // Thirteen saves, one per entry of QUEUES; the final "true"/"false" arguments follow
            // the same split as the rete filters there, "true" for the first seven tables and
            // "false" for the last six.
            ConfirmManager.getInstance(c).saveConfirm("S1001", "S1001", "CON", "ROSSI", "08:00", "08:10", "CON", "0", "", "SI", "SI", "", "true");
            NoteManager.getInstance(c).saveNote("N1", "S1001", dev, "SI", "INCASSARE IL CONTRASSEGNO", "true");
            AccessoriesManager.getInstance(c).saveAccessories("1", "S1001", dev, "2", "SCARICO AL PIANO", "SI", "true");
            SetWorkManager.getInstance(c).saveSetWork("S1001", now, "INIZIO", 45.46, 9.19, "true");
            GpsManager.getInstance(c).saveGps(dev, 45.46, 9.19, now, "0.0", 5f, "S1001", "OP01", 120.0, "INIZIO CONSEGNA", "true");
            DocLogManager.getInstance(c).saveDocLog("S1002", "1", today, "true");
            FlagLoadingManager.getInstance(c).saveSetFlagLoading("BRD-OP01-01", "S1002", "S1002", "SI", "", "", today, "NO", "true");
            OrarioTaxManager.getInstance(c).addOrarioTax(new OrarioTax("S1004", dev, "12:30", "IN ORARIO", "", "true", "12:30", today, "false"));
            OrarioPreCallManager.getInstance(c).addOrarioPreCall(new OrarioPreCall("S1005", dev, "12:40", "CHIAMATA EFFETTUATA", "", "true", "12:40", today, "1", "false"));
            ConfirmBRDInitManager.getInstance(c).saveConfirmBRDInit("BRD-OP01-01", "AB123CD", "120000", "", "MARIO ROSSI", "08:00", "",
                    "", "", "", "", "", "", "NO", "", "", "", "INIZIO", "", 45.46, 9.19, now, "false");
            PackagesManager.getInstance(c).savePackages("8001002001", "1", "S1002", dev, "WSCONFCOLLI", "false");
            EndAppManager.getInstance(c).saveEndApp("120150", "40", "80.00", dev, "false");
            RefuelingManager.getInstance(c).saveRefueling("AB123CD", "120100", "40", "80.00", dev, "false");

            // A single call; the sends run asynchronously, hence the waits that follow.
            NetworkManager.getInstance(c).sendDati();

            // Up to 20 s for every queue to empty; on failure the message names the tables still
            // holding rows.
            assertTrue("queues left: " + queued(run), AppRun.waitFor(() -> queued(run).isEmpty(), 20000));
            // Each pair is a standIn table and the key it files the row under, built from fields
            // joined with "|"; gps has no fixed key, so only its row count is checked.
            String[][] expected = {{"confirm", "S1001"}, {"noteAnswer", "S1001|N1"}, {"accessory", "S1001|1"},
                    {"gps", null}, {"docRead", "S1002|1"}, {"load", "S1002"}, {"time", "S1004|TAX"}, {"time", "S1005|PRECALL"},
                    {"brd", "BRD-OP01-01"}, {"package", "S1002|8001002001"}, {"endApp", dev + "|120150"},
                    {"refuel", dev + "|AB123CD|120100"}};
            for (String[] e : expected) {
                Map<String, Map<String, String>> table = run.standIn.state().table(e[0]);
                // With a null key the table must hold exactly one row, otherwise the named key
                // must be present.
                assertTrue(e[0] + " " + e[1] + " not received: " + table, e[1] == null ? table.size() == 1 : table.containsKey(e[1]));
            }
            // The work row has no key in the expected list, so its only row is read for the event
            // it carries.
            assertEquals("INIZIO", run.standIn.state().table("work").values().iterator().next().get("event"));
            assertEquals("12:30", run.standIn.state().row("time", "S1004|TAX").get("newTime"));
            assertEquals("SI", run.standIn.state().row("brd", "BRD-OP01-01").get("dayStarted"));
            // rows answered OK are flagged, not dropped, where the program keeps them
            assertEquals(1, run.count("ORARIOTAX", "rete='true'"));
            assertEquals(0, run.count("flagloading", "rete='true'"));
        }
    }

    /** B6 rules: a KO answer and an unreachable server keep the row; the busy flag blocks sendDati. */
    @Test
    public void aKoOrNoNetworkKeepsTheRowAndTheBusyFlagBlocksSending() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.toLogin();
            Context c = run.app;
            NetworkManager network = NetworkManager.getInstance(c);

            // a refuel saved while the one before it is being sent stays for the next send
            String dev = Utils.getDeviceId(c);
            RefuelingManager.getInstance(c).saveRefueling("AB123CD", "120100", "40", "80.00", dev, "false");
            // write_Refueling sends the first refuel; the second one is saved only after this
            // call.
            RefuelingManager.getInstance(c).write_Refueling();
            RefuelingManager.getInstance(c).saveRefueling("AB123CD", "120300", "35", "70.00", dev, "false");
            assertTrue(AppRun.waitFor(() -> run.standIn.state().row("refuel", dev + "|AB123CD|120100") != null, 10000));
            // The condition never holds, so this waits out the full second before the second
            // refuel is counted as still queued.
            AppRun.waitFor(() -> false, 1000);
            assertEquals(1, run.count("refueling", "km='120300'"));

            // KO: the stand-in knows no shipment S9999
            ConfirmManager.getInstance(c).saveConfirm("S9999", "S9999", "CON", "ROSSI", "08:00", "08:10", "CON", "0", "", "SI", "SI", "", "true");
            // standIn has no shipment S9999 and answers KO, so that confirm row must stay.
            network.sendDati();
            // Requests are recorded as the command followed by a space, so this detects that the
            // confirm request reached standIn.
            assertTrue(AppRun.waitFor(() -> run.standIn.state().requests().stream().anyMatch(r -> r.startsWith("CONFERMA ")), 10000));
            AppRun.waitFor(() -> false, 1000);
            assertEquals(1, run.count("confirm", null));

            // busy: nothing goes out while the flag is up
            ConfirmManager.getInstance(c).saveConfirm("S1001", "S1001", "CON", "ROSSI", "08:00", "08:10", "CON", "0", "", "SI", "SI", "", "true");
            // Request count before the busy-flag case; every later check compares against it.
            int before = run.standIn.state().requests().size();
            // With the flag up, sendDati returns without sending, so the count stays the same and
            // both confirm rows stay queued.
            network.setSendDatiRunning(true);
            network.sendDati();
            AppRun.waitFor(() -> false, 1500);
            assertEquals(before, run.standIn.state().requests().size());
            assertEquals(2, run.count("confirm", null));

            // no network: neither web service answers
            run.setWs("http://127.0.0.1:1");
            // The flag is cleared first; otherwise this call would be blocked like the previous
            // one and would not exercise the unreachable-server case.
            network.setSendDatiRunning(false);
            network.sendDati();
            AppRun.waitFor(() -> false, 2000);
            assertEquals(before, run.standIn.state().requests().size());
            assertEquals(2, run.count("confirm", null));

            // back online: the good row goes, the KO row stays
            run.setWs(run.standIn.baseUrl());
            // sendDati is called again on each poll, since a call made while an earlier one is
            // still running can be blocked by the busy flag; the loop ends when only one confirm
            // row is left.
            boolean sent = AppRun.waitFor(() -> {
                network.sendDati();
                return run.count("confirm", null) == 1;
            }, 10000);
            assertTrue(run.standIn.state().requests().subList(before, run.standIn.state().requests().size()).toString(), sent);
            assertNotNull(run.standIn.state().row("confirm", "S1001"));
            // The row that stays is the KO one, S9999.
            assertEquals(1, run.count("confirm", "speid='S9999'"));
        }
    }

    /**
     * B6 rule: each queue's write returns once its Thread is done, also when the Thread ends
     * before the caller starts waiting (an empty queue); otherwise sendDati hangs with its busy
     * flag up and nothing is sent again.
     */
    @Test
    public void everyQueueWriteReturnsAlsoWhenItsThreadEndsFirst() throws Exception {
        try (AppRun run = AppRun.start()) {
            Context c = run.app;
            // The writes run on their own thread so that join with a timeout can detect one that
            // never returns; all queues are empty here, so each write's thread can end before its
            // caller starts waiting.
            Thread writes = new Thread(() -> {
                for (int i = 0; i < 100; i++) {
                    ConfirmBRDInitManager.getInstance(c).write_confirmBRDINIT();
                    FlagLoadingManager.getInstance(c).write_setflagloading();
                    DocLogManager.getInstance(c).write_doclog();
                    GpsManager.getInstance(c).write_Gps();
                    AccessoriesManager.getInstance(c).write_accessories();
                    NoteManager.getInstance(c).write_notes();
                    SetWorkManager.getInstance(c).write_setwork();
                    ConfirmManager.getInstance(c).write_confirm();
                    OrarioTaxManager.getInstance(c).write_orarioTax();
                    OrarioPreCallManager.getInstance(c).write_orarioPreCall();
                    PackagesManager.getInstance(c).write_packages();
                    EndAppManager.getInstance(c).write_EndApp();
                    RefuelingManager.getInstance(c).write_Refueling();
                }
            });
            writes.start();
            // Waits up to 60 s for 100 rounds of all thirteen writes; a thread still alive after
            // that means a write is blocked.
            writes.join(60000);
            assertFalse("a write is still waiting for a Thread that has ended", writes.isAlive());
        }
    }

    /** B7: the photos of the image folder go in zips of at most 25 to importZip2.php; each zip is deleted on OK. */
    @Test
    public void photosGoInZipsOfTwentyFiveAndEachZipIsDeletedOnTheOk() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.toLogin();
            File image = Utils.getFilesFolder(run.app, "image");
            // Thirty photos whose names differ only in the trailing index.
            for (int i = 0; i < 30; i++) {
                jpg(new File(image, "FOTOFINELAVORO_S1001_2024010112000000" + i + ".jpg"));
            }

            NetworkManager.getInstance(run.app).inviaFotoChiamataPhp();

            // 32 upload rows are the 30 photos plus the 2 zips, and the folder must hold neither
            // jpg nor zip files by then.
            assertTrue(AppRun.waitFor(() -> image.list((d, n) -> n.endsWith(".jpg") || n.endsWith(".zip")).length == 0
                    && run.standIn.state().table("upload").size() == 32, 20000));
            Map<String, Map<String, String>> uploads = run.standIn.state().table("upload");
            // Rows with via exactly "zip" are the zip files themselves: 30 photos in batches of 25
            // give 2.
            long zips = uploads.values().stream().filter(r -> "zip".equals(r.get("via"))).count();
            assertEquals(2, zips);
            Map<String, Long> perZip = new java.util.TreeMap<>();
            // Photo rows carry "zip " plus their zip's name in via; counting per zip gives one
            // batch of 25 and one of the remaining 5.
            uploads.values().stream().filter(r -> r.get("via").startsWith("zip ")).forEach(r -> perZip.merge(r.get("via"), 1L, Long::sum));
            assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(5L, 25L)), new java.util.TreeSet<>(perZip.values()));
            // Zip names start with img_ and carry the _S1001_ part of the photo names.
            assertTrue(perZip.keySet().stream().allMatch(z -> z.startsWith("zip img_") && z.contains("_S1001_")));
            assertEquals(30, run.standIn.uploadDir().list((d, n) -> n.endsWith(".jpg")).length);
        }
    }

    /**
     * B7 FTP path: loose photos go by FTP when there is no zip; a zip the stand-in refuses
     * (a broken jpg) has that jpg sent by FTP and is deleted; the "send photos" menu unzips a zip
     * and sends its photos by FTP.
     */
    @Test
    public void theFtpPathSendsLoosePhotosAndTheZipsPhotos() throws Exception {
        try (AppRun run = AppRun.start()) {
            // The login activity is kept for the menu click at the end.
            android.app.Activity login = run.toLogin();
            Context c = run.app;
            File image = Utils.getFilesFolder(c, "image");

            jpg(new File(image, "FOTO_S1001_1.jpg"));
            jpg(new File(image, "FOTO_S1001_2.jpg"));
            // With no zip in the folder, the two loose photos go by FTP STOR.
            Utils.checkFotoAndCallPhp(c);
            // listFiles(File::isFile) skips subfolders, so an empty result means every file was
            // sent and removed.
            assertTrue(AppRun.waitFor(() -> image.listFiles(File::isFile).length == 0, 10000));
            assertEquals("STOR", run.standIn.state().row("upload", "FOTO_S1001_1.jpg").get("command"));
            assertEquals("STOR", run.standIn.state().row("upload", "FOTO_S1001_2.jpg").get("command"));

            // the stand-in does not import an empty jpg and names it
            File refused = new File(image, "img_1_S1001_20240101.zip");
            // A zip with one empty entry, which standIn refuses to import.
            zip(refused, "FOTO_S1001_3.jpg", new byte[0]);
            NetworkManager.getInstance(c).chiamataPHPFoto(refused.getAbsolutePath());
            // The refused zip is deleted and its photo arrives by FTP instead.
            assertTrue(AppRun.waitFor(() -> !refused.exists(), 10000));
            assertEquals("STOR", run.standIn.state().row("upload", "FOTO_S1001_3.jpg").get("command"));

            File menuZip = new File(image, "img_1_S1001_20240102.zip");
            zip(menuZip, "FOTO_S1001_4.jpg", jpgBytes());
            // The settingsFtp menu item unzips the zip and sends its photo by FTP.
            org.robolectric.Shadows.shadowOf(login).clickMenuItem(it.htg.holosdrivers.R.id.settingsFtp);
            assertTrue(AppRun.waitFor(() -> image.listFiles(File::isFile).length == 0, 10000));
            assertEquals("STOR", run.standIn.state().row("upload", "FOTO_S1001_4.jpg").get("command"));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static final String[][] QUEUES = {{"confirm", "rete='true'"}, {"notes", "rete='true'"},
            {"accessories", "rete='true'"}, {"InitFineCons", "rete='true'"}, {"gps", "rete='true'"},
            {"documentsLog", "rete='true'"}, {"flagloading", "rete='true'"}, {"ORARIOTAX", "rete='false'"},
            {"ORARIOPRECALL", "rete='false'"}, {"confirmbrdinit", "rete='false'"}, {"packages", "rete='false'"},
            {"endapp", "rete='false'"}, {"refueling", "rete='false'"}};

    /** The queues still holding rows to send. */
    private static String queued(AppRun run) {
        // Space-separated names of the QUEUES tables that still have rows matching their filter,
        // or an empty string when every queue is done.
        StringBuilder left = new StringBuilder();
        for (String[] q : QUEUES) {
            if (run.count(q[0], q[1]) > 0) {
                left.append(q[0]).append(' ');
            }
        }
        return left.toString().trim();
    }

    private static byte[] jpgBytes() {
        // The same fixed content for every photo written by jpg and for the menu zip's entry; a
        // new array is built on each call.
        return new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};
    }

    private static void jpg(File f) throws IOException {
        Files.write(f.toPath(), jpgBytes());
    }

    private static void zip(File zip, String entry, byte[] content) throws IOException {
        // One entry per zip; closing the stream in try-with-resources writes the archive's end so
        // the file can be read.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
            out.closeEntry();
        }
    }
}
