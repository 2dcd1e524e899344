/*
 * Keeps a local SQLite table of messages and sends each row to a web service, trying a primary
 * endpoint and then a secondary one. A singleton built by getInstance holds the Context and
 * database helper, while objects built from a Cursor only carry one row's values.
 * doPeiAnswerRequest queues the send, and the outcome decides the row's fate: an OK server reply
 * deletes it, while a non-OK reply or failure on both endpoints upserts it with rete "true".
 * write_messages_ErrorConnect later reads every row with rete "true" and resends each through the
 * same path.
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

public class MessagesManager {
    private static final String TAG = "MessagesManager";

    /**
     * Shared instance: the Context given on the first getInstance call is the one stored in the
     * static context field, and the arguments of later calls are ignored.
     */
    private static MessagesManager instance;
    private static Context context;
    /**
     * Optional progress dialog; every use checks for null, so sends also work without one. It is
     * shown before a send and dismissed once an outcome is handled.
     */
    protected AlertDialog dialog = null;
    private HtgDbHelper helper;
    private String messageId = "";
    private String messageText = "";
    private String dataOdierna = "";
    private String rete = "";
    ArrayList<MessagesManager> listMessagesManager;
    public static final String TABLE_NAME = "messages";
    private ArrayList<MessagesManager> listMessagesManager_ErrorConnect;


    private MessagesManager(Context context) {
        this.context = context;
        helper = new HtgDbHelper(context);
    }

    //crea un rispostamessaggio
    private MessagesManager(Cursor cursor) {
        // Columns are looked up by name, so the cursor must sit on a row that has id, text,
        // datetime and rete, as the "*" query in getListMessages_ErrorConnect provides.
        this.messageId = cursor.getString(cursor.getColumnIndex("id"));
        this.messageText = cursor.getString(cursor.getColumnIndex("text"));
        this.dataOdierna = cursor.getString(cursor.getColumnIndex("datetime"));
        this.rete = cursor.getString(cursor.getColumnIndex("rete"));
    }

    /**
     * synchronized so that two threads making the first call cannot each build an instance.
     */
    public static synchronized MessagesManager getInstance(Context context){
        if (instance==null) {
            instance = new MessagesManager(context);
        }
        return instance;
    }

    /**
     * Builds a fresh list each call from its own helper rather than the helper field, and closes
     * the cursor and database before returning, so callers get plain copied strings. If no row
     * matches, the list is empty.
     */
    public ArrayList<MessagesManager> getListMessages_ErrorConnect() {
        listMessagesManager_ErrorConnect = new ArrayList<>();
        listMessagesManager_ErrorConnect.clear();
        SQLiteDatabase db = (new HtgDbHelper(context)).getReadableDatabase();
        // The match is on the text "true", the same string the failure paths pass to saveMessages.
        Cursor c = db.query(TABLE_NAME, new String[]{"*"}, "rete=?", new String[]{"true"}, null, null, null);

        while (c.moveToNext()) {
            listMessagesManager_ErrorConnect.add(new MessagesManager(c));
        }
        c.close();
        db.close();
        return listMessagesManager_ErrorConnect;
    }

    /**
     * Each send is asynchronous, so this returns before any reply; the callbacks delete or re-save
     * rows afterwards. With three pending rows, three requests are queued to the primary endpoint
     * at once.
     */
    public void write_messages_ErrorConnect() {
        final ArrayList<MessagesManager> listMessages_ErrorConnect = getListMessages_ErrorConnect();
        for (int i = 0; i < listMessages_ErrorConnect.size(); i++) {
            doPeiAnswerRequest(listMessages_ErrorConnect.get(i).messageId, listMessages_ErrorConnect.get(i).messageText
            );
        }
    }


    /**
     * datetime is taken from Utils.getMessageTimestamp on every save, so re-saving an existing id
     * refreshes its time instead of keeping the first one.
     */
    private ContentValues getMessagesValues(String messageId, String messageText, String rete) {
        ContentValues values = new ContentValues();

        values.put("id", messageId);
        values.put("text", messageText);
        values.put("datetime", Utils.getMessageTimestamp());
        values.put("rete", rete);
        return values;
    }

    /**
     * Upsert keyed on id: the lookup decides between update and insert, so saving the same id
     * twice leaves one row holding the latest text, datetime and rete. res is the updated row
     * count or the new row id (-1 if the insert fails) and is only logged.
     */
    public void saveMessages(String messageId, String messageText, String rete) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long res;
        ContentValues values = getMessagesValues(messageId, messageText, rete);
        String[] idstrings = new String[]{messageId};

        //controllo se esiste e faccio l'update
        Cursor c = db.query("messages", new String[]{"*"}, "id=?", idstrings, null, null, null);
        if (c.getCount() > 0) {
            res = db.update("messages", values, "id=?", idstrings);
        } else {
            res = db.insert("messages", null, values);
        }
        c.close();

        DLog.d(TAG, "saveResponseMessage count " + res);

        db.close();
    }

    /**
     * Uses the Context passed in, not the stored one; an id with no row deletes nothing.
     */
    public void delete(Context context, String idmessage){
        String[] idstrings = new String[]{idmessage};
        HtgDbHelper localhelper = new HtgDbHelper(context);
        SQLiteDatabase db = localhelper.getWritableDatabase();

        db.delete("messages", "id=?", idstrings);

        db.close();
    }


    /**
     * Two-stage send: the first request targets getWs, and only its error callback builds a second
     * one for getWs2. Both use the timeout setting as the initial timeout in milliseconds with
     * zero retries, so each endpoint is tried once; a non-numeric timeout setting makes
     * Integer.parseInt throw before queuing.
     */
    public void doPeiAnswerRequest(final String messageId, final String messageText){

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
                            // Replies from either endpoint go to the same handler, so delivery is
                            // judged from the response body.
                            doPeiAnswerResponse(s, messageId, messageText);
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
                                            doPeiAnswerResponse(s, messageId, messageText);
                                        }
                                    },
                                    new com.android.volley.Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            // Both endpoints failed, so the row is stored with
                                            // rete set to "true".
                                            getInstance(context.getApplicationContext()).saveMessages(
                                                    messageId,
                                                    messageText,
                                                    "true");

                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                            request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                                    0,   // max retries
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            // The fallback is queued with the same tag as the first request.
                            NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);

                        }
                    });
        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(context.getApplicationContext()).getTimeoutsock()),
                0,   // max retries
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, TAG);
    }

    /**
     * isOk on the parsed body decides the outcome: true removes the stored copy, otherwise the row
     * is kept with rete "true" so a later write_messages_ErrorConnect resends it. The dialog is
     * dismissed in both branches.
     */
    private void doPeiAnswerResponse(String result, String idmessaggio, String messageText) {
        BaseResponseRelease serverResponse = new BaseResponseRelease(result);
        if (serverResponse.isOk()) {

            delete(context,idmessaggio);
        } else {
            getInstance(context.getApplicationContext()).saveMessages(
                    idmessaggio,
                    messageText,
                    "true");
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
