/*
 * Connection that runs a suspending block in a transaction, or reports whether one is already
 * active.
 */
package app.database

import app.util2.TransactionScope

public interface TransactionRunner : DatabaseConnection {

    public suspend fun <R> runInTransaction(mode: ContactRepository, block: suspend (TransactionScope) -> R): R

    public suspend fun isTransactionActive(): Boolean
}
