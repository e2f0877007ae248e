package com.sylerio.api

import kotlinx.serialization.Serializable

/**
 * Totals of a trip or leg: length in km (the request asks for kilometers), time in seconds.
 */
@Serializable
data class Summary(
    val length: Double,
    val time: Double,
    val has_toll: Boolean? = null,
    val has_highway: Boolean? = null,
    val has_ferry: Boolean? = null,
)
