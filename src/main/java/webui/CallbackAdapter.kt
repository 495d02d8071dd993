package webui

/**
 * The main screen's callback adapter (Rx consumer and mapper, window-insets listener): the
 * webview2 one, whose insets listener also hands the keyboard height to the screen's listeners.
 */
typealias CallbackAdapter = app.webview2.CallbackAdapter
