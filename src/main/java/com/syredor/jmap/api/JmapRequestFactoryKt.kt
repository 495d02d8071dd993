/*
 * Internal list of capability identifiers, five custom URLs plus the JMAP calendars, core and mail
 * URNs; JvmName fixes the Java-visible class name.
 */
@file:JvmName("JmapRequestFactoryKt")

package com.syredor.jmap.api

internal val usingList: List<String> = listOf(
        "https://www.syredor.com/dev/customer",
        "https://www.syredor.com/dev/files",
        "https://www.syredor.com/dev/notes",
        "https://www.syredor.com/dev/user",
        "https://www.syredor.com/dev/contacts",
        "urn:ietf:params:jmap:calendars",
        "urn:ietf:params:jmap:core",
        "urn:ietf:params:jmap:mail")
