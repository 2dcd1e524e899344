package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the reply, sends it and waits for the service's answer. */
    static void reply(Activity screen, int sendButton, String text) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.sendText)).setText(text);
        screen.findViewById(sendButton).performClick();
        // The dialog text is split on " | ", and its second part must equal message_ok; a text
        // without that separator would make the index throw.
        assertTrue(AppRun.waitFor(() -> screen.getString(R.string.message_ok).equals(
                AppRun.dialogText() == null ? null : AppRun.dialogText().split(" \\| ")[1]), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Closing the success dialog must finish the screen within 2 s.
        assertTrue(AppRun.waitFor(screen::isFinishing, 2000));
    }

    @Test
    public void thePollFillsTheMessagesTabAndAReplyReachesTheService() throws Exception {
        // ABILITAPRECALL=false and ABILALLTASS=false keep the tassativa and pre-call alerts from
        // popping up, so the only dialog expected is the message notice.
        try (AppRun run = AppRun.start("START=false", "TMRGPS=0", "ABILITAPRECALL=false", "ABILALLTASS=false")) {
            Activity list = run.login(run.toLogin(), "OP01");
            ListView messages = list.findViewById(R.id.messagesList);
            assertTrue(AppRun.waitFor(() -> messages.getAdapter().getCount() == 2, 10000));
            AlertDialog notice = AppRun.waitForDialog(null, 5000);
            assertEquals(list.getString(R.string.bordereau_notification_message), shadowOf(notice).getMessage());
            notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            AppRun.waitFor(() -> true, 0);
            // Index 3 of the action bar's navigation is the messages tab, selected once the notice
            // is closed.
            assertEquals("messages tab", 3, list.getActionBar().getSelectedNavigationIndex());

            messages.performItemClick(null, 0, 0);
            Activity message = AppRun.next(list, 5000);
            assertEquals("BUONGIORNO, OGGI CONSEGNE IN ZONA MILANO NORD", text(message, R.id.messageText));
            // The next and previous menu items step through the messages in list order and back.
            shadowOf(message).clickMenuItem(R.id.messageNext);
            assertEquals("AGGIORNATE LE SPEDIZIONI DEL GIRO: RICARICARE", text(message, R.id.messageText));
            shadowOf(message).clickMenuItem(R.id.messagePrevious);
            assertEquals("BUONGIORNO, OGGI CONSEGNE IN ZONA MILANO NORD", text(message, R.id.messageText));

            reply(message, R.id.sendMessage, "RICEVUTO, GRAZIE");
            assertEquals("RICEVUTO, GRAZIE", run.standIn.state().row("msgAnswer", "M1").get("text"));

            // on a later visit the answer shows under the message
            messages.performItemClick(null, 0, 0);
            Activity again = AppRun.next(list, 5000);
            assertEquals(View.VISIBLE, again.findViewById(R.id.messageResponseText).getVisibility());
            assertTrue(text(again, R.id.messageResponseText).startsWith("RICEVUTO, GRAZIE\n"));
        }
    }

    @Test
    public void theNewMessageButtonAnswersAPeiTextThroughMessageActivityPei() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0", "TMRGPS=0", "ABILITAPRECALL=false", "ABILALLTASS=false")) {
            Activity list = run.login(run.toLogin(), "OP01");
            View newMessage = list.findViewById(R.id.newMessage);
            assertEquals(View.VISIBLE, newMessage.getVisibility());

            newMessage.performClick();
            AlertDialog texts = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = texts.getListView();
            assertEquals(2, items.getAdapter().getCount());
            // The dialog offers two preset texts; the second one is picked.
            assertEquals("MEZZO IN PANNE", items.getAdapter().getItem(1));
            shadowOf(items).performItemClick(1);
            Activity pei = AppRun.next(list, 5000);
            assertEquals(MessageActivityPei.class, pei.getClass());
            assertEquals("MEZZO IN PANNE", text(pei, R.id.messageText));

            reply(pei, R.id.sendSmsMessage, "FERMO A MONZA");
            // The key holds "0", then the preset text and the typed reply joined by a space, so
            // the text sent is the preset followed by the reply.
            assertNotNull(run.standIn.state().row("msgAnswer", "0|MEZZO IN PANNE FERMO A MONZA"));
        }
    }
}
