package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.DocLogManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Login jobs: operator login and its chain, start-of-journey checks, daily reset, exit. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private static final String DEVICE = "a1b2c3d4e5f60718";

    /** Job 5: a typed operator runs the whole request chain and opens the shipment list. */
    @Test
    public void loginWithATypedOperatorReachesTheShipmentList() throws Exception {
        // Unlike the start-of-journey tests, this run passes START=false, and the login below
        // needs only the operator code.
        try (AppRun run = AppRun.start("START=false")) {
            Activity login = run.toLogin();
            assertEquals(LoginActivity.class, login.getClass());
            // The code is typed in lower case with a trailing space; the extras checked next
            // expect "OP01", so it reaches the list trimmed and upper-cased.
            Activity list = run.login(login, "op01 ");
            assertEquals(BordereauActivity.class, list.getClass());
            assertEquals("OP01", list.getIntent().getStringExtra(SplashActivity.OPERATOR_CODE));
            assertEquals("4.9.0", list.getIntent().getStringExtra(SplashActivity.VERSIONP_CODE));

            // Each recorded request is its command, a space and its fields; cutting at the first
            // space keeps only the command, e.g. "SPE " + DEVICE + "§OP01§4.9.0" gives "SPE". A
            // request with no space would make substring throw.
            List<String> commands = new ArrayList<>();
            for (String request : run.standIn.state().requests()) {
                commands.add(request.substring(0, request.indexOf(' ')));
            }
            // The compared slice starts at the first @WS.INIT.E01 and ends at the first SPE
            // inclusive, so requests recorded before or after the chain don't affect it; if either
            // command is missing, indexOf gives -1 and subList throws.
            int init = commands.indexOf("@WS.INIT.E01");
            assertEquals(Arrays.asList("@WS.INIT.E01", "SMSTXT", "ACC", "ACCRT", "WSELENTDC", "WSELENCONOTECARICO",
                    "SPSRIT", "SPSCON", "WSELENNOTE", "WSDATIBRD", "WSELENDOC", "WSELENCONT", "SPE"),
                    commands.subList(init, commands.indexOf("SPE") + 1));
            // The shipment request carries DEVICE, the normalised operator and the same version
            // the list received as an extra.
            assertTrue(run.standIn.state().requests().contains("SPE " + DEVICE + "§OP01§4.9.0"));

            // Each non-empty list read below shows that the answer to one command of the chain was
            // kept by the manager after login.
            BordereauManager bm = BordereauManager.getInstance(run.app);
            assertEquals("OP01", bm.getOperatoreCode());
            assertFalse(bm.getSpeList().isEmpty());
            assertEquals("BRD-OP01-01", bm.getBrdList().get(0).getBrdIntCode());
            assertFalse(bm.getNoteList().isEmpty());
            assertFalse(bm.getContactsList().isEmpty());
            assertFalse(bm.getDocumentsList().isEmpty());
            assertFalse(bm.getAccList().isEmpty());
            assertFalse(bm.getAccRtList().isEmpty());
            assertFalse(bm.getTdcList().isEmpty());
            assertFalse(bm.getSpeFlagCaricoList().isEmpty());
            assertFalse(bm.getSpsritList().isEmpty());
            assertFalse(bm.getSpsconList().isEmpty());
        }
    }

    /** Job 5: the operator code scanned with ZXing comes back through onActivityResult and logs in. */
    @Test
    public void scannedOperatorCodeLogsIn() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity login = run.toLogin();
            // The tap must start the scanner for a result; nothing is typed in the operator field.
            login.findViewById(R.id.loginBarcode).performClick();
            // the camera scan screen is a device: its start is recorded and its result handed back
            Intent[] started = new Intent[1];
            // waitFor polls the condition until it holds or the 5000 ms run out; the one-cell
            // array lets the lambda keep the intent it popped, and the scanner is matched by the
            // class-name suffix only.
            assertTrue(AppRun.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null
                    && started[0].getComponent().getClassName().endsWith("CaptureActivity"), 5000));
            // The for-result record of the same start is popped separately, because receiveResult
            // needs its intent to route the answer back to the login's onActivityResult.
            ShadowActivity.IntentForResult[] scan = {shadowOf(login).getNextStartedActivityForResult()};

            // OK with a SCAN_RESULT of OP01 must log in exactly as a typed code does.
            Intent result = new Intent().putExtra("SCAN_RESULT", "OP01").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
            shadowOf(login).receiveResult(scan[0].intent, Activity.RESULT_OK, result);
            // Waits up to 30 s for the activity started from the login screen.
            Activity list = AppRun.next(login, 30000);
            assertEquals(BordereauActivity.class, list.getClass());
            assertEquals("OP01", list.getIntent().getStringExtra(SplashActivity.OPERATOR_CODE));
        }
    }

    /**
     * Job 5 rule: while a local queue holds data the login is refused and the data is sent; once
     * the stand-in has taken it, the next login goes through.
     */
    @Test
    public void loginIsRefusedWhileLocalQueuesHoldData() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity login = run.toLogin();
            // A document log row saved for today leaves a local queue non-empty before the login
            // is tried.
            DocLogManager.getInstance(run.app).saveDocLog("S1001", "1", Utils.getTodayDate(), "true");

            ((EditText) login.findViewById(R.id.loginOperatorCode)).setText("OP01");
            login.findViewById(R.id.loginButton).performClick();
            // The refusal is the login_trasmission_login_on_line text; message returns null while
            // no dialog is shown, so the comparison just keeps polling.
            assertTrue(AppRun.waitFor(() -> run.app.getString(R.string.login_trasmission_login_on_line)
                    .equals(message(AppRun.shownDialog())), 20000));
            assertTrue(AppRun.waitFor(() -> run.rows("documentsLog").isEmpty(), 10000));
            assertNotNull(run.standIn.state().row("docRead", "S1001|1"));
            // SMSTXT is the second command of the chain; its absence, and no started activity,
            // show the refused login went no further than sending the queue.
            assertFalse(run.standIn.state().requests().stream().anyMatch(r -> r.startsWith("SMSTXT ")));
            assertNull(shadowOf(login).getNextStartedActivity());

            // With the queue emptied, a second login with the same code goes through.
            Activity list = run.login(login, "OP01");
            assertEquals(BordereauActivity.class, list.getClass());
        }
    }

    /** Job 5 error path: an operator the server does not know gets the server's message. */
    @Test
    public void unknownOperatorShowsTheServerError() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity login = run.toLogin();
            ((EditText) login.findViewById(R.id.loginOperatorCode)).setText("ZZ99");
            login.findViewById(R.id.loginButton).performClick();
            // The dialog shows the server's text verbatim; no SPE request means the chain stopped
            // before the shipment request.
            assertTrue(AppRun.waitFor(() -> "OPERATORE ZZ99 NON RICONOSCIUTO".equals(message(AppRun.shownDialog())), 20000));
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(run.standIn.state().requests().stream().anyMatch(r -> r.startsWith("SPE ")));
        }
    }

    /** Job 5 error path: an operator with no shipments gets the server's reason; the gallery stays. */
    @Test
    public void operatorWithoutShipmentsKeepsTheGalleryPhotos() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity login = run.toLogin();
            // A photo named FOTOFINELAVORO_<shipment>_<n>.jpg in the image Gallery folder, which
            // must survive a login that ends without shipments.
            java.io.File gallery = new java.io.File(Utils.getFilesFolder(run.app, "image"), "Gallery");
            java.io.File photo = new java.io.File(gallery, "FOTOFINELAVORO_S1001_1.jpg");
            gallery.mkdirs();
            assertTrue(photo.createNewFile());
            ((EditText) login.findViewById(R.id.loginOperatorCode)).setText("CORRISPONDENTE");
            login.findViewById(R.id.loginButton).performClick();
            // String.valueOf turns a missing message into "null", so startsWith never throws while
            // no dialog is shown yet.
            assertTrue(AppRun.waitFor(() -> String.valueOf(message(AppRun.shownDialog())).startsWith("NESSUNA SPEDIZIONE"), 20000));
            assertTrue("gallery photo deleted", photo.exists());
        }
    }

    /**
     * Job 6: operator, vehicle, trailer and km are checked one after the other; each answer
     * enables and fills the next field; the login then sends them with the shipment request.
     */
    @Test
    public void startOfJourneyChecksEnableAndFillEachFieldInTurn() throws Exception {
        // Started without START=false, the login screen also shows the vehicle, trailer and km
        // fields, shut until the field before them is accepted.
        try (AppRun run = AppRun.start()) {
            Activity login = run.toLogin();
            EditText operator = login.findViewById(R.id.loginOperatorCode);
            EditText vehicle = login.findViewById(R.id.loginVehicleCode);
            EditText trailer = login.findViewById(R.id.loginRimorchioCode);
            EditText km = login.findViewById(R.id.loginKm);
            assertFalse(vehicle.isEnabled());
            assertFalse(km.isEnabled());

            operator.setText("op02");
            operator.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            assertTrue(AppRun.waitFor(vehicle::isEnabled, 10000));
            assertEquals("OP02", operator.getText().toString());
            assertEquals("CD456EF", vehicle.getText().toString());

            vehicle.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            assertTrue(AppRun.waitFor(trailer::isEnabled, 10000));
            // The trailer container appears only after the plate has been accepted.
            assertEquals(View.VISIBLE, login.findViewById(R.id.loginStartMtrContainer).getVisibility());
            assertEquals("RM001", trailer.getText().toString());

            trailer.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            assertTrue(AppRun.waitFor(km::isEnabled, 10000));
            assertEquals("87500", km.getText().toString());
            // The trailer check sends DEVICE, the code, the kind RIM, the operator and the plate,
            // separated by §.
            assertTrue(run.standIn.state().requests().contains("MTRCHK " + DEVICE + "§RM001§RIM§OP02§CD456EF"));

            km.setText("87612");
            // DONE on the km field starts the login without pressing the login button.
            km.onEditorAction(EditorInfo.IME_ACTION_DONE);
            Activity list = AppRun.next(login, 30000);
            assertEquals(BordereauActivity.class, list.getClass());
            // The shipment request now carries operator, plate, the km typed (not the 87500
            // proposed), trailer and version, in that order.
            assertTrue(run.standIn.state().requests().contains("SPE " + DEVICE + "§OP02§CD456EF§87612§RM001§4.9.0"));
            // Mode 0 is Context.MODE_PRIVATE; the login leaves the plate, the starting km and "0"
            // under these keys.
            SharedPreferences prefs = run.app.getSharedPreferences("MyPrefsFiles", 0);
            assertEquals("CD456EF", prefs.getString("mysharedkey", null));
            assertEquals("87612", prefs.getString("mysharedkminiz", null));
            assertEquals("0", prefs.getString("mysharedkmrif", null));
        }
    }

    /**
     * Job 6 error path: a code the server rejects keeps the next field shut; for the plate the
     * server's message is shown.
     */
    @Test
    public void startOfJourneyWrongCodeShowsTheServerMessage() throws Exception {
        try (AppRun run = AppRun.start()) {
            Activity login = run.toLogin();
            EditText operator = login.findViewById(R.id.loginOperatorCode);
            EditText vehicle = login.findViewById(R.id.loginVehicleCode);
            operator.setText("XX1");
            operator.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            // An operator check sends the kind OPE with the operator and plate fields empty, since
            // neither is known yet.
            assertTrue(AppRun.waitFor(() -> run.standIn.state().requests().contains("MTRCHK " + DEVICE + "§XX1§OPE§§"), 10000));
            // A condition that is never true makes waitFor a plain 300 ms pause, giving the
            // rejection time to be handled before the field is checked.
            AppRun.waitFor(() -> false, 300);
            assertFalse(vehicle.isEnabled());
            // Focus stays on the rejected field, so the driver can type the code again.
            assertTrue(operator.hasFocus());

            operator.setText("OP01");
            operator.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            assertTrue(AppRun.waitFor(vehicle::isEnabled, 10000));
            vehicle.setText("ZZ000ZZ");
            vehicle.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            // Unlike the operator, a rejected plate shows the server's message in a dialog, and
            // the km field stays shut.
            assertTrue(AppRun.waitFor(() -> "AUTOMEZZO ZZ000ZZ NON RICONOSCIUTO".equals(message(AppRun.shownDialog())), 10000));
            assertFalse(login.findViewById(R.id.loginKm).isEnabled());
            assertTrue(vehicle.hasFocus());
        }
    }

    /** Job 7: at login, rows of earlier days and abandoned work are purged; today's work stays. */
    @Test
    public void loginPurgesEarlierDaysAndAbandonedWork() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity login = run.toLogin();
            // One day before today; the rows below pair this day against today's date to show
            // which rows the login keeps.
            String old = "01/01/2020";
            String today = Utils.getTodayDate();
            // The rows go in through the app's own helper, and the connection is closed before the
            // login runs.
            SQLiteDatabase db = new HtgDbHelper(run.app).getWritableDatabase();
            // Both flagloading rows are expected gone: the old one, and today's one of a bordereau
            // that is not in OP01's list.
            insert(db, "flagloading", "_id=f1", "codicebrd=BRD-OP01-01", "speuniqueid=X1", "data=" + old, "rete=consegnata");
            insert(db, "flagloading", "_id=f2", "codicebrd=BRD-OTHER", "speuniqueid=X2", "data=" + today, "rete=consegnata");
            // Both accessory alert rows go, whatever their day and rete value.
            insert(db, "checkalertentryaccessories", "_id=c1", "speuniqueid=X1", "data=" + old, "rete=true");
            insert(db, "checkalertentryaccessories", "_id=c2", "speuniqueid=X2", "data=" + today, "rete=false");
            // Of the two summary notes only n2, written today, is expected to stay.
            insert(db, "spesummarynotes", "_id=n1", "speid=S1001", "data=" + old, "codicebrd=BRD-OP01-01", "rete=true");
            insert(db, "spesummarynotes", "_id=n2", "speid=S1002", "data=" + today, "codicebrd=BRD-OP01-01", "rete=true");
            insert(db, "spesummaryaccessories", "_id=a1", "speid=S1001", "data=" + old, "codicebrd=BRD-OP01-01", "rete=true");
            insert(db, "spesummaryfirma", "_id=s1", "speid=S1001", "data=" + old, "codicebrd=BRD-OP01-01", "rete=true");
            insert(db, "documents", "_id=d1", "idspe=S1001", "dataodierna=" + old, "codicebrd=BRD-OP01-01", "rete=true");
            insert(db, "ORARIOTAX", "_id=t1", "speid=S1001", "dataodierna=" + old, "rete=true");
            insert(db, "ORARIOPRECALL", "_id=p1", "speid=S1001", "dataodierna=" + old, "rete=true");
            // For multibolla, m1 (earlier day) and m2 (today, foto=false) go, and m3 (today,
            // foto=true) stays.
            insert(db, "multibolla", "_id=m1", "speid=S1001", "dataodierna=" + old, "foto=true");
            insert(db, "multibolla", "_id=m2", "speid=S1002", "dataodierna=" + today, "foto=false");
            insert(db, "multibolla", "_id=m3", "speid=S1003", "dataodierna=" + today, "foto=true");
            // These rows have rete=false and no date; every one of them is expected to be purged.
            insert(db, "gps", "_id=g1", "speid=S1001", "rete=false");
            insert(db, "InitFineCons", "_id=i1", "speid=S1001", "rete=false");
            insert(db, "notes", "_id=o1", "idspe=S1001", "rete=false");
            insert(db, "accessories", "_id=x1", "idspe=S1001", "rete=false");
            insert(db, "confirm", "_id=k1", "speid=S1001", "rete=false");
            db.close();

            assertEquals(BordereauActivity.class, run.login(login, "OP01").getClass());

            // The first argument prints the leftover rows when the assertion fails.
            assertTrue(run.rows("flagloading").toString(), run.rows("flagloading").isEmpty());
            assertTrue(run.rows("checkalertentryaccessories").isEmpty());
            assertEquals(Arrays.asList("n2"), ids(run.rows("spesummarynotes")));
            assertTrue(run.rows("spesummaryaccessories").isEmpty());
            assertTrue(run.rows("spesummaryfirma").isEmpty());
            // Only the absence of d1 is asserted, so any other rows in the table don't affect the
            // test.
            assertFalse(ids(run.rows("documents")).contains("d1"));
            assertTrue(run.rows("ORARIOTAX").isEmpty());
            assertTrue(run.rows("ORARIOPRECALL").isEmpty());
            assertEquals(Arrays.asList("m3"), ids(run.rows("multibolla")));
            for (String table : new String[]{"gps", "InitFineCons", "notes", "accessories", "confirm"}) {
                assertTrue(table, run.rows(table).isEmpty());
            }
        }
    }

    /** Job 8: back, then OK, leaves the app from the login screen. */
    @Test
    public void backThenOkLeavesTheApp() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity login = run.toLogin();
            LocationManager lm = (LocationManager) run.app.getSystemService(android.content.Context.LOCATION_SERVICE);
            // The test waits until the login screen has registered a location listener, so the
            // empty check after the exit shows the exit removed it.
            assertTrue(AppRun.waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty(), 5000));
            // The instance kept here is compared after the exit: a different instance then shows
            // the exit dropped the singleton.
            NetworkManager network = NetworkManager.getInstance(run.app);

            login.onBackPressed();
            AlertDialog exit = AppRun.shownDialog();
            assertEquals(run.app.getString(R.string.login_exit), message(exit));
            exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A condition that is never true makes waitFor a 100 ms pause before the exit's
            // effects are checked.
            AppRun.waitFor(() -> false, 100);

            assertTrue(login.isFinishing());
            assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
            assertNotSame(network, NetworkManager.getInstance(run.app));
        }
    }

    private static String message(AlertDialog dialog) {
        // Returns null for a missing dialog; otherwise String.valueOf turns the shadow's
        // CharSequence message into a String, giving "null" for a dialog with no message.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Collects the _id of each row in the order given; a row without that key adds null.
     */
    private static List<String> ids(List<Map<String, String>> rows) {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> row : rows) {
            ids.add(row.get("_id"));
        }
        return ids;
    }

    /** A row as the app writes them: columns not given hold an empty text. */
    private static void insert(SQLiteDatabase db, String table, String... columns) {
        // A query with limit "0" reads no rows but still returns the table's column names; each
        // column is preset to "" so any column not given is stored as empty text rather than NULL.
        ContentValues values = new ContentValues();
        try (android.database.Cursor c = db.query(table, null, null, null, null, null, null, "0")) {
            for (String name : c.getColumnNames()) {
                values.put(name, "");
            }
        }
        for (String c : columns) {
            // Each argument is split at its first '=', so the value may itself hold '='; an
            // argument with no '=' makes substring throw.
            values.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
        }
        // insertOrThrow raises an SQLException instead of returning -1, e.g. on a duplicate _id.
        db.insertOrThrow(table, null, values);
    }
}
