/*
 * Abstract AccountRepository subclass whose implementations must supply a JsonResponseDaoImpl
 * through jsonResponseDao.
 */
package com.syredor.app.data.storage

import app.database.AccountRepository
import app.storage.json.JsonResponseDaoImpl

abstract class AppDatabase : AccountRepository() {
    abstract fun jsonResponseDao(): JsonResponseDaoImpl
}
