/*
 * Serializable trip data; legs and summary have no default values, while a missing locations field
 * decodes as null.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class Trip(
    val legs: List<Leg>?,
    val summary: Summary?,
    val locations: List<TripLocation>? = null
)
