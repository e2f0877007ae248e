/*
 * Serializable feature that wraps one geometry and defaults to type "Feature" with empty
 * properties.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class IsochroneFeature(
    val type: String = "Feature",
    val properties: Map<String, String> = emptyMap(),
    val geometry: IsochroneGeometry
)
