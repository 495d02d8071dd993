package com.syredor.jmap.api

/**
 * using falls back to the shared usingList unless a caller passes one.
 */
data class Request(
        val methodCalls: List<Invocation<*>>,
        // capabilities the request uses
        val using: List<String> = usingList
)
