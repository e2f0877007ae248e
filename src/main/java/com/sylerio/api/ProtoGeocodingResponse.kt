/*
 * Holds a protobuf geocoding reply; fields missing from the message fall back to an empty result
 * list and a null status.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ProtoGeocodingResponse(
    @ProtoNumber(1)
    val results: List<ProtoSearchResult> = emptyList(),

    @ProtoNumber(2)
    val status: String? = null
)
