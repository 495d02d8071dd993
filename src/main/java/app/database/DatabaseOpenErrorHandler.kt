/*
 * Turns any database-open failure into an IllegalStateException that names the database and keeps
 * the original error as its cause.
 */
package app.database

class DatabaseOpenErrorHandler(private val databaseName: String) : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        throw IllegalStateException(
            "Unable to open database '$databaseName'. Was a proper path / name used in Room's database builder?",
            error
        )
    }
}
