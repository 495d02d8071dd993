/*
 * Holds a response's session state and its method results in list order.
 */
package com.syredor.jmap.api

data class MethodResponses(
        val sessionState: String,
        val methodResponses: List<Invocation<*>>
)
