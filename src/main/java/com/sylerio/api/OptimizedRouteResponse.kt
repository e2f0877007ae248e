package com.sylerio.api

/**
 * Trip is nullable, so readers must handle responses that carry no trip.
 */
data class OptimizedRouteResponse(val orderedLocations: List<Location>, val waypoints: List<Int>, val trip: Trip?)
