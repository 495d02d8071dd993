/*
 * Forwards each received broadcast to NetworkStateIntentService while a wake lock is held,
 * changing only the intent's target component.
 */
package com.syredor.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class NetworkStateBroadcastReceiver extends WakefulBroadcastReceiver
{
	private static final String TAG = "SyreDorNetworkStateBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "in onReceive");

		ComponentName comp = new ComponentName(context.getPackageName(), NetworkStateIntentService.class.getName());

		// The same intent keeps its extras for the service, which must call completeWakefulIntent
		// to release the lock.
		startWakefulService(context, (intent.setComponent(comp)));

		setResultCode(Activity.RESULT_OK);
	}
}
