/*
 * Serializable wrapper that carries exactly one Trip through kotlinx.serialization encoding and
 * decoding.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class AlternateRoute(
    val trip: Trip
)
