package com.syredor.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class AboutActivity extends Activity {
    private static final String TAG = "SyreDorAboutActivity";
    private static final String START_URL = "file:///android_asset/www/about.html";

    private XWalkView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new XWalkView(this, this);

        // Declared locally so it can call the activity's startActivity.
        class SyreDorXWalkResourceClient extends XWalkResourceClient {
            SyreDorXWalkResourceClient(XWalkView view) {
                super(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                Log.i(TAG, "in shouldOverrideUrlLoading: url=" + url);

                boolean ourUrl = url.startsWith("file://");

                if (!ourUrl) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }

                // Returning true tells the view the load was handled, so external URLs never load
                // here; false lets local pages load normally.
                return !ourUrl;
            }
        }

        webView.setResourceClient(new SyreDorXWalkResourceClient(webView));
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        webView.loadAppFromManifest("file:///android_asset/crosswalk_manifest.json", null);
        webView.load(START_URL, null);
        setContentView(webView);
    }
}
