package coroutines

import kotlin.coroutines.AbstractCoroutineContextElement

/** Coroutine context element carrying the name of the Room invalidation tracker refresh coroutine. */
public class TrackerRefreshName : AbstractCoroutineContextElement(KEY) {
    /** The name to associate with coroutines. */
    @JvmField
    public val name: String = "Room Invalidation Tracker Refresh"

    override fun toString(): String = "CoroutineName($name)"

    /**
     * Equality and hash use only name, which is fixed, so all instances are equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is TrackerRefreshName && name == other.name

    override fun hashCode(): Int = name.hashCode()

    public companion object {
        @JvmField
        public val KEY: TrackerRefreshNameKey = TrackerRefreshNameKey()
    }
}
