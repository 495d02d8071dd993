/*
 * Unpacks a Pushy payload and forwards its uparam to NotificationService as a pushReceived action,
 * where it is checked against the stored account.
 */
package com.syredor.core;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PushyIntentService extends IntentService {
  private static final String TAG = "SyreDorPushyIntentService";

  public PushyIntentService() {
    super(TAG);
  }

  /**
   * An intent with no extras forwards nothing, but completeWakefulIntent still runs. It must run
   * on every path to release the lock taken by PushyBroadcastReceiver.
   */
  protected void onHandleIntent(Intent intent) {
    // recover payload
    Bundle data = intent.getExtras();

    if (data != null && !data.isEmpty()) {
      // get uparam
      String uparam = data.getString("uparam");

      Log.i(TAG, "received push for " + uparam + ", forwarding to notification service");

      // forward intent to notification service
      Intent notificationIntent = new Intent(this, NotificationService.class);
      notificationIntent.setAction("com.syredor.core.notificationService.pushReceived");

      // add info
      notificationIntent.putExtra("u", uparam);

      startService(notificationIntent);
    }

    // Release the wake lock provided by the WakefulBroadcastReceiver
    PushyBroadcastReceiver.completeWakefulIntent(intent);
  }

}
