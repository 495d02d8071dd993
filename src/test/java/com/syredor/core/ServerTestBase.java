package com.syredor.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mailserver.JmapServer;
import mailserver.LegacyApiServer;
import mailserver.MailStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The server stand-in with the sample mail, base_url pointing at it, and services run as Android runs them. */
abstract class ServerTestBase {
  static final String U = "u1000";
  final Application app = RuntimeEnvironment.getApplication();
  MailStore store;
  JmapServer server;
  LegacyApiServer legacy;

  @Before
  public void startServer() {
    store = MailStore.Companion.fromResource("/mailserver/sample-mail.json");
    server = new JmapServer(store);
    legacy = new LegacyApiServer(server);
    // no avatars: they come from an outside service
    store.account(U).getPreferences().put("showAvatar", false);
    app.getSharedPreferences("advanced_settings", 0).edit().putString("base_url", server.getBaseUrl()).commit();
  }

  @After
  public void stopServer() {
    server.close();
  }

  /** Creates the service and hands it the intent on its worker, as IntentService does. */
  static <T extends Service> T run(Class<T> cls, Intent intent) throws Exception {
    T service = Robolectric.buildService(cls, intent).create().get();
    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(service, intent);
    return service;
  }

  /** Runs every service the app has started meanwhile (and those they start); returns their intents. */
  List<Intent> runStarted() throws Exception {
    List<Intent> ran = new ArrayList<>();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      ran.add(i);
      if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
        run(cls, i);
      }
    }
    return ran;
  }

  static Intent notificationService(String action) {
    return new Intent(RuntimeEnvironment.getApplication(), NotificationService.class).setAction("com.syredor.core.notificationService." + action);
  }

  /** Logs in as the page does: NotificationService gets the credentials, with the app in the background. */
  void logIn() throws Exception {
    app.getSharedPreferences("notificationService", 0).edit().putBoolean("appActive", false).commit();
    run(NotificationService.class, notificationService("credentialsChanged").putExtra("cookies", "session=abc").putExtra("u", U));
    runStarted();
  }

  void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
  }

  android.app.Notification shown() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("unread", 1);
  }

  Map<String, Object> email(String id) {
    return store.email(U, id);
  }

  /** A new unread message in the inbox, the newest. */
  void deliver(String id, String from, String subject) {
    java.util.LinkedHashMap<String, Object> e = new java.util.LinkedHashMap<>();
    e.put("id", id);
    e.put("threadId", "T" + id);
    e.put("mailboxIds", new java.util.HashMap<>(java.util.Map.of("mb-inbox", true)));
    e.put("keywords", new java.util.HashMap<>());
    e.put("from", java.util.List.of(java.util.Map.of("name", from, "email", "new@example.net")));
    e.put("to", java.util.List.of(java.util.Map.of("name", "Ada Example", "email", "ada@example.net")));
    e.put("subject", subject);
    e.put("preview", "Hello");
    e.put("receivedAt", "2026-12-10T10:00:00Z");
    synchronized (store) {
      store.account(U).getEmails().put(id, e);
    }
  }
}
