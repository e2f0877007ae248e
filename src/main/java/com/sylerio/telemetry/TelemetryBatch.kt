/*
 * Serializable upload unit pairing one header with a list of wire-level events.
 */
package com.sylerio.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryBatch(
    val header: TelemetryHeader,
    val events: List<TelemetryEventDto>,
)
