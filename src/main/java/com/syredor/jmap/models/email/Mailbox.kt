package com.syredor.jmap.models.email

import com.squareup.moshi.JsonDataException as t_2

/**
 * Takes the first mailbox with the role and ignores later ones; throws instead of returning null.
 */
fun List<MailBoxData>.findMailboxWithRole(role: MailBoxRole) =
    firstOrNull { it.role == role } ?: throw t_2("Cannot find mailbox with role $role")
