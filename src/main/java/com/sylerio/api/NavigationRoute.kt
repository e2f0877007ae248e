/*
 * Holds one route: its steps, total distance and duration, location shape, and toll, highway and
 * ferry flags.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

/**
 * Property names act as serialized field names, so renaming one changes the format.
 */
@Serializable
data class NavigationRoute(
    val steps: List<NavigationStep>,
    val totalDistance: Double,
    val totalDuration: Double,
    val shape: List<Location>,
    val hasTolls: Boolean,
    val hasHighways: Boolean,
    val hasFerries: Boolean
)
