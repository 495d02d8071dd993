package app.webview3

/** What a URL shown in the web view is, relative to the active endpoint. */
enum class UrlCategory {
    LOGOUT,
    WEB_APP,
    HELP,
    UNKNOWN,
}
