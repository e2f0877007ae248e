/*
 * Holds one protobuf leg with its maneuvers, length, duration and shape; each field missing from
 * the message defaults to empty or zero.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ProtoLeg(
    @ProtoNumber(1)
    val maneuvers: List<ProtoManeuver> = emptyList(),

    @ProtoNumber(2)
    val length: Double = 0.0,

    @ProtoNumber(3)
    val duration: Int = 0,

    @ProtoNumber(4)
    val shape: String = ""
)
