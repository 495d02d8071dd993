/*
 * Sentry's internal callbacks (scope callback, transaction-finished callback, lazy evaluator) that
 * were folded into app.webview2.CallbackAdapter as kinds 24-28. They implement the renamed Sentry
 * internals (io.sentry.j6_2, q3_2, util.runtime.a_2, ...) that sentry-android does not expose under
 * these names, and nothing in the app uses those kinds, so this text stays out of the build.
 */
package app.webview2

import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.k0_2
import io.sentry.android.core.p0_2
import io.sentry.android.core.r0_2
import io.sentry.e6_2
import io.sentry.h6_2
import io.sentry.i1_2
import io.sentry.j6_2
import io.sentry.q3_2
import io.sentry.x0_2

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One object serves three callback interfaces: kind picks the branch in j and run, and target is
 * cast per kind, so a target of the wrong type fails with ClassCastException.
 */
class FoldedSentryCallbacks(@JvmField val target: Any?, @JvmField val kind: Int) :
    j6_2,
    q3_2,
    io.sentry.util.runtime.a_2<Any?> {

    /**
     * This constructor ignores integration and uses kind 24 with the scopes as target.
     */
    constructor(integration: ActivityLifecycleIntegration, scopes: i1_2) : this(scopes, 24)

    /**
     * b ignores kind and always casts target to e6_2, first passing hint to helper.q when that is
     * set.
     */
    override fun b(hint: h6_2) {
        val helper = target as e6_2
        val callback = helper.q
        if (callback != null) {
            callback.b(hint)
        }

        val localScope = helper.f
        val candidate = helper.r
        when {
            // With candidate.f true, helper.o runs only if every element of helper.c has f set or
            // a non-null b, otherwise b returns; with candidate.f false, helper.o runs directly.
            candidate.g != null -> {
                val foreground =
                    if (candidate.f) {
                        helper.c.all { (it as h6_2).f || it.b != null }
                    } else {
                        true
                    }
                if (foreground) {
                    helper.o()
                } else {
                    return
                }
            }

            // Reached only when candidate.g is null.
            localScope.a -> helper.s(localScope.b, null)
        }
    }

    override fun j(scope: x0_2) {
        when (kind) {
            24 -> {
                scope.J(androidx.media2.player.h_2(10, target as i1_2, scope))
            }

            28 -> {
                val target = target as r0_2
                val startTimestamp = target.c
                val time = startTimestamp.get()
                // The timestamp is filled only while it is still 0, so an earlier value is kept; a
                // null session or start date leaves it at 0.
                if (time == 0L) {
                    val session = scope.q()
                    val sessionStart = session?.c?.clone() as? Date
                    if (sessionStart != null) {
                        startTimestamp.set(sessionStart.time)
                    }
                }
            }

            else -> {
                // Kinds other than 24 and 28 set the flag once the session has a start date and
                // never clear it.
                val target = target as AtomicBoolean
                val session = scope.q()
                val sessionStart = session?.c?.clone() as? Date
                if (sessionStart != null) {
                    target.set(true)
                }
            }
        }
    }

    /**
     * For kinds 25 and 26 field c of the target goes to p0_2.a; for other kinds, field a.
     */
    override fun run(): Any? {
        return p0_2.a(
            when (kind) {
                25 -> (target as io.sentry.android.core.v_2).c
                26 -> (target as io.sentry.android.core.i0_2).c
                else -> (target as k0_2).a
            }
        )
    }
}
