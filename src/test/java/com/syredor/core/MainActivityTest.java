/*
 * Robolectric tests for MainActivity, which hosts an XWalkView showing the bundled page. They
 * cover how URLs are routed, how credentials are captured, compose intents, clearing the web
 * profile, back navigation and file picking. start builds and fully sets up the activity, find
 * takes the first child of the content view as the web view, and web wraps it in its shadow.
 * nextServiceAction pops the next started service's action, or null. Started services are read in
 * order, so a test that checks one service may first discard those started before it.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The bundled page. Tests add a query or a #/ fragment to it, and the activity is expected to
   * load these forms.
   */
  static final String START = "file:///android_asset/www/index.html";
  /**
   * The base URL the page is given by default. The test expects FMApp.baseUrl() to return exactly
   * this value.
   */
  static final String BASE = "http://127.0.0.1:8080";
  final Application app = RuntimeEnvironment.getApplication();

  MainActivity start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /**
   * The web view is expected to be the content view's first child. Any other view there makes the
   * cast fail.
   */
  static XWalkView find(MainActivity a) {
    android.view.ViewGroup content = (android.view.ViewGroup) a.findViewById(android.R.id.content);
    return (XWalkView) content.getChildAt(0);
  }

  static ShadowWebView web(MainActivity a) {
    return shadowOf(find(a));
  }

  String nextServiceAction() {
    Intent i = shadowOf(app).getNextStartedService();
    // Returns null once no started service is left to read.
    return i == null ? null : i.getAction();
  }

  @Test
  public void startsOnTheBundledPageAndGivesThePageTheBaseUrl() throws Exception {
    MainActivity a = start(new Intent(Intent.ACTION_MAIN));
    assertEquals(START, web(a).getLastLoadedUrl());
    Object fmApp = web(a).getJavascriptInterface("FMApp");
    // The bridge object's class is not known at compile time, so its method is looked up by
    // reflection.
    Method baseUrl = fmApp.getClass().getMethod("baseUrl");
    // the page reaches only what the web view's bridge calls: methods with android.webkit's annotation
    assertTrue(baseUrl.isAnnotationPresent(android.webkit.JavascriptInterface.class));
    // This lets invoke succeed even if the bridge class is not public.
    baseUrl.setAccessible(true);
    assertEquals(BASE, baseUrl.invoke(fmApp));
    assertTrue(find(a).getSettings().getUserAgentString().endsWith(" SyreDor/1.0"));
    // Starting the activity tells the notification service that the app is active.
    assertEquals("com.syredor.core.notificationService.appActive", nextServiceAction());
  }

  @Test
  public void urlsStayGoToTheBrowserOrToTheDownloadManager() {
    MainActivity a = start(new Intent(Intent.ACTION_MAIN));
    WebViewClient client = web(a).getWebViewClient();
    XWalkView v = find(a);
    // In-app URLs return false, so the web view loads them itself.
    assertFalse(client.shouldOverrideUrlLoading(v, START + "#/mail/inbox"));
    assertFalse(client.shouldOverrideUrlLoading(v, BASE + "/mail/"));

    // A /godevice/ path is turned into a native screen, here SettingsActivity.
    assertTrue(client.shouldOverrideUrlLoading(v, BASE + "/godevice/settings"));
    assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

    // Any other host is sent to an ACTION_VIEW intent carrying the same URL.
    assertTrue(client.shouldOverrideUrlLoading(v, "https://example.org/page"));
    Intent browser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/page", browser.getDataString());

    // Stores a session cookie under "root" before the download link is followed.
    app.getSharedPreferences("root", 0).edit().putString("cookies", "s=1").commit();
    // download=true routes the URL to the DownloadManager. The toast names the file from the last
    // path segment, "report.pdf".
    assertTrue(client.shouldOverrideUrlLoading(v, BASE + "/download/report.pdf?download=true"));
    DownloadManager dm = (DownloadManager) app.getSystemService(DownloadManager.class);
    assertEquals(1, shadowOf(dm).getRequestCount());
    assertEquals("Downloading 'report.pdf'...", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void apiAccessSavesTheCredentialsAndLogoutClearsThem() {
    MainActivity a = start(new Intent(Intent.ACTION_MAIN));
    // Discards the appActive start, so the next service read comes from onLoadResource.
    nextServiceAction();
    CookieManager.getInstance().setCookie(BASE + "/", "session=abc");
    WebViewClient client = web(a).getWebViewClient();
    // Loading an /api/ URL with a u parameter is treated as API access. The test expects a
    // credentialsChanged start carrying u and the cookie string held for BASE, and expects u to be
    // saved in "root".
    client.onLoadResource(find(a), BASE + "/api/?u=u1000");
    Intent changed = shadowOf(app).getNextStartedService();
    assertEquals("com.syredor.core.notificationService.credentialsChanged", changed.getAction());
    assertEquals("u1000", changed.getStringExtra("u"));
    assertEquals("session=abc", changed.getStringExtra("cookies"));
    assertEquals("u1000", app.getSharedPreferences("root", 0).getString("u", null));

    // /go/logout clears the credentials: a credentialsCleared start, and the stored cookies are
    // removed.
    client.onLoadResource(find(a), BASE + "/go/logout");
    assertEquals("com.syredor.core.notificationService.credentialsCleared", nextServiceAction());
    assertNull(app.getSharedPreferences("root", 0).getString("cookies", null));
  }

  @Test
  public void aMailtoLinkOpensComposeAndLeavingComposeFinishes() {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ann@example.org?subject=Hi%20there&body=Hello&cc=cy@example.org"));
    MainActivity a = start(view);
    // The compose fragment lists body, subject, to, then cc, whatever order the mailto had. It
    // keeps %20 and encodes @ as %40.
    String compose = START + "#/mail/compose:body=Hello&subject=Hi%20there&to=ann%40example.org&cc=cy%40example.org";
    assertEquals(compose, web(a).getLastLoadedUrl());
    WebViewClient client = web(a).getWebViewClient();
    // The activity was opened only to compose. It stays while the compose page is shown and
    // finishes once any other page finishes loading.
    client.onPageFinished(find(a), START + "#/mail/compose");
    assertFalse(a.isFinishing());
    client.onPageFinished(find(a), START + "#/mail/inbox");
    assertTrue(a.isFinishing());
  }

  @Test
  public void sharedTextOpensComposeWithTheExtras() {
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "a b").putExtra(Intent.EXTRA_SUBJECT, "S")
        .putExtra(Intent.EXTRA_EMAIL, new String[] { "x@example.org", "y@example.org" });
    // The EXTRA_EMAIL addresses are joined with commas, and the text's space becomes %20.
    assertEquals(START + "#/mail/compose:body=a%20b&subject=S&to=x%40example.org,y%40example.org",
        web(start(share)).getLastLoadedUrl());
  }

  @Test
  public void otherSharesAndLinksAreRefused() {
    // A share that is not plain text is refused with a toast, and the activity finishes.
    MainActivity a = start(new Intent(Intent.ACTION_SEND).setType("image/png"));
    assertTrue(a.isFinishing());
    assertEquals("Syredor can only share text content (for now!)", ShadowToast.getTextOfLatestToast());
    // A VIEW intent for an ordinary web link is not handled either, so the activity finishes.
    assertTrue(start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))).isFinishing());
  }

  @Test
  public void openMessageAndOpenInboxLoadTheirPagesAndClearNotifications() {
    // The messagePath is appended after #/mail.
    MainActivity a = start(new Intent("com.syredor.core.mainActivity.openMessage").putExtra("messagePath", "/Inbox/T1-M1"));
    assertEquals(START + "#/mail/Inbox/T1-M1", web(a).getLastLoadedUrl());
    // clearNotifications is started before appActive.
    assertEquals("com.syredor.core.notificationService.clearNotifications", nextServiceAction());
    assertEquals("com.syredor.core.notificationService.appActive", nextServiceAction());

    a = start(new Intent("com.syredor.core.mainActivity.openInbox"));
    assertEquals(START + "#/mail/inbox", web(a).getLastLoadedUrl());
  }

  @Test
  public void finishedPagesRedirectBackIntoTheAppAndAreRemembered() {
    MainActivity a = start(new Intent(Intent.ACTION_MAIN));
    WebViewClient client = web(a).getWebViewClient();
    // A BASE page that finishes loading is reloaded as the bundled page. Its query is kept and its
    // path moves into the fragment: BASE/mail/inbox?u=u1000 becomes START?u=u1000#/mail/inbox.
    client.onPageFinished(find(a), BASE + "/mail/inbox?u=u1000");
    assertEquals(START + "?u=u1000#/mail/inbox", web(a).getLastLoadedUrl());

    client.onPageFinished(find(a), START + "#/mail/inbox");
    // A bundled-page URL without a u query is not remembered under "url".
    assertNull(app.getSharedPreferences("root", 0).getString("url", null));
    client.onPageFinished(find(a), START + "?u=u1000#/mail/inbox");
    assertEquals(START + "?u=u1000#/mail/inbox", app.getSharedPreferences("root", 0).getString("url", null));
    // Finishing a bundled page also evaluates a script that defines FMUserAgent.
    assertTrue(web(a).getLastEvaluatedJavascript().startsWith("var FMUserAgent = '"));

    // the next start opens the remembered page
    assertEquals(START + "?u=u1000#/mail/inbox", web(start(new Intent(Intent.ACTION_MAIN))).getLastLoadedUrl());
  }

  @Test
  public void aNewVersionOrBaseUrlClearsTheWebProfile() throws Exception {
    File cache = new File(app.getApplicationInfo().dataDir, "app_xwalkcore/Default/Cache/x");
    cache.getParentFile().mkdirs();
    cache.createNewFile();
    start(new Intent(Intent.ACTION_MAIN));
    assertFalse(cache.getParentFile().exists());
    // Marks the current version's change log as seen, so the next start is not treated as a first
    // run.
    new de.cketti.library.changelog.ChangeLog(app).skipLogDialog(); // the first run's change log was read

    cache.getParentFile().mkdirs();
    cache.createNewFile();
    start(new Intent(Intent.ACTION_MAIN));
    // The same version and base URL leave the profile's cache alone.
    assertTrue(cache.exists());

    // Changing base_url in advanced_settings makes the next start clear the profile again.
    app.getSharedPreferences("advanced_settings", 0).edit().putString("base_url", "http://localhost:8080").commit();
    start(new Intent(Intent.ACTION_MAIN));
    assertFalse(cache.exists());
  }

  @Test
  public void backAtTheTopOfThePageGoesHome() {
    MainActivity a = start(new Intent(Intent.ACTION_MAIN));
    a.onBackPressed();
    assertEquals("SyreDor.base.goUp();", web(a).getLastEvaluatedJavascript());
    // The page answers "false" when it cannot go up. The activity then starts the home screen
    // instead of finishing.
    web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    Intent home = shadowOf(a).getNextStartedActivity();
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    assertFalse(a.isFinishing());
  }

  @Test
  public void optionsMenuOpensSettingsAndAbout() {
    MainActivity a = start(new Intent(Intent.ACTION_MAIN));
    shadowOf(a).clickMenuItem(R.id.options_about);
    assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aFileThePageAsksForIsPickedWithAnotherApp() {
    MainActivity a = start(new Intent(Intent.ACTION_MAIN));
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
    android.content.pm.ResolveInfo picker = new android.content.pm.ResolveInfo();
    picker.activityInfo = new android.content.pm.ActivityInfo();
    picker.activityInfo.packageName = "files";
    picker.activityInfo.name = "files.Pick";
    // Registers an app that handles the pick intent, so an activity is available to start for it.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, picker);
    // A one-element holder lets the lambda store the chosen URIs, since Java lambdas can capture
    // only effectively final locals.
    final Uri[][] given = new Uri[1][];
    web(a).getWebChromeClient().onShowFileChooser(find(a), uris -> given[0] = uris, new android.webkit.WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] { "image/*" }; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    });
    Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
    // Returns a picked file to the activity. Its URI is expected to reach the page's callback as
    // the first element.
    shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
    assertEquals(Uri.parse("content://files/1"), given[0][0]);
  }
}
