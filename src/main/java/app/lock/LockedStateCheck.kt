/*
 * Decides whether the app must lock on return. With no recorded leave time it never locks.
 * Otherwise it locks when the time since leaving reaches settings.authTimeout, compared as
 * milliseconds, and authentication is required.
 */
package app.lock

import app.predicate.Predicate
import app.settings.AppSettings
import app.network.AppLogger
import com.syredor.app.application.SyredorApplication
import dagger.Lazy
import util.Extensions

class LockedStateCheck(
    private val app: SyredorApplication,
    private val preferenceStore: Lazy<AppSettings>,
) : Predicate<Unit, Boolean> {
    override fun execute(params: Unit): Boolean {
        val settings = preferenceStore.get()
        val now = System.currentTimeMillis()
        val lastLocked = app.lastLockedTime
        if (lastLocked == null) {
            return false
        }
        val sinceLeft = now - lastLocked
        val timeout = settings.authTimeout
        // The comparison is inclusive: lastLocked 1000, now 31000 and timeout 30000 give sinceLeft
        // 30000, which counts as exceeded.
        val timeoutExceeded = sinceLeft >= timeout
        val locked = timeoutExceeded && settings.isAuthRequired
        AppLogger.logInfo(
            Extensions.logTag(this),
            "locked=$locked (now=$now, lastLocked=$lastLocked, timeSinceLeft=$sinceLeft, timeout=${settings.authTimeout},timeoutExceeded=$timeoutExceeded")
        return locked
    }
}
