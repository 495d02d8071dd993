package storage

/** Hands out the scheduler's event store. */
interface FileStorage {
    fun get(): Any?
}
