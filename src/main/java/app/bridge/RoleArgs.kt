package app.bridge

import com.syredor.jmap.models.email.MailBoxRole

class RoleArgs(val role: MailBoxRole) {
    // The account id is never set, so only the role takes part in equality and hashing.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is RoleArgs && role == other.role
    }

    override fun hashCode(): Int = role.hashCode() * 31

    /**
     * Always prints accountId=null, because the class holds no account id.
     */
    override fun toString(): String = "Args(role=$role, accountId=null)"
}
