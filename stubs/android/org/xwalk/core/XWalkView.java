// Stand-in for Crosswalk's XWalkView (org.xwalk.core), which no registry serves. Crosswalk is a
// renderer: this view hands everything on to android.webkit.WebView. Only the members the app calls.
// Methods exposed with addJavascriptInterface are reached by Android's WebView only when they also
// carry android.webkit.JavascriptInterface; the app marks them with org.xwalk.core.JavascriptInterface.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.xwalk.core.internal.XWalkViewBridge;

public class XWalkView extends WebView {
  private static final String TAG = "XWalkView";
  private static final String ASSET_PREFIX = "file:///android_asset/";

  private XWalkResourceClient resourceClient;
  private XWalkUIClient uiClient;
  private XWalkViewBridge bridge;

  public XWalkView(Context context, Activity activity) {
    super(context);
    WebSettings settings = getSettings();
    // Crosswalk runs packaged apps with script, storage and file-to-server requests allowed.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowUniversalAccessFromFileURLs(true);
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return resourceClient != null && resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
      }

      @Override
      public void onLoadResource(WebView view, String url) {
        if (resourceClient != null) resourceClient.onLoadStarted(XWalkView.this, url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (uiClient != null) uiClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
      }
    });
    setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (uiClient == null) return false;
        String[] types = params.getAcceptTypes();
        String acceptType = types != null && types.length > 0 && types[0] != null ? types[0] : "";
        uiClient.openFileChooser(XWalkView.this, new ValueCallback<Uri>() {
          @Override
          public void onReceiveValue(Uri uri) {
            callback.onReceiveValue(uri == null || Uri.EMPTY.equals(uri) ? null : new Uri[] { uri });
          }
        }, acceptType, params.isCaptureEnabled() ? "*" : "");
        return true;
      }
    });
  }

  public void setResourceClient(XWalkResourceClient client) {
    resourceClient = client;
  }

  public void setUIClient(XWalkUIClient client) {
    uiClient = client;
  }

  /** Loads url, or shows content under url when content is given. */
  public void load(String url, String content) {
    if (content != null) {
      loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
    } else {
      loadUrl(url);
    }
  }

  /** Reads the app manifest (from content, else from url) and loads its start_url. */
  public void loadAppFromManifest(String url, String content) {
    try {
      if (content == null) {
        InputStream in = url.startsWith(ASSET_PREFIX)
            ? getContext().getAssets().open(url.substring(ASSET_PREFIX.length()))
            : new java.net.URL(url).openStream();
        try {
          content = IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
          in.close();
        }
      }
      String startUrl = new JSONObject(content).optString("start_url", "");
      if (startUrl.length() > 0) {
        // start_url is relative to the manifest's folder
        loadUrl(url.substring(0, url.lastIndexOf('/') + 1) + startUrl);
      }
    } catch (Exception e) {
      Log.e(TAG, "couldn't load app manifest " + url + ": " + e);
    }
  }

  public XWalkNavigationHistory getNavigationHistory() {
    return new XWalkNavigationHistory(this);
  }

  public void setUserAgentString(String userAgent) {
    getSettings().setUserAgentString(userAgent);
  }

  public void onShow() {
    onResume();
  }

  public void onHide() {
    onPause();
  }

  /** The version of the WebView that renders in its place; "" when it can't be told. */
  public String getXWalkVersion() {
    PackageInfo info = WebView.getCurrentWebViewPackage();
    return info != null && info.versionName != null ? info.versionName : "";
  }

  private XWalkViewBridge getBridge() {
    if (bridge == null) bridge = new XWalkViewBridge(this);
    return bridge;
  }
}
