package com.sylerio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Latitude/longitude pair as carried in proto-encoded responses
 * (field numbers `lat = 1`, `lon = 2`).
 */
@Serializable
data class ProtoPoint(
    @ProtoNumber(1) val lat: Double = 0.0,
    @ProtoNumber(2) val lon: Double = 0.0,
)
