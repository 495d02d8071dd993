// Stand-in for Crosswalk's XWalkSettings (org.xwalk.core.internal): the default user agent is that
// of the android.webkit.WebView behind the view, known once a view's settings have been read.
package org.xwalk.core.internal;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class XWalkSettings {
  private static String defaultUserAgent = "";

  XWalkSettings(WebView view) {
    defaultUserAgent = WebSettings.getDefaultUserAgent(view.getContext());
  }

  public static String getDefaultUserAgent() {
    return defaultUserAgent;
  }
}
