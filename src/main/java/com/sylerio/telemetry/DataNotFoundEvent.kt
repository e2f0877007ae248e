/*
 * Serializable record of a geocoding or routing miss, with its query and an optional user
 * position.
 */
package com.sylerio.telemetry

import kotlinx.datetime.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The timestamp defaults to construction time, in epoch milliseconds.
 */
@Serializable
data class DataNotFoundEvent(
    @SerialName("event_type") val eventType: DataNotFoundEventType,
    @SerialName("query_details") val queryDetails: String,
    @SerialName("user_lat") val userLat: Double? = null,
    @SerialName("user_lon") val userLon: Double? = null,
    @SerialName("timestamp") val timestamp: Long = Clock.System.now().toEpochMilliseconds()
)
