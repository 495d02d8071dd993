package coroutines

import kotlin.coroutines.CoroutineContext

/** The context key of [TrackerRefreshName]. */
class TrackerRefreshNameKey : CoroutineContext.Key<TrackerRefreshName>
