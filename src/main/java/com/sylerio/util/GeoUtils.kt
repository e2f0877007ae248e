package com.sylerio.util

import com.sylerio.api.Location
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Geodesic helpers for route snapping and arrival checks. */
public object GeoUtils {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Great-circle (haversine) distance between [a] and [b], in metres. */
    public fun distance(a: Location, b: Location): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceAtMost(1.0)))
    }
}
