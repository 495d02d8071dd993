// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm, play-services-gcm), which no
// registry serves. Registration hands on to its successor, Firebase Cloud Messaging, whose token is
// what GCM's register returned on a device with current Play services.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class GoogleCloudMessaging {
  /** message_type of a push that carries data for the app. */
  public static final String MESSAGE_TYPE_MESSAGE = "gcm";

  private GoogleCloudMessaging() {
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging();
  }

  /** Blocks until a registration token is known; must not run on the main thread. */
  public String register(String... senderIds) throws IOException {
    try {
      return Tasks.await(FirebaseMessaging.getInstance().getToken());
    } catch (Exception e) {
      throw new IOException("SERVICE_NOT_AVAILABLE", e);
    }
  }

  /** The type of a received push: its message_type extra, a data message when it has none. */
  public String getMessageType(Intent intent) {
    String type = intent.getStringExtra("message_type");
    return type != null ? type : MESSAGE_TYPE_MESSAGE;
  }
}
