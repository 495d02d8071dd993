/*
 * Returns the first mailbox with the given role, and throws JsonDataException instead of returning
 * null when no mailbox has it.
 */
package com.syredor.jmap.models.email

import com.squareup.moshi.JsonDataException

fun List<MailBoxData>.findMailboxWithRole(role: MailBoxRole) =
    firstOrNull { it.role == role } ?: throw JsonDataException("Cannot find mailbox with role $role")
