/*
 * Protobuf-serializable length and duration pair under field numbers 1 and 2, both defaulting to
 * zero.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ProtoSummary(
    @ProtoNumber(1) val length: Double = 0.0,
    @ProtoNumber(2) val duration: Int = 0,
)
