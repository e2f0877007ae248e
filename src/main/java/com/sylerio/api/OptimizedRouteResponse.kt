/*
 * Serializable optimization result with ordered locations, integer waypoints and an optional trip.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class OptimizedRouteResponse(val orderedLocations: List<Location>, val waypoints: List<Int>, val trip: Trip?)
