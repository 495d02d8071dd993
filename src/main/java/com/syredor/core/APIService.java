/*
 * Carries out message actions (delete, pin, archive, reply) that arrive as intents, off the UI
 * thread. Each intent first reloads the "base_url" setting into a field, then the action string
 * picks one handler. The handler reads its extras and builds a SyreDorAPI from that base URL plus
 * the cookies, "u" and session key kept in the "notificationService" preferences. Since getAPI
 * reads the field, handlers only work after onHandleIntent has set it.
 */
package com.syredor.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class APIService extends IntentService {
    private static final String TAG = "SyreDorAPIService";
    /**
     * Rewritten at the start of every onHandleIntent; it is "" when the setting was never saved.
     */
    private String baseUrl;

    /**
     * The system creates the service through this no-argument constructor; TAG also names the
     * worker thread.
     */
    public APIService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "in onCreate");

        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService queues intents and calls this on its worker thread one at a time, so the
        // field set below cannot change mid-action.
        String action = intent.getAction();
        SharedPreferences sharedPref = getSharedPreferences("advanced_settings", Context.MODE_PRIVATE);
        // Reading the setting per intent means a changed backend applies to the next action
        // without recreating the service.
        baseUrl = sharedPref.getString("base_url", "");

        Log.i(TAG, "in onHandleIntent, action " + action + ", baseUrl " + baseUrl);

        if (action.equals("com.syredor.core.apiService.deleteMessage")) {
            onDeleteMessage(intent);
        } else if (action.equals("com.syredor.core.apiService.pinMessage")) {
            onPinMessage(intent);
        } else if (action.equals("com.syredor.core.apiService.archiveMessage")) {
            onArchiveMessage(intent);
        } else if (action.equals("com.syredor.core.apiService.sendReply")) {
            onSendReply(intent);
        } else {
            // Unknown actions make no API call; they are only logged.
            Log.i(TAG, "unrecognised intent action: " + action);
        }

        Log.i(TAG, "finished handling action " + action);
    }

    private SyreDorAPI getAPI() {
        // A new SyreDorAPI is built per action from whatever credentials are stored now; each
        // missing value becomes "".
        SharedPreferences notificationServiceSharedPref = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
        String cookies = notificationServiceSharedPref.getString("cookies", "");
        String uparam = notificationServiceSharedPref.getString("u", "");
        String sessionKey = notificationServiceSharedPref.getString("sessionKey", "");

        Log.i(TAG, "getAPI: u=" + uparam);

        SyreDorAPI api = new SyreDorAPI(baseUrl, cookies, uparam, sessionKey);
        return api;
    }

    private void onDeleteMessage(Intent intent) {
        // getStringExtra gives null when the extra is absent, and that null is passed on
        // unchanged.
        String messageId = intent.getStringExtra("messageId");
        Log.i(TAG, "deleting message "+messageId);

        SyreDorAPI api = getAPI();
        api.deleteMessage(messageId);
    }

    private void onPinMessage(Intent intent) {
        String messageId = intent.getStringExtra("messageId");
        Log.i(TAG, "pinning message "+messageId);

        SyreDorAPI api = getAPI();
        api.pinMessage(messageId);
    }

    private void onArchiveMessage(Intent intent) {
        String messageId = intent.getStringExtra("messageId");

        SharedPreferences sharedPref = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
        // Falls back to "" for the mailbox and true for conversations when these were never
        // stored.
        String archiveMailboxId     = sharedPref.getString("archiveMailboxId", "");
        boolean enableConversations = sharedPref.getBoolean("enableConversations", true);

        Log.i(TAG, "archving message "+messageId);

        SyreDorAPI api = getAPI();
        api.archiveMessage(messageId, archiveMailboxId, enableConversations);
    }

    private void onSendReply(Intent intent) {
        String messageId = intent.getStringExtra("messageId");
        String replyMode = intent.getStringExtra("replyMode");
        String text = intent.getStringExtra("text");

        Log.i(TAG, "sending reply for "+messageId+", replyMode "+replyMode+": "+text);

        SyreDorAPI api = getAPI();
        api.sendReply(messageId, replyMode, text);
    }
}
