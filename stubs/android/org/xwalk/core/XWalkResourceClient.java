// Stand-in for Crosswalk's XWalkResourceClient (org.xwalk.core): the callbacks XWalkView hands on
// from android.webkit.WebViewClient.
package org.xwalk.core;

public class XWalkResourceClient {
  public XWalkResourceClient(XWalkView view) {
  }

  /** A resource (page or sub-resource) starts to load. */
  public void onLoadStarted(XWalkView view, String url) {
  }

  /** true keeps the url out of the view. */
  public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
    return false;
  }
}
