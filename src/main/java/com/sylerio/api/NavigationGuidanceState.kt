package com.sylerio.api

/** Snapshot of the current navigation guidance. */
data class NavigationGuidanceState(

    // ── Route state ───────────────────────────────────────────────────────────
    val isActive: Boolean = false,
    val currentStepIndex: Int = 0,
    val currentStep: NavigationStep? = null,
    val nextStep: NavigationStep? = null,

    // ── Distance / time ───────────────────────────────────────────────────────
    /** Distance in metres to the next maneuver. */
    val distanceToNextManeuverM: Double = 0.0,

    /** Remaining total distance to the destination (metres). */
    val remainingDistanceM: Double = 0.0,

    /** Estimated seconds remaining. */
    val remainingDurationS: Double = 0.0,

    /** ETA as epoch-millis wall-clock time. */
    val etaEpochMillis: Long = 0L,

    // ── Road context ──────────────────────────────────────────────────────────
    /** Name of the road the user is currently traveling on. */
    val currentRoadName: String? = null,
    /** Name of the road after the next maneuver. */
    val nextRoadName: String? = null,

    // ── Position ──────────────────────────────────────────────────────────────
    val snappedLocation: Location = Location(0.0, 0.0),
    val snappedBearing: Double = 0.0,
    /** Fraction of full route completed [0, 1]. */
    val progressFraction: Double = 0.0,

    // ── Speed ─────────────────────────────────────────────────────────────────
    /** Speed in metres/second (null when unknown). */
    val speedMps: Double? = null,

    // ── Phase ─────────────────────────────────────────────────────────────────
    val navigationPhase: NavigationPhase = NavigationPhase.STARTING,
)
