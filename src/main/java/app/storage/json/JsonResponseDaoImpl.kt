package app.storage.json

import io.sentry.hints.i_2
import persistence.BaseDatabase

class JsonResponseDaoImpl(
    val database: BaseDatabase
) {
    val interceptor = i_2(this, 19)
}
