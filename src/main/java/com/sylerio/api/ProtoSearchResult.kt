/*
 * Holds one search result as a protobuf record, and every field has a default, so missing tags
 * decode as null or an empty map.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The ProtoNumber tags set the wire format, so changing a number breaks decoding of data already
 * encoded.
 */
@Serializable
data class ProtoSearchResult(
    @ProtoNumber(1) val id: String? = null,
    @ProtoNumber(2) val name: String? = null,
    @ProtoNumber(3) val layer: String? = null,
    @ProtoNumber(4) val source: String? = null,
    @ProtoNumber(5) val point: ProtoPoint? = null,
    @ProtoNumber(6) val match_type: String? = null,
    @ProtoNumber(7) val properties: Map<String, String> = emptyMap()
)
