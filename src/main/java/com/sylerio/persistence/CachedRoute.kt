package com.sylerio.persistence

/**
 * Model for a cached navigation route stored in SQLite.
 * Represents a route previously computed and persisted locally.
 */
data class CachedRoute(
    val id: Long,
    val origin_lat: Double,
    val origin_lon: Double,
    val dest_lat: Double,
    val dest_lon: Double,
    val profile: String,
    val label: String,
    val route_json: String,
    val cached_at: Long
)
