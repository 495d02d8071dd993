/*
 * Builds activities directly with Robolectric.buildActivity and uses no server, so nothing they
 * start is run. Started services and activities are read back from the shadow application or
 * activity and checked by action and extras. QuickReplyActivity finishes in every case shown here,
 * whether it sends or not. The settings tests go through the preference list as a user would,
 * using click and tapEvery, while assertReadableTitle checks the toolbar colours.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.xwalk.core.XWalkView;

/** The quick reply, settings and about screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  final Application app = RuntimeEnvironment.getApplication();

  /**
   * The shared start of a reply: the quick-reply action with messageId M1 and replyMode replyAll.
   * Each test adds names and a subject, or a ready replyText.
   */
  static Intent reply() {
    return new Intent("com.syredor.core.quickReplyActivity.reply").putExtra("messageId", "M1").putExtra("replyMode", "replyAll");
  }

  @Test
  public void quickReplySendsTheTypedText() {
    QuickReplyActivity a = Robolectric.buildActivity(QuickReplyActivity.class,
        reply().putExtra("replyNames", "Bob Sender and 1 other").putExtra("replySubject", "Re: Lunch")).setup().get();
    // The activity puts "Replying to " before the replyNames extra, while the subject is shown as
    // given.
    assertEquals("Replying to Bob Sender and 1 other", ((TextView) a.findViewById(R.id.to)).getText().toString());
    assertEquals("Re: Lunch", ((TextView) a.findViewById(R.id.subject)).getText().toString());
    ((EditText) a.findViewById(R.id.text)).setText("Yes, noon.");
    a.findViewById(R.id.send).performClick();
    // Sending starts the API service's sendReply action with the message id, reply mode and typed
    // text copied over, and the activity finishes.
    Intent send = shadowOf(app).getNextStartedService();
    assertEquals("com.syredor.core.apiService.sendReply", send.getAction());
    assertEquals("M1", send.getStringExtra("messageId"));
    assertEquals("replyAll", send.getStringExtra("replyMode"));
    assertEquals("Yes, noon.", send.getStringExtra("text"));
    assertTrue(a.isFinishing());
  }

  @Test
  public void quickReplySendsSpokenTextAtOnceAndIgnoresOtherIntents() {
    // With replyText present, the activity sends on setup with no tap and finishes straight away.
    assertTrue(Robolectric.buildActivity(QuickReplyActivity.class, reply().putExtra("replyText", "On my way")).setup().get().isFinishing());
    assertEquals("On my way", shadowOf(app).getNextStartedService().getStringExtra("text"));

    // A foreign action, and the right action without any extras, both finish without starting a
    // service, which the null below confirms.
    assertTrue(Robolectric.buildActivity(QuickReplyActivity.class, new Intent("other")).setup().get().isFinishing());
    assertTrue(Robolectric.buildActivity(QuickReplyActivity.class, new Intent("com.syredor.core.quickReplyActivity.reply")).setup().get().isFinishing());
    assertNull(shadowOf(app).getNextStartedService());
  }

  /**
   * Finds the row whose Preference has this key and clicks it by that row's position. Rows that
   * are not Preferences are skipped, and a key with no row fails with an AssertionError.
   */
  static void click(android.preference.PreferenceActivity a, String key) {
    ListView list = a.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
        list.performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no preference " + key);
  }

  /** Taps every entry of the screen, as a user would (none may throw); gives their titles. */
  static List<String> tapEvery(android.preference.PreferenceActivity a) {
    List<String> titles = new ArrayList<>();
    ListView list = a.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Every row must be a Preference or the cast throws. A null title becomes the text "null".
      titles.add(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()));
      list.performItemClick(null, i, i);
      // Idling after each tap lets posted work, such as dialogs or started screens, run before the
      // next tap, so a failure shows at the entry that caused it.
      ShadowLooper.idleMainLooper();
    }
    return titles;
  }

  /** The toolbar's title stands out from the toolbar (at least 4.5:1, the contrast asked of text). */
  static void assertReadableTitle(android.app.Activity a, String title) {
    Toolbar bar = (Toolbar) a.findViewById(R.id.actionbar);
    // The toolbar's background must be a ColorDrawable. ColorUtils.calculateContrast also needs it
    // opaque and throws otherwise, so a translucent bar fails before the ratio is checked.
    int background = ((ColorDrawable) bar.getBackground()).getColor();
    for (int i = 0; i < bar.getChildCount(); i++) {
      if (bar.getChildAt(i) instanceof TextView && title.equals(((TextView) bar.getChildAt(i)).getText().toString())) {
        int text = ((TextView) bar.getChildAt(i)).getCurrentTextColor();
        // Black on white, for example, gives 21, the highest ratio; anything under 4.5 fails.
        assertTrue(ColorUtils.calculateContrast(text, background) >= 4.5);
        return;
      }
    }
    throw new AssertionError("no title " + title);
  }

  @Test
  public void settingsShowAndStoreTheNotificationSettings() {
    // This is written before the activity is built, so the push entry's summary shows the display
    // name "Pushy" for the stored "pushy".
    app.getSharedPreferences("notificationService", 0).edit().putString("pushServiceType", "pushy").commit();
    SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertReadableTitle(a, "Settings");
    assertEquals("SyreDor 1.0", a.findPreference("version").getSummary());
    assertEquals("Pushy", a.findPreference("push").getSummary());
    assertEquals("Silent", a.findPreference("notification_sound").getSummary());

    ListPreference action = (ListPreference) a.findPreference("notification_action_1");
    assertEquals("Archive", action.getSummary());
    // The change listener is called directly: it returns true and sets the summary to the new
    // entry's label.
    assertTrue(action.getOnPreferenceChangeListener().onPreferenceChange(action, "pin"));
    assertEquals("Pin", action.getSummary());

    // the LED colour is picked in the colour dialog and stored
    click(a, "notification_led_colour");
    // The picker is shown through a fragment transaction, which commits later. Executing pending
    // transactions first lets findFragmentByTag find it.
    a.getFragmentManager().executePendingTransactions();
    DialogFragment picker = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
    AlertDialog dialog = (AlertDialog) picker.getDialog();
    ((EditText) shadowOf(dialog).getView()).setText("#00FF00");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The dialog's button click reaches its listener through a posted message, so the looper must
    // idle before the stored value is read.
    ShadowLooper.idleMainLooper();
    assertEquals(0xFF00FF00, app.getSharedPreferences("settings", 0).getInt("notification_led_colour", 0));

    click(a, "advanced");
    // The "advanced" entry opens AdvancedSettingsActivity, which is checked by the started
    // intent's class name.
    assertEquals(AdvancedSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void advancedSettingsStoreTheBackendAndAskForARestart() {
    AdvancedSettingsActivity a = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
    assertReadableTitle(a, "Advanced settings");
    // the newer app's entries in the same file (its "backend" list has no entries here) are not shown
    assertEquals(Arrays.asList("Backend"), tapEvery(a));
    ListPreference backend = (ListPreference) a.findPreference("base_url");
    // Nothing in this class writes base_url, so the summary is the label of the default entry.
    assertEquals("This machine (127.0.0.1)", backend.getSummary());
    // as the list dialog does when the other entry is picked
    if (backend.getOnPreferenceChangeListener().onPreferenceChange(backend, "http://localhost:8080")) backend.setValue("http://localhost:8080");
    // The new URL lands in the "advanced_settings" file under base_url, and the summary follows
    // with the localhost label.
    assertEquals("http://localhost:8080", app.getSharedPreferences("advanced_settings", 0).getString("base_url", null));
    assertEquals("This machine (localhost)", backend.getSummary());
    // Accepting the change also opened a dialog, the latest one, whose title asks for a restart.
    AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Restart required", shadowOf(restart).getTitle());
  }

  @Test
  public void aboutShowsItsPageAndSendsLinksToTheBrowser() {
    AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
    // The XWalkView is the first child of the content frame.
    XWalkView view = (XWalkView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file:///android_asset/www/about.html", shadowOf(view).getLastLoadedUrl());
    // An outside link returns true, so the view does not load it. Instead the URL goes to a
    // started activity as its data.
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/"));
    assertEquals("https://example.org/", shadowOf(a).getNextStartedActivity().getDataString());
    assertNotNull(view);
  }
}
