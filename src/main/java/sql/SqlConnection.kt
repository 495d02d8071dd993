package sql

import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * A connection to the app's database: statements are prepared on the open SupportSQLiteDatabase.
 */
class SqlConnection(val database: SupportSQLiteDatabase) {
    fun prepare(sql: String): SqlStatement = SqlStatement(database, sql)
}

/**
 * A statement with 1-based bindings; a query steps through its rows, any other statement runs
 * on its first step.
 */
class SqlStatement(private val database: SupportSQLiteDatabase, private val sql: String) : AutoCloseable {
    private val bindings = ArrayList<Any?>()
    private var cursor: android.database.Cursor? = null
    private val isQuery = sql.trimStart().let { it.startsWith("SELECT", true) || it.startsWith("PRAGMA", true) }

    private fun bind(index: Int, value: Any?) {
        while (bindings.size < index) bindings.add(null)
        bindings[index - 1] = value
    }

    fun bindText(index: Int, value: String) = bind(index, value)
    fun bindLong(index: Int, value: Long) = bind(index, value)
    fun bindNull(index: Int) = bind(index, null)

    private fun rows(): android.database.Cursor =
        cursor ?: database.query(SimpleSQLiteQuery(sql, bindings.toTypedArray())).also { cursor = it }

    /** Moves to the next row; false when there is none, or after running a statement that is no query. */
    fun step(): Boolean {
        if (!isQuery) {
            database.execSQL(sql, bindings.toTypedArray())
            return false
        }
        return rows().moveToNext()
    }

    fun getColumnCount(): Int = rows().columnCount
    fun getColumnName(index: Int): String = rows().getColumnName(index)
    fun getText(index: Int): String = rows().getString(index)
    fun getLong(index: Int): Long = rows().getLong(index)
    fun getBoolean(index: Int = 0): Boolean = rows().getLong(index) != 0L
    fun isNull(index: Int): Boolean = rows().isNull(index)

    /** Back before the first row, keeping the bindings. */
    fun reset() {
        cursor?.close()
        cursor = null
    }

    override fun close() = reset()
}
