package handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

/** A wrapper for [Handler] creation that support older Android versions. */
object HandlerCompat {

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Runs once, on first access to HandlerCompat. The dispatcher is discarded and any exception
     * is swallowed.
     */
    init {
        // Built eagerly for the main looper; a failure is ignored.
        runCatching { LooperDispatcher(createHandler(Looper.getMainLooper()), false) }.getOrNull()
    }

    /** Creates an asynchronous [Handler] for [looper], falling back to a plain one. */
    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        // Reflection failures here are not caught and reach the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        // Older versions only offer the async flag through a hidden constructor.
        val constructor: Constructor<Handler>
        try {
            constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType,
            )
        } catch (e: NoSuchMethodException) {
            // Without the hidden constructor the handler stays synchronous.
            return Handler(looper)
        }
        // The callback is null, and true requests asynchronous messages.
        return constructor.newInstance(looper, null, true)
    }
}
