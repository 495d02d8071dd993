package storage

/** The scheduler's event store. */
interface FileStorage
