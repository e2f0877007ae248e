/*
 * Models a route response for kotlinx protobuf serialization, mapping legs, summary, status, trip
 * id and alternate routes to fields 1 to 5.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Every property has a default, so any field missing from the message decodes to an empty list or
 * null; alternates nest this same type.
 */
@Serializable
data class ProtoRouteResponse(
    @ProtoNumber(1) val legs: List<ProtoLeg> = emptyList(),
    @ProtoNumber(2) val summary: ProtoSummary? = null,
    @ProtoNumber(3) val status: String? = null,
    @ProtoNumber(4) val trip_id: String? = null,
    @ProtoNumber(5) val alternates: List<ProtoRouteResponse> = emptyList(),
)
