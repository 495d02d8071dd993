/*
 * Nests the Payload data class, holding SafeAreaInsets, inside Global.FMNative.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

class Global {
    class FMNative {
        @JsonClass(generateAdapter = true)
        data class Payload(
            val safeAreaInsets: SafeAreaInsets,
        )
    }
}
