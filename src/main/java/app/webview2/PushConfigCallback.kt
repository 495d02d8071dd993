/*
 * Serves two callbacks chosen by kind. Kind 0 signals composeRequestSubject when the value is the
 * string "false". Any other kind builds a push config from a token string and sends it to the page
 * as a setPushConfig action.
 */
package app.webview2

import app.di.ServiceLocator
import app.bridge.KeyedHandler
import com.syredor.app.ui.webview.javascript.PushConfig

class PushConfigCallback(
    private val viewModel: WebViewModel,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // The value is compared with the string "false", so a Boolean false would not
                // match.
                if (value == "false") {
                    viewModel.composeRequestSubject.onNext(Unit)
                }
            }

            else -> {
                // The new push token (the repository's token stream) is passed on as it is.
                val success = viewModel.repository.buildPushConfig(value as String)
                val json =
                    ServiceLocator
                        .appComponent()
                        .moshiProvider()
                        .get()
                        .adapter(PushConfig.Success::class.java)
                        .toJson(success)
                viewModel.jsActionSubject.onNext(
                    KeyedHandler(
                        "FM.doAction('setPushConfig', $json);",
                        KeyedHandler.defaultCallback,
                    ),
                )
            }
        }
    }
}
