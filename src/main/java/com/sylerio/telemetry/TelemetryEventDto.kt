/*
 * Serializable base for wire events, each exposing a type tag and timestamp.
 */
package com.sylerio.telemetry

import kotlinx.serialization.Serializable

/**
 * Wire-level event schema.
 */
@Serializable
sealed class TelemetryEventDto {
    abstract val type: String
    abstract val ts: Long
}
