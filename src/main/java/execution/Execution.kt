package execution

import sql.SqlConnection

/** Runs one SQL statement that returns no rows. */
fun executeSql(connection: SqlConnection, sql: String) {
    connection.database.execSQL(sql)
}
