/*
 * Holds the endpoint list and minimum version numbers keyed by name, read from JSON.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Configurator (
    val endpoints: List<Endpoint>,
    val minVersion: Map<String, Long>
    ){}
