package com.sylerio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

// ── Protobuf route response models ──────────────────────────────────────────
//
// A single maneuver of a route; each property carries its protobuf field number.

@Serializable
data class ProtoManeuver(
    @ProtoNumber(1)  val instruction: String = "",
    @ProtoNumber(2)  val length: Double = 0.0,
    @ProtoNumber(3)  val duration: Int = 0,
    @ProtoNumber(4)  val type: Int = 0,
    @ProtoNumber(5)  val verbal_pre_transition_instruction: String? = null,
    @ProtoNumber(6)  val verbal_post_transition_instruction: String? = null,
    @ProtoNumber(7)  val street_names: List<String> = emptyList(),
    @ProtoNumber(8)  val verbal_succinct_transition_instruction: String? = null,
    @ProtoNumber(9)  val begin_street_names: List<String> = emptyList(),
    @ProtoNumber(10) val begin_shape_index: Int? = null,
    @ProtoNumber(11) val end_shape_index: Int? = null,
    @ProtoNumber(12) val toll: Boolean? = null,
    @ProtoNumber(13) val ferry: Boolean? = null,
    @ProtoNumber(14) val highway: Boolean? = null,
)
