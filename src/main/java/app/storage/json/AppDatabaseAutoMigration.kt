package app.storage.json

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * From schema version 1 to 2: the JSONResponse table in version 2's shape.
 */
class AppDatabaseAutoMigration : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `JSONResponse` (`requestId` TEXT NOT NULL, `userId` TEXT NOT NULL, `request` TEXT NOT NULL, `email` TEXT, `dateCreated` INTEGER NOT NULL, PRIMARY KEY(`requestId`))")
    }
}
