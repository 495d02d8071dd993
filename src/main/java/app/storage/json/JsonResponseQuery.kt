/*
 * Runs the two read queries of JsonResponseDaoImpl on a given connection. Each row is mapped to a
 * JsonResponse, and the stored email column is turned into an EmailContent through readEmailFile.
 * The caller casts the Any? result to a list or to a single nullable response, according to the
 * query type it passed.
 */
package app.storage.json

import columns.indexOfColumn
import converters.readEmailFile
import sql.SqlConnection

/**
 * Query type 0 lists the responses of a user (of all users when the argument is null),
 * ordered by creation date; any other type loads a single response by its request id.
 */
class JsonResponseQuery(
    val argument: String?,
    dao: JsonResponseDaoImpl?,
    val queryType: Int
) : Function1<SqlConnection, Any?> {
    override fun invoke(connection: SqlConnection): Any? {
        when (this.queryType) {
            0 -> {
                // The name jsonResponse resolves to the JSONResponse table because SQLite table
                // names are case-insensitive.
                val statement = connection.prepare(
                    "SELECT * FROM jsonResponse WHERE (? is null or userId = ?) ORDER BY dateCreated"
                )
                return try {
                    // Both placeholders get the same argument. With null, the first test is true
                    // for every row, so responses of all users are returned; otherwise only rows
                    // whose userId equals the argument match.
                    if (this.argument == null) statement.bindNull(1) else statement.bindText(1, this.argument)
                    if (this.argument == null) statement.bindNull(2) else statement.bindText(2, this.argument)
                    // Column indices are looked up once by name, so SELECT * keeps working
                    // whatever the column order.
                    val requestIdIndex = statement.indexOfColumn("requestId")
                    val userIdIndex = statement.indexOfColumn("userId")
                    val requestIndex = statement.indexOfColumn("request")
                    val emailIndex = statement.indexOfColumn("email")
                    val dateCreatedIndex = statement.indexOfColumn("dateCreated")
                    val result = ArrayList<JsonResponse>()
                    while (statement.step()) {
                        result.add(JsonResponse(
                            statement.getText(requestIdIndex),
                            statement.getText(userIdIndex),
                            statement.getText(requestIndex),
                            readEmailFile(if (statement.isNull(emailIndex)) null else statement.getText(emailIndex)),
                            statement.getLong(dateCreatedIndex)
                        ))
                    }
                    result
                } finally {
                    // Closing in finally keeps the statement from staying open when binding or
                    // reading throws.
                    statement.close()
                }
            }
            else -> {
                val statement = connection.prepare(
                    "SELECT * FROM jsonResponse WHERE (requestId = ?)"
                )
                return try {
                    // A null argument throws here, before any row is read.
                    statement.bindText(1, this.argument!!)
                    val requestIdIndex = statement.indexOfColumn("requestId")
                    val userIdIndex = statement.indexOfColumn("userId")
                    val requestIndex = statement.indexOfColumn("request")
                    val emailIndex = statement.indexOfColumn("email")
                    val dateCreatedIndex = statement.indexOfColumn("dateCreated")
                    // Because requestId is the primary key, at most one row matches and a single
                    // step is enough; no row yields null.
                    if (statement.step()) {
                        JsonResponse(
                            statement.getText(requestIdIndex),
                            statement.getText(userIdIndex),
                            statement.getText(requestIndex),
                            readEmailFile(if (statement.isNull(emailIndex)) null else statement.getText(emailIndex)),
                            statement.getLong(dateCreatedIndex)
                        )
                    } else {
                        null
                    }
                } finally {
                    statement.close()
                }
            }
        }
    }
}
