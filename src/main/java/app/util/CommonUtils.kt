/*
 * Small inline helpers with no shared state, each taking everything it needs as parameters, so
 * they can be called in any order and their bodies are copied into each caller. Most build strings
 * by appending a prefix, a number or class, and a suffix to a StringBuilder. Others fold a Boolean
 * into a hash or add an Int to a UInt. Some obtain Moshi adapters, subjects and reflection
 * property objects, passing results through a not-null expression check. The last two write one
 * map value into a Sentry ObjectWriter under a field name.
 */
package app.util

import androidx.recyclerview.widget.RecyclerView
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import app.network.AppLogger
import io.sentry.ILogger
import io.sentry.ObjectWriter
import app.subject.ComposeStateSubject
import app.subject.SubjectFactory
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.UInt
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.PropertyReference1Impl
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

object CommonUtils {

    @Suppress("NOTHING_TO_INLINE")
    inline fun combineHash(hash: Int, multiplier: Int, flag: Boolean): Int {
        // On the JVM a Boolean hashes to 1231 for true and 1237 for false. So hash 3, multiplier
        // 31 and true give (3 + 1231) * 31 = 38254; the Int overflow wraps silently.
        return (hash + flag.hashCode()) * multiplier
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun plusUInt(a: UInt, b: Int): UInt {
        // toUInt keeps the bits, so a negative b acts as a large unsigned number and the sum wraps
        // modulo 2^32: 5u plus -1 gives 4294967295 + 5, which is 4u.
        return a + b.toUInt()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun <T> adapterFor(moshi: Moshi, type: Class<*>?, fieldName: String, expression: String): JsonAdapter<T> {
        // A null type throws NullPointerException here before Moshi is asked; no qualifier
        // annotations are passed, and fieldName goes to Moshi as given.
        val adapter = moshi.adapter<T>(type!!, emptySet<Annotation>(), fieldName)
        // Throws NullPointerException whose message names expression if the adapter came back
        // null.
        Intrinsics.checkNotNullExpressionValue(adapter, expression)
        return adapter
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun newClassCastException(iterator: Iterator<Any?>): ClassCastException {
        // Throws NullPointerException when the next element is null.
        iterator.next()!!.javaClass
        // The exception is returned, not thrown, and the iterator has already advanced by one
        // element.
        return ClassCastException()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun concatWithCapacity(capacity: Int, str: String): String {
        // capacity only presizes the buffer and never truncates: capacity 2 with "hello" still
        // returns "hello".
        val sb = StringBuilder(/* initialCapacity = */ capacity)
        sb.append(str)
        return sb.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun concatIntWithSuffix(value: Int, prefix: String, suffix: String): String {
        val sb = StringBuilder(prefix)
        // Example: value 7, prefix "id=", suffix ";" gives "id=7;".
        sb.append(value)
        sb.append(suffix)
        return sb.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun concatLong(value: Long, prefix: String): String {
        val sb = StringBuilder(prefix)
        sb.append(value)
        return sb.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun appendView(view: RecyclerView, builder: StringBuilder): String {
        // The caller's builder is changed in place and keeps this text; a missing adapter or
        // layout manager prints as "null".
        builder.append(" $view, adapter:${view.adapter}, layout:${view.layoutManager}, context:${view.context}")
        return builder.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun concatClass(value: Class<out Any?>, prefix: String): String {
        val sb = StringBuilder(prefix)
        // Appends the Class's toString, which carries a "class " or "interface " word before the
        // name.
        sb.append(value)
        return sb.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun concatIntRange(prefix: String, value: Int, suffix: Int, mid: String): String {
        val sb = StringBuilder(prefix)
        // Order is prefix, value, mid, then the Int named suffix: "[", 2, "..", 5 gives "[2..5".
        sb.append(value)
        sb.append(mid)
        sb.append(suffix)
        return sb.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun concatTwo(str1: String, str2: String): String {
        val sb = StringBuilder(str1)
        sb.append(str2)
        return sb.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun concatThree(str1: String, str2: String, str3: String): String {
        val sb = StringBuilder(str1)
        sb.append(str2)
        sb.append(str3)
        return sb.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun appendLongAndString(builder: StringBuilder, value: Long, str: String): String {
        // Appends to the caller's builder, so the returned text also stays in that builder.
        builder.append(value)
        builder.append(str)
        return builder.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun appendStringAndChar(builder: StringBuilder, str: String, char: Char): String {
        // Like the method above, this changes the caller's builder.
        builder.append(str)
        builder.append(char)
        return builder.toString()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun newBuilderWithInt(value: Int, prefix: String, suffix: String): StringBuilder {
        val sb = StringBuilder(prefix)
        sb.append(value)
        sb.append(suffix)
        // Returns the builder rather than a String so the caller can keep appending.
        return sb
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun newBuilderThree(str1: String, str2: String, str3: String): StringBuilder {
        val sb = StringBuilder(str1)
        sb.append(str2)
        sb.append(str3)
        return sb
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun newBuilderFive(
        str1: String,
        str2: String,
        str3: String,
        str4: String,
        str5: String
    ): StringBuilder {
        val sb = StringBuilder(str1)
        sb.append(str2)
        sb.append(str3)
        sb.append(str4)
        sb.append(str5)
        // The five strings are joined in argument order with no separator.
        return sb
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun mutablePropertyOf(
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int
    ): KMutableProperty1<*, *> {
        // Builds a settable property reference from owner, name, signature and flags and passes it
        // through Reflection.
        return Reflection.mutableProperty1(
            MutablePropertyReference1Impl(owner, name, signature, flags)
        )
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun propertyOf(
        owner: Class<*>,
        name: String,
        signature: String, flags: Int
    ): KProperty1<*, *> {
        // Read-only counterpart of mutablePropertyOf, built the same way.
        return Reflection.property1(
            PropertyReference1Impl(owner, name, signature, flags)
        )
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun newSubjectFactory(expression: String): SubjectFactory {
        val factory = SubjectFactory()
        Intrinsics.checkNotNullExpressionValue(factory, expression)
        return factory
    }

    /** A new Rx PublishSubject (the null check of its creation kept). */
    @Suppress("NOTHING_TO_INLINE")
    inline fun <T : Any> createDWithName(expression: String): io.reactivex.rxjava3.subjects.PublishSubject<T> {
        val subject = io.reactivex.rxjava3.subjects.PublishSubject.create<T>()
        Intrinsics.checkNotNullExpressionValue(subject, expression)
        return subject
    }

    /** A new Rx BehaviorSubject (the null check of its creation kept). */
    @Suppress("NOTHING_TO_INLINE")
    inline fun <T : Any> createBWithName(expression: String): io.reactivex.rxjava3.subjects.BehaviorSubject<T> {
        val subject = io.reactivex.rxjava3.subjects.BehaviorSubject.create<T>()
        Intrinsics.checkNotNullExpressionValue(subject, expression)
        return subject
    }

    /** Logs [prefix], [value] and a closing parenthesis under [tag]. */
    @Suppress("NOTHING_TO_INLINE")
    inline fun logConcatenated(prefix: String, value: String?, tag: String) {
        // A null value is printed as "null": "open(" and "a" log "open(a)".
        AppLogger.logInfo(tag, prefix + value + ")")
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun newComposeStateSubject(expression: String): ComposeStateSubject<Any> {
        val subject = ComposeStateSubject<Any>()
        Intrinsics.checkNotNullExpressionValue(subject, expression)
        return subject
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun requireNull(value: Any?) {
        // Passes only for null; any non-null value throws ClassCastException.
        if (value != null) throw ClassCastException()
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun logMessage(prefix: String, suffix: String, tag: String) {
        val msg = StringBuilder(prefix)
        msg.append(suffix)
        val result = msg.toString()
        // The message is prefix followed directly by suffix, with no separator.
        AppLogger.logInfo(tag, result)
    }

    @Suppress("NOTHING_TO_INLINE")
    @Throws(IOException::class)
    inline fun writeMapEntry(
        store: HashMap<String, Any?>,
        key: String,
        writer: ObjectWriter,
        fieldName: String,
        logger: ILogger
    ) {
        // A missing key and a key mapped to null both give null, and the field is still written
        // with that null value.
        val value = store[key]
        // The name must be written before its value, so these two calls keep this order.
        writer.name(fieldName)
        writer.value(logger, value)
    }

    @Suppress("NOTHING_TO_INLINE")
    @Throws(IOException::class)
    inline fun writeConcurrentMapEntry(
        store: ConcurrentHashMap<String, Any?>,
        key: String,
        writer: ObjectWriter,
        fieldName: String,
        logger: ILogger
    ) {
        // ConcurrentHashMap holds no null values, so null here means only that the key is absent.
        val value = store[key]
        writer.name(fieldName)
        writer.value(logger, value)
    }
}
