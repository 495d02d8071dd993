package schema

import sql.SqlConnection
import sql.SqlStatement

/** A table's columns, foreign keys and indices (null when they could not be read). */
data class TableSchema(
    val columns: Map<String, Column>,
    val foreignKeys: Set<ForeignKey>,
    val indices: Set<Index>?,
)

/**
 * One column; two columns are equal when name, primary-key position, nullability and type
 * affinity match (createdFrom only says where the description came from).
 */
class Column(
    val name: String,
    val primaryKeyPosition: Int,
    val createdFrom: Int,
    val type: String,
    val notNull: Boolean,
    val defaultValue: String?,
) {
    private val affinity = type.uppercase().let {
        when {
            it.contains("INT") -> "INTEGER"
            it.contains("CHAR") || it.contains("CLOB") || it.contains("TEXT") -> "TEXT"
            it.contains("BLOB") -> "BLOB"
            it.contains("REAL") || it.contains("FLOA") || it.contains("DOUB") -> "REAL"
            else -> "NUMERIC"
        }
    }

    override fun equals(other: Any?): Boolean = other is Column && name == other.name &&
        primaryKeyPosition == other.primaryKeyPosition && notNull == other.notNull && affinity == other.affinity

    override fun hashCode(): Int = ((name.hashCode() * 31 + affinity.hashCode()) * 31 + notNull.hashCode()) * 31 + primaryKeyPosition

    override fun toString(): String =
        "Column{name='$name', type='$type', affinity='$affinity', notNull=$notNull, primaryKeyPosition=$primaryKeyPosition, defaultValue='$defaultValue'}"
}

data class ForeignKey(
    val referenceTable: String,
    val onDelete: String,
    val onUpdate: String,
    val columnNames: List<String>,
    val referenceColumnNames: List<String>,
)

data class Index(val name: String, val unique: Boolean, val columns: List<String>)

/** Reads schema details from PRAGMA results. */
object TableSchemaReader {
    /** One column pair of a foreign key constraint (rows of PRAGMA foreign_key_list). */
    class FieldMapping(val id: Int, val sequence: Int, val from: String, val to: String)

    fun readForeignKeyFieldMappings(statement: SqlStatement): List<FieldMapping> {
        val idIndex = statement.findIndex("id")
        val seqIndex = statement.findIndex("seq")
        val fromIndex = statement.findIndex("from")
        val toIndex = statement.findIndex("to")
        return buildList {
            while (statement.step()) {
                add(FieldMapping(statement.getLong(idIndex).toInt(), statement.getLong(seqIndex).toInt(),
                    statement.getText(fromIndex), statement.getText(toIndex)))
            }
        }.sortedWith(compareBy({ it.id }, { it.sequence }))
    }

    /** The index's columns in order; null when it cannot be read. */
    fun readIndex(connection: SqlConnection, name: String, unique: Boolean): Index? =
        connection.prepare("PRAGMA index_xinfo(`$name`)").use { statement ->
            val seqIndex = statement.findIndex("seqno")
            val cidIndex = statement.findIndex("cid")
            val nameIndex = statement.findIndex("name")
            if (seqIndex == -1 || cidIndex == -1 || nameIndex == -1) return@use null
            val columns = sortedMapOf<Int, String>()
            while (statement.step()) {
                if (statement.getLong(cidIndex) < 0) continue
                columns[statement.getLong(seqIndex).toInt()] = statement.getText(nameIndex)
            }
            Index(name, unique, columns.values.toList())
        }

    private fun SqlStatement.findIndex(column: String): Int =
        (0 until getColumnCount()).firstOrNull { getColumnName(it) == column } ?: -1
}
