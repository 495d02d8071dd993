package webui

/** The main screen's web view. */
typealias ChromeWebView = app.webview2.InputAwareWebView
