/*
 * Hosts a Crosswalk web view that runs a bundled web app from an asset start page. onCreate first
 * decides whether to wipe the web view's cache and local storage. It then installs a resource
 * client that routes each navigation and a UI client that sends server pages back into the app,
 * saves the last in-app URL and tracks share sessions. onResume turns share, mailto and
 * notification intents into fragment URLs on that page and then resets the intent. Credentials go
 * to the "root" preferences and to NotificationService, which is also told when the app is active
 * or inactive.
 */
package com.syredor.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.cketti.library.changelog.ChangeLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import me.pushy.sdk.Pushy;

import org.apache.commons.io.FileUtils;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkCookieManager;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

@SuppressLint("SetJavaScriptEnabled") @SuppressWarnings("deprecation")
public class MainActivity extends ActionBarActivity {
  private static final String TAG = "SyreDorMainActivity";
  /**
   * Request code passed to startActivityForResult by openFileChooser and matched again in
   * onActivityResult.
   */
  private static final int ACTIVITY_RESULT_UPLOAD_FILE = 1;
  /**
   * Asset page of the bundled web app; loadUrl falls back to it, and redirect and compose URLs are
   * built on it.
   */
  private static final String START_URL = "file:///android_asset/www/index.html";
  
  private XWalkView webView;
  /**
   * Read once in onCreate from the "base_url" advanced setting; server checks below are prefix
   * matches of this value plus a path.
   */
  private String baseUrl;
  /**
   * Holds the web view's upload callback while the system picker is open; onActivityResult answers
   * it once and then nulls it.
   */
  private ValueCallback<Uri> uploadFileCallback;
  /**
   * Not persisted, so each new activity instance captures credentials again on its first API load;
   * clearCredentials resets it so the next API load saves again.
   */
  private boolean haveCredentials = false;
  
  private String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // The model is used alone when it already begins with the manufacturer, so the name is not
    // repeated; the match is case-sensitive. For example, "samsung" and "SM-G900" give "Samsung
    // SM-G900".
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }
  
  private String getOSVersion() {
    return android.os.Build.VERSION.RELEASE; 
  }
  
  private String getDeviceString() {
    // Gives e.g. "Samsung SM-G900 - Android 4.4"; it is injected into in-app pages as the
    // JavaScript variable FMUserAgent.
    return getDeviceName() + " - Android " + getOSVersion(); 
  }
  
  private String getPackageVersion() {
    // Stays "0" if the lookup throws; the result feeds both the version-change check in onCreate
    // and the user agent suffix.
    String packageVersion = "0";
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      packageVersion = pInfo.versionName;
    } catch (Exception e) {
      Log.e(TAG, "couldn't get package version: " + Log.getStackTraceString(e));
    }
    return packageVersion;
  }
  
  private String capitalize(String s) {
    // Null and empty input give ""; only the first character is changed, and only when it is not
    // already uppercase.
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Pushy.listen(this);

    // Read once and captured by the local classes below: redirect path prefixes, the download URL
    // prefix, and URL prefixes that may load inside the web view.
    final String[] redirectPaths = getResources().getStringArray(R.array.redirect_paths);
    final String downloadUrl = getResources().getString(R.string.download_url);
    final String[] whitelistUrls = getResources().getStringArray(R.array.whitelist_urls);
    
    // With readAgain true the XML defaults are applied on every start, but setDefaultValues only
    // fills keys that have no value yet, so user changes are kept.
    PreferenceManager.setDefaultValues(this, "settings", 0, R.xml.settings, true);
    PreferenceManager.setDefaultValues(this, "advanced_settings", 0, R.xml.advanced_settings, true);
    SharedPreferences advancedSettings = getSharedPreferences("advanced_settings", 0);
    baseUrl = advancedSettings.getString("base_url", "");
    
    SharedPreferences rootPrefs = getSharedPreferences("root", 0);
    
    // Any of the four checks below can set this; the wipe then runs once, before the web view is
    // created.
    boolean doClearProfile = false;
    
    /* on the first run of a new version, always clear 
       out the Crosswalk profile; but do so *before* 
       we load url, so the cleared value doesn't get
       saved */ 
    ChangeLog cl = new ChangeLog(this);
    if (cl.isFirstRun()) {
      cl.getLogDialog().show();
      doClearProfile = true;
    }
    
    /* a changed package version also clears the profile */    
    String currentVersion = getPackageVersion();
    // The "[none]" default makes the very first launch count as a version change; commit writes
    // synchronously, so the new version is stored before loading continues.
    String lastVersion = rootPrefs.getString("lastVersion", "[none]");
    Log.i(TAG, "package version: current " + currentVersion + " last " + lastVersion);
    if (!currentVersion.equals(lastVersion)) {
      Log.i(TAG, "new version, will clear profile");
      doClearProfile = true;
      rootPrefs.edit().putString("lastVersion", currentVersion).commit();
    }
    
    /* If the base url has changed then the profile needs to be cleared,
       so that intro/loading pages can work correctly (and the user can
       re-authenticate w/ the new url)
    */
    String lastBaseUrl = rootPrefs.getString("lastBaseUrl", "[none]");
    Log.i(TAG, "base url: current " + baseUrl + " last " + lastBaseUrl);
    // Same "[none]" sentinel; the new base URL is stored at once, so only the first start after a
    // change wipes the profile.
    if (!baseUrl.equals(lastBaseUrl)) {
      Log.i(TAG, "base url changed, will clear profile");
      doClearProfile = true;
      rootPrefs.edit().putString("lastBaseUrl", baseUrl).commit();
    }
    
    /* If there's no cache-flag file in the cache dir, we recreate it,
       and wipe the cache. This ensures that we wipe the cache whenever
       the cache dir has been emptied
    */
    try {
      // The cache dir can be emptied outside the app; when the flag file is gone the profile is
      // wiped as well, and the flag is recreated for later starts.
      File cacheFlagFile = new File(getCacheDir() + "/cacheFlag");
      if (!cacheFlagFile.exists()) {
        Log.i(TAG, "no cache touch file, will clear profile");
        doClearProfile = true;
        FileUtils.touch(cacheFlagFile);
      }
    } catch (Exception e) {
      Log.e(TAG, "cache flag ops failed: " + Log.getStackTraceString(e));
      /* just in case the cacheFlag reset doesn't happen, leave 
         the cache clear option on 
      */
      doClearProfile = true;
    }
        
    if (doClearProfile) {
      // Deletes only the Cache and Local Storage folders under the Crosswalk data directory.
      clearCrosswalkProfile();
    }
    
    webView = new XWalkView(this, this);
    // -1 is MATCH_PARENT, so the view fills the activity in both directions.
    webView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
    
    // Watches load starts for credentials, and decides per navigation whether the web view loads
    // the URL (false) or the activity handles it (true).
    class SyreDorXWalkResourceClient extends XWalkResourceClient {
      SyreDorXWalkResourceClient(XWalkView view) {
        super(view);
      }
      
      @Override
      public void onLoadStarted(XWalkView view, String url) {
        if (url.startsWith(baseUrl + "/go/logout")) {
          Log.i(TAG, "logout request, clearing credentials");
          clearCredentials();
        } else if (!haveCredentials && url.startsWith(baseUrl + "/api/")) {
          Log.i(TAG, "api access, trying to save credentials");
          saveCredentials(url);
        } 
      }
      
      @Override
      public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        // The checks run in order: in-app file URLs, the settings URL, downloads, the whitelist,
        // and finally an external app.
        Log.i(TAG, "in shouldOverrideUrlLoading: url=" + url);
        
        if (url.startsWith("file://")) {
          /* keep the XWalk nav history short by clearing it on in-app urls */
          webView.getNavigationHistory().clear();
          return false;
        } 
        
        // The settings URL opens the native SettingsActivity instead of loading a page.
        if (url.startsWith(baseUrl + "/godevice/settings")) {
          startActivity(new Intent(view.getContext(), SettingsActivity.class));
          webView.getNavigationHistory().clear();
          return true;
        }
       
        // A download URL with download=true and a last path segment goes to DownloadManager with
        // the saved cookies as its Cookie header. With download=true but no file name, the web
        // view loads it. Without the flag, the URL falls through to the whitelist check.
        if (url.startsWith(downloadUrl)) {
          Uri parsedUrl = Uri.parse(url);
          if (parsedUrl.getBooleanQueryParameter("download", false)) {
            String filename = parsedUrl.getLastPathSegment();
            if (filename != null) {
              // Written by saveCredentials and removed by clearCredentials; an empty header is
              // sent when none are saved.
              String cookies = getSharedPreferences("root", 0).getString("cookies", "");
              DownloadManager.Request req = new DownloadManager.Request(parsedUrl);
              req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
              req.allowScanningByMediaScanner();
              req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
              req.addRequestHeader("Cookie", cookies);
              DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
              dm.enqueue(req);
              Log.i(TAG, "queued download: " + filename);
              Toast.makeText(view.getContext(), "Downloading '" + filename + "'...", Toast.LENGTH_LONG).show();
              return true;
            }
            return false;
          }
        }
        
        // A prefix match keeps the URL inside the web view.
        for (String whitelistUrl : whitelistUrls) {
          if (url.startsWith(whitelistUrl)) {
            return false;
          }
        }
        
        // Any other URL opens in whichever app handles VIEW. If none exists it is only logged, and
        // true is still returned, so the web view never loads it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
          startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
          Log.e(TAG, "no activity to open url=" + url);
        }
        webView.getNavigationHistory().clear();
        return true;
      }
    }
    
    webView.setResourceClient(new SyreDorXWalkResourceClient(webView));
    
    class SyreDorXWalkUIClient extends XWalkUIClient {
      SyreDorXWalkUIClient(XWalkView view) {
        super(view);
      }

      @Override
      public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
        Log.i(TAG, "in onPageLoadStopped: url=" + url + " status=" + status);
        if (status == LoadStatus.FINISHED) {
          /* if this is a redirect path, we'll 
             bounce back into the app
          */
          if (url.startsWith(baseUrl)) {
            Uri parsedUrl = Uri.parse(url);
            String path = parsedUrl.getPath();
            for (String redirectPath : redirectPaths) {
              if (path.startsWith(redirectPath)) {
                Uri newUrl = Uri.parse(START_URL).buildUpon().encodedQuery(parsedUrl.getEncodedQuery()).encodedFragment(parsedUrl.getPath()).build();
                Log.i(TAG, "matched redirect path, redirected to: " + newUrl);
                webView.load(newUrl.toString(), null);
                return;
              }
            }
          }
          
          if (url.startsWith("file://")) {
            webView.getNavigationHistory().clear();
            // Defines the global FMUserAgent on each finished in-app page; the script's result is
            // ignored.
            webView.evaluateJavascript("var FMUserAgent = '" + getDeviceString() + "';", new ValueCallback<String>() {
              @Override
              public void onReceiveValue(String value) {
              }
            });
          }
          
          boolean inCompose;
          // Share-session state machine. After a share, a load ending in "#/mail/compose" moves
          // WAITING to ACTIVE, and the next load that is not compose finishes the activity.
          switch(sharingIntentComposeState) {
          case NONE:
            /* app running normally */
            saveUrl(url);
            break;
        
          case WAITING:
            /* started up due to sharing intent, now watching for 
               compose screen 
            */
            inCompose = url.startsWith(START_URL) && url.endsWith("#/mail/compose");
            Log.i(TAG, "in sharing intent, compose screen visible: " + inCompose);
            if (inCompose) {
              Log.i(TAG, "compose screen is up, now watching for close");
              sharingIntentComposeState = ComposeState.ACTIVE;
            }
            break;
              
          case ACTIVE:
            /* compose screen displayed from sharing intent, now watching
               for close
            */
            inCompose = url.startsWith(START_URL) && url.endsWith("#/mail/compose");
            Log.i(TAG, "in sharing intent, compose screen visible: " + inCompose);
            if (!inCompose) {
              Log.i(TAG, "left compose screen, finishing activity");
              sharingIntentComposeState = ComposeState.NONE;
              // Resets the state before finishing, so a reused instance starts in normal
              // operation.
              finish();
            }
            break;
          }
        }
      }
      
      @Override
      public void openFileChooser(XWalkView view, ValueCallback<Uri> _uploadFileCallback, String acceptType, String capture) {
        Log.i(TAG, "in openFileChooser: acceptType=" + acceptType + " capture=" + capture);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType(acceptType.length() > 0 ? acceptType : "*/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
          uploadFileCallback = _uploadFileCallback;
          startActivityForResult(intent, ACTIVITY_RESULT_UPLOAD_FILE);
        } else {
          _uploadFileCallback.onReceiveValue(Uri.EMPTY);
        }
      }
    }
    
    webView.setUIClient(new SyreDorXWalkUIClient(webView));
    
    // The manifest is loaded first; the saved URL is loaded further down, after the user agent and
    // JavaScript interface are set.
    webView.loadAppFromManifest("file:///android_asset/crosswalk_manifest.json", null);
    
    try {
       // Reflection reaches the non-public getBridge so getSettings can be called, and its result
       // is discarded, before the default user agent is read. Any failure is only logged, and the
       // user agent is left unchanged.
       Method getBridge = XWalkView.class.getDeclaredMethod("getBridge");
       getBridge.setAccessible(true);
       XWalkViewBridge xwalkViewBridge = (XWalkViewBridge)getBridge.invoke(webView);
       xwalkViewBridge.getSettings();
       String ua = XWalkSettings.getDefaultUserAgent();
       // The app version is appended to the default user agent, for example "<default>
       // SyreDor/1.2".
       webView.setUserAgentString(ua + " SyreDor/" + getPackageVersion());
    } catch (Exception e) {
      Log.e(TAG, "reflection error: " + Log.getStackTraceString(e));
    }

    class SyreDorJavascriptInterface {
      @JavascriptInterface
      @android.webkit.JavascriptInterface // the web view behind the Crosswalk stand-in calls only these
      public String baseUrl() {
        Log.i(TAG, "JS baseUrl() -> " + baseUrl);
        return baseUrl;
      }
    }
    // Registered under the name "FMApp", so page scripts call FMApp.baseUrl() to get the
    // configured server base.
    webView.addJavascriptInterface(new SyreDorJavascriptInterface(), "FMApp");
    
    // Restores the last saved in-app URL, or the start page. onResume, which follows onCreate, may
    // then load another URL for a share or notification intent.
    webView.load(loadUrl(), null);
    setContentView(webView);
  }
  
  private enum ComposeState { 
    NONE,    // normal operation, app is running as usual
    WAITING, // compose screen pending for sharing intent
    ACTIVE   // sharing intent active
  }
  /**
   * Set to WAITING by onResume for share intents, and advanced by onPageLoadStopped as compose
   * pages load and unload.
   */
  ComposeState sharingIntentComposeState = ComposeState.NONE;
  
  @Override
  public void onResume()  {
    Intent intent = getIntent();
    String action = intent.getAction();
    // A null action is treated as MAIN, so the equals calls below always have a value.
    if (action == null) action = Intent.ACTION_MAIN;
    Log.i(TAG, "in onResume, action " + action);
    super.onResume();
    
    /* we don't want action other than MAIN to persist in this activity,
       lest we keep reloading the same URL, or reopening the same message
    */
    Intent resetIntent = new Intent(this, MainActivity.class);
    resetIntent.setAction(Intent.ACTION_MAIN);
    setIntent(resetIntent);

    if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO) || action.equals(Intent.ACTION_VIEW)) {
      // bring up a compose window with the content of the intent
      String type = intent.getType();
      // Only untyped or text/plain shares are accepted; anything else shows a toast and closes the
      // activity.
      if (type != null && !type.equals("text/plain")) {
        Log.i(TAG, "attempt to share " + type + " content");
        Toast.makeText(this, getText(R.string.app_name) + " can only share text content (for now!)", Toast.LENGTH_LONG).show();
        finish();
        return;
      }
     
      String sharedBody = null;
      String sharedSubject = null;
      String[] sharedTo = null;
      String[] sharedCc = null;
      String[] sharedBcc = null;
     
      Uri target = intent.getData();
      if (target != null) {
        // Data URIs are accepted only with the mailto scheme; any other scheme shows a toast and
        // finishes.
        if (!target.getScheme().equals("mailto")) {
          Log.i(TAG, "request to view url, but its not a mailto: url: " + target);
          Toast.makeText(this, getText(R.string.app_name) + " can only open mailto: URLs", Toast.LENGTH_LONG).show();
          finish();
          return;
        }
        
        Log.i(TAG, "decomposing mailto url: " + target);
       
        String opaque = target.getEncodedSchemeSpecificPart();
        int queryAt = opaque.indexOf('?');
        
        /* just the 'to', or an empty string */
        if (queryAt < 0) {
          sharedTo = new String[1];
          sharedTo[0] = opaque;
        } else if (queryAt > 0) {
          sharedTo = new String[1];
          sharedTo[0] = opaque.substring(0, queryAt);
        }
        
        if (queryAt >= 0) {
          /* return decoded values; a mailto url is opaque, so its query is read as a url of its own */
          Uri query = Uri.parse(opaque.substring(queryAt));
          sharedBody = query.getQueryParameter("body");
          sharedSubject = query.getQueryParameter("subject");
          sharedCc = query.getQueryParameters("cc").toArray(new String[0]);
          sharedBcc = query.getQueryParameters("bcc").toArray(new String[0]);
        }
      }

      // Intent extras, when present, replace any values taken from the mailto URI.
      if (intent.hasExtra(Intent.EXTRA_TEXT)) {
        sharedBody = intent.getStringExtra(Intent.EXTRA_TEXT);
      } 

      if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
        sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
      } 

      if (intent.hasExtra(Intent.EXTRA_EMAIL)) {
        sharedTo = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
      } 

      if (intent.hasExtra(Intent.EXTRA_CC)) {
        sharedCc = intent.getStringArrayExtra(Intent.EXTRA_CC);
      } 

      if (intent.hasExtra(Intent.EXTRA_BCC)) {
        sharedBcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
      } 

      // Every value is encoded with MyEncoder. The body is always added, empty if none; the others
      // are added only when present, and each address list is comma-joined after encoding.
      Vector<String> args = new Vector<String>();
     
      args.add("body=" + MyEncoder.encode(sharedBody == null ? "" : sharedBody));
      
      if (sharedSubject != null) args.add("subject=" + MyEncoder.encode(sharedSubject));
      
      if (sharedTo != null && sharedTo.length > 0) {
        Vector<String> addrs = new Vector<String>(sharedTo.length);
        for (String s : sharedTo) {
          addrs.add(MyEncoder.encode(s));
        }
        args.add("to=" + TextUtils.join(",", addrs));
      }
      
      if (sharedCc != null && sharedCc.length > 0) {
        Vector<String> addrs = new Vector<String>(sharedCc.length);
        for (String s : sharedCc) {
          addrs.add(MyEncoder.encode(s));
        }
        args.add("cc=" + TextUtils.join(",", addrs));
      }
      
      if (sharedBcc != null && sharedBcc.length > 0) {
        Vector<String> addrs = new Vector<String>(sharedBcc.length);
        for (String s : sharedBcc) {
          addrs.add(MyEncoder.encode(s));
        }
        args.add("bcc=" + TextUtils.join(",", addrs));
      }
      
      String argStr = TextUtils.join("&", args);
      
      // The args follow "/mail/compose:" in the fragment of the saved start URL, e.g.
      // "#/mail/compose:body=...&subject=...".
      Uri uri = Uri.parse(loadUrl()).buildUpon()
          .encodedFragment("/mail/compose:" + argStr)
          .build();
      webView.load(uri.toString(), null);
      // Marks the share session, so finished loads stop saving URLs until the compose screen has
      // been left.
      sharingIntentComposeState = ComposeState.WAITING;
    } else if (action.equals("com.syredor.core.mainActivity.openMessage")) {
      /* we were called to open a specific message */
      String messagePath = intent.getStringExtra("messagePath");
      Log.i(TAG, "messagePath: " + messagePath);
      Uri uri = Uri.parse(loadUrl()).buildUpon()
          .encodedFragment("/mail" + messagePath)
          .build();
      webView.load(uri.toString(), null);
      Intent clearIntent = new Intent(this, NotificationService.class);
      clearIntent.setAction("com.syredor.core.notificationService.clearNotifications");
      startService(clearIntent);      
    } else if (action.equals("com.syredor.core.mainActivity.openInbox")) {
      /* we were called to open the inbox */
      Uri uri = Uri.parse(loadUrl()).buildUpon().encodedFragment("/mail/inbox").build();
      webView.load(uri.toString(), null);
      Intent clearIntent = new Intent(this, NotificationService.class);
      clearIntent.setAction("com.syredor.core.notificationService.clearNotifications");
      startService(clearIntent);      
    }
    
    // Sent on every resume whatever the action; onPause sends the matching appInactive.
    Intent activeIntent = new Intent(this, NotificationService.class);
    activeIntent.setAction("com.syredor.core.notificationService.appActive");
    startService(activeIntent);
    
    // Paired with onHide in onPause, so the web view follows the activity's visibility.
    webView.onShow();
  }

  @Override
  public void onPause()  {    
    Intent inactiveIntent = new Intent(this, NotificationService.class);
    inactiveIntent.setAction("com.syredor.core.notificationService.appInactive");
    startService(inactiveIntent);

    super.onPause();
    webView.onHide();
  }
  
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so the onResume that follows acts on the new action.
    setIntent(intent);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == ACTIVITY_RESULT_UPLOAD_FILE) {
      Uri uri;
      // Cancelled picks and a null result intent both give Uri.EMPTY; the callback is always
      // cleared, so it is answered at most once.
      if (resultCode != Activity.RESULT_OK) { 
        Log.i(TAG, "file upload request failed, resultCode=" + resultCode);
        uri = Uri.EMPTY;
      } else {
        uri = intent == null ? Uri.EMPTY : intent.getData();
        Log.i(TAG, "file upload request succeeded, uri=" + uri);
      }
      if (uploadFileCallback != null) {
        uploadFileCallback.onReceiveValue(uri);
      }
      uploadFileCallback = null;
    }
  }
  
  @Override
  public void onBackPressed() {
    Log.i(TAG, "back pressed, requesting up action, url=" + webView.getUrl());
    
    String currentUrl = webView.getUrl();
    // Outside in-app pages Back does nothing: there is no super call and no web navigation.
    if (currentUrl == null || !currentUrl.startsWith("file://")) {
      Log.i(TAG, "outside app, not handling back button");
      return;
    }
    
    webView.getNavigationHistory().clear();

    // The page's goUp decides what Back does; the value arrives as the script result in string
    // form, and "false" means the page is already at its top, so the user is sent home.
    webView.evaluateJavascript("SyreDor.base.goUp();", new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String value) {
        Log.i(TAG, "goUp return: " + value);
        webView.getNavigationHistory().clear();
        if (value.equals("false")) {
          Log.i(TAG, "tried to back from top");
          pause();
        } else {
          Log.i(TAG, "webapp handled back");
        }
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.options_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.i(TAG, "onOptionsItemSelected");
    // Unknown items return false so the framework can handle them.
    boolean handled = false;
    int id = item.getItemId();
    if (id == R.id.options_settings) {
      startActivity(new Intent(this, SettingsActivity.class));
      handled = true;
    } else if (id == R.id.options_about) {
      startActivity(new Intent(this, AboutActivity.class));
      handled = true;
    }
    return handled;
  }
  
  private void pause() {
    Log.i(TAG, "pausing app");
    // Starts the home screen in a new task, leaving this activity in the background rather than
    // finishing it.
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }
  
  private String loadUrl() {
    SharedPreferences rootPrefs = getSharedPreferences("root", 0);
    String url = rootPrefs.getString("url", START_URL);
    if (url.startsWith("file://")) {
      Log.i(TAG, "loaded url: " + url);
      return url;
    } else {
      Log.e(TAG, "ignoring loaded url=" + url);
      url = START_URL;
      Log.i(TAG, "loaded url: " + url);
      return url;
    }
  }
  
  private void saveUrl(String url) {
    // Only in-app URLs with both a "u" query parameter and a fragment are saved, e.g. START_URL +
    // "?u=3#/mail/inbox". Otherwise the previously saved URL is kept.
    if (!url.startsWith("file://")) {
      Log.e(TAG, "ignoring request to save url=" + url);
      return;
    }
    
    Uri uri = Uri.parse(url);
    String uparam = uri.getQueryParameter("u");
    String fragment = uri.getFragment();
    if (uparam == null || fragment == null) {
      Log.i(TAG, "not saving url=" + url + ", missing uparam or fragment");
      return;
    }
      
    SharedPreferences rootPrefs = getSharedPreferences("root", 0);
    SharedPreferences.Editor rootPrefsEditor = rootPrefs.edit();
    if (url.length() > 0) {
      rootPrefsEditor.putString("url", url);
      Log.i(TAG, "saved url: " + url);
    } else {
      rootPrefsEditor.remove("url");
      Log.i(TAG, "removed saved url");
    }
    rootPrefsEditor.commit();
  }
  
  private void saveCredentials(String url) {
    // Cookies for the base URL come from the Crosswalk cookie store. If either the cookies or "u"
    // is missing, stored credentials are cleared instead.
    String uparam = Uri.parse(url).getQueryParameter("u");
    String cookies = new XWalkCookieManager().getCookie(baseUrl + "/");
    if (uparam == null || cookies == null) {
      clearCredentials();
      return;
    }
    
    // NotificationService gets the same cookies and "u" that are saved below; the download handler
    // reads the saved cookies back.
    Intent intent = new Intent(this, NotificationService.class);
    intent.setAction("com.syredor.core.notificationService.credentialsChanged");
    intent.putExtra("cookies", cookies);
    intent.putExtra("u", uparam);
    startService(intent);
    
    SharedPreferences rootPrefs = getSharedPreferences("root", 0);
    rootPrefs.edit()
      .putString("cookies", cookies)
      .putString("u", uparam)
      .commit();
    haveCredentials = true;
    Log.i(TAG, "saved credentials, uparam=" + uparam);
  }
  
  private void clearCredentials() {
    // The service is told first, then the saved keys are removed; the flag reset lets the next API
    // load capture credentials again.
    Intent intent = new Intent(this, NotificationService.class);
    intent.setAction("com.syredor.core.notificationService.credentialsCleared");
    startService(intent);
    
    SharedPreferences rootPrefs = getSharedPreferences("root", 0);
    rootPrefs.edit()
      .remove("cookies")
      .remove("u")
      .commit();
    haveCredentials = false;
    Log.i(TAG, "cleared credentials");
  }
  
  private void clearCrosswalkProfile() {
    // Paths are relative to the app data directory; other files under app_xwalkcore are left in
    // place.
    String dataDir = getApplicationInfo().dataDir;
    Log.i(TAG, "deleting cache and local storage in " + dataDir);
    deleteRecursive(new File(dataDir, "app_xwalkcore/Default/Cache"));
    deleteRecursive(new File(dataDir, "app_xwalkcore/Default/Local Storage"));
  }

  private void deleteRecursive(File fileOrDirectory) {
    // Depth-first: children are deleted before their directory, because a non-empty directory is
    // not deleted. The results of delete are ignored.
    if (fileOrDirectory.isDirectory())
      for (File child : fileOrDirectory.listFiles())
        deleteRecursive(child);
  
    fileOrDirectory.delete();
  }
}
