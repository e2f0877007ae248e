package com.sylerio.api

/**
 * Routing options.
 */
public data class RouteOptions(
    /** Whether to avoid toll roads. */
    val avoidTolls: Boolean = false,

    /** Whether to avoid highways. */
    val avoidHighways: Boolean = false,

    /** Whether to avoid ferries. */
    val avoidFerries: Boolean = false,

    /** Whether to prefer the shortest route over the fastest. */
    val shortest: Boolean = false,

    /** Number of alternate routes to return. */
    val alternates: Int = 0,
)
