/*
 * Wraps an account id string; ids sort by plain string order of the raw value.
 */
package com.syredor.jmap.models.core

import java.io.Serializable

data class AccountId(override val rawValue: String):JmapId, Serializable, Comparable<AccountId> {
    override fun compareTo(other: AccountId): Int {
        return rawValue.compareTo(other.rawValue)
    }
}
