package com.sylerio.persistence

/**
 * Represents a single entry in the search history.
 */
data class SearchHistory(
    val id: Long,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val place_id: String?
)
