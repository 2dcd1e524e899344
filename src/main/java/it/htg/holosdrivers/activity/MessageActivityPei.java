/*
 * Displays an SMS text passed in the intent extra "Message_Sms" and sends a reply built from that
 * text, a space and the typed text. The reply goes through PeiAnswerRequest under the fixed id
 * from the str_numeroZero resource. It is sent to the primary web service first, then once to the
 * secondary one if that fails. The result is shown in an alert, and on success tapping OK closes
 * the screen. The previous and next menu items are hidden, and the list-paging and local reply
 * storage methods read and write BordereauManager's list and the "messages" table.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Msg;
import it.htg.holosdrivers.model.Smstxt;
import it.htg.holosdrivers.request.PeiAnswerRequest;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class MessageActivityPei extends BaseActivity {

    private final static String TAG = MessageActivityPei.class.getSimpleName();

    private TextView messageText;
    private TextView messageResponseText;
    private EditText sendText;

    private Msg message = null;
    private Smstxt smstxt = null;
    private HtgDbHelper helper;

    /**
     * Not read from the intent here, so it keeps its default of 0 unless the paging menu cases
     * change it.
     */
    private int messageIndex;
    /**
     * Cached in onCreate so the send listener can read the str_numeroZero string.
     */
    private Resources res;
    @Override
    protected void permissionsOK(int requestCode) {
    }

    @Override
    protected void permissionsKO(int requestCode) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pei);
        res = getResources();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Non-cancelable progress dialog, shown while a send is in progress and dismissed by the
        // response, error and notification paths.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.message_loading));
        dialog.setCancelable(false);
        messageText = (TextView) findViewById(R.id.messageText);
        messageResponseText = (TextView) findViewById(R.id.messageResponseText);
        sendText = (EditText) findViewById(R.id.sendText);
        // The send button has the id sendSmsMessage in the activity_pei layout.
        final Button sendMessage = (Button) findViewById(R.id.sendSmsMessage);

        Intent intent = getIntent();
        intent.getStringExtra("MessageIndex");
        // Captured by the send listener below, which puts it in front of every reply.
        String stringSms= intent.getStringExtra("Message_Sms");
        messageText.setText(stringSms);
        DLog.d(TAG,"onCreate sendMessage ");
        sendText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables send only when the typed text is not blank after trimming; for example,
                // "  " keeps the button disabled.
                if(s.toString().trim().isEmpty()) {
                    DLog.d(TAG,"onCreate sendMessage.setEnabled(false) ");
                    sendMessage.setEnabled(false);
                } else {
                    DLog.d(TAG,"onCreate sendMessage.setEnabled(true) ");
                    sendMessage.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(sendText.getWindowToken(), 0);
                // The sent text is the SMS, a space and the typed text; for example, "ABC" and
                // "ok" become "ABC ok". The blank check in doPeirspRequest runs on this combined
                // string, and the id is a resource string rather than a message id.
                doPeirspRequest(res.getString(R.string.str_numeroZero), stringSms+" "+sendText.getText().toString());
            }
        });

    }

    @Override
    protected void onMessagesReceived() {
        // A message notification arriving while this screen is open only raises the notification
        // alert.
        showMessagesDialog();
    }

    @Override
    protected void showMessagesDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        // A null listener means OK just closes the alert.
        builder.setNeutralButton(R.string.ok, null);
        builder.setMessage(R.string.bordereau_notification_message);
        builder.create().show();
    }

    /**
     * These callbacks take no action on this screen.
     */
    @Override
    protected void onImageReceived() {

    }

    @Override
    protected void onTassativeReceived() {

    }

    @Override
    protected void onFotoScanReceived() {

    }

    @Override
    protected void onSpeReceived() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Both paging items are hidden here; the enable and disable logic below still runs on
        // them.
        messagePrevious.setVisible(false);
        messageNext.setVisible(false);
        ArrayList<Msg> messages = BordereauManager.getInstance(getApplicationContext()).getMessagesList();
        if(messages != null) {
            // For a list of 3, index 0 disables previous and index 2 disables next.
            if(messageIndex == 0) {
                messagePrevious.setEnabled(false);
            }
            if(messageIndex == messages.size() - 1) {
                messageNext.setEnabled(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArrayList<Msg> messages = BordereauManager.getInstance(getApplicationContext()).getMessagesList();
        switch (item.getItemId()) {
            case R.id.messagePrevious:
                // Reaching index 0 disables previous; next is re-enabled because a message now
                // follows.
                messageIndex--;
                if(messages != null) {
                    if(messageIndex == 0) {
                        messagePrevious.setEnabled(false);
                    }
                    messageNext.setEnabled(true);
                }
                setMessage();
                return true;
            case R.id.messageNext:
                // For a list of 3, moving from 1 to 2 disables next and re-enables previous.
                messageIndex++;
                if(messages != null) {
                    if(messageIndex == messages.size() - 1) {
                        messageNext.setEnabled(false);
                    }
                    messagePrevious.setEnabled(true);
                }
                setMessage();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the message at messageIndex, marks it read, clears the reply field and looks up a
     * saved reply for its id. A found reply is shown with a formatted timestamp line; otherwise
     * the reply area is hidden. A null list or an index at or past the list size leaves the screen
     * unchanged.
     */
    private void setMessage() {
        ArrayList<Msg> messages = BordereauManager.getInstance(getApplicationContext()).getMessagesList();
        DLog.d(TAG, "setMessage messageIndex " + messageIndex + " messages size "
                + (messages != null ? messages.size() : 0));
        if(messages != null && messageIndex < messages.size()) {
            this.message = messages.get(messageIndex);
            message.setRead(true);
            messageText.setText(message.getText());
            // Clearing the field fires the TextWatcher, which disables the send button.
            sendText.setText("");
            SQLiteDatabase db = helper.getReadableDatabase();
            String[] items = new String[] {"text", "datetime"};
            String[] where = new String[] {this.message.getId()};
            Cursor cursor = null;
            try {
                cursor = db.query("messages", items,
                        "id=?", where, null, null, null);
                int count = cursor.getCount();
                DLog.d(TAG, "setMessage count " + count);
                if(count > 0) {
                    cursor.moveToFirst();
                    String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                    String time = cursor.getString(cursor.getColumnIndexOrThrow("datetime"));
                    DLog.d(TAG, "setMessage text " + text + " datetime " + time);
                    // The message_response string is formatted with the stored datetime as its
                    // argument.
                    messageResponseText.setText(text + "\n"
                            + getString(R.string.message_response, time));
                    messageResponseText.setVisibility(View.VISIBLE);
                    db.close();
                } else {
                    messageResponseText.setVisibility(View.GONE);
                }
            } catch(Exception e) {
                DLog.e(TAG, "setMessage Exception " + e.getMessage());
                messageResponseText.setVisibility(View.GONE);
            } finally {
                // Closes the cursor on every path.
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Blank text only shows an alert. Otherwise the progress dialog is shown and the request goes
     * to getWs. On an error it is rebuilt for getWs2. If that also fails, an error dialog is
     * shown. A success on either server ends in doPeirspResponse, which takes only the response
     * body.
     */
    private void doPeirspRequest(String messageId, String text) {
        if(text.trim().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.attention);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setMessage(R.string.message_error_empty);
            builder.create();
            builder.show();
        } else {
            // Avoids calling show on a dialog that is already visible.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
            PeiAnswerRequest req = PeiAnswerRequest.buildRequest(this,
                    SettingsManager.getInstance(getApplicationContext()).getWs(), messageId, text,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            doPeirspResponse(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Retry once on the secondary web service
                            PeiAnswerRequest req = PeiAnswerRequest.buildRequest(
                                    getApplicationContext(),
                                    SettingsManager.getInstance(getApplicationContext()).getWs2(),
                                    messageId, text, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    doPeirspResponse(response);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    DLog.e(TAG, "doPeirspRequest onErrorResponse error " + error);
                                    showSettingsErrorDialog(error);
                                }
                            });
                            // Logs the first failure after the fallback request has been built,
                            // before it is queued.
                            DLog.e(TAG, "doPeirspRequest onErrorResponse error " + error);
                            // Timeout in milliseconds parsed from the socket-timeout setting, zero
                            // retries and a backoff multiplier of 1, so the secondary server gets
                            // a single attempt; a setting that is not an integer makes
                            // Integer.parseInt throw.
                            req.setRetryPolicy(new DefaultRetryPolicy(
                                    Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                                    0, 1f));
                            NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(req, TAG);
                        }
                    });
            // The same single-attempt policy for the primary server; its failure is what triggers
            // the fallback above.
            req.setRetryPolicy(new DefaultRetryPolicy(
                    Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()),
                    0, 1f));
            NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(req, TAG);
        }
    }

    /**
     * Dismisses the progress dialog, parses the body with BaseResponse and shows the OK or failure
     * message. Only on success does tapping OK close the activity; nothing is written locally on
     * this path.
     */
    private void doPeirspResponse(String response) {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        final BaseResponse resp = new BaseResponse(response);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(resp.isOk()) {
                    finish();
                }
            }
        });
        if(resp.isOk()) {
            builder.setMessage(R.string.message_ok);
        } else {
            builder.setMessage(R.string.message_ko);
        }
        builder.create();
        builder.show();
    }

    /**
     * Upserts a reply row: it queries by id, updates the row if one exists and inserts one
     * otherwise, using the timestamp from Utils.getMessageTimestamp. The logged count is the
     * number of rows updated, or the row id returned by insert.
     */
    private void saveResponseMessage(String messageId, String text) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", messageId);
        values.put("text", text);
        values.put("datetime", Utils.getMessageTimestamp());
        String[] where = new String[] {messageId};
        long count = 0;
        Cursor cursor = db.query("messages", new String[] {"*"},
                "id=?", where, null, null, null);
        if(cursor.getCount() > 0) {
            count = db.update("messages", values, "id=?",
                    where);
        } else {
            count = db.insert("messages", null, values);
        }
        cursor.close();
        DLog.d(TAG, "saveResponseMessage count " + count);
        db.close();
    }

    /**
     * Dismisses the progress dialog so that BaseActivity's network or server error dialog is not
     * hidden behind it.
     */
    private void showSettingsErrorDialog(VolleyError error) {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        showErrorDialog(error, getString(R.string.message_network_error),
                getString(R.string.message_server_error));
    }
}
