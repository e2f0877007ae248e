/*
 * Serializable feature record: when decoding, properties and geometry must be present, while a
 * missing type becomes "Feature" and a missing bbox becomes null.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class Feature(
    val type: String = "Feature",
    val properties: PlaceProperties,   // required
    val geometry: Geometry,            // required
    val bbox: List<Double>? = null,
)
