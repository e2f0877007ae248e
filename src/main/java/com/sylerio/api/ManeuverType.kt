package com.sylerio.api

import kotlinx.serialization.Serializable

/**
 * Maneuver type codes of the routing engine; [NONE] (0) stands for a missing or unknown type.
 */
@Serializable
enum class ManeuverType(val code: Int) {
    NONE(0), START(1), START_RIGHT(2), START_LEFT(3), DESTINATION(4), DESTINATION_RIGHT(5),
    DESTINATION_LEFT(6), BECOMES(7), CONTINUE(8), SLIGHT_RIGHT(9), RIGHT(10), SHARP_RIGHT(11),
    UTURN_RIGHT(12), UTURN_LEFT(13), SHARP_LEFT(14), LEFT(15), SLIGHT_LEFT(16), RAMP_STRAIGHT(17),
    RAMP_RIGHT(18), RAMP_LEFT(19), EXIT_RIGHT(20), EXIT_LEFT(21), STAY_STRAIGHT(22), STAY_RIGHT(23),
    STAY_LEFT(24), MERGE(25), ROUNDABOUT_ENTER(26), ROUNDABOUT_EXIT(27), FERRY_ENTER(28),
    FERRY_EXIT(29), TRANSIT(30), TRANSIT_TRANSFER(31), TRANSIT_REMAIN_ON(32),
    TRANSIT_CONNECTION_START(33), TRANSIT_CONNECTION_TRANSFER(34),
    TRANSIT_CONNECTION_DESTINATION(35), POST_TRANSIT_CONNECTION_DESTINATION(36), MERGE_RIGHT(37),
    MERGE_LEFT(38), ELEVATOR_ENTER(39), STEPS_ENTER(40), ESCALATOR_ENTER(41), BUILDING_ENTER(42),
    BUILDING_EXIT(43);

    companion object {
        /** The type for [code]; codes the engine does not define give [NONE]. */
        fun fromCode(code: Int): ManeuverType = entries.firstOrNull { it.code == code } ?: NONE
    }
}
