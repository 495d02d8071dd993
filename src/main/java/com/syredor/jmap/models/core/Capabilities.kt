/*
 * Maps each capability to the URN or URL key string that identifies it.
 */
package com.syredor.jmap.models.core

enum class Capabilities(val key: String) {
    Contacts(key = "urn:ietf:params:jmap:contacts"),
    FMContacts(key = "https://www.syredor.com/dev/contacts"),
    FMMail(key = "https://www.syredor.com/dev/mail"),
    Jmap(key = "urn:ietf:params:jmap:core")
}
