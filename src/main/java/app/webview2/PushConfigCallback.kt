package app.webview2

import app.di.ServiceLocator
import app.javascript.JavaScriptAction
import app.javascript.PushConfigResult

/**
 * Kind 0 handles a yes/no answer from the page; any other kind builds a push config from the
 * string.
 */
class PushConfigCallback(
    private val viewModel: WebViewModel,
    private val kind: Int,
) : (String) -> Unit {
    override fun invoke(value: String) {
        when (kind) {
            0 -> {
                // Only the exact string "false" triggers a compose request.
                if (value == "false") {
                    viewModel.composeRequestSubject.onNext(Unit)
                }
            }

            else -> {
                // The page's string is passed on unparsed.
                val success = viewModel.repository.buildPushConfig(value)
                val json =
                    ServiceLocator
                        .appComponent()
                        .moshiProvider()
                        .get()
                        .adapter(PushConfigResult::class.java)
                        .toJson(success)
                viewModel.jsActionSubject.onNext(
                    JavaScriptAction(
                        "FM.doAction('setPushConfig', $json);",
                        JavaScriptAction.ignoreResult,
                    ),
                )
            }
        }
    }
}
