/*
 * List of conditions joined by an operator string that defaults to "OR".
 */
package com.syredor.jmap.api

internal data class Filter(
    val operator: String = "OR",
    val conditions: List<Any>
)
