/*
 * Reads the "Android" entry of minVersion and throws IllegalStateException when it is absent.
 */
@file:JvmName("ConfiguratorKt")

package com.syredor.jmap.models.core

val Configurator.minAndroidVersion : Long
    get() {
        return minVersion["Android"]?:
            throw IllegalStateException("Minimum Android version set to ${minVersion["Android"]}")
    }
