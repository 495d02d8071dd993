package webclient

/** The web view client's view model: URL categories, navigation and refresh events. */
typealias JsBridgeViewModel = app.webview3.WebViewModel
