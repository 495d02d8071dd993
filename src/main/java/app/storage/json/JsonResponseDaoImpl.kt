/*
 * Reads and writes the JSONResponse table through the database's connection helper. Reads pass
 * false and hand the work to JsonResponseQuery with a query type, while writes pass true and run
 * their SQL directly.
 */
package app.storage.json

import io.sentry.hints.i_2
import app.database.AccountRepository as BaseDatabase
import execution.executeSql

class JsonResponseDaoImpl(
    val database: BaseDatabase
) {
    val interceptor = i_2(this, 19)

    /** The responses of a user (of every user when null), oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun query(userId: String?): List<JsonResponse> =
        database.useConnection(false) { JsonResponseQuery(userId, this, 0).invoke(it) } as List<JsonResponse>

    /**
     * Query type 1 selects the single row whose requestId matches, or null when none does.
     */
    fun find(requestId: String): JsonResponse? =
        database.useConnection(false) { JsonResponseQuery(requestId, this, 1).invoke(it) } as JsonResponse?

    fun insert(response: JsonResponse) = database.useConnection(true) { connection ->
        connection.prepare("INSERT OR ABORT INTO `JSONResponse` (`requestId`,`userId`,`request`,`email`,`dateCreated`) VALUES (?,?,?,?,?)").use { statement ->
            interceptor.h(statement, response)
            // With INSERT OR ABORT, this step fails when a row with the same requestId primary key
            // already exists.
            statement.step()
        }
    }

    /**
     * Prepares and runs one DELETE per response, matching on requestId only, so an empty list
     * issues no SQL.
     */
    fun delete(responses: List<JsonResponse>) = database.useConnection(true) { connection ->
        for (response in responses) {
            connection.prepare("DELETE FROM `JSONResponse` WHERE `requestId` = ?").use { statement ->
                statement.bindText(1, response.requestId)
                statement.step()
            }
        }
    }

    fun deleteAll() = database.useConnection(true) { executeSql(it, "DELETE FROM `JSONResponse`") }
}
