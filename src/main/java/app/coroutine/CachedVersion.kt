package app.coroutine

/** A version number kept with a cached value, to tell whether the cache is current. */
class CachedVersion(val version: Int)
