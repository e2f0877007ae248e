/*
 * Holds a serializable feature list whose type defaults to FeatureCollection, plus optional
 * geocoding metadata.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val type: String = "FeatureCollection",
    val features: List<Feature>,
    val geocoding: GeocodingMeta? = null,
)
