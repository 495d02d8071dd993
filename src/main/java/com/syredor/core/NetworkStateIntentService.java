/*
 * Handles connectivity broadcasts forwarded by the wakeful receiver. When the networkInfo extra
 * reports CONNECTED, it starts NotificationService with the networkAvailable action to request a
 * refresh, then releases the receiver's wake lock.
 */
package com.syredor.core;

import android.app.IntentService;
import android.content.Intent;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateIntentService extends IntentService
{
	private static final String TAG = "SyreDorNetworkStateIntentService";

	public NetworkStateIntentService()
	{
		super("SyreDorNetworkStateIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other state, or a null networkInfo, skips the refresh request.
		NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get("networkInfo");

		if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
		{
			Log.i(TAG, "network is available, requesting refresh");

			Intent notifIntent = new Intent(this, NotificationService.class);
			notifIntent.setAction("com.syredor.core.notificationService.networkAvailable");
			this.startService(notifIntent);
		}
		// Called whether or not a refresh was requested, releasing the wake lock taken by
		// startWakefulService.
		NetworkStateBroadcastReceiver.completeWakefulIntent(intent);
	}
}
