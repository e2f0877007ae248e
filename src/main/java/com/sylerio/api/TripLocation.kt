/*
 * Serializable coordinate pair; original_index may be left out of the input and then decodes as
 * null.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class TripLocation(
    val lat: Double,
    val lon: Double,
    val original_index: Int? = null
)
