/*
 * The library parts of app.util3.AppUtils, moved here unchanged: Firebase components' dependency
 * check (m8), Sentry's sampling and ids (io.sentry.c_2, util.h_2/k), Room's SQLite driver (p3),
 * resource loading on renamed appcompat internals (a0.c_2, h0.b_2, p.j2_2), a Parcelable lookup
 * (e.l, g.a_2), WebView's provider factory (b4.d_2), kotlinx.coroutines' undispatched start
 * (gb.t_2, bb.*) and layout suppression (w3.u_2), none of which exist under these names. Nothing
 * in the app calls them; this file stays out of the build.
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

abstract class FoldedAppUtilsLibrary {
    open fun onStateChanged(result: s.r_2) {}
    abstract fun onResult(result: JsonPrefDelegate)

    companion object {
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
                while (iterator.hasNext()) {
                    result.add(iterator.next())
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
