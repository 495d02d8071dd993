package app.webview

import com.syredor.app.ui.webview.WebViewActivity

class WebViewState(val activity: WebViewActivity) {
    /**
     * Keeps insertion order and drops repeated URLs.
     */
    val seenUrls = LinkedHashSet<String>()

    /**
     * Told the keyboard's height whenever it changes; zero or below means it is hidden.
     */
    val observers = mutableListOf<(Any?) -> Unit>()
}
