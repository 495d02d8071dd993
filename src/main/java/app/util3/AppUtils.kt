/*
 * Combines a base class of lifecycle and state callbacks with a companion of unrelated static
 * helpers. Subclasses must supply failure, activity, visibility and loading handling, while the
 * message and start hooks default to no-ops. The companion reads a bounded stream into one byte
 * array by filling growing buffers and joining them with combineBuffers. It also builds
 * index-check and SQL errors, creates interface proxies, converts display units, renders a JSON
 * path string and writes log lines guarded by isLoggable.
 */
package app.util3

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.database.SQLException
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.application.AppContext
import app.di.PreferenceReader
import com.google.android.material.snackbar.Snackbar
import com.syredor.app.application.SyredorApplication
import app.messaging.JsonPrefDelegate
import app.messaging.LimitedInputStream
import app.lock2.IntentUtils
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

abstract class AppUtils {
    open fun onMessage(i: Int, charSequence: CharSequence) {}

    open fun onStart() {}
    abstract fun onFailure(t: Throwable)
    abstract fun isActive(): Boolean

    abstract fun onVisibilityChanged(isVisible: Boolean)

    abstract fun onLoadingChanged(isLoading: Boolean)

    companion object {
        // Mutable companion values, shared by every caller in the process.
        var retryLimit = 10
        var reflectionSupported = true

        // Always throws; e.g. code 5 with message "busy" gives "Error code: 5, message: busy", and
        // a null message drops the second part.
        fun throwSqliteError(errorCode: Int, message: String?) {
            val sb: StringBuilder = StringBuilder()
            sb.append("Error code: " + errorCode)
            if (message != null) {
                sb.append(", message: " + message)
            }
            throw SQLException(sb.toString())
        }

        @Throws(IOException::class)
        fun readAllBytes(input: LimitedInputStream): ByteArray {
            val bufs: ArrayDeque<ByteArray> = ArrayDeque(20)

            // highestOneBit(0) is 0, so this evaluates to min(8192, 128) = 128 bytes for the first
            // buffer.
            var capacity: Int = Math.min(BUFFER_SIZE, Math.max(128, Integer.highestOneBit(0) * 2))
            var totalRead: Int = 0

            // read until the buffers would hold more than MAX_BUFFER_SIZE bytes
            while (totalRead < MAX_BUFFER_SIZE) {
                // The last buffer is shrunk so that the total never passes MAX_BUFFER_SIZE.
                val bufSize: Int = Math.min(capacity, MAX_BUFFER_SIZE - totalRead)
                val buf: ByteArray = ByteArray(bufSize)
                bufs.add(buf)
                var nRead: Int = 0

                // fill entire buffer if possible
                while (nRead < bufSize) {
                    val n: Int = input.read(buf, nRead, bufSize - nRead)
                    if (n == -1) {
                        // At end of stream the last buffer may be only partly filled; totalRead,
                        // not the buffer sizes, tells combineBuffers how many bytes are real.
                        return combineBuffers(bufs, totalRead)
                    }
                    nRead += n
                    totalRead += n
                }

                // grow the next buffer, saturating at the Int range
                val newSize = capacity.toLong() * (if (capacity < 4096) 4 else 2)

                // Sizes grow by fours as 128, 512, 2048, 8192, then by twos as 16384, 32768 and so
                // on; the Long product keeps the growth from wrapping before it is clamped to
                // Int.MAX_VALUE.
                if (newSize > Int.MAX_VALUE) {
                    capacity = Int.MAX_VALUE
                } else if (newSize < Int.MIN_VALUE) {
                    capacity = Int.MIN_VALUE
                } else {
                    capacity = newSize.toInt()
                }
            }

            // anything left over no longer fits into a byte array
            if (input.read() != -1) {
                // Reached only after MAX_BUFFER_SIZE bytes were read; one more byte means the
                // stream does not fit.
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }

            return combineBuffers(bufs, MAX_BUFFER_SIZE)
        }

        // Joins the buffers in order into totalLen bytes, consuming bufs. The first buffer is
        // reused as is when it holds exactly totalLen; otherwise Arrays.copyOf pads or truncates
        // it. E.g. 50 bytes read into a 128-byte buffer give copyOf(buf, 50) with remaining = -78,
        // so the loop is skipped.
        fun combineBuffers(bufs: ArrayDeque<ByteArray>, totalLen: Int): ByteArray {
            if (bufs.isEmpty()) {
                return ByteArray(0)
            }

            // Remove one array not to copy it and store it in the result instead
            val result: ByteArray = bufs.remove()
            if (result.size == totalLen) {
                return result
            }

            var remaining = totalLen - result.size
            val finalResult = Arrays.copyOf(result, totalLen)

            while (remaining > 0) {
                val buf: ByteArray = bufs.remove()

                // The last buffer may be only partly filled, so at most remaining bytes are taken
                // from it.
                val nCopy = Math.min(remaining, buf.size)

                System.arraycopy(buf, 0, finalResult, totalLen - remaining, nCopy)

                remaining -= nCopy
            }

            return finalResult
        }

        // Valid element indices are 0 until size; e.g. index 5 with size 5 throws.
        fun checkElementIndex(index: Int, size: Int) {
            if ((index < 0) || (index >= size)) {
                throw IndexOutOfBoundsException(badElementIndex(index, size))
            }
        }

        // Allows the empty range start == end, including end == size; e.g. (2, 5, 5) passes and
        // (3, 2, 5) throws.
        fun checkFromToIndex(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(badFromToIndex(start, end, size))
            }
        }

        // Names the first bound at fault: start is checked first, then end, and their order is
        // blamed only when both lie in 0..size.
        private fun badFromToIndex(start: Int, end: Int, size: Int): String {
            if (start < 0 || start > size) {
                return badIndexMessage(start, "start index", size)
            }
            if (end < 0 || end > size) {
                return badIndexMessage(end, "end index", size)
            }
            return IntentUtils.formatMessage("end index (%s) must not be less than start index (%s)", end, start)
        }

        // Callers reach this only with an out-of-range index; a negative size throws
        // IllegalArgumentException instead of returning a message.
        fun badIndexMessage(index: Int, desc: String, size: Int): String {
            if (index < 0) {
                return IntentUtils.formatMessage("%s (%s) must not be negative", desc, index)
            } else if (size < 0) {
                throw IllegalArgumentException("negative size: " + size)
            } else { // index > size
                return IntentUtils.formatMessage("%s (%s) must not be greater than size (%s)", desc, index, size)
            }
        }

        private fun badElementIndex(index: Int, size: Int): String {
            if (index < 0) {
                return IntentUtils.formatMessage("%s (%s) must not be negative", "index", index)
            } else if (size < 0) {
                throw IllegalArgumentException("negative size: " + size)
            } else { // index >= size
                return IntentUtils.formatMessage("%s (%s) must be less than size (%s)", "index", index, size)
            }
        }

        // A null handler yields null instead of a proxy. The proxy is defined in AppUtils's class
        // loader and implements only interfaceType, so every call on it goes to handler.
        fun <T> createProxy(interfaceType: Class<T>, handler: InvocationHandler?): T? {
            if (handler == null) {
                return null
            }
            val proxyInstance: Any = Proxy.newProxyInstance(
                AppUtils::class.java.classLoader,
                arrayOf(interfaceType),
                handler,
            )
            return interfaceType.cast(proxyInstance)
        }

        // Scales by the display density and truncates toward zero, e.g. 3 dp at density 2.625 is
        // 7.875 px and becomes 7.
        fun dpToPx(dp: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                AppContext.get().resources.displayMetrics,
            )
                .toInt()
        }

        // Upper bound on the total number of bytes that readAllBytes collects.
        private const val MAX_BUFFER_SIZE = Int.MAX_VALUE - 8

        private const val BUFFER_SIZE = 8192

        // Only the first stackSize entries of the three arrays are read. Scope values outside 1 to
        // 5 add nothing, and an unknown name still adds the dot. E.g. scopes [3, 1], names
        // ["items", null] and indices [0, 4] give $.items[4].
        fun buildJsonPath(stackSize: Int, scopes: IntArray, pathNames: Array<String?>, pathIndices: IntArray): String {
            val result = StringBuilder("\$")
            for (i in 0 until stackSize) {
                when (scopes[i]) {
                    // array scopes: append the element index
                    1, 2 -> result.append('[').append(pathIndices[i]).append(']')
                    // object scopes: append the member name, if known
                    3, 4, 5 -> {
                        result.append('.')
                        val name = pathNames[i]
                        if (name != null) {
                            result.append(name)
                        }
                    }
                }
            }
            return result.toString()
        }

        fun getScaledDensity(displayMetrics: DisplayMetrics): Float {
            // Both branches give pixels per sp; from API 34 the value comes from applyDimension on
            // 1 sp instead of the deprecated scaledDensity field.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, displayMetrics)
            } else {
                @Suppress("DEPRECATION")
                displayMetrics.scaledDensity
            }
        }

        fun isLargeFontScale(context: Context): Boolean {
            val fontScale = context.resources.configuration.fontScale
            // The threshold is inclusive: 1.3 counts as large, and 1.15 does not.
            return fontScale >= 1.3f
        }

        /** The running application, which holds the dependency graph. */
        fun componentHolder(context: Context): SyredorApplication = PreferenceReader.from(context)

        /** A long snackbar showing [text] on [view]. */
        fun snackbar(view: View, text: CharSequence): Snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)

        // The tag is prefixed with "TRuntime.", and the message is formatted only when that tag is
        // loggable at DEBUG, so a disabled logger costs no formatting.
        fun logDebug(arg: Any?, loggerName: String, format: String) {
            val resultLogger: String = "TRuntime.$loggerName"
            if (Log.isLoggable(resultLogger, Log.DEBUG)) {
                Log.d(resultLogger, String.format(format, arg))
            }
        }

        fun logError(
            loggerName: String,
            warning: String,
            exception: Exception,
        ) {
            val resultLogger: String = "TRuntime.$loggerName"
            // Same tag prefix; the error and its exception are written only if the tag is loggable
            // at ERROR.
            if (Log.isLoggable(resultLogger, Log.ERROR)) {
                Log.e(resultLogger, warning, exception)
            }
        }
    }
}
