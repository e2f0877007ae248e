/*
 * Holds one route step decoded by kotlinx.serialization, where instruction, length and time are
 * required and every other field falls back to null when the input omits it.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class Maneuver(
    val instruction: String,
    val length: Double,
    val time: Double,
    val type: Int? = null,
    val verbal_pre_transition_instruction: String? = null,
    val verbal_post_transition_instruction: String? = null,
    val verbal_succinct_transition_instruction: String? = null,
    val street_names: List<String>? = null,
    val begin_street_names: List<String>? = null,
    val sign: ManeuverSign? = null,
    val roundabout_exit_count: Int? = null,
    val depart_instruction: String? = null,
    val arrive_instruction: String? = null,
    val travel_mode: String? = null,
    val travel_type: String? = null,
    val begin_shape_index: Int? = null,
    val end_shape_index: Int? = null,
    val begin_heading: Double? = null,
    val end_heading: Double? = null,
    val toll: Boolean? = null,
    val ferry: Boolean? = null,
    val highway: Boolean? = null
) {
    /**
     * Has no backing field, so it is not serialized and is recomputed on each read; a null type is
     * passed as 0, leaving ManeuverType.fromCode to decide what code 0 maps to.
     */
    val maneuverType: ManeuverType
        get() = ManeuverType.fromCode(type ?: 0)
}
