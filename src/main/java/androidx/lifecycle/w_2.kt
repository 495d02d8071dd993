/*
 * Decides once per class, and caches, how an s_2 observer class is handled: reflectively (1) or
 * through constructors of generated adapter classes (2). c first looks for an adapter class named
 * after the observer. If none exists, it scans for c0_2-annotated methods through the shared d_2.c
 * cache. Failing both, it inherits adapter constructors from s_2 supertypes by recursing into
 * itself. a instantiates one recorded constructor with an observer, and b builds the adapter's
 * simple name.
 */
package androidx.lifecycle

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

abstract class w_2 {

    companion object {
        /**
         * Result of c for each class it finishes with, so repeated and recursive calls on shared
         * supertypes skip reflection.
         */
        @JvmField
        val a: HashMap<Class<*>, Int> = HashMap()

        /**
         * c writes an entry here exactly when it records 2 for a class, which is why the recursive
         * lookups below can read b[superclass] and b[intrface] with !!.
         */
        @JvmField
        val b: HashMap<Class<*>, List<Constructor<*>>> = HashMap()

        /**
         * Any reflection failure, and any exception thrown inside the constructor, is rethrown
         * wrapped in RuntimeException.
         */
        @JvmStatic
        fun a(constructor: Constructor<*>, observer: s_2) {
            try {
                constructor.newInstance(observer)!!
                // No generated adapter type exists in this build, so every created instance fails the cast
                throw ClassCastException()
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            } catch (e: InstantiationException) {
                throw RuntimeException(e)
            } catch (e: InvocationTargetException) {
                throw RuntimeException(e)
            }
        }

        @JvmStatic
        fun b(className: String): String {
            // Example: "Outer.Inner" becomes "Outer_Inner_LifecycleAdapter", so nested classes map
            // to one flat name.
            return className.replace(".", "_") + "_LifecycleAdapter"
        }

        // Returns 1 when the observer is handled reflectively, 2 when adapter constructors were recorded in b
        @JvmStatic
        fun c(klass: Class<*>): Int {
            val cached = a[klass]
            if (cached != null) {
                return cached
            }
            var type = 1
            // Anonymous and local classes have no canonical name and are recorded as 1.
            if (klass.canonicalName != null) {
                var adapterConstructors: MutableList<Constructor<*>>? = null
                val constructor: Constructor<*>? = try {
                    val pkg = klass.`package`
                    var name: String? = klass.canonicalName
                    val fullPackage: String = if (pkg != null) pkg.name!! else ""
                    if (fullPackage.isNotEmpty()) {
                        // Canonical name com.x.Outer.Inner in package com.x leaves Outer.Inner, so
                        // the class looked up is com.x.Outer_Inner_LifecycleAdapter.
                        name = name!!.substring(fullPackage.length + 1)
                    }
                    val adapterName = b(name!!)
                    val adapterClass = Class.forName(
                        if (fullPackage.isNotEmpty()) "$fullPackage.$adapterName" else adapterName
                    )
                    // The adapter must declare a constructor taking exactly the observer class; if
                    // it is absent, that is an error rather than a missing adapter.
                    val declared = adapterClass.getDeclaredConstructor(klass)
                    if (!declared.isAccessible) {
                        declared.isAccessible = true
                    }
                    declared
                } catch (e: ClassNotFoundException) {
                    null
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException(e)
                }
                if (constructor == null) {
                    val infoCache = d_2.c
                    // A stored false skips rescanning the methods; a class found to be annotated
                    // is handed to infoCache.a.
                    val knownResult = infoCache.b[klass]
                    val annotated: Boolean
                    if (knownResult == null) {
                        val declaredMethods = try {
                            klass.declaredMethods
                        } catch (e: NoClassDefFoundError) {
                            throw IllegalArgumentException(
                                "The observer class has some methods that use newer APIs which are not available in the current OS version. Lifecycles cannot access even other methods so you should make sure that your observer classes only access framework classes that are available in your min API level OR use lifecycle:compiler annotation processor.",
                                e
                            )
                        }
                        var found = false
                        for (method in declaredMethods) {
                            if (method.getAnnotation(c0_2::class.java) != null) {
                                infoCache.a(klass, declaredMethods)
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            infoCache.b[klass] = false
                        }
                        annotated = found
                    } else {
                        annotated = knownResult
                    }
                    if (!annotated) {
                        val superclass = klass.superclass
                        if (superclass != null && s_2::class.java.isAssignableFrom(superclass)) {
                            // If any s_2 supertype needs reflection, so does this class, and no
                            // constructors are stored for it.
                            if (c(superclass) == 1) {
                                a[klass] = type
                                return type
                            }
                            // The copy keeps interface constructors appended below out of the
                            // superclass's cached list.
                            adapterConstructors = ArrayList(b[superclass]!!)
                        }
                        for (intrface in klass.interfaces) {
                            if (intrface == null || !s_2::class.java.isAssignableFrom(intrface)) {
                                continue
                            }
                            if (c(intrface) == 1) {
                                a[klass] = type
                                return type
                            }
                            if (adapterConstructors == null) {
                                adapterConstructors = ArrayList()
                            }
                            adapterConstructors.addAll(b[intrface]!!)
                        }
                        if (adapterConstructors != null) {
                            b[klass] = adapterConstructors
                            type = 2
                        }
                    }
                } else {
                    b[klass] = listOf(constructor)
                    type = 2
                }
            }
            a[klass] = type
            return type
        }
    }
}
