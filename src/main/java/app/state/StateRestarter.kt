package app.state

import android.os.Bundle
import app.lock2.BundleUtils
import app.lock2.LockScreenActivity
import app.savedstate.StateProvider
import io.sentry.t_2

/** Provides saved state either for a [LockScreenActivity] or for the set of classes to restore. */
internal class StateRestarter
/**
 * kind 0 means source is a LockScreenActivity; any other kind means source is a mutable set of
 * class names.
 */
private constructor(
  private val kind: Int,
  private val source: Any,
) : StateProvider {
  /** Creates a provider that returns an empty state for the given [LockScreenActivity]. */
  constructor(activity: LockScreenActivity) : this(0, activity)

  /** Registers this component in the [t_2] with the key `androidx.savedstate.Restarter`. */
  constructor(registry: t_2) : this(1, mutableSetOf<String>()) {
    registry.S(SAVED_COMPONENT_KEY, this)
  }

  // The kind chosen by the constructor decides which source cast below is valid.
  override fun saveState(): Bundle =
    when (kind) {
      // prepareState runs only for its side effect; the returned Bundle has no entries.
      0 -> Bundle().apply { (source as LockScreenActivity).prepareState() }
      else ->
        BundleUtils.createBundle(
          * mapOf<String, Any?>().map { it.key to it.value }.toTypedArray(),
        ).apply {
          // putStringArrayList needs an ArrayList, so the set is copied into one.
          putStringArrayList(CLASSES_TO_REGENERATE_KEY, ArrayList((source as Set<String>).toList()))
        }
    }

  private companion object {
    const val SAVED_COMPONENT_KEY = "androidx.savedstate.Restarter"

    const val CLASSES_TO_REGENERATE_KEY = "classes_to_restore"
  }
}
