// Stand-in for Crosswalk's XWalkCookieManager (org.xwalk.core.internal): hands on to
// android.webkit.CookieManager, whose store the WebView behind XWalkView uses.
package org.xwalk.core.internal;

import android.webkit.CookieManager;

public class XWalkCookieManager {
  /** The Cookie header value for url, or null when it has no cookies. */
  public String getCookie(String url) {
    return CookieManager.getInstance().getCookie(url);
  }
}
