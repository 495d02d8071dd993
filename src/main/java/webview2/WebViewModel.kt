package webview2

/** The main screen's view model. */
typealias WebViewModel = app.webview2.WebViewModel
