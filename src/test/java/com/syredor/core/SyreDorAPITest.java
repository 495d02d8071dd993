/*
 * Runs SyreDorAPI against the legacy side of the server from ServerTestBase. api() first fetches a
 * session key with a client built from the cookie alone, then builds a second client with that key
 * for the calls. Store changes are made while holding the store's lock, as deliver does. A wrong
 * key, an empty cookie or a 503 comes back as null, "" or default values, never as an exception.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older API's calls against the server stand-in, and what failures turn into. */
@RunWith(RobolectricTestRunner.class)
public class SyreDorAPITest extends ServerTestBase {
  SyreDorAPI api() {
    String key = new SyreDorAPI(server.getBaseUrl(), "session=abc", U).getSessionKey();
    // An empty key means the login call failed, which stops the test here rather than at a later
    // call.
    assertFalse(key.isEmpty());
    return new SyreDorAPI(server.getBaseUrl(), "session=abc", U, key);
  }

  @Test
  public void updatesTellWhatWasAddedChangedAndRemoved() {
    SyreDorAPI api = api();
    // The first list holds the inbox id, two messages, headers keyed by message id, and added
    // entries as pairs of an int and an id.
    SyreDorAPI.MessageListResponse list = api.getMessageList();
    assertEquals("mb-inbox", list.mailboxId);
    assertEquals(2, list.total);
    assertEquals("M2", list.added.get(0).second);
    assertEquals("Quarterly report", list.headers.get("M2").optString("subject"));

    deliver("M9", "Eve New", "Tickets");
    synchronized (store) {
      // "keywords/$seen" is a JMAP patch path that sets one keyword, and M2's new mailboxIds take
      // it out of the inbox.
      store.updateEmail(U, "M1", Map.of("keywords/$seen", true));
      store.updateEmail(U, "M2", Map.of("mailboxIds", Map.of("mb-archive", true)));
    }
    // Asked from the first list's state, this returns M9 as added, M1 as changed by its new
    // keyword, and M2 as removed after leaving the inbox.
    SyreDorAPI.MessageListResponse upd = api.getMessageListUpdates(list.mailboxId, list.state);
    assertEquals(1, (int) upd.added.get(0).first);
    assertEquals("M9", upd.added.get(0).second);
    assertEquals(List.of("M1"), upd.changed);
    assertEquals(List.of("M2"), upd.removed);
    assertTrue(upd.headers.get("M9").optBoolean("isUnread"));
    // Unread in the inbox is now 1: M9 is new, M1 is seen, and M2 has left.
    assertEquals(1, api.getMailboxCounts("mb-inbox").unreadMessages);

    // a state the server doesn't know gives no update
    assertNull(api.getMessageListUpdates(list.mailboxId, "unknown"));
  }

  @Test
  public void failedCallsGiveEmptyOrDefaultResults() {
    // The session key is wrong, so every call fails. The list is null, the archive id is "", the
    // preferences take their defaults (true flags, empty name) and the counts are zero.
    SyreDorAPI stranger = new SyreDorAPI(server.getBaseUrl(), "session=abc", U, "wrong-key");
    assertNull(stranger.getMessageList());
    assertEquals("", stranger.getArchiveMailboxId());
    SyreDorAPI.Preferences p = stranger.getPreferences();
    assertTrue(p.showAvatar && p.enableConversations && p.defaultReplyAll);
    assertEquals("", p.displayName);
    assertEquals(0, stranger.getMailboxCounts("mb-inbox").unreadConversations);

    // An empty cookie gives no key. A 503 set by failNext for the next request gives "" too.
    assertEquals("", new SyreDorAPI(server.getBaseUrl(), "", U).getSessionKey());
    server.failNext(503);
    assertEquals("", new SyreDorAPI(server.getBaseUrl(), "session=abc", U).getSessionKey());
  }

  @Test
  public void aFailedRefreshKeepsTheStoredStateForTheNextTry() throws Exception {
    logIn();
    // The state stored by the login refresh.
    String state = app.getSharedPreferences("notificationService", 0).getString("notificationState", null);
    deliver("M9", "Eve New", "Tickets");
    server.failNext(503);
    run(NotificationService.class, notificationService("networkAvailable"));
    // The failed refresh leaves the stored state as it was, so the next try still asks for changes
    // since login and finds M9.
    assertEquals(state, app.getSharedPreferences("notificationService", 0).getString("notificationState", null));
    run(NotificationService.class, notificationService("networkAvailable"));
    assertEquals("Eve New", shown().extras.getString(android.app.Notification.EXTRA_TITLE));
  }

  @Test
  public void archiveWithConversationsMovesTheWholeThread() throws Exception {
    deliver("M9", "Eve New", "Tickets");
    synchronized (store) {
      // Moving M9 into thread T1 is what lets archiving M1 with conversations on carry M9 along,
      // as the checks below show.
      store.updateEmail(U, "M9", Map.of("threadId", "T1"));
    }
    api().archiveMessage("M1", "mb-archive", true);
    assertEquals(Map.of("mb-archive", true), email("M9").get("mailboxIds"));
    assertEquals(true, ((Map<?, ?>) email("M9").get("keywords")).get("$seen"));
  }
}
