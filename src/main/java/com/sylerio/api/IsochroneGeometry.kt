/*
 * Serializable geometry made of a type string and coordinates nested three lists deep.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class IsochroneGeometry(
    val type: String,
    val coordinates: List<List<List<Double>>>
)
