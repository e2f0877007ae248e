/*
 * Serializable geometry whose coordinates list puts longitude first and latitude second, read back
 * by position.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class Geometry(
    val type: String,
    val coordinates: List<Double> // [longitude, latitude]
) {
    /**
     * A list too short for an index yields 0.0, e.g. [5.0] gives latitude 0.0 and longitude 5.0.
     */
    val latitude: Double get() = if (coordinates.size >= 2) coordinates[1] else 0.0
    val longitude: Double get() = if (coordinates.isNotEmpty()) coordinates[0] else 0.0
}
