/*
 * Supplies values by a fixed integer id, evaluating the chosen branch again on every invoke.
 * Constructor branches return a fresh object each call, so two calls with the same id do not share
 * live data, channels or thread pools. Branches that read an instance property return whatever
 * that holder stores. Any id without its own branch, negatives included, falls through to the last
 * branch.
 */
package app.background

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import androidx.lifecycle.MutableLiveData
import app.database.SettingsProvider
import com.syredor.app.data.domain.notifications.Message
import com.goterl.lazysodium.Sodium
import com.sun.jna.Native
import common.Defaults
import concurrent.DefaultDispatcher
import concurrent.DispatcherHolder
import bb.ExecutorWrapper
import concurrent.ScopeFactory
import core.AppProvider
import crypto.NativeSodium
import crypto.SodiumCrypto
import events.EventChannel
import ids.IdGenerator
import sqlite.SqliteCompat
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.random.Random

// Provides a value selected by id each time it is invoked.
class ServiceFactory(private val id: Int) : () -> Any? {

    /**
     * The settings argument is ignored; this constructor always maps to id 16, which returns Unit.
     */
    constructor(settings: SettingsProvider) : this(16)

    override fun invoke(): Any? {
        return when (id) {
            0 -> ScopeFactory.create(DefaultDispatcher)
            1 -> MutableLiveData<Any?>()
            2 -> MutableLiveData<Any?>()
            3 -> MutableLiveData<Any?>()
            4 -> DispatcherHolder.instance
            5 -> {
                // Reads the calling thread's looper, so this id throws when invoked on a thread
                // that has no looper.
                val looper = Looper.myLooper() ?: throw IllegalArgumentException("Looper can't be null")
                Handler(looper)
            }
            6 -> {
                val sodium = NativeSodium()
                // Both binding classes are registered against the native library before
                // sodium_init is called; a result of -1 aborts with an exception.
                Native.register(Sodium::class.java, "sodium")
                Native.register(NativeSodium::class.java, "sodium")
                if (sodium.sodium_init() == -1) {
                    throw IllegalStateException("Sodium library could not be initialised properly.")
                }
                SodiumCrypto(sodium)
            }
            // Only builds the path under the cache directory; constructing a File creates nothing
            // on disk.
            7 -> File(AppProvider.application().cacheDir, "logs")
            8 -> Defaults.instance
            9 -> Unit
            10 -> EventChannel()
            11 -> IdGenerator.generate(24)
            12 -> EventChannel()
            13 -> EventChannel()
            // Random value of at least 65536.
            14 -> Random.nextInt(2147418112) + 65536
            15 -> CookieManager.getInstance()
            16 -> Unit
            17 -> true
            18 -> EventChannel()
            19 -> EventChannel()
            20 -> Regex("""([\u20a0-\u32ff\ud83c\udc00-\ud83d\udeff\udbb9\udce5-\udbb9\udcee])""")
            21 -> Message.nextId()
            // Each call starts a new pool of four threads.
            22 -> ExecutorWrapper(Executors.newFixedThreadPool(4))
            23 -> 26033004
            24 -> false
            25 -> {
                // The Z is a quoted literal, not a zone field, so the formatter is pinned to UTC
                // for its output to match that suffix.
                val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                format.timeZone = TimeZone.getTimeZone("UTC")
                format
            }
            // Hidden SQLite API lookups; null when unavailable.
            26 -> try {
                // Reflective lookup of a non-public method; any Throwable, including a missing
                // method, yields null.
                val declaredMethod = SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession")
                declaredMethod.isAccessible = true
                declaredMethod
            } catch (e: Throwable) {
                null
            }
            27 -> try {
                // Safe calls return null when SqliteCompat holds no method; otherwise it looks up
                // beginTransaction with int, listener, int and CancellationSignal parameters on
                // that method's return type.
                SqliteCompat.getThreadSessionMethod?.returnType?.getDeclaredMethod(
                    "beginTransaction",
                    Int::class.javaPrimitiveType,
                    SQLiteTransactionListener::class.java,
                    Int::class.javaPrimitiveType,
                    CancellationSignal::class.java
                )
            } catch (e: Throwable) {
                null
            }
            28 -> IdGenerator.generate(48)
            else -> IdGenerator.generate(108)
        }
    }
}
