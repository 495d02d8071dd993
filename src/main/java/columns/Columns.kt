package columns

import sql.SqlStatement

/** Index of the named result column, -1 when the statement has none. */
fun SqlStatement.findColumnIndex(name: String): Int =
    (0 until getColumnCount()).firstOrNull { getColumnName(it).equals(name, ignoreCase = true) } ?: -1

/** Index of the named result column; throws when the statement has none. */
fun SqlStatement.indexOfColumn(name: String): Int =
    findColumnIndex(name).also { require(it != -1) { "Column '$name' does not exist." } }
