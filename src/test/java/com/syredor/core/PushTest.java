/*
 * Each test enters through a receiver. broadcast sends the intent and idles the main looper so the
 * receiver has run, then runStarted runs the services it started and returns their intents, which
 * some tests count. The checks pair a refreshing case with one that must not refresh: a matching
 * uparam against a data-less GCM notice, and a connected network against a disconnected one. When
 * nothing refreshes, the notification keeps Carol Boss's message from login. ADM registration is
 * checked through the push tokens the legacy server records.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Push registration and the push, ADM and network-state receivers with their intent services. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {
  /**
   * This is ADM's broadcast carrying the registration id, which the test itself sends to
   * AdmMessageHandler.Receiver.
   */
  static final String ADM_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

  /**
   * Registers a service that resolves ADM's REGISTER intent with the shadow package manager, so
   * the app finds ADM installed. Tests that skip this see no ADM.
   */
  void admOnThisDevice() {
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = "com.amazon.device.messaging";
    info.serviceInfo.name = "com.amazon.device.messaging.RegistrationService";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.amazon.device.messaging.intent.REGISTER"), info);
  }

  @Test
  public void withoutPlayServicesTheDeviceRegistersWithAdm() throws Exception {
    admOnThisDevice();
    logIn();
    // Login without Play services shows exactly one toast, and only its prefix is checked.
    assertEquals(1, ShadowToast.shownToastCount());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Notifications unavailable: "));
    broadcast(new Intent(ADM_REGISTRATION).setClass(app, AdmMessageHandler.Receiver.class).putExtra("registration_id", "adm-1"));
    runStarted();
    {
      // The legacy server has recorded one token, on the "amazon" platform, with the id from the
      // broadcast.
      assertEquals(1, legacy.getPushTokens().size());
      assertEquals("amazon", legacy.getPushTokens().get(0).getPlatform());
      assertEquals("adm-1", legacy.getPushTokens().get(0).getToken());
    }
    assertEquals("amazon", app.getSharedPreferences("notificationService", 0).getString("pushServiceType", null));

    // the next activation sends the id ADM keeps, and tells of Play services no more that day
    run(NotificationService.class, notificationService("appActive"));
    assertEquals(2, legacy.getPushTokens().size());
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void anAdmPushShowsTheNewMail() throws Exception {
    logIn();
    deliver("M9", "Eve New", "Tickets");
    // An ADM message with this account's uparam refreshes just as a GCM push does, showing M9's
    // sender.
    broadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setClass(app, AdmMessageHandler.Receiver.class).putExtra("uparam", U));
    runStarted();
    assertEquals("Eve New", shown().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void onlyGcmDataMessagesRefresh() throws Exception {
    logIn();
    deliver("M9", "Eve New", "Tickets");
    // A GCM "deleted_messages" notice: the receiver's one started intent is run, yet the
    // notification keeps the login message, so this message type does not refresh.
    broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GcmBroadcastReceiver.class)
        .putExtra("message_type", "deleted_messages").putExtra("uparam", U));
    List<Intent> ran = runStarted();
    assertEquals(1, ran.size());
    assertEquals("Carol Boss", shown().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void aConnectedNetworkRefreshesAndOtherStatesDoNot() throws Exception {
    logIn();
    deliver("M9", "Eve New", "Tickets");
    // ShadowNetworkInfo.newInstance takes the detailed state, network type, subtype, availability
    // and state. Here Wi-Fi is reported down.
    NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setClass(app, NetworkStateBroadcastReceiver.class).putExtra("networkInfo", down));
    // One intent is still started and run, but M9 does not appear.
    assertEquals(1, runStarted().size());
    assertEquals("Carol Boss", shown().extras.getString(Notification.EXTRA_TITLE));

    NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // The same broadcast with a connected Wi-Fi network refreshes and shows M9.
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setClass(app, NetworkStateBroadcastReceiver.class).putExtra("networkInfo", up));
    runStarted();
    assertEquals("Eve New", shown().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void aPushyPushForThisAccountShowsTheNewMail() throws Exception {
    logIn();
    deliver("M9", "Eve New", "Tickets");
    // The Pushy path with the matching uparam, the counterpart of the "u2" case in
    // NotificationServiceTest.
    broadcast(new Intent("pushy.me").setClass(app, PushyBroadcastReceiver.class).putExtra("uparam", U));
    runStarted();
    assertEquals("Eve New", shown().extras.getString(Notification.EXTRA_TITLE));
    assertNull(shadowOf(app).getNextStartedService());
  }
}
