// Stand-in for Crosswalk's XWalkViewBridge (org.xwalk.core.internal): the part behind an XWalkView
// that owns its settings.
package org.xwalk.core.internal;

import android.webkit.WebView;

public class XWalkViewBridge {
  private final WebView view;

  public XWalkViewBridge(WebView view) {
    this.view = view;
  }

  public XWalkSettings getSettings() {
    return new XWalkSettings(view);
  }
}
