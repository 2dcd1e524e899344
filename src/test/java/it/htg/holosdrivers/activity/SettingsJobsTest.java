/*
 * Checks the technical settings screen that the list's menu opens only after a password dialog.
 * Each test starts the app with AppRun using its own setting overrides and goes to the login
 * screen. It opens the settings through openSettings, edits fields and reads back the first row of
 * the "settings" table. The first test expects a save to change exactly the two edited columns.
 * The second expects a wrong password and a blank field to leave the row untouched.
 */
package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.manager.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** Job 9: the technical settings behind the password of the menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** The menu asks for the password; SettingsActivity shows every setting and saves the table. */
    @Test
    public void settingsBehindThePasswordAreShownAndSaved() throws Exception {
        try (AppRun run = AppRun.start("START=false", "ABILALLTASS=false")) {
            Activity login = run.toLogin();
            // The row is read before the screen opens, so the later comparison catches any column
            // the save changes beyond the two edited here.
            Map<String, String> before = run.rows("settings").get(0);

            Activity settings = openSettings(login, "HTGpass");
            assertEquals(SettingsActivity.class, settings.getClass());
            // The WS and FTP port fields must echo run.standIn's own base URL and port, so these
            // checks show the screen loads the values this run configured.
            assertEquals(run.standIn.baseUrl(), text(settings, R.id.settingsWS));
            assertEquals("MTRCHK", text(settings, R.id.settingsPmtchk));
            assertEquals(String.valueOf(run.standIn.ftpPort()), text(settings, R.id.settingsFtpport));
            assertEquals("NESSUNA", text(settings, R.id.settingsChiavelicenzascanner));
            assertTrue(((CheckBox) settings.findViewById(R.id.settingsCall)).isChecked());
            // Unchecked because this run passes START=false; the test then checks the box so that
            // the save has to write it.
            assertFalse(((CheckBox) settings.findViewById(R.id.settingsStart)).isChecked());
            assertTrue(((CheckBox) settings.findViewById(R.id.settingsRequestpanedoctype)).isChecked());

            ((EditText) settings.findViewById(R.id.settingsTitoloapp)).setText("HOLOS TECNICO");
            ((CheckBox) settings.findViewById(R.id.settingsStart)).setChecked(true);
            // The save answers with a dialog, and the activity finishes only after its neutral
            // button is pressed. This is why the wait on isFinishing comes after that click.
            settings.findViewById(R.id.settingsButton).performClick();
            AlertDialog saved = AppRun.shownDialog();
            assertEquals(run.app.getString(R.string.settings_save_ok), String.valueOf(shadowOf(saved).getMessage()));
            saved.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertTrue(AppRun.waitFor(settings::isFinishing, 1000));

            // The expected row is a copy of the earlier one with only titoloapp and start
            // replaced. A checked box is stored as "1". Map equality ignores order, so only the
            // columns and their values must match.
            Map<String, String> expected = new LinkedHashMap<>(before);
            expected.put("titoloapp", "HOLOS TECNICO");
            expected.put("start", "1");
            assertEquals(expected, run.rows("settings").get(0));
            // The SettingsManager singleton must report the new start value too, not only the
            // database row.
            assertTrue(SettingsManager.getInstance(run.app).getStart());
        }
    }

    /** A wrong password is refused; a field left empty keeps the settings from being saved. */
    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity login = run.toLogin();
            Map<String, String> before = run.rows("settings").get(0);

            // Only the case of the password differs, so the check is case-sensitive. No activity
            // starts, openSettings returns null, and the refusal is a toast rather than a dialog.
            assertNull(openSettings(login, "htgpass"));
            assertEquals(run.app.getString(R.string.settings_message_error_psw), ShadowToast.getTextOfLatestToast());

            Activity settings = openSettings(login, "HTGpass");
            ((EditText) settings.findViewById(R.id.settingsWS2)).setText(" ");
            settings.findViewById(R.id.settingsButton).performClick();
            AlertDialog refused = AppRun.shownDialog();
            assertEquals(run.app.getString(R.string.settings_error_fields_empty), String.valueOf(shadowOf(refused).getMessage()));
            refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // The condition is never true, so this only lets 100 ms pass. A finish that the
            // refusal might trigger would have time to happen before isFinishing is checked.
            AppRun.waitFor(() -> false, 100);
            assertFalse(settings.isFinishing());
            assertEquals(before, run.rows("settings").get(0));
        }
    }

    /** Menu item, password typed in the dialog, OK: the screen started, or null. */
    private static Activity openSettings(Activity host, String password) throws Exception {
        // Empties the queue of intents started so far, so the intent read after the OK belongs to
        // this password attempt and not to an earlier screen.
        while (shadowOf(host).getNextStartedActivity() != null) { }
        shadowOf(host).clickMenuItem(R.id.settingsApp);
        AlertDialog ask = AppRun.shownDialog();
        ((EditText) shadowOf(ask).getView()).setText(password);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A fixed 100 ms pause gives the OK handler time to start the settings activity before the
        // queue is read.
        AppRun.waitFor(() -> false, 100);
        android.content.Intent next = shadowOf(host).getNextStartedActivity();
        return next == null ? null : AppRun.start(next);
    }

    /**
     * Assumes the view with this id is an EditText; any other view type makes the cast throw.
     */
    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
