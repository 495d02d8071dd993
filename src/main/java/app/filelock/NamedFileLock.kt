package app.filelock

import io.sentry.hints.i_2
import io.sentry.t_2
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * Holds the [ReentrantLock] shared by all instances created for the same filename,
 * and optionally a [t_2] for that filename.
 *
 * @param filename the name that identifies the shared lock
 * @param initStorage if false no storage is created and [storage] stays `null`
 */
class NamedFileLock(filename: String, initStorage: Boolean) {
  companion object {
    /**
     * Used only as the monitor guarding locksByName.
     */
    private val lockMonitor = i_2(17)

    private val locksByName = LinkedHashMap<String, ReentrantLock>()
  }

  val lock: ReentrantLock

  val storage: t_2?

  init {
    // Two threads asking for the same filename get the same lock. Entries are never removed, so
    // the map keeps one lock per distinct filename.
    lock = synchronized(lockMonitor) { locksByName.getOrPut(filename) { ReentrantLock() } }
    // Created outside the monitor, so each instance gets its own storage even when the lock is
    // shared.
    storage = if (initStorage) t_2(filename) else null
  }
}
