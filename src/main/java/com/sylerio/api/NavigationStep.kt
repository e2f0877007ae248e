package com.sylerio.api

import kotlinx.serialization.Serializable

/** Single step of a route */
@Serializable
data class NavigationStep(
    val instruction: String,           // Human-readable instruction
    val distance: Double,
    val duration: Double,
    val type: ManeuverType,
    val streetName: String?,           // Road name if known
    val modifier: String?,
    val exitNumber: Int?,              // Exit number, if any
    val bearingBefore: Double?,        // Compass heading before maneuver
    val bearingAfter: Double?,         // Compass heading after maneuver
    val location: Location,            // Coordinates of the maneuver point
    val isToll: Boolean,               // Route includes toll on this step
    val isFerry: Boolean,              // Route includes ferry on this step
    val isHighway: Boolean,            // Route uses highway on this step
    val beginShapeIndex: Int = 0,
    val endShapeIndex: Int = 0
)
