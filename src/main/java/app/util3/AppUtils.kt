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
import android.view.ViewGroup
import android.webkit.WebView
import app.application.AppContext
import app.messaging.JsonPrefDelegate
import app.messaging.LimitedInputStream
import app.lock2.IntentUtils
import app.metrics.FileSizes
import io.sentry.util.k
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
    open fun onStateChanged(result: s.r_2) {}

    open fun onStart() {}
    abstract fun onFailure(t: Throwable)
    abstract fun onResult(result: JsonPrefDelegate)
    abstract fun isActive(): Boolean

    abstract fun onVisibilityChanged(isVisible: Boolean)

    abstract fun onLoadingChanged(isLoading: Boolean)

    companion object {
        var retryLimit = 10
        var reflectionSupported = true

        // Always throws. For example, code 5 with message "busy" gives "Error code: 5, message:
        // busy".
        fun throwSqliteError(errorCode: Int, message: String?) {
            val sb: StringBuilder = StringBuilder()
            sb.append("Error code: " + errorCode)
            if (message != null) {
                sb.append(", message: " + message)
            }
            throw SQLException(sb.toString())
        }

        // Reads until end of stream into a chain of buffers, capped at MAX_BUFFER_SIZE bytes.
        // Larger input throws OutOfMemoryError instead of returning a truncated array.
        @Throws(IOException::class)
        fun readAllBytes(input: LimitedInputStream): ByteArray {
            val bufs: ArrayDeque<ByteArray> = ArrayDeque(20)

            // highestOneBit(0) is 0, so the first buffer is max(128, 0) = 128 bytes.
            var capacity: Int = Math.min(BUFFER_SIZE, Math.max(128, Integer.highestOneBit(0) * 2))
            var totalRead: Int = 0

            // read until the buffers would hold more than MAX_BUFFER_SIZE bytes
            while (totalRead < MAX_BUFFER_SIZE) {
                // The last buffer is cut to the space that remains, so the buffers never hold more
                // than MAX_BUFFER_SIZE bytes in total.
                val bufSize: Int = Math.min(capacity, MAX_BUFFER_SIZE - totalRead)
                val buf: ByteArray = ByteArray(bufSize)
                bufs.add(buf)
                var nRead: Int = 0

                // fill entire buffer if possible
                while (nRead < bufSize) {
                    val n: Int = input.read(buf, nRead, bufSize - nRead)
                    if (n == -1) {
                        // The current buffer may be only partly filled. totalRead counts only the
                        // bytes actually read, and only those are copied out.
                        return combineBuffers(bufs, totalRead)
                    }
                    nRead += n
                    totalRead += n
                }

                // grow the next buffer, saturating at the Int range
                val newSize = capacity.toLong() * (if (capacity < 4096) 4 else 2)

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
                // One extra byte is read to tell input of exactly MAX_BUFFER_SIZE bytes apart from
                // larger input.
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }

            return combineBuffers(bufs, MAX_BUFFER_SIZE)
        }

        // Consumes the deque. An empty deque gives an empty array, and a first buffer of exactly
        // totalLen is returned without copying.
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
            // Also truncates. For example, EOF after 50 bytes of a 128-byte buffer gives a 50-byte
            // array, and remaining (-78) skips the loop. With buffers of 128 and 512 and totalLen
            // 300, 172 bytes come from the second buffer.
            val finalResult = Arrays.copyOf(result, totalLen)

            while (remaining > 0) {
                val buf: ByteArray = bufs.remove()

                // The final buffer may be partly filled, so no more than remaining bytes are
                // copied from it.
                val nCopy = Math.min(remaining, buf.size)

                System.arraycopy(buf, 0, finalResult, totalLen - remaining, nCopy)

                remaining -= nCopy
            }

            return finalResult
        }

        // A valid element index lies in [0, size); size itself is rejected.
        fun checkElementIndex(index: Int, size: Int) {
            if ((index < 0) || (index >= size)) {
                throw IndexOutOfBoundsException(badElementIndex(index, size))
            }
        }

        // Requires 0 <= start <= end <= size. end == size and an empty range are both allowed.
        fun checkFromToIndex(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(badFromToIndex(start, end, size))
            }
        }

        private fun badFromToIndex(start: Int, end: Int, size: Int): String {
            // The start bound is reported first, then the end bound. Only when both lie in [0,
            // size] is their order blamed.
            if (start < 0 || start > size) {
                return badIndexMessage(start, "start index", size)
            }
            if (end < 0 || end > size) {
                return badIndexMessage(end, "end index", size)
            }
            return IntentUtils.formatMessage("end index (%s) must not be less than start index (%s)", end, start)
        }

        // Used only for an index outside [0, size]. A negative size throws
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

        // Rejects duplicate providers of a value type and then a cycle among the providers. Any
        // dependency that no component provides is skipped, not rejected.
        fun checkDependencyGraph(components: ArrayList<m8.b_2<*>>) {
            // Map<Interface, Set<Components that provide this component>>
            val requiredTypes = HashMap<m8.h_2, HashSet<m8.g_2>>(components.size)
            for (component in components) {
                val dependency = m8.g_2(component)
                for (type in component.b) {
                    // When e is 0, only one component may provide a given type. For example, two
                    // such components listing the same type throw IllegalArgumentException.
                    val isValue = component.e == 0
                    val requirement = m8.h_2(type, !isValue)
                    if (!requiredTypes.containsKey(requirement)) {
                        requiredTypes[requirement] = HashSet()
                    }
                    val dependencies = requiredTypes[requirement]!!
                    // only one component can provide a specific (non-set) type
                    if (!dependencies.isEmpty() && isValue) {
                        throw IllegalArgumentException("Multiple components provide $type.")
                    }
                    dependencies.add(dependency)
                }
            }

            // Set<NodeA> dependsOn NodeB
            for (component in requiredTypes.values) {
                for (node in component) {
                    for (dependency in node.a.c) {
                        // Only dependencies with c == 0 create edges. Each edge is stored in both
                        // directions: in the node's b and in the provider's c.
                        if (dependency.c == 0) {
                            val componentProvides = requiredTypes[m8.h_2(dependency.a, dependency.b == 2)]
                                ?: continue
                            for (dependsOn in componentProvides) {
                                node.b.add(dependsOn)
                                dependsOn.c.add(node)
                            }
                        }
                    }
                }
            }
            val allNodes = HashSet<m8.g_2>()
            for (nodes in requiredTypes.values) {
                allNodes.addAll(nodes)
            }

            // Check Component Graph forms a DAG (no cycles)
            val independentNodes = HashSet<m8.g_2>()
            // Kahn's algorithm. Nodes whose c is empty are taken first, and removing a node may
            // empty the c of the nodes in its b. Any node that remains unvisited lies on or behind
            // a cycle.
            for (node in allNodes) { // find all nodes without dependents
                if (node.c.isEmpty()) {
                    independentNodes.add(node)
                }
            }
            var visitedCount = 0
            while (!independentNodes.isEmpty()) {
                val node = independentNodes.iterator().next()
                independentNodes.remove(node)
                visitedCount++
                for (dependentOn in node.b) {
                    dependentOn.c.remove(node)
                    if (dependentOn.c.isEmpty()) {
                        independentNodes.add(dependentOn)
                    }
                }
            }
            if (visitedCount != components.size) { // Cycle detected nodes that were never visited
                val failed = ArrayList<Any?>()
                for (dependency in allNodes) {
                    // Only nodes with edges on both sides are listed as part of the cycle.
                    if (!dependency.c.isEmpty() && !dependency.b.isEmpty()) {
                        failed.add(dependency.a)
                    }
                }
                throw m8.j_2("Dependency cycle detected: " + Arrays.toString(failed.toArray()), 7)
            }
        }

        fun <T> copyOf(list: CopyOnWriteArrayList<T>?): CopyOnWriteArrayList<T?> {
            val result: ArrayList<T?> = ArrayList()
            if (list != null) {
                val iterator = list.iterator()
                if (iterator.hasNext()) {
                    throw a0.g_2.d(iterator)
                }
            }
            return CopyOnWriteArrayList<T?>(result)
        }

        // A null options is replaced by a new instance. Nothing is computed once d is set. A
        // non-null c is used in preference to the sampleRate argument, and the computed value is
        // stored only when e is true.
        fun applySampleRate(
            options: io.sentry.c_2?,
            hasTracingEnabled: Boolean?,
            sampleRate: Double?,
            sampleRand: Double?,
        ): io.sentry.c_2 {
            var options = options
            if (options == null) {
                options = io.sentry.c_2()
            }
            if (options.d == null) {
                var sampleRateToUse = options.c
                if (sampleRateToUse == null) {
                    sampleRateToUse = sampleRate
                }
                val backwardsCompatibleSampling = FileSizes.computeSampleRate(
                    hasTracingEnabled,
                    sampleRand,
                    sampleRateToUse,
                )
                if (options.e) {
                    options.d = backwardsCompatibleSampling
                }
            }

            return options
        }

        // A null handler gives null, not a proxy. interfaceType must be visible from AppUtils'
        // class loader, or newProxyInstance throws IllegalArgumentException.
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

        fun executeSql(connection: p3.a_2, sql: String) {
            connection.q0(sql).use { statement -> statement.l0() }
        }

        // Returns 32 hex characters with no dashes. Characters 16 to 31 are written here from the
        // least significant bits.
        fun randomUuidString(): String {
            val random = io.sentry.util.h_2.a()
            val randomBytes = ByteArray(16)
            random.b(randomBytes)
            // this sets the version to 4 and variant to IETF, like UUID.randomUUID()
            randomBytes[6] = ((randomBytes[6].toInt() and 0x0f) or 0x40).toByte()
            randomBytes[8] = ((randomBytes[8].toInt() and 0x3f) or 0x80).toByte()

            var msb = 0L
            var lsb = 0L
            // The mask with 0xff stops a negative byte from sign-extending. Without it, byte -1
            // would set all the higher bits. Bytes are packed big-endian.
            for (i in 0..7) msb = (msb shl 8) or (randomBytes[i].toLong() and 0xffL)
            for (i in 8..15) lsb = (lsb shl 8) or (randomBytes[i].toLong() and 0xffL)

            val uuid = UUID(msb, lsb)

            val lowerCase = k.a

            val chars = CharArray(32)
            k.a(chars, uuid.mostSignificantBits)
            chars[16] =
                lowerCase[(((uuid.leastSignificantBits and -0x1000000000000000L).ushr(60)).toInt())]
            chars[17] =
                lowerCase[(((uuid.leastSignificantBits and 0x0f00000000000000L).ushr(56)).toInt())]
            chars[18] =
                lowerCase[(((uuid.leastSignificantBits and 0x00f0000000000000L).ushr(52)).toInt())]
            chars[19] =
                lowerCase[(((uuid.leastSignificantBits and 0x000f000000000000L).ushr(48)).toInt())]
            chars[20] =
                lowerCase[(((uuid.leastSignificantBits and 0x0000f00000000000L).ushr(44)).toInt())]
            chars[21] =
                lowerCase[(((uuid.leastSignificantBits and 0x00000f0000000000L).ushr(40)).toInt())]
            chars[22] =
                lowerCase[(((uuid.leastSignificantBits and 0x000000f000000000L).ushr(36)).toInt())]
            chars[23] =
                lowerCase[(((uuid.leastSignificantBits and 0x0000000f00000000L).ushr(32)).toInt())]
            chars[24] =
                lowerCase[(((uuid.leastSignificantBits and 0x00000000f0000000L).ushr(28)).toInt())]
            chars[25] =
                lowerCase[(((uuid.leastSignificantBits and 0x000000000f000000L).ushr(24)).toInt())]
            chars[26] =
                lowerCase[(((uuid.leastSignificantBits and 0x0000000000f00000L).ushr(20)).toInt())]
            chars[27] =
                lowerCase[(((uuid.leastSignificantBits and 0x00000000000f0000L).ushr(16)).toInt())]
            chars[28] =
                lowerCase[(((uuid.leastSignificantBits and 0x000000000000f000L).ushr(12)).toInt())]
            chars[29] =
                lowerCase[(((uuid.leastSignificantBits and 0x0000000000000f00L).ushr(8)).toInt())]
            chars[30] =
                lowerCase[(((uuid.leastSignificantBits and 0x00000000000000f0L).ushr(4)).toInt())]
            chars[31] =
                lowerCase[(((uuid.leastSignificantBits and 0x000000000000000fL)).toInt())]

            return String(chars)
        }

        fun loadColorStateList(context: Context, attributes: a0.c_2, index: Int): ColorStateList? {
            // Prefer the color state list of a referenced resource; otherwise fall back to the attribute's own value.
            val a: TypedArray = attributes.k_2 as TypedArray
            if (a.hasValue(index)) {
                val resourceId = a.getResourceId(index, 0)
                // getResourceId returns the default 0 when the attribute is not a reference. In
                // that case the attribute's own value is used.
                if (resourceId != 0) {
                    val colorStateList = h0.b_2.c(context, resourceId)

                    if (colorStateList != null) {
                        return colorStateList
                    }
                }
            }

            return attributes.Z(index)
        }

        fun loadColorStateListFromArray(
            context: Context,
            a: TypedArray,
            index: Int,
        ): ColorStateList? {
            if (a.hasValue(index)) {
                val resourceId = a.getResourceId(index, 0)
                if (resourceId != 0) {
                    val colorStateList = h0.b_2.c(context, resourceId)

                    if (colorStateList != null) {
                        return colorStateList
                    }
                }
            }

            return a.getColorStateList(index)
        }

        // Converts with the application's display metrics, not a caller's context, and truncates.
        // At density 1.5, 3dp gives 4.5, which becomes 4.
        fun dpToPx(dp: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                AppContext.get().resources.displayMetrics,
            )
                .toInt()
        }

        fun loadDrawable(context: Context?, resourceId: Int): Drawable? {
            return p.j2_2.b().c(context, resourceId)
        }

        fun loadDrawableFromArray(
            context: Context,
            a: TypedArray,
            index: Int,
        ): Drawable? {
            if (a.hasValue(index)) {
                val resourceId = a.getResourceId(index, 0)
                if (resourceId != 0) {
                    val drawable = loadDrawable(context, resourceId)

                    if (drawable != null) {
                        return drawable
                    }
                }
            }

            return a.getDrawable(index)
        }

        // Keeps headroom below Int.MAX_VALUE, because some VMs cannot allocate arrays right at
        // that limit.
        private const val MAX_BUFFER_SIZE = Int.MAX_VALUE - 8

        // Only the first buffer's size is capped by this value; later buffers grow past it.
        private const val BUFFER_SIZE = 8192

        fun getParcelableCompat(parcel: Bundle, activityResultKey: String): Any? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return e.l.b(parcel, activityResultKey)
            }

            @Suppress("DEPRECATION")
            val value = parcel.getParcelable<Parcelable>(activityResultKey)
            // On older versions a value of any other type gives null.
            if (g.a_2::class.java.isInstance(value)) {
                return value
            }
            return null
        }

        // For example, scope 3 named "items" followed by scope 1 with index 2 gives "$.items[2]".
        // A null name leaves a bare dot, and unlisted scopes add nothing.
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
            // scaledDensity is deprecated from API 34. There, one sp is converted to pixels
            // instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, displayMetrics)
            } else {
                @Suppress("DEPRECATION")
                displayMetrics.scaledDensity
            }
        }

        fun isLargeFontScale(context: Context): Boolean {
            val fontScale = context.resources.configuration.fontScale
            // The 1.3 threshold is inclusive.
            return fontScale >= 1.3f
        }

        @Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class,
        )
        // Resolves the provider afresh on every call. Before API 28 this needs the hidden
        // WebView.getFactory, and reflection failures there are rethrown as RuntimeException.
        // Class.forName is told not to initialize the class.
        fun loadWebViewProviderFactoryNoCache(): InvocationHandler? {
            val webViewClassLoader: ClassLoader?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                webViewClassLoader = b4.d_2.l()
            } else {
                val webViewFactoryInstance: Any = try {
                    val webViewFactoryMethod: Method = WebView::class.java.getDeclaredMethod("getFactory")
                    webViewFactoryMethod.setAccessible(true)
                    webViewFactoryMethod.invoke(null)
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException(e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(e)
                }
                webViewClassLoader = webViewFactoryInstance.javaClass.getClassLoader()
            }

            val factoryClass: Class<*> = Class.forName(
                "org.chromium.support_lib_glue.SupportLibReflectionUtil",
                false,
                webViewClassLoader,
            )
            val method: Method = factoryClass.getDeclaredMethod("createWebViewProviderFactory")
            return method.invoke(null) as InvocationHandler?
        }

        fun runUndispatched(
            coroutine: gb.t_2<*>,
            alwaysThrow: Boolean,
            receiver: gb.t_2<*>,
            block: Function2<*, *, *>,
        ): Any? {
            var result: Any?
            try {
                @Suppress("UNCHECKED_CAST")
                result = (block as Function2<Any?, Any?, Any?>).invoke(receiver, coroutine)
            } catch (dispatchException: bb.l0_2) {
                val cause = dispatchException.c
                coroutine.F(bb.p_2(cause, false))
                throw cause
            } catch (throwable: Throwable) {
                result = bb.p_2(throwable, false)
            }
            // A suspended block returns at once without calling coroutine.G or W.
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            val state = coroutine.G(result)
            if (state === bb.f0_2.e) {
                return COROUTINE_SUSPENDED
            }
            coroutine.W()
            if (state is bb.p_2) {
                if (!alwaysThrow) {
                    val cause = state.a
                    // a timeout of this very coroutine returns the block's own result
                    if (cause is bb.c2_2 && cause.c === coroutine) {
                        if (result is bb.p_2) {
                            throw result.a
                        }
                        return result
                    }
                }
                throw state.a
            }
            return bb.f0_2.l(state)
        }

        fun logDebug(arg: Any?, loggerName: String, format: String) {
            val resultLogger: String = "TRuntime.$loggerName"
            // Tags longer than 23 characters make isLoggable throw on older Android versions. With
            // the 9-character "TRuntime." prefix, loggerName must stay within 14. The string is
            // formatted only when the tag is loggable.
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
            if (Log.isLoggable(resultLogger, Log.ERROR)) {
                Log.e(resultLogger, warning, exception)
            }
        }

        fun ViewGroup.setSuppressLayouts(suppress: Boolean) {
            // From API 29 this is called directly. Below that, it is tried once; a
            // NoSuchMethodError turns off the shared flag, so later calls skip it for the whole
            // process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                w3.u_2.b(this, suppress)
            } else if (reflectionSupported) {
                try {
                    w3.u_2.b(this, suppress)
                } catch (ignored: NoSuchMethodError) {
                    // Not available on this Android version; don't try again.
                    reflectionSupported = false
                }
            }
        }
    }
}
