/*
 * Keeps a local SQLite table "peimessages" and sends each row to a web service through
 * PeiAnswerRequest, trying the primary endpoint and then a secondary one. A singleton from
 * getInstance holds the Context and database helper, while objects built from a Cursor only carry
 * one row's values. doConfirmMessagePeiRequest queues the send, and the outcome sets the row's
 * state: an OK reply deletes it, a non-OK reply upserts it with rete "true", and failure on both
 * endpoints upserts it with rete "false". Two resend loops pick rows by that value,
 * write_peimessage_ErrorConnect taking "true" rows and write_peimessages taking "false" rows.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.request.PeiAnswerRequest;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;

public class MessagesPeiManager {
    private static final String TAG = "MessagesPeiManager";
    /**
     * Shared instance: the Context from the first getInstance call is kept in the static field,
     * and later arguments are ignored.
     */
    private static MessagesPeiManager instance;
    private static Context context;
    /**
     * Optional progress dialog, null-checked at every use; shown before a send and dismissed when
     * a reply or the final error is handled.
     */
    protected AlertDialog dialog = null;
    private HtgDbHelper helper;
    private String messageId = "";
    private String messageText = "";
    private String dataOdierna = "";
    private String rete = "";
    private ArrayList<MessagesPeiManager> listPeiMessageManager;
    private ArrayList<MessagesPeiManager> listMessagesPeiManager_ErrorConnect;
    public static final String TABLE_NAME = "peimessages";

    private MessagesPeiManager(Context context) {
        this.context = context;
        helper = new HtgDbHelper(context);
    }

    //crea un rispostamessaggio
    private MessagesPeiManager(Cursor cursor) {
        // Reads columns by name from the current cursor row, so the query must return id, text,
        // datetime and rete, as the "*" queries here do.
        this.messageId = cursor.getString(cursor.getColumnIndex("id"));
        this.messageText = cursor.getString(cursor.getColumnIndex("text"));
        this.dataOdierna = cursor.getString(cursor.getColumnIndex("datetime"));
        this.rete = cursor.getString(cursor.getColumnIndex("rete"));
    }

    /**
     * synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized MessagesPeiManager getInstance(Context context){
        if (instance==null) {
            instance = new MessagesPeiManager(context);
        }
        return instance;
    }

    /**
     * Opens its own helper and database per call and closes the cursor and database before
     * returning; with no matching rows the list is empty.
     */
    public ArrayList<MessagesPeiManager> getListPeiMessages_ErrorConnect() {
        listMessagesPeiManager_ErrorConnect = new ArrayList<>();
        listMessagesPeiManager_ErrorConnect.clear();
        SQLiteDatabase db = (new HtgDbHelper(context)).getReadableDatabase();
        // Selects rows whose rete is the text "true", the value doPeirspResponse writes after a
        // non-OK reply.
        Cursor c = db.query(TABLE_NAME, new String[]{"*"}, "rete=?", new String[]{"true"}, null, null, null);

        while (c.moveToNext()) {
            listMessagesPeiManager_ErrorConnect.add(new MessagesPeiManager(c));
        }
        c.close();
        db.close();
        return listMessagesPeiManager_ErrorConnect;
    }

    /**
     * Queues one asynchronous send per "true" row and returns at once; each row is later deleted
     * or re-saved by its own callbacks.
     */
    public void write_peimessage_ErrorConnect() {
        final ArrayList<MessagesPeiManager> listPeiMessages_ErrorConnect = getListPeiMessages_ErrorConnect();
        for (int i = 0; i < listPeiMessages_ErrorConnect.size(); i++) {
            doConfirmMessagePeiRequest(listPeiMessages_ErrorConnect.get(i).messageId, listPeiMessages_ErrorConnect.get(i).messageText);
        }
    }

    /**
     * Same read as getListPeiMessages_ErrorConnect but for rete "false", the value stored when
     * both endpoints fail.
     */
    public ArrayList<MessagesPeiManager> getListPeiMessages() {
        listPeiMessageManager = new ArrayList<>();
        listPeiMessageManager.clear();
        SQLiteDatabase db = (new HtgDbHelper(context)).getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[]{"*"}, "rete=?", new String[]{"false"}, null, null, null);

        while (c.moveToNext()) {
            listPeiMessageManager.add(new MessagesPeiManager(c));
        }
        c.close();
        db.close();
        return listPeiMessageManager;
    }

    /**
     * A row resent here that gets a non-OK reply is re-saved with "true", so it moves to the set
     * read by write_peimessage_ErrorConnect.
     */
    public void write_peimessages() {
        final ArrayList<MessagesPeiManager> listPeiMessages = getListPeiMessages();
        for (int i = 0; i < listPeiMessages.size(); i++) {
            doConfirmMessagePeiRequest(listPeiMessages.get(i).messageId, listPeiMessages.get(i).messageText);
        }
    }

    /**
     * datetime is the current timestamp from Utils on every save, so an update overwrites the
     * earlier time.
     */
    private ContentValues getPeiMessagesValues(String messageId, String messageText, String rete) {
        ContentValues values = new ContentValues();

        values.put("id", messageId);
        values.put("text", messageText);
        values.put("datetime", Utils.getMessageTimestamp());
        values.put("rete", rete);
        return values;
    }

    /**
     * Upsert keyed on id: the lookup chooses update or insert, so one id never yields two rows
     * through this method. For example saving id "7" with "false" and then with "true" leaves one
     * row with rete "true". res is a row count or new row id and is only logged.
     */
    public void savePeiMessages(String messageid, String messageText, String rete) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long res;
        ContentValues values = getPeiMessagesValues(messageid, messageText, rete);
        String[] idstrings = new String[]{messageid};

        //controllo se esiste e faccio l'update
        Cursor c = db.query("peimessages", new String[]{"*"}, "id=?", new String[]{messageid}, null, null, null);
        if (c.getCount() > 0) {
            // The trailing space in the where clause does not change the match.
            res = db.update("peimessages", values, "id=? ", idstrings);
        } else {
            res = db.insert("peimessages", null, values);
        }
        c.close();

        DLog.d(TAG, "saveMessageResponse " + res);

        db.close();
    }

    /**
     * Deletes with the Context passed in, through a fresh helper; an absent id changes nothing.
     */
    public void delete(Context context, String idmessage){
        String[] idstrings = new String[]{idmessage};
        HtgDbHelper localhelper = new HtgDbHelper(context);
        SQLiteDatabase db = localhelper.getWritableDatabase();

        db.delete("peimessages", "id=?", idstrings);

        db.close();
    }


    /**
     * First request targets getWs; only its error callback builds and queues a second request for
     * getWs2. Each uses the timeout setting as the initial timeout in milliseconds and zero
     * retries, so every endpoint gets a single try, and Integer.parseInt throws if the setting is
     * not numeric.
     */
    public void doConfirmMessagePeiRequest(final String messageId, final String messageText) {

        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        PeiAnswerRequest request= PeiAnswerRequest.buildRequest(
                context,
                SettingsManager.getInstance(context.getApplicationContext()).getWs(),
                messageId,
                messageText,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Replies from either endpoint reach the same handler, which judges
                        // delivery from the body.
                        doPeirspResponse(s, messageId, messageText);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        PeiAnswerRequest request = PeiAnswerRequest.buildRequest(
                                context,
                                SettingsManager.getInstance(context.getApplicationContext()).getWs2(),
                                messageId,
                                messageText,
                                new com.android.volley.Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {
                                        doPeirspResponse(s, messageId, messageText);
                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        // Logs the fallback's error before storing the row.
                                        DLog.e(TAG, "doPeirspRequest onErrorResponse error " + volleyError);
                                        // Both endpoints failed, so the row is stored with rete
                                        // "false".
                                        getInstance(context.getApplicationContext()).savePeiMessages(
                                                messageId,
                                                messageText,
                                                "false");
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }

                                    }
                                });
                        // Logs the first endpoint's error after the fallback is built and before
                        // it is queued.
                        DLog.e(TAG, "doPeirspRequest onErrorResponse error " + volleyError);
                        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                                0,   // max retries
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
                    }
                });
            request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                0,   // max retries
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The primary request and its fallback share the TAG as their queue tag.
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * isOk on the parsed body decides the outcome: true removes the stored row, otherwise the row
     * is upserted with rete "true" and a fresh timestamp. The dialog is dismissed in both
     * branches.
     */
    private void doPeirspResponse(String result, String idmessaggio, String messageText) {
        BaseResponseRelease serverResponse = new BaseResponseRelease(result);
        if (serverResponse.isOk()) {

            delete(context,idmessaggio);
        } else {
            getInstance(context.getApplicationContext()).savePeiMessages(
                    idmessaggio,
                    messageText,
                    "true");
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
