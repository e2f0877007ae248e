/*
 * Serializable container for the list of isochrone features that kotlinx.serialization decodes.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class IsochroneResponse(
    val features: List<IsochroneFeature>
)
