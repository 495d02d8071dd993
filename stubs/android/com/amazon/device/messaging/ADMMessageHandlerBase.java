// Stand-in for Amazon Device Messaging's handler base (com.amazon.device.messaging): an intent
// service that turns ADM's broadcasts, handed on by ADMMessageReceiver, into callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
  static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
  static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

  protected ADMMessageHandlerBase(String name) {
    super(name);
  }

  protected abstract void onRegistered(String registrationId);

  protected abstract void onUnregistered(String registrationId);

  protected abstract void onRegistrationError(String error);

  protected abstract void onMessage(Intent intent);

  @Override
  protected final void onHandleIntent(Intent intent) {
    String action = intent.getAction();
    if (ACTION_RECEIVE.equals(action)) {
      onMessage(intent);
    } else if (ACTION_REGISTRATION.equals(action)) {
      String error = intent.getStringExtra("error");
      String unregistered = intent.getStringExtra("unregistered");
      String id = intent.getStringExtra(ADM.KEY_REGISTRATION_ID);
      if (error != null) {
        onRegistrationError(error);
      } else if (unregistered != null) {
        getSharedPreferences(ADM.PREFS, Context.MODE_PRIVATE).edit().remove(ADM.KEY_REGISTRATION_ID).apply();
        onUnregistered(unregistered);
      } else if (id != null) {
        getSharedPreferences(ADM.PREFS, Context.MODE_PRIVATE).edit().putString(ADM.KEY_REGISTRATION_ID, id).apply();
        onRegistered(id);
      }
    }
  }
}
