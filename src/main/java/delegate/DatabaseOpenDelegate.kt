package delegate

import persistence.ValidationResult
import sql.SqlConnection

/**
 * What a database does when it is created, opened or migrated, and how its schema is checked.
 */
abstract class DatabaseOpenDelegate(
    @JvmField val version: Int,
    @JvmField val identityHash: String,
    @JvmField val legacyIdentityHash: String,
) {
    abstract fun createAllTables(connection: SqlConnection)
    abstract fun dropAllTables(connection: SqlConnection)
    abstract fun onCreate(connection: SqlConnection)
    abstract fun onOpen(connection: SqlConnection)
    abstract fun onPreMigrate(connection: SqlConnection)
    abstract fun onPostMigrate(connection: SqlConnection)
    abstract fun onValidateSchema(connection: SqlConnection): ValidationResult
}
