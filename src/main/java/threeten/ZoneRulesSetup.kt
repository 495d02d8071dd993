/*
 * Holds one process-wide AtomicBoolean, false at first, that every caller shares through this
 * object.
 */
package threeten

import java.util.concurrent.atomic.AtomicBoolean

object ZoneRulesSetup {
    val initialized = AtomicBoolean(false)
}
