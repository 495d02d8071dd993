/*
 * Handles incoming cloud-messaging intents on a worker thread: when a data message with extras
 * arrives, it reads the "uparam" extra and starts NotificationService with a push-received action
 * carrying that value under "u". In every case it then hands the intent back to
 * GcmBroadcastReceiver.
 */
package com.syredor.core;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    private static final String TAG = "SyreDorGcmIntentService";

    public GcmIntentService() {
        super("SyreDorGcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // Intents with no extras, or of any message type other than a plain message, start nothing
        // but still reach the wake-lock release below.
        if (!extras.isEmpty()) {
            if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
                // received a push email notification - forward to the notification service
                String uparam = extras.getString("uparam");
                Log.i(TAG, "received push for " + uparam + ", forwarding to notification service");

                Intent serviceIntent = new Intent(this, NotificationService.class);
                serviceIntent.setAction("com.syredor.core.notificationService.pushReceived");
                serviceIntent.putExtra("u", uparam);
                startService(serviceIntent);
            }
        }

        // Release the wake lock held for this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
