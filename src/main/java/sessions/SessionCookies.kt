package sessions

import io.reactivex.rxjava3.subjects.Subject

/** The session the page signed in with and that account's cookies: what the log-in takes. */
typealias SessionCookies = app.push.cache.LogInUseCaseParams

/** Hands [update] to the subscribers of these session updates at once, on this thread. */
fun Subject<SessionCookies>.submit(update: SessionCookies) = onNext(update)
