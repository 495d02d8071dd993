package com.syredor.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
  private static final String TAG = "SyreDorGcmBroadcastReceiver";

  /**
   * Redirects the same intent, extras intact, to GcmIntentService and holds a wake lock until
   * that service calls completeWakefulIntent.
   */
  public void onReceive(Context context, Intent intent) {
    Log.i(TAG, "in onReceive");

    ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());

    startWakefulService(context, (intent.setComponent(comp)));
    setResultCode(Activity.RESULT_OK);
  }
}
