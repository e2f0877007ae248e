/*
 * Serializable latitude/longitude pair held as two Double values, both needed when decoding.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class Location(val lat: Double, val lon: Double)
