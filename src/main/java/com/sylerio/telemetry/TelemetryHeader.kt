/*
 * Serializable export header: session id and export timestamp under snake_case names, plus
 * optional device metadata.
 */
package com.sylerio.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelemetryHeader(
    @SerialName("session_id")
    val sessionId: String,
    @SerialName("export_ts")
    val exportTs: Long = nowMs(),
    val device: DeviceMetadataDto? = null,
)
