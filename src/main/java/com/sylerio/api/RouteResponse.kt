/*
 * Serializable route result with a nullable trip and optional alternates.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class RouteResponse(
    val trip: Trip?,
    val alternates: List<AlternateRoute>? = null,
)
