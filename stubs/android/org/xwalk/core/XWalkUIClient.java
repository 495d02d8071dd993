// Stand-in for Crosswalk's XWalkUIClient (org.xwalk.core): the callbacks XWalkView hands on from
// android.webkit.WebViewClient and WebChromeClient.
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {
  public enum LoadStatus { FINISHED }

  public XWalkUIClient(XWalkView view) {
  }

  public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
  }

  /** The page asks for a file; the answer goes to callback (null when none is picked). */
  public void openFileChooser(XWalkView view, ValueCallback<Uri> callback, String acceptType, String capture) {
    callback.onReceiveValue(null);
  }
}
