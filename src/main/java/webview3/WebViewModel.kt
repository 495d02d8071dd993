package webview3

/** The web view client's view model. */
typealias WebViewModel = app.webview3.WebViewModel
