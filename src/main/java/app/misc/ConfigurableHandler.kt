/*
 * Bundles many small callback implementations into one class. Each constructor stores a kind code
 * and a single held object, and each interface method casts that object to the type it needs, so a
 * method works only on an instance built for it. The context constructor either clears restored
 * messaging preferences or loads Google sign-in storage, and getInstance keeps one storage-backed
 * instance. serializeValue, serializeCollection and serializeMap call one another recursively to
 * write any value as JSON through a Sentry writer, and they fall back to the held ObjectConverter
 * for types they do not know.
 */
package app.misc

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver
import bottombar.DismissTarget
import checks.Checks
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import convert.ObjectConverter
import coordinator.BehaviorLayoutParams
import endpoint.EndpointKeys
import holder.ErrorHolder
import io.sentry.ILogger
import io.sentry.a2_2
import io.sentry.a5_2
import io.sentry.android.core.n_2
import io.sentry.b0_2
import io.sentry.l1_2
import io.sentry.t_2
import io.sentry.util.b_2
import io.sentry.vendor.gson.stream.c_2
import io.sentry.w3_2
import io.sentry.w5_2
import io.sentry.x3_2
import io.sentry.y4_2
import io.sentry.z0_2
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.json.JSONException
import profile.InstallCallback
import recycler.BoundsCallback
import recycler.ChildLayoutManager
import recycler.ChildLayoutParams
import rx.Condition
import rx.ErrorListener
import rx.PairFunction
import rx.ResultListener
import shape.CornerExtent
import shape.OffsetCorner
import shape.OffsetSource
import shape.RelativeCorner
import signal.Signal
import store.DataProducer
import tasks.CancelListener
import tasks.FailureListener
import tasks.SuccessListener
import text.StringBuilders
import viewcompat.InsetsListener
import viewcompat.ViewInsets

// Shared implementation of several callbacks; [kind] and the type of [object] select what each member works on.
open class ConfigurableHandler : InsetsListener, InstallCallback, BoundsCallback, SuccessListener, FailureListener,
    CancelListener, ErrorListener, Condition, ResultListener, l1_2, x3_2 {
    /**
     * Fixed at construction. apply and toString branch on it: 23 routes to the pair function, 19
     * to the angle-bracket text, and any other value takes their default branch.
     */
    val kind: Int
    /**
     * Every method reads this one piece of state. A cast to the wrong type throws
     * ClassCastException, so each method must be used on an instance from the constructor that
     * stores the matching object.
     */
    var `object`: Any? = null

    /**
     * Stores any object as it is, with no check that it fits the kind.
     */
    constructor(obj: Any?, kind: Int) {
        this.kind = kind
        this.`object` = obj
    }

    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            15 -> {
                val sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
                `object` = sharedPreferences
                // The marker file lives in the no-backup directory, which is not restored with app
                // data. Preferences that exist while the marker is missing therefore came back
                // from a backup. The marker is then created, so the clearing runs once per
                // install.
                val noBackupFilesDir = context.noBackupFilesDir
                val file = File(noBackupFilesDir, "com.google.android.gms.appid-no-backup")
                if (!file.exists()) {
                    try {
                        // createNewFile returns false if the file appeared after the exists check,
                        // and the preferences are then left alone.
                        if (file.createNewFile()) {
                            // Reads and clears under this instance's monitor, the same one that
                            // clear and other synchronized members take.
                            val empty = synchronized(this) {
                                sharedPreferences.all.isEmpty()
                            }
                            if (!empty) {
                                Log.i("FirebaseMessaging", "App restored, clearing state")
                                synchronized(this) {
                                    // commit writes synchronously, so the preferences are already
                                    // empty when the constructor returns.
                                    sharedPreferences.edit().clear().commit()
                                }
                            }
                        }
                    } catch (e: IOException) {
                        // Level 3 is Log.DEBUG, so the failure is logged only when debug logging
                        // is on for the tag. The preferences stay held either way.
                        if (Log.isLoggable("FirebaseMessaging", 3)) {
                            Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                        }
                    }
                }
            }
            else -> {
                // Any kind other than 15, including the 0 used by getInstance, holds the sign-in
                // storage. The storage is reloaded before the default account id is read.
                val storage = SignInStorage.getInstance(context)
                `object` = storage
                storage.refresh()
                val accountId = storage.getString("defaultGoogleSignInAccount")
                // Options are stored under a key built from the account id, so they are looked up
                // only when a default account is recorded.
                if (!TextUtils.isEmpty(accountId)) {
                    val options = storage.getString(SignInStorage.keyFor("googleSignInOptions", accountId))
                    if (options != null) {
                        try {
                            GoogleSignInOptions.d(options)
                        } catch (e: JSONException) {
                            // Stored options that cannot be parsed are ignored.
                        }
                    }
                }
            }
        }
    }

    /**
     * Kind 28. serializeValue's fallback casts the held object to ObjectConverter, so it needs an
     * instance built here.
     */
    constructor(maxDepth: Int) {
        kind = 28
        `object` = ObjectConverter(maxDepth, 7)
    }

    constructor(produceNewData: DataProducer) {
        kind = 6
        `object` = produceNewData
    }

    /**
     * Kind 16 wraps the flag in an AtomicBoolean so it can be read and changed across threads.
     */
    constructor(value: Boolean) {
        kind = 16
        `object` = AtomicBoolean(value)
    }

    // The byte parameter only distinguishes this overload.
    constructor(kind: Int, marker: Byte) {
        // Kind 3 starts a counter at 0, and 22 gets a latch that opens after one countdown. Kind
        // 10 stores nothing, and every other kind gets an empty copy-on-write list.
        this.kind = kind
        when (kind) {
            3 -> `object` = AtomicInteger(0)
            10 -> {}
            22 -> `object` = CountDownLatch(1)
            else -> `object` = CopyOnWriteArrayList<Any?>()
        }
    }

    /**
     * onSuccess, onFailure and onCanceled all count down the same latch. A waiter on a kind-22
     * instance is therefore released by whichever task outcome comes first, and later calls leave
     * the count at zero.
     */
    override fun onSuccess(result: Any?) {
        (this.`object` as CountDownLatch).countDown()
    }

    /**
     * Wraps the error in an ErrorHolder inside a Signal and forwards it to the held
     * ResultListener.
     */
    override fun accept(value: Any?) {
        val error = value as Throwable
        val listener = this.`object` as ResultListener
        Checks.requireNonNull(error, "error is null")
        listener.accept(Signal(ErrorHolder(error)))
    }

    override fun apply(input: Any?): Any? {
        when (this.kind) {
            23 -> {
                // Kind 23 needs exactly two arguments, which go in order to the held PairFunction.
                // An array of three throws IllegalArgumentException naming size 3.
                val args = input as Array<*>
                if (args.size != 2) {
                    throw IllegalArgumentException("Array of size 2 expected but got " + args.size)
                }
                return (this.`object` as PairFunction).apply(args[0], args[1])
            }
            else -> {
                // Every other kind sorts the given list in place with the held Comparator and
                // returns that same list, not a copy.
                @Suppress("UNCHECKED_CAST")
                val list = input as MutableList<Any?>
                @Suppress("UNCHECKED_CAST")
                Collections.sort(list, this.`object` as Comparator<Any?>)
                return list
            }
        }
    }

    override fun b(): Boolean {
        return y4_2.d().c((this.`object` as w5_2).getFatalLogger())
    }

    /**
     * Start edge including decoration and margin: left 100, decor inset 8 and margin 12 give 80.
     */
    override fun childStart(view: View): Int {
        val layoutParams = view.layoutParams as ChildLayoutParams
        return view.left - (view.layoutParams as ChildLayoutParams).decorInsets.left - layoutParams.leftMargin
    }

    /**
     * parentStart and parentEnd bound the padded area of the held ChildLayoutManager. With width
     * 1080 and right padding 16, parentEnd gives 1064.
     */
    override fun parentStart(): Int {
        return (this.`object` as ChildLayoutManager).leftPadding()
    }

    /**
     * Insets equal to those already stored return at once with no relayout, so a repeat dispatch
     * of the same insets does no work.
     */
    override fun onApplyInsets(view: View, insets: ViewInsets): ViewInsets {
        var insets = insets
        val layout = this.`object` as CoordinatorLayout
        if (!Objects.equals(layout.v, insets)) {
            layout.v = insets
            // A positive top inset marks the status bar area for drawing. The layout skips drawing
            // only when it has neither that nor a background.
            val drawStatusBar = insets.topInset() > 0
            layout.w = drawStatusBar
            layout.setWillNotDraw(!drawStatusBar && layout.background == null)
            // Insets that are already consumed reach no behavior, but the layout is still relaid
            // out.
            if (!insets.impl.isConsumed()) {
                val childCount = layout.childCount
                for (i in 0 until childCount) {
                    val child = layout.getChildAt(i)
                    // Every child's params are cast, so all children must use
                    // BehaviorLayoutParams. Children that don't fit system windows or have no
                    // behavior are skipped.
                    val behavior = (child.layoutParams as BehaviorLayoutParams).behavior
                    if (child.fitsSystemWindows && behavior != null) {
                        // Each behavior gets what the ones before it left unconsumed.
                        insets = behavior.onApplyWindowInsets(layout, child, insets)
                        // Stops at the first behavior that consumes the insets. Later children get
                        // nothing, and the consumed insets are returned.
                        if (insets.impl.isConsumed()) {
                            break
                        }
                    }
                }
            }

            layout.requestLayout()
        }

        return insets
    }

    override fun onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Maps result codes to their names, and code 9 or any code above 11 logs an empty message. The
     * code is then always passed to the held receiver.
     */
    override fun onResult(code: Int, data: Any?) {
        val message: String = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so data must be a
        // Throwable or null for them. Every other code logs at debug level and ignores data.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message)
        } else {
            Log.e("ProfileInstaller", message, data as Throwable?)
        }

        (this.`object` as ProfileInstallReceiver).setResultCode(code)
    }

    override fun h(scopes: z0_2, options: w5_2): w3_2? {
        EndpointKeys.requireNonNull(scopes, "Scopes are required")
        EndpointKeys.requireNonNull(options, "SentryOptions is required")
        val cacheDirPath: String? = (this.`object` as n_2).c.cacheDirPath
        // Scopes and options must be non-null. Without a cache path, or if the path fails the
        // x3_2.l check, an error is logged and null is returned, so callers must handle a missing
        // result.
        if (cacheDirPath != null && x3_2.l(cacheDirPath, options.logger)) {
            val sender = b0_2(
                scopes,
                options.serializer,
                options.logger,
                options.flushTimeoutMillis,
                options.maxQueueSize
            )
            val logger: ILogger = options.logger
            val file = File(cacheDirPath)
            return w3_2(logger, cacheDirPath, sender, file)
        }
        options.logger.l(a5_2.ERROR, "No cache dir path is defined in options.")
        return null
    }

    override fun onCanceled() {
        (this.`object` as CountDownLatch).countDown()
    }

    override fun parentEnd(): Int {
        val manager = this.`object` as ChildLayoutManager
        return manager.width - manager.rightPadding()
    }

    override fun childAt(index: Int): View {
        return (this.`object` as ChildLayoutManager).childAt(index)
    }

    /**
     * End edge mirrors childStart: right 500, decor inset 8 and margin 12 give 520.
     */
    override fun childEnd(view: View): Int {
        val layoutParams = view.layoutParams as ChildLayoutParams
        return view.right + (view.layoutParams as ChildLayoutParams).decorInsets.right + layoutParams.rightMargin
    }

    override fun onFailure(exception: Exception) {
        (this.`object` as CountDownLatch).countDown()
    }

    /**
     * A RelativeCorner comes back unchanged. Any other corner is wrapped with the held source's
     * offset negated, so an offset of 5 yields an OffsetCorner at -5.
     */
    fun adjustCorner(corner: CornerExtent): CornerExtent {
        if (corner is RelativeCorner) {
            return corner
        }
        return OffsetCorner(-(this.`object` as OffsetSource).offset(), corner)
    }

    /**
     * Visibility 8 is View.GONE and is set only while the view still has a parent. The dismiss is
     * dispatched with 0 either way.
     */
    fun onDismiss(view: View) {
        if (view.parent != null) {
            view.visibility = 8
        }
        (this.`object` as DismissTarget).dispatchDismiss(0)
    }

    /**
     * The order of checks decides the output for values matching several types. Char is tested
     * before String and Collection before Map, so an object that is both a Collection and a Map
     * becomes an array. Null writes a JSON null.
     */
    @Throws(IOException::class)
    fun serializeValue(writer: t_2, logger: ILogger, value: Any?) {
        val jsonWriter = writer.j as c_2
        if (value == null) {
            jsonWriter.x()
            return
        }
        if (value is Char) {
            writer.d0(value.toString())
            return
        }
        if (value is String) {
            writer.d0(value)
            return
        }
        if (value is Boolean) {
            writer.e0(value)
            return
        }
        if (value is Number) {
            writer.c0(value)
            return
        }
        if (value is Date) {
            // A Date that fails to format is logged and written as null, so one bad value does not
            // end the document. TimeZone is handled the same way.
            try {
                writer.d0(a_2.K(value))
            } catch (e: Exception) {
                logger.g(a5_2.ERROR, "Error when serializing Date", e)
                jsonWriter.x()
            }
            return
        }
        if (value is TimeZone) {
            try {
                writer.d0(value.id)
            } catch (e: Exception) {
                logger.g(a5_2.ERROR, "Error when serializing TimeZone", e)
                jsonWriter.x()
            }
            return
        }
        if (value is a2_2) {
            value.serialize(writer, logger)
            return
        }
        if (value is Collection<*>) {
            serializeCollection(writer, logger, value)
            return
        }
        // Arrays are turned into a list and written like collections.
        if (value.javaClass.isArray) {
            serializeCollection(writer, logger, (value as Array<*>).asList())
            return
        }
        if (value is Map<*, *>) {
            serializeMap(writer, logger, value)
            return
        }
        if (value is Locale) {
            writer.d0(value.toString())
            return
        }
        // The atomic array is copied element by element, so the output is a snapshot while other
        // threads may still change it.
        if (value is AtomicIntegerArray) {
            val length = value.length()
            val list = ArrayList<Int>(length)
            for (i in 0 until length) {
                list.add(value.get(i))
            }
            serializeCollection(writer, logger, list)
            return
        }
        if (value is AtomicBoolean) {
            writer.e0(value.get())
            return
        }
        if (value is URI) {
            writer.d0(value.toString())
            return
        }
        if (value is InetAddress) {
            writer.d0(value.toString())
            return
        }
        if (value is UUID) {
            writer.d0(value.toString())
            return
        }
        if (value is Currency) {
            writer.d0(value.toString())
            return
        }
        if (value is Calendar) {
            serializeMap(writer, logger, b_2.a(value))
            return
        }
        if (value.javaClass.isEnum) {
            writer.d0(value.toString())
            return
        }
        // Any other value is converted by the held ObjectConverter, and a recursive call writes
        // the result. If conversion or writing throws, the literal text "[OBJECT]" is written
        // instead.
        try {
            serializeValue(writer, logger, (this.`object` as ObjectConverter).toSerializable(logger, value))
        } catch (e: Exception) {
            logger.g(a5_2.ERROR, "Failed serializing unknown object.", e)
            writer.d0("[OBJECT]")
        }
    }

    /**
     * Writes each element through serializeValue, so nested collections and maps recurse.
     */
    @Throws(IOException::class)
    fun serializeCollection(writer: t_2, logger: ILogger, collection: Collection<*>) {
        val jsonWriter = writer.j as c_2
        jsonWriter.j0()
        jsonWriter.e()
        // Opens a JSON array: pushes the array scope onto the writer's stack and writes '['.
        val depth = jsonWriter.k
        val stack = jsonWriter.j
        if (depth == stack.size) {
            jsonWriter.j = Arrays.copyOf(stack, depth * 2)
        }
        jsonWriter.j[jsonWriter.k++] = 1
        jsonWriter.c.write(91)
        for (item in collection) {
            serializeValue(writer, logger, item)
        }
        jsonWriter.j(1, 2, ']')
    }

    @Throws(IOException::class)
    fun serializeMap(writer: t_2, logger: ILogger, map: Map<*, *>) {
        writer.e()
        for (key in map.keys) {
            if (key is String) {
                writer.L(key)
                serializeValue(writer, logger, map[key])
            }
        }
        writer.E()
    }

    fun enableWebauthn() {
        (this.`object` as WebSettingsBoundaryInterface).setWebauthnSupport(1)
    }

    /**
     * Instance check against the held Class; null is never an instance, so it gives false.
     */
    override fun test(value: Any?): Boolean {
        return (this.`object` as Class<*>).isInstance(value)
    }

    /**
     * Kind 19 wraps the held string in angle brackets, so "id" becomes "<id>". Other kinds use the
     * default Object text.
     */
    override fun toString(): String {
        return when (this.kind) {
            19 -> StringBuilders.appendAndBuild(StringBuilder("<"), this.`object` as String, '>')
            else -> super.toString()
        }
    }

    /**
     * Clears all stored sign-in data while holding both this instance's monitor and the storage's
     * own lock. apply empties the in-memory copy at once and writes to disk in the background.
     */
    @Synchronized
    fun clear() {
        val storage = this.`object` as SignInStorage
        val lock = storage.lock
        lock.lock()
        try {
            storage.preferences.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    companion object {
        @JvmField
        var instance: ConfigurableHandler? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ConfigurableHandler {
            val applicationContext = context.applicationContext
            synchronized(ConfigurableHandler::class.java) {
                var handler = instance
                if (handler == null) {
                    handler = ConfigurableHandler(applicationContext, 0)
                    instance = handler
                }
                return handler
            }
        }
    }
}
