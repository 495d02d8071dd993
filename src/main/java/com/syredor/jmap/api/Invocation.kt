package com.syredor.jmap.api

// An invocation can be a Request in a request, or a Response value in a response
data class Invocation<T>(
    val name: JmapMethod,
    val arguments: T,
    val clientId: String = name.methodName
)
