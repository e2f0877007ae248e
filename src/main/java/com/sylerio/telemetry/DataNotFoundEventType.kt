/*
 * Failure kinds reported by DataNotFoundEvent.
 */
package com.sylerio.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DataNotFoundEventType {
    /**
     * Serial names keep encoded values fixed if constants are renamed.
     */
    @SerialName("GEOCODING_MISS") GEOCODING_MISS,
    @SerialName("ROUTING_FAILURE") ROUTING_FAILURE
}
