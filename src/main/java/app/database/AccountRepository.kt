/*
 * Adapts Room's SupportSQLite open path to the subclass's delegate. Each SupportSQLiteDatabase is
 * wrapped in an SqlConnection, and Room's lifecycle callbacks are forwarded to the delegate.
 * clearAllTables and useConnection work on the writable database, inside a transaction when
 * writing.
 */
package app.database

import androidx.room.DatabaseConfiguration
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import delegate.DatabaseOpenDelegate
import sql.SqlConnection
import java.util.concurrent.locks.ReentrantLock

/**
 * The base of the app's Room databases: Room opens the database through the subclass's open
 * delegate, which works on SqlConnections.
 */
abstract class AccountRepository : RoomDatabase() {
    /** State of the table-change tracking that the open delegate prepares. */
    class Tracker {
        class Lock {
            val lock = ReentrantLock()
            var initialized = false
        }

        class State {
            var multiInstance = false
            val lock = Lock()
        }

        val state = State()
        val lock = Any()
    }

    val internalTracker = Tracker()

    abstract fun createOpenHelper(): DatabaseOpenDelegate

    open fun getAutoMigrations(autoMigrationSpecs: LinkedHashMap<Class<out Any>, Any>): List<Any> = emptyList()

    /**
     * Copies the typed spec map into a LinkedHashMap for the untyped overload, then casts each
     * result back. Any element that is not a Migration throws ClassCastException.
     */
    override fun getAutoMigrations(
        autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, @JvmSuppressWildcards AutoMigrationSpec>,
    ): List<Migration> = getAutoMigrations(LinkedHashMap<Class<out Any>, Any>(autoMigrationSpecs)).map { it as Migration }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // A new delegate is created on every call. Its version and both identity hashes are what
        // RoomOpenHelper checks the stored schema against.
        val delegate = createOpenHelper()
        // This is overwritten from the configuration each time an open helper is created.
        internalTracker.state.multiInstance = config.multiInstanceInvalidation
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(delegate.version) {
            override fun createAllTables(db: SupportSQLiteDatabase) = delegate.createAllTables(SqlConnection(db))
            override fun dropAllTables(db: SupportSQLiteDatabase) = delegate.dropAllTables(SqlConnection(db))
            override fun onCreate(db: SupportSQLiteDatabase) = delegate.onCreate(SqlConnection(db))
            override fun onOpen(db: SupportSQLiteDatabase) {
                // The invalidation tracker is initialised on this database before the delegate's
                // own onOpen runs.
                internalInitInvalidationTracker(db)
                delegate.onOpen(SqlConnection(db))
            }
            override fun onPreMigrate(db: SupportSQLiteDatabase) = delegate.onPreMigrate(SqlConnection(db))
            override fun onPostMigrate(db: SupportSQLiteDatabase) = delegate.onPostMigrate(SqlConnection(db))
            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult =
                delegate.onValidateSchema(SqlConnection(db)).let { RoomOpenHelper.ValidationResult(it.isValid, it.expectedFoundMsg) }
        }, delegate.identityHash, delegate.legacyIdentityHash)
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build(),
        )
    }

    override fun clearAllTables() {
        // assertNotMainThread throws when this is called on the main thread.
        assertNotMainThread()
        val db = openHelper.writableDatabase
        val delegate = createOpenHelper()
        // Drop and recreate share one transaction. If either throws, setTransactionSuccessful is
        // skipped and endTransaction rolls everything back, so the old tables remain.
        db.beginTransaction()
        try {
            delegate.dropAllTables(SqlConnection(db))
            delegate.createAllTables(SqlConnection(db))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Runs a block on the open database's connection, inside a transaction when writing. */
    fun <R> useConnection(write: Boolean, block: (SqlConnection) -> R): R {
        val db = openHelper.writableDatabase
        // Reads get no transaction and run straight on the writable database.
        if (!write) return block(SqlConnection(db))
        db.beginTransaction()
        try {
            // also marks success only after block returns. An exception skips it, so
            // endTransaction rolls back the block's writes.
            return block(SqlConnection(db)).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }
}
