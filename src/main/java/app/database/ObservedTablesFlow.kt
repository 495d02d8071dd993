package app.database

import android.database.SQLException

private class ObservedTablesFlow(
    private val database: TableChangeTracker,
) {

    // Outside an active transaction, collects the changed tables in an immediate transaction.
    suspend fun observe(connection: TransactionRunner): Set<Any?> {
        // Inside an active transaction, nothing is collected and an empty set is returned.
        if (connection.isTransactionActive())
            return emptySet()

        return try {
            connection.runInTransaction(ContactRepository.IMMEDIATE) {
                database.collectChangedTables(it)
            } as Set<Any?>
        } catch (e: SQLException) {
            emptySet()
        }
    }
}
