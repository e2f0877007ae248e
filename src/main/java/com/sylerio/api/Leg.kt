/*
 * Serializable route leg whose maneuvers and summary accept null, while shape must be a non-null
 * string.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class Leg(val maneuvers: List<Maneuver>?, val summary: Summary?, val shape: String)
