package io.sentry.hints

import app.lock.BiometricAuthManager
import app.storage.json.JsonResponse
import injection.Provider
import converters.writeEmailFile
import sql.SqlStatement

/**
 * A worker chosen by kind for its target: 19 binds a JSONResponse row for its DAO's insert.
 */
open class i_2(private val target: Any?, private val kind: Int) : Provider {
    /** Kind 13 is the graph's provider of the biometric prompt manager. */
    override fun get(): Any = BiometricAuthManager()

    /** Binds the entity to the statement's five parameters, in the table's column order. */
    fun h(statement: SqlStatement, entity: Any?) {
        val response = entity as JsonResponse
        statement.bindText(1, response.requestId)
        statement.bindText(2, response.userId)
        statement.bindText(3, response.request)
        val email = writeEmailFile(response.email)
        if (email == null) statement.bindNull(4) else statement.bindText(4, email)
        statement.bindLong(5, response.dateCreated)
    }
}
