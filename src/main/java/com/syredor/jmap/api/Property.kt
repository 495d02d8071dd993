/*
 * Holds a single property name as a one-field value object.
 */
package com.syredor.jmap.api

internal data class Property(
        val property: String
)
