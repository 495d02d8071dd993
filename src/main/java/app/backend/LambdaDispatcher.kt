/*
 * Implements a one-argument function whose behavior is picked by kind and whose receiver is
 * target, so one class can serve as several different callbacks. invoke casts target and the
 * argument to the types that kind expects, does that branch's work and returns its result. Any
 * kind without a branch returns Unit. A target or argument of the wrong type, or a null argument,
 * fails its cast with an exception.
 */
package app.backend

import app.account.ComposeState
import app.account.AccountRepository as NotificationChannelSetup
import app.webview3.WebViewModel as OAuthRepository
import app.network.AppLogger
import app.storage.json.JsonResponseDaoImpl

import com.syredor.app.application.SyredorApplication

import java.io.IOException
import java.util.Date
import util.Extensions

class LambdaDispatcher : (Any?) -> Any? {
    val kind: Int
    val target: Any?

    constructor(
        kind
        : Int,
        target: Any?,
        unused
        : Any?,
    ) {
        this.kind = kind
        this.target = target
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * The dao argument is not kept and kind is fixed at 11, which invoke has no branch for, so
     * calls return Unit.
     */
    constructor(dao: JsonResponseDaoImpl, entities: List<*>) {
        kind = 11
        target = entities
    }

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val application = target as SyredorApplication
                val it = p1 as Throwable
                // IOException and InterruptedException, subclasses included, are dropped without
                // logging; every other throwable is logged with the application's tag.
                if (it !is IOException && it !is InterruptedException) {
                    AppLogger.logError(Extensions.logTag(application), "Something went wrong", it)
                }
                return Unit
            }

            6 -> {
                val channelSetup = target as NotificationChannelSetup
                val error = p1 as Throwable
                channelSetup.log.append("Failed to configure notification channels on ${Date()} with error ${error.message}")
                // This kind returns true rather than Unit, so its caller gets a Boolean result.
                return true
            }

            8 -> {
                val repository = target as OAuthRepository
                val state = p1 as ComposeState
                repository.stateSubject.onNext(state)
                return Unit
            }
        }
        // The other kinds are in FoldedLambdaDispatcherBranches.kt, out of the build.
        return Unit
    }
}
