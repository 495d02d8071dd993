/*
 * Runs on an IntentService worker thread, handling one action intent at a time: app lifecycle,
 * credential changes, incoming pushes, network availability and notification button presses. State
 * lives in the "notificationService" preferences: credentials, session key, push service type,
 * appActive, the sync cursor and cached support data. getAPI reads that state back to build each
 * API client, so credentials must be stored before registration or sync calls carry real values.
 * Push registration tries GCM, then ADM, then Pushy. Syncing fetches changes since a stored
 * mailbox id and state, feeds unread additions and removals to MessageManager, then redraws
 * notifications.
 */
package com.syredor.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import me.pushy.sdk.Pushy;

import org.json.JSONObject;

// gets notified of push events, polls for updates, displays Android notifications, etc

public class NotificationService extends IntentService {
  private static final String TAG = "SyreDorNotificationService";

  /**
   * Reloaded from the "advanced_settings" preferences at the start of every intent, so a changed
   * setting takes effect on the next intent; empty when unset.
   */
  private String baseUrl;

  /**
   * TAG also names the IntentService worker thread.
   */
  public NotificationService() {
    super(TAG);
  }

  public void onCreate() {
    Log.i(TAG, "in onCreate");
    super.onCreate();
  }

  /**
   * Compares the action against each full action string; an unmatched action is only logged. The
   * action must be non-null, since equals is called on it.
   */
  protected void onHandleIntent(Intent intent) {
    String action = intent.getAction();

    // load settings
    SharedPreferences prefs1 = getSharedPreferences("advanced_settings", Context.MODE_PRIVATE);
    baseUrl = prefs1.getString("base_url", "");

    Log.i(TAG, "in onHandleIntent, action " + action + ", baseUrl " + baseUrl);

    if (action.equals("com.syredor.core.notificationService.appActive")) {
      onAppActive(intent);
    } else if (action.equals("com.syredor.core.notificationService.appInactive")) {
      onAppInactive(intent);
    } else if (action.equals("com.syredor.core.notificationService.credentialsChanged")) {
      onCredentialsChanged(intent);
    } else if (action.equals("com.syredor.core.notificationService.credentialsCleared")) {
      onCredentialsCleared(intent);
    } else if (action.equals("com.syredor.core.notificationService.pushReceived")) {
      onPushReceived(intent);
    } else if (action.equals("com.syredor.core.notificationService.networkAvailable")) {
      onNetworkAvailable(intent);
    } else if (action.equals("com.syredor.core.notificationService.deleteMessage")) {
      onDeleteMessage(intent);
    } else if (action.equals("com.syredor.core.notificationService.pinMessage")) {
      onPinMessage(intent);
    } else if (action.equals("com.syredor.core.notificationService.archiveMessage")) {
      onArchiveMessage(intent);
    } else if (action.equals("com.syredor.core.notificationService.replyMessage")) {
      onReplyMessage(intent);
    } else if (action.equals("com.syredor.core.notificationService.clearNotifications")) {
      onClearNotifications(intent);
    } else if (action.equals("com.syredor.core.notificationService.registeredAdmToken")) {
      onRegisteredAdmToken(intent);
    } else {
      Log.i(TAG, "unrecognised intent action: " + action);
    }

    Log.i(TAG, "finished handling action " + action);
  }

  /**
   * Clears cached messages and redraws, records appActive as true, then re-registers push and
   * refreshes support data. Both of those read credentials through getAPI, so with none stored
   * they send empty strings.
   */
  private void onAppActive(Intent intent) {
    MessageManager mm = new MessageManager(this);

    mm.clearMessages();
    mm.updateNotifications();

    SharedPreferences prefs2 = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    Editor prefs2Editor = prefs2.edit();
    prefs2Editor.putBoolean("appActive", true);
    prefs2Editor.commit();

    registerPushToken();
    updateSupportData();
  }

  /**
   * Same local clear as onAppActive but records appActive as false and makes no server calls.
   */
  private void onAppInactive(Intent intent) {
    MessageManager mm = new MessageManager(this);

    mm.clearMessages();
    mm.updateNotifications();

    SharedPreferences prefs2 = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    Editor prefs2Editor = prefs2.edit();
    prefs2Editor.putBoolean("appActive", false);
    prefs2Editor.commit();
  }

  /**
   * Checks the new cookies and u by asking the server for a session key. Either way the whole
   * preference file is wiped except appActive, which is carried over (true if never set). Because
   * clear also drops the stored notification cursor, the sync at the end fetches a full listing
   * rather than updates.
   */
  private void onCredentialsChanged(Intent intent) {
    String cookies = intent.getStringExtra("cookies");
    String uparam = intent.getStringExtra("u");

    // get existing appActive, but forget rest of state
    SharedPreferences prefs = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    boolean appActive = prefs.getBoolean("appActive", true);

    // get session key
    SyreDorAPI api = new SyreDorAPI(baseUrl, cookies, uparam);
    String sessionKey = api.getSessionKey();

    // An empty session key means the credentials gave no session; nothing is stored, so later
    // getAPI calls see empty values.
    if (sessionKey.length() == 0) {
      Log.i(TAG, "no session key, can't continue");
      Editor prefsEditor = prefs.edit();
      prefsEditor.clear();
      prefsEditor.remove("cookies");
      prefsEditor.remove("u");
      prefsEditor.remove("sessionKey");
      prefsEditor.putBoolean("appActive", appActive);
      prefsEditor.commit();
    } else {
      // got the session key, proceed
      Editor prefsEditor = prefs.edit();
      prefsEditor.clear();
      prefsEditor.putString("cookies", cookies);
      prefsEditor.putString("u", uparam);
      prefsEditor.putString("sessionKey", sessionKey);
      prefsEditor.putBoolean("appActive", appActive);
      prefsEditor.commit();

      // Credentials are committed above first because these calls build their client from
      // preferences via getAPI.
      registerPushToken();
      updateSupportData();

      MessageManager mm = new MessageManager(this);

      mm.clearMessages();
      // Zeroing the count first keeps the previous account's unread badge from showing until the
      // sync sets the real count.
      mm.setUnreadCount(0);
      updateNotifications();
    }
  }

  /**
   * Unlike onCredentialsChanged, appActive is not preserved here, so it reads back as its default
   * until the next appActive or appInactive intent.
   */
  private void onCredentialsCleared(Intent intent) {
    // clear credentials and all cached state
    SharedPreferences prefs = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    Editor prefsEditor = prefs.edit();
    prefsEditor.clear();
    prefsEditor.commit();

    MessageManager mm = new MessageManager(this);

    mm.clearMessages();
    mm.setUnreadCount(0);
    mm.updateNotifications();
  }

  /**
   * Syncs only when the push names the account currently stored. A missing u extra or a different
   * account is logged and ignored; with no account stored, uparam is empty and only a push
   * carrying an empty u would match.
   */
  private void onPushReceived(Intent intent) {
    // get uparam we are expecting updates for
    SharedPreferences prefs1 = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    String uparam = prefs1.getString("u", "");

    String intentUparam = intent.getStringExtra("u");

    if ((intentUparam != null) && intentUparam.equals(uparam)) {
      updateNotifications();
    } else {
      Log.e(TAG, "we are " + uparam + ", this event is not for us");
    }
  }

  /**
   * Uses the stored cursor, so only changes since the last successful sync are fetched.
   */
  private void onNetworkAvailable(Intent intent) {
    updateNotifications();
  }

  private void onOpenMessage(Intent intent) {
    // close notification area, the user is busy
    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    MessageManager mm = new MessageManager(this);
    mm.clearMessages();
    mm.updateNotifications();

    // forward intent to main activity
    Intent mainIntent = new Intent(this, MainActivity.class);
    mainIntent.setAction("com.syredor.core.mainActivity.openMessage");

    // add messagePath
    mainIntent.putExtra("messagePath", intent.getStringExtra("messagePath"));

    startActivity(mainIntent);
  }

  /**
   * Removes the notification locally first so it disappears at once, then hands the server-side
   * delete to APIService with the same messageId. Pin and archive below follow the same pattern
   * with their own APIService action.
   */
  private void onDeleteMessage(Intent intent) {
    // close this specific notification
    String messageId = intent.getStringExtra("messageId");

    MessageManager mm = new MessageManager(this);
    mm.removeMessage(messageId);
    mm.updateNotifications();

    // forward intent to API service
    Intent mainIntent = new Intent(this, APIService.class);
    mainIntent.setAction("com.syredor.core.apiService.deleteMessage");

    // add messageId
    mainIntent.putExtra("messageId", intent.getStringExtra("messageId"));

    startService(mainIntent);
  }

  private void onPinMessage(Intent intent) {
    // close this specific notification
    String messageId = intent.getStringExtra("messageId");

    MessageManager mm = new MessageManager(this);
    mm.removeMessage(messageId);
    mm.updateNotifications();

    // forward intent to API service
    Intent mainIntent = new Intent(this, APIService.class);
    mainIntent.setAction("com.syredor.core.apiService.pinMessage");

    // add messageId
    mainIntent.putExtra("messageId", intent.getStringExtra("messageId"));

    startService(mainIntent);
  }

  private void onArchiveMessage(Intent intent) {
    // close this specific notification
    String messageId = intent.getStringExtra("messageId");

    MessageManager mm = new MessageManager(this);
    mm.removeMessage(messageId);
    mm.updateNotifications();

    // forward intent to API service
    Intent mainIntent = new Intent(this, APIService.class);
    mainIntent.setAction("com.syredor.core.apiService.archiveMessage");

    // add messageId
    mainIntent.putExtra("messageId", intent.getStringExtra("messageId"));

    startService(mainIntent);
  }

  /**
   * Closes the shade, drops this message's notification, then starts QuickReplyActivity;
   * FLAG_ACTIVITY_NEW_TASK is needed because a service has no task to start an activity into.
   */
  private void onReplyMessage(Intent intent) {
    // close notification area, the user is busy
    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    // close this specific notification
    String messageId = intent.getStringExtra("messageId");

    MessageManager mm = new MessageManager(this);
    mm.removeMessage(messageId);
    mm.updateNotifications();

    // forward intent to quick reply activity
    Intent quickIntent = new Intent(this, QuickReplyActivity.class);
    quickIntent.setAction("com.syredor.core.quickReplyActivity.reply");
    quickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // add messageId and reply text mode
    quickIntent.putExtra("messageId", messageId);
    quickIntent.putExtra("replyMode", intent.getStringExtra("replyMode"));

    // check to see if text was dictated via voice, and support that quickly
    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

    // Results are present only when the reply came in as remote input under "voice_quick_reply";
    // the text is then passed on so QuickReplyActivity sends it without showing a dialog.
    // Otherwise names and subject are passed to prefill the dialog.
    if (remoteInput != null) {
      String text = remoteInput.getCharSequence("voice_quick_reply").toString();
      quickIntent.putExtra("replyText", text);
      Log.i(TAG, "recieved wearable voice reply, messageId " + messageId + ": " + text);
    } else {
      // not voice input, show dialog
      quickIntent.putExtra("replyNames", intent.getStringExtra("replyNames"));
      quickIntent.putExtra("replySubject", intent.getStringExtra("replySubject"));
    }

    startActivity(quickIntent);
  }

  private void onOpenInbox(Intent intent) {
    // close notification area, the user is busy
    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    MessageManager mm = new MessageManager(this);
    mm.clearMessages();
    mm.updateNotifications();

    // forward intent to main activity
    Intent mainIntent = new Intent(this, MainActivity.class);
    mainIntent.setAction("com.syredor.core.mainActivity.openInbox");

    startActivity(mainIntent);
  }

  private void onClearNotifications(Intent intent) {
    MessageManager mm = new MessageManager(this);

    mm.clearMessages();
    mm.updateNotifications();

    Log.i(TAG, "cleared notifications");
  }

  /**
   * Records amazon as the push type and sends the ADM token from the intent to the server.
   */
  private void onRegisteredAdmToken(Intent intent) {
    String admToken = intent.getStringExtra("token");

    SharedPreferences prefs1 = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    Editor prefs1Editor = prefs1.edit();
    prefs1Editor.putString("pushServiceType", "amazon");
    prefs1Editor.commit();

    Log.i(TAG, "registered with ADM, id: " + admToken);
    getAPI().registerPush("amazon", admToken);
  }

  /**
   * Builds a new client on every call from the stored credentials and session key; missing values
   * become empty strings.
   */
  private SyreDorAPI getAPI() {
    SharedPreferences prefs = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    String cookies = prefs.getString("cookies", "");
    String uparam = prefs.getString("u", "");
    String sessionKey = prefs.getString("sessionKey", "");

    Log.i(TAG, "getAPI: u=" + uparam);

    SyreDorAPI syredorAPI = new SyreDorAPI(baseUrl, cookies, uparam, sessionKey);
    return syredorAPI;
  }

  /**
   * Returns true only when a GCM id was obtained and sent to the server. It returns false when
   * Play Services is unavailable or register throws, which lets registerPushToken fall through to
   * ADM.
   */
  private boolean registerGcmToken() {
    // Check device for Google Play Services
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

    if (result == ConnectionResult.SUCCESS) {
      String apiProjectNumber = getText(R.string.gcm_project_id).toString();
      Log.i(TAG, "registering with GCM, project id " + apiProjectNumber);

      String regid;
      try {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        regid = gcm.register(apiProjectNumber);
      } catch (Exception e) {
        Log.e(TAG, "GCM registration failed: " + Log.getStackTraceString(e));
        return false;
      }
      Log.i(TAG, "registered with GCM, id: " + regid);

      // record which push service is in use
      SharedPreferences prefs1 = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
      Editor prefs1Editor = prefs1.edit();
      prefs1Editor.putString("pushServiceType", "android");
      prefs1Editor.commit();

      getAPI().registerPush("android", regid);
      return true;
    } else {
      Log.i(TAG, "no support for Google Play Services, error=" + result);
      // For errors the user can fix, the toast shows at most once per 86400000 ms (24 hours),
      // tracked in lastPlayErrorTime. The first failure always shows, since lastTime defaults to
      // 0. Example: last shown at 1000 and now 86401000 gives a difference of exactly 86400000, so
      // it shows again.
      if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
        SharedPreferences prefs1 = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
        long lastTime = prefs1.getLong("lastPlayErrorTime", 0);
        long currentTime = System.currentTimeMillis();

        // only be a nuisance to the user once per day
        if (currentTime - lastTime >= 86400000) {
          Editor prefs1Editor = prefs1.edit();
          prefs1Editor.putLong("lastPlayErrorTime", currentTime);
          prefs1Editor.apply();
          String errorText = GooglePlayServicesUtil.getErrorString(result);
          Toast.makeText(this, "Notifications unavailable: " + errorText, Toast.LENGTH_LONG).show();
        }
      }
    }

    return false;
  }

  /**
   * Loads the ADM class by name before constructing ADM, so devices without that library return
   * false and fall through to Pushy. Once ADM reports support, this returns true whether or not a
   * registration id exists yet. An existing id is sent to the server now; otherwise only
   * startRegister is called here.
   */
  private boolean registerAdmToken() {
    boolean supported = false;

    try {
      Class.forName("com.amazon.device.messaging.ADM");
      supported = true;
    } catch (Exception e) {
      Log.e(TAG, "couldn't get ADM class name: " + Log.getStackTraceString(e));
    }

    if (!supported) {
      Log.i(TAG, "no support for Amazon Device Messaging");
      return false;
    }

    ADM adm = new ADM(this);

    if (!adm.isSupported()) {
      Log.i(TAG, "no support for Amazon Device Messaging");
      return false;
    }

    // check to see if we already have a registration id
    String registrationId = adm.getRegistrationId();

    if (registrationId != null) {
      Log.i(TAG, "registered with ADM, id: " + registrationId);
      getAPI().registerPush("amazon", registrationId);
    } else {
      Log.i(TAG, "starting ADM registration");
      adm.startRegister();
    }

    return true;
  }

  /**
   * Pushy.register returns the token directly. Any exception returns false and leaves the stored
   * push type unchanged.
   */
  private boolean registerPushyToken() {
    String deviceToken;
    try {
      deviceToken = Pushy.register(this);
    } catch (Exception e) {
      Log.e(TAG, "Pushy registration failed: " + Log.getStackTraceString(e));
      return false;
    }

    Log.i(TAG, "registered with Pushy, id: " + deviceToken);

    // record which push service is in use
    SharedPreferences prefs1 = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    Editor prefs1Editor = prefs1.edit();
    prefs1Editor.putString("pushServiceType", "pushy");
    prefs1Editor.commit();

    getAPI().registerPush("pushy", deviceToken);
    return true;
  }

  /**
   * Short-circuit order: ADM is tried only if GCM fails, and Pushy only if both fail. Since
   * registerAdmToken returns true on supported devices even before a token exists, Pushy is
   * skipped there.
   */
  private void registerPushToken() {
    if (!registerGcmToken() && !registerAdmToken()) {
      registerPushyToken();
    }
  }

  /**
   * Caches server preferences and the archive mailbox id; enableConversations is later read by
   * updateNotifications. If getPreferences returns null, the previous cached values stay, but
   * archiveMailboxId is always overwritten with whatever getArchiveMailboxId returns.
   */
  private void updateSupportData() {
    SyreDorAPI api = getAPI();

    SharedPreferences prefs1 = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    Editor prefs1Editor = prefs1.edit();

    // load needed preferences and support data
    SyreDorAPI.Preferences p = api.getPreferences();

    if (p != null) {
      prefs1Editor.putBoolean("showAvatar", p.showAvatar);
      prefs1Editor.putBoolean("enableConversations", p.enableConversations);
      prefs1Editor.putBoolean("defaultReplyAll", p.defaultReplyAll);
      prefs1Editor.putString("displayName", p.displayName);
    }

    // store archive mailbox ID
    String archiveMailboxId = api.getArchiveMailboxId();
    prefs1Editor.putString("archiveMailboxId", archiveMailboxId);

    // done
    prefs1Editor.commit();
  }

  /**
   * Incremental sync. A full listing is fetched unless both a mailbox id and a state are stored.
   */
  private void updateNotifications() {
    // get old mailbox ID and state
    SharedPreferences prefs = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
    SyreDorAPI api = getAPI();

    String mailboxId = prefs.getString("notificationMailboxId", "");
    String state = prefs.getString("notificationState", "");

    SyreDorAPI.MessageListResponse res = null;

    if (mailboxId.length() != 0 && state.length() != 0) {
      // get updates
      res = api.getMessageListUpdates(mailboxId, state);
    } else {
      // get full listing
      res = api.getMessageList();
    }

    // Returning before the cursor is written means the next call retries from the same mailbox id
    // and state.
    if (res == null) {
      Log.i(TAG, "update failed, aborting");
      return;
    }

    // update stored mailboxId and state
    Editor prefsEditor = prefs.edit();
    prefsEditor.putString("notificationMailboxId", res.mailboxId);
    prefsEditor.putString("notificationState", res.state);
    prefsEditor.apply();

    MessageManager mm = new MessageManager(this);

    // for any added message, check if it should be notified, then add it; the list comes newest
    // first and the cache keeps the newest last, so it is walked from its end
    for (int i = res.added.size() - 1; i >= 0; i--) {
      Pair<Integer, String> addedItem = res.added.get(i);
      String id = addedItem.second;

      // Added ids with no header entry are skipped, and only unread messages are cached, so read
      // messages never get a notification.
      if (res.headers.containsKey(id)) {
        JSONObject m = res.headers.get(id);
        boolean isUnread = m.optBoolean("isUnread", false);

        if (isUnread) {
          mm.addMessage(id, m);
        }
      }
    }

    // for any message that changed, check if it's notified, and remove it to update values
    for (String id : res.changed) {
      mm.removeMessage(id);
    }

    // for any message that removed, check if it's notified, and remove it as well
    for (String id : res.removed) {
      mm.removeMessage(id);
    }

    SyreDorAPI.MailboxCounts c = api.getMailboxCounts(res.mailboxId);
    // Defaults to conversation counts when support data was never loaded. Example: with
    // enableConversations stored as false, unreadMessages is shown.
    boolean showConversations = prefs.getBoolean("enableConversations", true);

    mm.setUnreadCount(showConversations ? c.unreadConversations : c.unreadMessages);

    // One redraw after all cache edits, rather than one per change.
    mm.updateNotifications();
  }
}
