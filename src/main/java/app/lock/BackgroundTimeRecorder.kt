/*
 * Stamps app.lastLockedTime with the current time only while it is null, so repeated calls keep
 * the first stamp.
 */
package app.lock

import com.syredor.app.application.SyredorApplication
import app.predicate.Predicate

class BackgroundTimeRecorder(
    private val app: SyredorApplication,
) : Predicate<Unit, Unit> {
    override fun execute(params: Unit) {
        if (app.lastLockedTime == null) {
            app.lastLockedTime = System.currentTimeMillis()
        }
    }
}
