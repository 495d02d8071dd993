/*
 * Android ViewModel that sorts urls against the active endpoint and publishes navigation and
 * refresh events for BrowserWebViewClient to subscribe to. classifyUrl decides whether a url stays
 * in the WebView, and requestUrlLoad sends a url out as a navigation event paired with the in-app
 * browser preference. Its own state-stream subscription is tied to disposables.
 */
package app.webview3

import app.account.ComposeState
import app.account.AccountRepository
import app.backend.LambdaDispatcher
import app.disposables.DisposableBag
import app.endpoints.EndpointKeys
import app.util.CommonUtils
import util.Extensions
import rx.ConsumerAdapter
import androidx.lifecycle.ViewModel

class WebViewModel(
    val repository: AccountRepository,
) : ViewModel() {

    private val navigationSubject = CommonUtils.createDWithName<Pair<String, Boolean>>("create(...)")
    val refreshSubject = CommonUtils.createDWithName<Unit>("create(...)")
    val loadingState = CommonUtils.createBWithName<ComposeState>("create(...)")
    val stateSubject get() = loadingState
    val navigationEvents = navigationSubject.hide()
    val refreshEvents = refreshSubject.hide()
    val disposables by lazy { DisposableBag() }

    /**
     * Order matters: logout and help urls also start with the endpoint, so they are tested first.
     * With base B, B/help/x gives HELP, B/x gives WEB_APP, and any other url gives UNKNOWN.
     */
    fun classifyUrl(url: String): UrlCategory {
        val endpointUrl = EndpointKeys.toBaseUrl(repository.preferences.activeEndpoint)
        return when {
            url.startsWith("$endpointUrl/go/logout") -> UrlCategory.LOGOUT
            url.startsWith("$endpointUrl/help/") -> UrlCategory.HELP
            url.startsWith(endpointUrl)          -> UrlCategory.WEB_APP
            else                                 -> UrlCategory.UNKNOWN
        }
    }

    fun requestUrlLoad(url: String) {
        // The preference is read at request time and becomes openInCustomTab in openUrl.
        navigationSubject.onNext(Pair(url, repository.preferences.isInAppBrowserEnabled))
    }

    init {
        // The subscription is added to disposables, so its lifetime follows that bag.
        repository.stateStream.subscribe(ConsumerAdapter(LambdaDispatcher(this, 8), 15)).also { Extensions.addTo(it, disposables) }
    }
}
