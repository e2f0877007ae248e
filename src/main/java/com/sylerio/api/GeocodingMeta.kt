/*
 * Serializable metadata holding an optional version string and query info, each defaulting to
 * null.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class GeocodingMeta(
    val version: String? = null,
    val query: QueryInfo? = null
)
