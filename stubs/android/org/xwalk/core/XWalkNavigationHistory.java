// Stand-in for Crosswalk's XWalkNavigationHistory (org.xwalk.core): hands on to WebView's history.
package org.xwalk.core;

public class XWalkNavigationHistory {
  private final XWalkView view;

  XWalkNavigationHistory(XWalkView view) {
    this.view = view;
  }

  public void clear() {
    view.clearHistory();
  }
}
