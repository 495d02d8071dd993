/*
 * Concrete AppDatabase that wires up its collaborators by overriding factory hooks: one
 * auto-migration, an invalidation tracker over the JSONResponse name, a JsonResponseOpenDelegate
 * for opening, and no required migration specs. The DAO is built lazily from this instance, so
 * every jsonResponseDao call returns the same object.
 */
package com.syredor.app.data.storage

import app.database.SettingsProvider
import app.storage.json.AppDatabaseAutoMigration
import app.storage.json.JsonResponseDaoImpl
import app.storage.json.JsonResponseDaoImpl_Impl
import app.storage.json.JsonResponseOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import delegate.DatabaseOpenDelegate as OpenDelegate

/**
 * Implementation of [AppDatabase].
 */
class AppDatabase_Impl : AppDatabase() {
    /**
     * Created on the first jsonResponseDao call and shared by every later call.
     */
    private val lazyDao = lazy { JsonResponseDaoImpl_Impl(this) }

    /**
     * The spec map is never read; each call returns a new list holding one
     * AppDatabaseAutoMigration.
     */
    override fun getAutoMigrations(autoMigrationSpecs: LinkedHashMap<Class<out Any>, Any>): List<Any> {
        return mutableListOf(AppDatabaseAutoMigration())
    }

    override fun createInvalidationTracker(): SettingsProvider {
        return SettingsProvider(
            this,
            mutableMapOf<String, String>(),
            mutableMapOf<String, Set<String>>(),
            "JSONResponse"
        )
    }

    override fun createOpenHelper(): OpenDelegate {
        return JsonResponseOpenDelegate(this)
    }

    override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> = mutableSetOf()

    override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
        val _typeConvertersMap = LinkedHashMap<Class<*>, List<Class<*>>>()
        _typeConvertersMap.put(JsonResponseDaoImpl::class.java, emptyList())
        return _typeConvertersMap
    }

    public override fun jsonResponseDao(): JsonResponseDaoImpl = lazyDao.value
}
