/*
 * Tests how MessageManager builds the notification posted with tag "unread" and id 1 from cached
 * message headers, and what its actions carry. The "settings" preferences hold the user's choices.
 * The "notificationService" preferences hold state such as appActive, showAvatar and
 * defaultReplyAll. background() marks the app as not in front and turns avatars off, so
 * notifications are shown. show creates a fresh MessageManager, adds one message, updates, and
 * reads the posted notification. Messages added earlier are still counted by a new manager, so
 * later calls in a test see the earlier ones.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification MessageManager builds from the cached headers, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
  final Application app = RuntimeEnvironment.getApplication();
  SharedPreferences settings;
  SharedPreferences state;

  @Before
  public void background() {
    settings = app.getSharedPreferences("settings", 0);
    state = app.getSharedPreferences("notificationService", 0);
    // commit() writes synchronously, so each new MessageManager sees these values.
    state.edit().putBoolean("appActive", false).putBoolean("showAvatar", false).commit();
  }

  static JSONObject headers(String json) throws Exception {
    // JSONObject parses leniently, so the single quotes and unquoted keys in the header strings
    // are accepted.
    return new JSONObject(json);
  }

  /**
   * The subject stacks "RE:" and "Aw[2]:" prefixes, and the test expects it to become "Re: Hi".
   * With two people in "to", reply-all names read "Bob and 2 others".
   */
  static final String BOB = "{conversationId:'T1', subject:'RE: Aw[2]: Hi', preview:'p', from:[{name:'Bob', email:'bob@example.net'}],"
      + " to:[{name:'Ada'},{name:'Cy'}], replyTo:[{name:'Rob'}]}";

  Notification show(String id, String json) throws Exception {
    MessageManager mm = new MessageManager(app);
    mm.addMessage(id, headers(json));
    mm.updateNotifications();
    // Returns null when nothing is posted under that tag and id.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("unread", 1);
  }

  static Intent intentOf(android.app.PendingIntent p) {
    return shadowOf(p).getSavedIntent();
  }

  @Test
  public void actionsFollowTheSettingsAndReplyNamesItsRecipients() throws Exception {
    settings.edit().putString("notification_action_1", "reply").putString("notification_action_2", "archive")
        .putString("notification_action_3", "spam").commit();
    Notification n = show("M1", BOB);
    assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
    // Three actions are configured, but the notification carries two.
    assertEquals(2, n.actions.length);
    Intent reply = intentOf(n.actions[0].actionIntent);
    assertEquals("com.syredor.core.notificationService.replyMessage", reply.getAction());
    assertEquals("replyAll", reply.getStringExtra("replyMode"));
    assertEquals("Bob and 2 others", reply.getStringExtra("replyNames"));
    assertEquals("Re: Hi", reply.getStringExtra("replySubject"));
    assertEquals("com.syredor.core.notificationService.archiveMessage", intentOf(n.actions[1].actionIntent).getAction());
    Intent open = intentOf(n.contentIntent);
    assertEquals("com.syredor.core.mainActivity.openMessage", open.getAction());
    // The path is /Inbox/ followed by the conversation id, a dash, and the message id.
    assertEquals("/Inbox/T1-M1", open.getStringExtra("messagePath"));
    assertEquals("com.syredor.core.notificationService.clearNotifications", intentOf(n.deleteIntent).getAction());

    // A listPost header makes the reply go to the list. With M1 still cached there are now two
    // messages, so the tap opens the inbox and number is 2.
    n = show("M2", "{subject:'Digest', from:[{email:'list@example.net'}], listPost:[{email:'list@example.net'}]}");
    assertEquals("replyList", intentOf(n.actions[0].actionIntent).getStringExtra("replyMode"));
    assertEquals("com.syredor.core.mainActivity.openInbox", intentOf(n.contentIntent).getAction());
    assertEquals(2, n.number);

    // Without defaultReplyAll, the reply goes to the sender alone and names only Bob.
    state.edit().putBoolean("defaultReplyAll", false).commit();
    n = show("M3", BOB);
    assertEquals("reply", intentOf(n.actions[0].actionIntent).getStringExtra("replyMode"));
    assertEquals("Bob", intentOf(n.actions[0].actionIntent).getStringExtra("replyNames"));
  }

  @Test
  public void quietHoursSilenceNewMail() throws Exception {
    settings.edit().putString("notification_sound", "content://media/internal/audio/media/7")
        .putBoolean("notification_led_enabled", true).putInt("notification_led_colour", 0xFF00FF00)
        .putBoolean("notification_hours_enabled", true).putLong("notification_hours_start", 0).putLong("notification_hours_end", 86399999).commit();
    assertNull(show("M1", BOB).sound);

    // an end before the start is the range that wraps midnight: the rest of the day
    settings.edit().putLong("notification_hours_start", 86399999).putLong("notification_hours_end", 0).commit();
    Notification n = show("M2", BOB);
    // Outside quiet hours, the chosen sound and LED colour are applied.
    assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
    assertEquals(0xFF00FF00, n.ledARGB);
  }

  @Test
  public void privateNotificationsTellNothingAndOpenTheInbox() throws Exception {
    settings.edit().putBoolean("notification_private", true).commit();
    Notification n = show("M1", BOB);
    // A private notification shows only "New mail" and opens the inbox, not the message.
    assertEquals("New mail", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("com.syredor.core.mainActivity.openInbox", intentOf(n.contentIntent).getAction());
  }

  @Test
  public void nothingShowsWhileTheAppIsInFrontOrNotificationsAreOffButTheBadgeCounts() throws Exception {
    state.edit().putBoolean("appActive", true).commit();
    MessageManager mm = new MessageManager(app);
    // The unread count is sent as a BADGE_COUNT_UPDATE broadcast, even while the app is in front.
    mm.setUnreadCount(4);
    assertNull(show("M1", BOB));
    Intent badge = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
    assertEquals(4, badge.getIntExtra("badge_count", 0));

    state.edit().putBoolean("appActive", false).commit();
    // With the app in the background but notifications turned off, nothing is posted either.
    settings.edit().putBoolean("notification_enabled", false).commit();
    assertNull(show("M2", BOB));
  }

  @Test
  public void theCacheOutlivesTheManagerAndRemovingTheLastMessageRemovesTheNotification() throws Exception {
    settings.edit().putBoolean("pebble_enabled", true).commit();
    show("M1", BOB);
    // A fresh manager still holds M1, so adding M1 again is a duplicate.
    MessageManager again = new MessageManager(app);
    again.addMessage("M1", headers(BOB));
    again.updateNotifications();
    long pebble = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.getpebble.action.SEND_NOTIFICATION".equals(i.getAction())).count();
    // Only one Pebble broadcast is sent across both updates, so the repeated M1 is not sent again.
    assertEquals(1, pebble);
    again.removeMessage("M1");
    again.updateNotifications();
    // Removing the last cached message cancels the notification.
    assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("unread", 1));
  }

  @Test
  public void aCachedAvatarBecomesTheLargeIcon() throws Exception {
    state.edit().putBoolean("showAvatar", true).commit();
    int size = (int) app.getResources().getDimension(android.R.dimen.notification_large_icon_width);
    // The avatar is looked up at gravatar/<large icon width in px>/<MD5 hex of the sender's
    // address> under the cache directory.
    File file = new File(app.getCacheDir(), "gravatar/" + size + "/" + DigestUtils.md5Hex("bob@example.net"));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Writes a blank PNG of that size, so a decodable avatar exists at that path.
      Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertNotNull(show("M1", BOB).getLargeIcon());
  }
}
