/*
 * Maps a Contact to and from a JSON object through Moshi. The constructor looks up one adapter per
 * value type and keeps them for every later call, while the options table fixes which key maps to
 * which index. fromJson walks the object's keys in any order, hands each value to its type's
 * adapter and stores it in a local. It builds the Contact only once the object is closed and every
 * field but avatar has been seen. toJson writes the same eighteen keys back in table order, so
 * fromJson can read its output again.
 */
package com.syredor.jmap.models.contacts

import com.syredor.jmap.models.core.File
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Its only state is the key table and the adapters resolved in the constructor, none of which
 * change after construction, so one instance serves any number of reads and writes.
 */
class ContactJsonAdapter(moshi: Moshi) : JsonAdapter<Contact>() {
    /**
     * Key table read by selectName. A key's position here is the number matched in the when of
     * fromJson, so "id" is 0 and "notes" is 17. Inserting or reordering a name shifts every branch
     * after it.
     */
    private val options = JsonReader.Options.of("id", "isFlagged", "avatar", "prefix", "firstName",
            "lastName", "suffix", "nickname", "birthday", "anniversary", "company", "department",
            "jobTitle", "emails", "phones", "online", "addresses", "notes")

    /**
     * Each adapter is fetched once here and shared by all fields of its type, whatever field name
     * is passed in the lookup.
     */
    private val contactIdAdapter = moshi.adapter<ContactId>(ContactId::class.java, emptySet(), "id")
    /**
     * Looked up by the primitive boolean type. isFlagged has no default, so both a JSON null and
     * an absent key end in an exception.
     */
    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType!!, emptySet(),
            "isFlagged")
    /**
     * The only adapter whose result is never checked for null, so avatar may be null or missing
     * and still reaches the Contact constructor as null.
     */
    private val nullableFileAdapter = moshi.adapter<File?>(File::class.java, emptySet(), "avatar")
    /**
     * Shared by all nine string fields, prefix through notes, none of which accepts null.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "prefix")
    /**
     * Serves both birthday and anniversary.
     */
    private val contactDateAdapter = moshi.adapter<ContactDate>(ContactDate::class.java, emptySet(), "birthday")
    /**
     * Serves emails, phones and online. An empty array gives an empty list and is accepted, but
     * null is not.
     */
    private val listOfContactInformationAdapter = moshi.adapter<List<ContactInformation>>(Types.newParameterizedType(List::class.java, ContactInformation::class.java), emptySet(),
            "emails")
    /**
     * Used only for addresses.
     */
    private val listOfAddressInformationAdapter = moshi.adapter<List<AddressInformation>>(Types.newParameterizedType(List::class.java, AddressInformation::class.java), emptySet(),
            "addresses")

    /**
     * Reads one JSON object into a Contact. Each field lives in a nullable local so that a missing
     * key can be told apart once the object has been read. A key that appears twice overwrites the
     * earlier value, so the last occurrence wins. Any exception from a field adapter ends the read
     * with nothing returned.
     */
    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): Contact? {
        var id: ContactId? = null
        var isFlagged: Boolean? = null
        var avatar: File? = null
        var prefix: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var suffix: String? = null
        var nickname: String? = null
        var birthday: ContactDate? = null
        var anniversary: ContactDate? = null
        var company: String? = null
        var department: String? = null
        var jobTitle: String? = null
        var emails: List<ContactInformation>? = null
        var phones: List<ContactInformation>? = null
        var online: List<ContactInformation>? = null
        var addresses: List<AddressInformation>? = null
        var notes: String? = null
        // The reader must be positioned at the start of an object; anything else fails here before
        // any field is read.
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matching index from options, or -1 for any other key. For
            // example, {"nickname":"Al"} selects 7 and {"color":"red"} selects -1.
            when (reader.selectName(options)) {
                0 -> {
                    id = contactIdAdapter.fromJson(reader)
                    // An explicit JSON null is rejected as soon as it is read, with the field name
                    // and the reader's position. An absent key is caught later by the
                    // missing-property checks.
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id",
                                reader)
                    }
                }
                1 -> {
                    isFlagged = booleanAdapter.fromJson(reader)
                    if (isFlagged == null) {
                        throw Util.unexpectedNull("isFlagged",
                                "isFlagged", reader)
                    }
                }
                // No null check here: {"avatar": null} and a missing avatar key both leave avatar
                // null.
                2 -> avatar = nullableFileAdapter.fromJson(reader)
                3 -> {
                    prefix = stringAdapter.fromJson(reader)
                    if (prefix == null) {
                        throw Util.unexpectedNull("prefix",
                                "prefix", reader)
                    }
                }
                4 -> {
                    firstName = stringAdapter.fromJson(reader)
                    if (firstName == null) {
                        throw Util.unexpectedNull("firstName",
                                "firstName", reader)
                    }
                }
                5 -> {
                    lastName = stringAdapter.fromJson(reader)
                    if (lastName == null) {
                        throw Util.unexpectedNull("lastName",
                                "lastName", reader)
                    }
                }
                6 -> {
                    suffix = stringAdapter.fromJson(reader)
                    if (suffix == null) {
                        throw Util.unexpectedNull("suffix",
                                "suffix", reader)
                    }
                }
                7 -> {
                    nickname = stringAdapter.fromJson(reader)
                    if (nickname == null) {
                        throw Util.unexpectedNull("nickname",
                                "nickname", reader)
                    }
                }
                8 -> {
                    birthday = contactDateAdapter.fromJson(reader)
                    if (birthday == null) {
                        throw Util.unexpectedNull("birthday",
                                "birthday", reader)
                    }
                }
                9 -> {
                    anniversary = contactDateAdapter.fromJson(reader)
                    if (anniversary == null) {
                        throw Util.unexpectedNull("anniversary",
                                "anniversary", reader)
                    }
                }
                10 -> {
                    company = stringAdapter.fromJson(reader)
                    if (company == null) {
                        throw Util.unexpectedNull("company",
                                "company", reader)
                    }
                }
                11 -> {
                    department = stringAdapter.fromJson(reader)
                    if (department == null) {
                        throw Util.unexpectedNull("department",
                                "department", reader)
                    }
                }
                12 -> {
                    jobTitle = stringAdapter.fromJson(reader)
                    if (jobTitle == null) {
                        throw Util.unexpectedNull("jobTitle",
                                "jobTitle", reader)
                    }
                }
                13 -> {
                    emails = listOfContactInformationAdapter.fromJson(reader)
                    if (emails == null) {
                        throw Util.unexpectedNull("emails", "emails",
                                reader)
                    }
                }
                14 -> {
                    phones = listOfContactInformationAdapter.fromJson(reader)
                    if (phones == null) {
                        throw Util.unexpectedNull("phones", "phones",
                                reader)
                    }
                }
                15 -> {
                    online = listOfContactInformationAdapter.fromJson(reader)
                    if (online == null) {
                        throw Util.unexpectedNull("online", "online",
                                reader)
                    }
                }
                16 -> {
                    addresses = listOfAddressInformationAdapter.fromJson(reader)
                    if (addresses == null) {
                        throw Util.unexpectedNull("addresses", "addresses",
                                reader)
                    }
                }
                17 -> {
                    notes = stringAdapter.fromJson(reader)
                    if (notes == null) {
                        throw Util.unexpectedNull("notes",
                                "notes", reader)
                    }
                }
                -1 -> {
                    // Unknown name: skip it together with its value
                    reader.skipName()
                    // Skipping the name alone would leave its value in place to be taken for the
                    // next key.
                    reader.skipValue()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // The required fields are checked in the order below, and only the first one still null is
        // reported. With both firstName and notes absent, the error names firstName.
        if (id == null) {
            throw Util.missingProperty("id", "id", reader)
        }
        if (isFlagged == null) {
            throw Util.missingProperty("isFlagged", "isFlagged", reader)
        }
        if (prefix == null) {
            throw Util.missingProperty("prefix", "prefix", reader)
        }
        if (firstName == null) {
            throw Util.missingProperty("firstName", "firstName", reader)
        }
        if (lastName == null) {
            throw Util.missingProperty("lastName", "lastName", reader)
        }
        if (suffix == null) {
            throw Util.missingProperty("suffix", "suffix", reader)
        }
        if (nickname == null) {
            throw Util.missingProperty("nickname", "nickname", reader)
        }
        if (birthday == null) {
            throw Util.missingProperty("birthday", "birthday", reader)
        }
        if (anniversary == null) {
            throw Util.missingProperty("anniversary", "anniversary", reader)
        }
        if (company == null) {
            throw Util.missingProperty("company", "company", reader)
        }
        if (department == null) {
            throw Util.missingProperty("department", "department", reader)
        }
        if (jobTitle == null) {
            throw Util.missingProperty("jobTitle", "jobTitle", reader)
        }
        if (emails == null) {
            throw Util.missingProperty("emails", "emails", reader)
        }
        if (phones == null) {
            throw Util.missingProperty("phones", "phones", reader)
        }
        if (online == null) {
            throw Util.missingProperty("online", "online", reader)
        }
        if (addresses == null) {
            throw Util.missingProperty("addresses", "addresses", reader)
        }
        if (notes == null) {
            throw Util.missingProperty("notes", "notes", reader)
        }
        // Every local passed here except avatar has been proven non-null above. The arguments go
        // by position, so their order must follow the Contact constructor's parameters.
        return Contact(id, isFlagged, avatar, prefix, firstName, lastName, suffix, nickname, birthday,
                anniversary, company, department, jobTitle, emails, phones, online, addresses, notes)
    }

    /**
     * Writes a Contact as one JSON object with all eighteen keys in the same order as the options
     * table. Each value goes through the same adapter used to read it.
     */
    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: Contact?) {
        // A null Contact is refused rather than written as JSON null, and the message directs
        // callers to wrap the adapter with nullSafe for nullable values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        contactIdAdapter.toJson(writer, value_.id)
        writer.name("isFlagged")
        booleanAdapter.toJson(writer, value_.isFlagged)
        // The avatar key is always written. Whether a null avatar then appears as a value is left
        // to nullableFileAdapter and the writer.
        writer.name("avatar")
        nullableFileAdapter.toJson(writer, value_.avatar)
        writer.name("prefix")
        stringAdapter.toJson(writer, value_.prefix)
        writer.name("firstName")
        stringAdapter.toJson(writer, value_.firstName)
        writer.name("lastName")
        stringAdapter.toJson(writer, value_.lastName)
        writer.name("suffix")
        stringAdapter.toJson(writer, value_.suffix)
        writer.name("nickname")
        stringAdapter.toJson(writer, value_.nickname)
        writer.name("birthday")
        contactDateAdapter.toJson(writer, value_.birthday)
        writer.name("anniversary")
        contactDateAdapter.toJson(writer, value_.anniversary)
        writer.name("company")
        stringAdapter.toJson(writer, value_.company)
        writer.name("department")
        stringAdapter.toJson(writer, value_.department)
        writer.name("jobTitle")
        stringAdapter.toJson(writer, value_.jobTitle)
        writer.name("emails")
        listOfContactInformationAdapter.toJson(writer, value_.emails)
        writer.name("phones")
        listOfContactInformationAdapter.toJson(writer, value_.phones)
        writer.name("online")
        listOfContactInformationAdapter.toJson(writer, value_.online)
        writer.name("addresses")
        listOfAddressInformationAdapter.toJson(writer, value_.addresses)
        writer.name("notes")
        stringAdapter.toJson(writer, value_.notes)
        // Closes the object opened by beginObject. The writer is not flushed or closed here, so
        // the caller still owns it.
        writer.endObject()
    }

    /**
     * Returns a fixed label naming Contact.
     */
    override fun toString(): String {
        // The capacity of 29 is exactly the length of the three appended pieces, 21 + 7 + 1
        // characters, so the buffer never grows.
        val sb = StringBuilder(29)
        sb.append("GeneratedJsonAdapter(").append("Contact").append(')')
        return sb.toString()
    }


}
