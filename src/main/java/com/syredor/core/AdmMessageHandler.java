/*
 * Bridges Amazon Device Messaging to NotificationService. A new registration ID and each push that
 * carries extras are forwarded to that service as intents with fixed actions. Unregistration and
 * registration errors are only logged. The nested Receiver ties ADM broadcasts to this handler
 * class.
 */
package com.syredor.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class AdmMessageHandler extends ADMMessageHandlerBase {
    private static final String TAG = "SyreDorAdmMessageHandler";

    public AdmMessageHandler() {
        super(AdmMessageHandler.class.getName());
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        // Runs every time ADM issues an ID, so the service receives each new token under the
        // "token" extra.
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("com.syredor.core.notificationService.registeredAdmToken");
        intent.putExtra("token", newRegistrationId);
        startService(intent);
    }

    @Override
    protected void onUnregistered(final String registrationId) {
        Log.i(TAG, "ADM token unregistered: " + registrationId);
    }

    @Override
    protected void onRegistrationError(final String error) {
        Log.e(TAG, "ADM registration failed: " + error);
    }

    @Override
    protected void onMessage(final Intent intent) {
        final Bundle extras = intent.getExtras();
        // A push with an empty extras bundle is dropped without starting the service.
        if (!extras.isEmpty()) {
            // The push field "uparam" is renamed to the "u" extra; it is null if the push lacks
            // it.
            String uparam = extras.getString("uparam");

            Log.i(TAG, "received push for " + uparam + ", forwarding to notification service");

            Intent apiIntent = new Intent(this, NotificationService.class);
            apiIntent.setAction("com.syredor.core.notificationService.pushReceived");
            apiIntent.putExtra("u", uparam);
            startService(apiIntent);
        }
    }

    /**
     * Passes this handler's class to the ADM base receiver, which hands it incoming ADM
     * broadcasts.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(AdmMessageHandler.class);
        }
    }
}
