package com.sylerio.api

/** High-level phase of the navigation session. */
enum class NavigationPhase {
    /** Navigation has just started. */
    STARTING,
    /** Actively navigating a normal maneuver. */
    ACTIVE,
    /** Approaching the destination. */
    ARRIVING,
    /** Arrived at destination. */
    ARRIVED,
    /** Re-routing in progress. */
    REROUTING,
    /** Off the route. */
    OFF_ROUTE,
}
