/*
 * Wraps a raw string id; data-class equality compares rawValue, and instances are Serializable.
 */
package com.syredor.jmap.models.core

import java.io.Serializable

data class UserId(override val rawValue: String): JmapId, Serializable
