package app.storage.json

import columns.findColumnIndex
import com.syredor.app.data.storage.AppDatabase_Impl
import delegate.DatabaseOpenDelegate
import execution.executeSql
import persistence.ValidationResult
import schema.Column
import schema.ForeignKey
import schema.TableSchema
import schema.TableSchemaReader
import sql.SqlConnection

class JsonResponseOpenDelegate(val database: AppDatabase_Impl) :
    DatabaseOpenDelegate(2, "9841469967c24002e6b6fcf113a76c72", "edf50b31d4f820881e49b8d8dd9a9f25") {

    override fun createAllTables(connection: SqlConnection) {
        executeSql(connection,
            "CREATE TABLE IF NOT EXISTS `JSONResponse` (`requestId` TEXT NOT NULL, `userId` TEXT NOT NULL, `request` TEXT NOT NULL, `email` TEXT, `dateCreated` INTEGER NOT NULL, PRIMARY KEY(`requestId`))"
        )
        // The row with id 42 stores the same identity hash passed as the first string to the
        // superclass constructor, and INSERT OR REPLACE keeps that row single across repeated
        // creation.
        executeSql(connection,
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)"
        )
        executeSql(connection,
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9841469967c24002e6b6fcf113a76c72')"
        )
    }

    override fun dropAllTables(connection: SqlConnection) {
        executeSql(connection, "DROP TABLE IF EXISTS `JSONResponse`")
    }

    override fun onCreate(connection: SqlConnection) {
    }

    // Prepares the modification log table used by the tracker, unless the connection is read-only.
    override fun onOpen(connection: SqlConnection) {
        val tracker = database.internalTracker
        val state = tracker.state
        val queryOnly = connection.prepare("PRAGMA query_only").use { statement ->
            statement.step()
            statement.getBoolean()
        }
        if (!queryOnly) {
            executeSql(connection, "PRAGMA temp_store = MEMORY")
            executeSql(connection, "PRAGMA recursive_triggers = 1")
            executeSql(connection, "DROP TABLE IF EXISTS room_table_modification_log")
            if (state.multiInstance) {
                executeSql(connection,
                    "CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)"
                )
            } else {
                // Removing the word TEMP turns this into the same definition as a regular,
                // non-temporary table.
                executeSql(connection,
                    "CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)"
                        .replace("TEMP", "")
                )
            }
            val lock = state.lock
            // The initialized flag is written only while the state's lock is held.
            lock.lock.lock()
            try {
                lock.initialized = true
            } finally {
                lock.lock.unlock()
            }
        }
        synchronized(tracker.lock) {}
    }

    override fun onPreMigrate(connection: SqlConnection) {
    }

    // Drops leftover FTS content sync triggers.
    override fun onPostMigrate(connection: SqlConnection) {
        // The names are collected into a list and the statement is closed before any DROP runs, so
        // no trigger is dropped while the sqlite_master query is still open.
        val renames = connection.prepare(
            "SELECT name FROM sqlite_master WHERE type = 'trigger'"
        ).use { statement ->
            buildList {
                while (statement.step()) {
                    add(statement.getText(0))
                }
            }
        }
        for (name in renames) {
            // Only triggers whose names start with the room_fts_content_sync_ prefix are dropped;
            // all other triggers are kept.
            if (!name.startsWith("room_fts_content_sync_")) {
                continue
            }
            executeSql(connection, "DROP TRIGGER IF EXISTS $name")
        }
    }

    override fun onValidateSchema(connection: SqlConnection): ValidationResult {
        // The expected schema lists the five columns in declaration order, with requestId at
        // primary-key position 1, email as the only nullable column, and no foreign keys or
        // indices.
        val expected = TableSchema(linkedMapOf(
            "requestId" to Column("requestId", 1, 1, "TEXT", true, null),
            "userId" to Column("userId", 0, 1, "TEXT", true, null),
            "request" to Column("request", 0, 1, "TEXT", true, null),
            "email" to Column("email", 0, 1, "TEXT", false, null),
            "dateCreated" to Column("dateCreated", 0, 1, "INTEGER", true, null)
        ), linkedSetOf(), linkedSetOf())
        // table_info returns no rows when the table does not exist, which produces an empty column
        // map.
        val found = connection.prepare("PRAGMA table_info(`JSONResponse`)").use { statement ->
            if (!statement.step()) {
                emptyMap<String, Column>()
            } else {
                val nameIndex = statement.findColumnIndex("name")
                val typeIndex = statement.findColumnIndex("type")
                val notNullIndex = statement.findColumnIndex("notnull")
                val pkIndex = statement.findColumnIndex("pk")
                val defaultIndex = statement.findColumnIndex("dflt_value")
                buildMap<String, Column> {
                    do {
                        val name = statement.getText(nameIndex)
                        // The pk value is the 1-based position in the primary key and 0 for
                        // non-key columns. A missing default is kept as null rather than as text.
                        put(name, Column(
                            name,
                            statement.getLong(pkIndex).toInt(),
                            2,
                            statement.getText(typeIndex),
                            statement.getLong(notNullIndex) != 0L,
                            if (statement.isNull(defaultIndex)) null else statement.getText(defaultIndex)
                        ))
                    } while (statement.step())
                }
            }
        }
        val foreignKeys = connection.prepare("PRAGMA foreign_key_list(`JSONResponse`)").use { statement ->
            val idIndex = statement.findColumnIndex("id")
            val seqIndex = statement.findColumnIndex("seq")
            val tableIndex = statement.findColumnIndex("table")
            val onDeleteIndex = statement.findColumnIndex("on_delete")
            val onUpdateIndex = statement.findColumnIndex("on_update")
            val mappings = TableSchemaReader.readForeignKeyFieldMappings(statement)
            // The reset lets the loop below step again from the first row, wherever the mapping
            // read left the statement.
            statement.reset()
            buildSet<ForeignKey> {
                while (statement.step()) {
                    // A composite key has one row per column, with seq 0, 1, and so on. Keeping
                    // only seq 0 builds each key once, and its from and to lists come from the
                    // mappings that share its id.
                    if (statement.getLong(seqIndex) != 0L) continue
                    val id = statement.getLong(idIndex).toInt()
                    add(ForeignKey(
                        statement.getText(tableIndex),
                        statement.getText(onDeleteIndex),
                        statement.getText(onUpdateIndex),
                        mappings.filter { mapping -> mapping.id == id }.map { mapping -> mapping.from },
                        mappings.filter { mapping -> mapping.id == id }.map { mapping -> mapping.to }
                    ))
                }
            }
        }
        val indices = connection.prepare("PRAGMA index_list(`JSONResponse`)").use { statement ->
            val nameIndex = statement.findColumnIndex("name")
            val originIndex = statement.findColumnIndex("origin")
            val uniqueIndex = statement.findColumnIndex("unique")
            if (nameIndex == -1 || originIndex == -1 || uniqueIndex == -1) {
                null
            } else {
                buildSet<schema.Index> {
                    while (statement.step()) {
                        // Origin c marks indices made by CREATE INDEX. The automatic index behind
                        // the requestId primary key has origin pk and is skipped.
                        if (statement.getText(originIndex) != "c") continue
                        // If any single index cannot be read, the whole result becomes null rather
                        // than a partial set.
                        val index = TableSchemaReader.readIndex(
                            connection,
                            statement.getText(nameIndex),
                            statement.getLong(uniqueIndex) == 1L
                        ) ?: return@use null
                        add(index)
                    }
                }
            }
        }
        val actual = TableSchema(found, foreignKeys, indices)
        return if (expected == actual) {
            ValidationResult(true, null)
        } else {
            ValidationResult(false,
                "JSONResponse(com.syredor.app.data.storage.JSONResponse).\n Expected:\n$expected\n Found:\n$actual"
            )
        }
    }
}
