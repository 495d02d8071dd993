/*
 * Drives NotificationService through its intents against the sample mail. Each test starts with
 * logIn and then checks three places: the "notificationService" preferences, the notification
 * posted under tag "unread" with id 1, and the emails in the store. run hands one intent straight
 * to onHandleIntent. Work that the service or a receiver starts is only queued until runStarted
 * drains it, so an assertion placed before runStarted sees just the first step. Push broadcasts
 * carry "uparam", and only a value equal to U counts as this account's push.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest extends ServerTestBase {
  /**
   * Mode 0 is MODE_PRIVATE. This is the file where the service keeps the session and account
   * details that the assertions below read back.
   */
  SharedPreferences prefs() {
    return app.getSharedPreferences("notificationService", 0);
  }

  @Test
  public void newCredentialsGetASessionTheSupportDataAndTheInbox() throws Exception {
    logIn();
    // The default "" makes a missing key fail this check, just as an empty stored key would.
    assertFalse(prefs().getString("sessionKey", "").isEmpty());
    assertEquals("Ada Example", prefs().getString("displayName", null));
    assertEquals("mb-archive", prefs().getString("archiveMailboxId", null));
    Notification n = shown();
    assertEquals("Carol Boss", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Quarterly report", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Two messages wait in the sample inbox after login. The title and text are the sender and
    // subject of M2, the "Quarterly report" message.
    assertEquals(2, n.number);
  }

  @Test
  public void aPushShowsTheNewMail() throws Exception {
    logIn();
    deliver("M9", "Eve New", "Tickets");
    // uparam equals U, so the push names this account. The refresh it starts runs in runStarted
    // and takes the count from 2 to 3, with M9 on top.
    broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GcmBroadcastReceiver.class).putExtra("uparam", U));
    runStarted();
    assertEquals("Eve New", shown().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(3, shown().number);
  }

  @Test
  public void aPushForAnotherAccountIsIgnored() throws Exception {
    logIn();
    deliver("M9", "Eve New", "Tickets");
    // The same new mail as above, but "u2" is not U. The Pushy push is dropped, and the
    // notification still shows the message it showed at login.
    broadcast(new Intent("pushy.me").setClass(app, PushyBroadcastReceiver.class).putExtra("uparam", "u2"));
    runStarted();
    assertEquals("Carol Boss", shown().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void archiveFromTheNotificationMovesTheMail() throws Exception {
    logIn();
    // The archive action only queues further work. After runStarted, M2 sits in mb-archive alone
    // and is marked $seen, and the notification is redrawn from M1, whose sender is Bob Sender.
    run(NotificationService.class, notificationService("archiveMessage").putExtra("messageId", "M2"));
    runStarted();
    assertEquals(Map.of("mb-archive", true), email("M2").get("mailboxIds"));
    assertEquals(true, ((Map<?, ?>) email("M2").get("keywords")).get("$seen"));
    assertEquals("Bob Sender", shown().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void deleteAndPinFromTheNotification() throws Exception {
    logIn();
    run(NotificationService.class, notificationService("deleteMessage").putExtra("messageId", "M1"));
    run(NotificationService.class, notificationService("pinMessage").putExtra("messageId", "M2"));
    runStarted();
    // Delete moves M1 into mb-trash only, and pin sets $flagged on M2. With both handled, no
    // notification remains.
    assertEquals(Map.of("mb-trash", true), email("M1").get("mailboxIds"));
    assertEquals(true, ((Map<?, ?>) email("M2").get("keywords")).get("$flagged"));
    assertNull(shown());
  }

  @Test
  public void replyOpensTheQuickReplyAndItsTextIsSent() throws Exception {
    logIn();
    run(NotificationService.class, notificationService("replyMessage").putExtra("messageId", "M1")
        .putExtra("replyMode", "reply").putExtra("replyNames", "Bob Sender").putExtra("replySubject", "Re: Lunch on Friday?"));
    // The reply action sends nothing itself: it opens QuickReplyActivity with the reply action and
    // passes the reply extras on.
    Intent quick = shadowOf(app).getNextStartedActivity();
    assertEquals("com.syredor.core.quickReplyActivity.reply", quick.getAction());
    assertEquals("Bob Sender", quick.getStringExtra("replyNames"));
    // Adding replyText makes the activity send at once on setup, as a spoken reply does.
    // runStarted then runs the queued send, and the server stores the reply under "R2" with the
    // subject from replySubject.
    org.robolectric.Robolectric.buildActivity(QuickReplyActivity.class, quick.putExtra("replyText", "Noon is fine")).setup();
    runStarted();
    Map<String, Object> sent = store.account(U).getEmails().get("R2");
    assertEquals("Re: Lunch on Friday?", sent.get("subject"));
    assertEquals("Noon is fine", sent.get("textBody"));
  }

  @Test
  public void theAppInFrontClearsAndHidesNotifications() throws Exception {
    logIn();
    // While the app is active the flag is stored and the login notification is cleared. A refresh
    // on networkAvailable then shows nothing, even with M9 waiting.
    run(NotificationService.class, notificationService("appActive"));
    assertTrue(prefs().getBoolean("appActive", false));
    assertNull(shown());
    deliver("M9", "Eve New", "Tickets");
    run(NotificationService.class, notificationService("networkAvailable"));
    assertNull(shown());

    // After appInactive, the next refresh shows the newest mail, M10, and clearNotifications then
    // removes it.
    run(NotificationService.class, notificationService("appInactive"));
    deliver("M10", "Fay Later", "Later");
    run(NotificationService.class, notificationService("networkAvailable"));
    assertEquals("Fay Later", shown().extras.getString(Notification.EXTRA_TITLE));
    run(NotificationService.class, notificationService("clearNotifications"));
    assertNull(shown());
  }

  @Test
  public void logoutForgetsTheCredentialsAndABadLoginKeepsNone() throws Exception {
    logIn();
    // credentialsCleared empties the whole file, not just the session keys.
    run(NotificationService.class, notificationService("credentialsCleared"));
    assertTrue(prefs().getAll().isEmpty());

    // An empty cookie counts as a failed login: neither the session key nor the account id is
    // written.
    run(NotificationService.class, notificationService("credentialsChanged").putExtra("cookies", "").putExtra("u", U));
    assertFalse(prefs().contains("sessionKey"));
    assertFalse(prefs().contains("u"));
  }
}
