/*
 * Parses each JMAP invocation in two passes, because the argument type is known only after the
 * method name is read. The first pass reads name, arguments and client id generically through the
 * Triple adapter. The second pass maps the name to a JmapMethod and re-reads the untyped arguments
 * with the adapter chosen for that method. Writing only swaps the enum for its name string. The
 * Factory installs this adapter for parameterized Invocation types.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.contacts.Contact
import com.syredor.jmap.models.contacts.ContactId
import com.syredor.jmap.models.core.UserPreferencesData
import com.syredor.jmap.models.email.EmailData
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailBoxData
import com.syredor.jmap.models.email.MailboxId
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import com.squareup.moshi.Types as TypeUtils

/**
 * Reads and writes an [Invocation] through a (method name, arguments, client id) [Triple],
 * parsing the arguments with the adapter that fits the method.
 */
class JmapInvocationAdapter(val moshi: Moshi) : JsonAdapter<Invocation<Any>>() {

    /**
     * Arguments are typed as Any here, so this pass yields only generic maps and lists; typed
     * parsing waits until the method name is known.
     */
    private val tripleAdapter: JsonAdapter<Triple<String, Any, String>> = moshi.adapter(
        TypeUtils.newParameterizedType(Triple::class.java, String::class.java, Any::class.java, String::class.java)
    )

    /**
     * If the triple adapter returns null, the result is null. An unknown name throws
     * IllegalArgumentException from valueOfName. A null typed result is replaced by a bare Any().
     */
    override fun fromJson(reader: JsonReader): Invocation<Any>? = tripleAdapter.fromJson(reader)?.let {
        Invocation(
                name = JmapMethod.valueOfName(it.first),
                arguments = getAdapterForJmapMethod(JmapMethod.valueOfName(it.first))
                    .fromJsonValue(it.second) ?: Any(),
                clientId = it.third)
    }

    override fun toJson(writer: JsonWriter, value: Invocation<Any>?) {
        // A null invocation writes nothing at all, not even a JSON null.
        if (value == null) return

        val tripleString = Triple(value.name.methodName, value.arguments, value.clientId)
        tripleAdapter.toJson(writer, tripleString)
    }

    /**
     * The when covers every JmapMethod entry, so adding an entry requires a branch here. For
     * example, "Email/get" maps to GetResponse<EmailData>, and fromJsonValue turns the generic map
     * into that class.
     */
    private fun getAdapterForJmapMethod(name: JmapMethod): JsonAdapter<out Any?> = when (name) {
        JmapMethod.GET_USER_PREFERENCES -> moshi.adapter(TypeUtils.newParameterizedType(GetResponse::class.java, UserPreferencesData::class.java))
        JmapMethod.GET_MAILBOX -> moshi.adapter(TypeUtils.newParameterizedType(GetResponse::class.java, MailBoxData::class.java))
        JmapMethod.QUERY_MAILBOX -> moshi.adapter(TypeUtils.newParameterizedType(QueryResponse::class.java, MailboxId::class.java))
        JmapMethod.GET_EMAIL -> moshi.adapter(TypeUtils.newParameterizedType(GetResponse::class.java, EmailData::class.java))
        JmapMethod.GET_CONTACTS -> moshi.adapter(TypeUtils.newParameterizedType(GetResponse::class.java, Contact::class.java))
        JmapMethod.CHANGES_EMAIL -> moshi.adapter(TypeUtils.newParameterizedType(ChangesResponse::class.java, EmailId::class.java))
        JmapMethod.CHANGES_CONTACTS -> moshi.adapter(TypeUtils.newParameterizedType(ChangesResponse::class.java, ContactId::class.java))
        JmapMethod.SET_EMAIL, JmapMethod.PUSH_REGISTER_DEVICE, JmapMethod.ERROR -> moshi.adapter(Any::class.java) // these correspond to Json objects
    }

    companion object Factory : JsonAdapter.Factory {
        override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
            // Only parameterized Invocation types match; a raw Invocation or any other type gets
            // null, so Moshi moves on to its other factories.
            return if (TypeUtils.getRawType(type) == Invocation::class.java && type is ParameterizedType) {
                JmapInvocationAdapter(moshi)
            } else {
                null
            }
        }
    }
}
