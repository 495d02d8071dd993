/*
 * Shows a bundled HTML page in a WebView that is built in code and used as the whole content view.
 * It also runs, inside that page, the JavaScript strings the view model emits. onCreate attaches
 * the client, loads the page, matches dark mode to the system night setting on API 29 and above,
 * and then subscribes to the view model's scripts. onDestroy disposes that subscription.
 */
package com.syredor.app.ui.settings.device.about

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import base.BaseActivity
import base.appComponent
import compat.WebViewDarkMode
import extensions.disposedBy
import extensions.logTag
import legal.LegalViewModel
import legal.LegalWebViewClient
import logging.AppLogger
import logging.LogLevel
import logging.ScreenEvent
import io.reactivex.rxjava3.disposables.CompositeDisposable

class LegalActivity : BaseActivity() {

    private lateinit var viewModel: LegalViewModel
    /**
     * Built lazily, so the WebView first exists when onCreate touches it after super.onCreate;
     * every other method reaches it through getWebView.
     */
    private val legalWebView: WebView by lazy {
        WebView(this)
    }
    private val disposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    /**
     * Built when the activity is constructed, with DEFAULT_FLAG, and attached to the WebView in
     * onCreate before any URL is loaded.
     */
    private val webViewClient: LegalWebViewClient = LegalWebViewClient(this, DEFAULT_FLAG)

    override fun hideContent() {
        super.hideContent()

        getWebView().visibility = View.INVISIBLE
    }

    override fun showContent() {
        super.showContent()

        getWebView().visibility = View.VISIBLE
    }

    fun getWebView(): WebView {
        return legalWebView
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = appComponent(this).viewModelComponent().viewModelProvider()[LegalViewModel::class.java]

        getWebView().webViewClient = webViewClient
        getWebView().layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        getWebView().loadUrl("file:///android_asset/www/about.html")
        // WebSettings.forceDark exists only from API 29, so the whole dark-mode block is skipped
        // on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // allowForceDark runs before forceDark is set. The mask keeps only the night bits of
            // uiMode, so UI_MODE_NIGHT_YES gives FORCE_DARK_ON, while NO or UNDEFINED gives
            // FORCE_DARK_OFF.
            WebViewDarkMode.allowForceDark(getWebView())

            // Follow the system night mode
            getWebView().settings.forceDark = if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
            AppLogger.log(logTag(), "DarkMode Initial: ${getWebView().settings.forceDark}")
        }
        setContentView(getWebView())

        // Each emitted script is run in the page with no result callback. The subscription is
        // added to disposables, so it ends in onDestroy.
        with(viewModel) {
                scripts
                    .subscribe { script: String -> getWebView().evaluateJavascript(script, null) }
            }.disposedBy(disposables)
    }

    override fun onDestroy() {
        super.onDestroy()

        disposables.dispose()
    }

    override fun onResume() {
        super.onResume()

        AppLogger.logEvent(ScreenEvent("LegalActivity"), LogLevel.INFO, logTag(), null)
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
