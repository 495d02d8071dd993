/*
 * Receives Pushy broadcasts and retargets the same intent, extras included, at PushyIntentService.
 * The service is started under a wake lock, so the device stays awake until that service calls
 * completeWakefulIntent.
 */
package com.syredor.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class PushyBroadcastReceiver extends WakefulBroadcastReceiver {
  private static final String TAG = "SyreDorPushyBroadcastReceiver";

  public void onReceive(Context context, Intent intent) {
    Log.i(TAG, "in onReceive");

    // Create push intent targeting PushyIntentService
    ComponentName comp = new ComponentName(context.getPackageName(), PushyIntentService.class.getName());

    // Start wakeful service
    startWakefulService(context, (intent.setComponent(comp)));
    setResultCode(Activity.RESULT_OK);
  }
}
