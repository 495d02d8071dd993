package app.webview3

import app.account.ComposeState
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import app.endpoints.EndpointKeys

class WebViewModel(
    val repository: AccountRepository,
) : ViewModel() {

    private val navigationSubject = PublishSubject.create<Pair<String, Boolean>>()
    val refreshSubject = PublishSubject.create<Unit>()
    val loadingState = BehaviorSubject.create<ComposeState>()
    /**
     * hide() lets subscribers observe events without being able to emit them.
     */
    val navigationEvents = navigationSubject.hide()
    val refreshEvents = refreshSubject.hide()
    val disposables by lazy { CompositeDisposable() }

    fun classifyUrl(url: String): UrlCategory {
        val endpointUrl = EndpointKeys.toBaseUrl(repository.preferences.activeEndpoint)
        // Logout and help URLs also start with the endpoint URL, so they must be checked before
        // the general web-app match.
        return when {
            url.startsWith("$endpointUrl/go/logout") -> UrlCategory.LOGOUT
            url.startsWith("$endpointUrl/help/") -> UrlCategory.HELP
            url.startsWith(endpointUrl)          -> UrlCategory.WEB_APP
            else                                 -> UrlCategory.UNKNOWN
        }
    }

    fun requestUrlLoad(url: String) {
        // The in-app browser flag is read at request time. The kind 3 handler uses it as
        // openInCustomTab.
        navigationSubject.onNext(Pair(url, repository.preferences.isInAppBrowserEnabled))
    }

    init {
        repository.stateObservable.subscribe(loadingState::onNext).also { disposables.add(it) }
    }
}
