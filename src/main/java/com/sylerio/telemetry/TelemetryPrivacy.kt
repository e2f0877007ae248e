/*
 * Reduces geocoding queries to a length plus an FNV-1a hash, and route endpoints to coordinates
 * rounded to four decimals, so raw text and exact positions are not emitted.
 */
package com.sylerio.telemetry

object TelemetryPrivacy {
    fun redactGeocodingQuery(query: String): String {
        val normalized = query.trim().replace(Regex("\\s+"), " ")

        if (normalized.isEmpty()) {
            return "geocode|empty|fp=0"
        }

        return "geocode|len=${normalized.length}|fp=${fnv1a64Hex(normalized)}"
    }

    fun redactRoutingSummary(
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double,
        profile: String,
    ): String {
        return "route|${roundCoordinate(fromLat)},${roundCoordinate(fromLon)}→${roundCoordinate(toLat)},${roundCoordinate(toLon)}|profile=$profile"
    }

    internal fun fnv1a64Hex(input: String): String {
        var hash = 0xcbf29ce484222325UL.toLong()
        val prime = 1099511628211L

        // Masking with 0xFF feeds each UTF-8 byte in as unsigned; Long multiplication wraps mod
        // 2^64, matching unsigned 64-bit FNV.
        input.encodeToByteArray().forEach { byte ->
            hash = hash xor (byte.toLong() and 0xFF)
            hash *= prime
        }

        return hash.toULong().toString(16).padStart(16, '0')
    }

    private fun roundCoordinate(value: Double): String {
        // Example: 47.123456 becomes round(471234.56) = 471235, then divided back to 47.1235.
        val rounded = kotlin.math.round(value * 10_000) / 10_000
        return rounded.toString()
    }
}
