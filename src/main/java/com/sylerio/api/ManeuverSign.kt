package com.sylerio.api

import kotlinx.serialization.Serializable

/**
 * Sign of a maneuver; the first exit number element gives the step's exit number.
 */
@Serializable
data class ManeuverSign(val exit_number_elements: List<SignElement>? = null)
