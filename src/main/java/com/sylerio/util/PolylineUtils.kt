/*
 * Converts between coordinate lists and the encoded polyline text form. Each point is stored as
 * latitude and longitude deltas from the previous point, scaled by 10^precision (default 6) and
 * rounded to integers. These are written as sign-folded 5-bit groups offset into printable
 * characters. decode reverses encode step by step, so both sides must use the same precision.
 */
package com.sylerio.util

import com.sylerio.api.Location
import kotlin.math.pow
import kotlin.math.roundToInt

public object PolylineUtils {
    // Decodes an encoded polyline string into a list of coordinates.
    public fun decode(encoded: String, precision: Int = 6): List<Location> {
        if (encoded.isEmpty()) return emptyList()
        
        val factor = 10.0.pow(precision)
        val result = mutableListOf<Location>()
        var index = 0
        var lat = 0
        var lng = 0

        while (index < encoded.length) {
            var shift = 0
            var value = 0
            do {
                // Each character minus 63 gives 5 payload bits plus a 0x20 continuation flag.
                // Groups are added least significant first until a group has no flag. A truncated
                // string runs past the end here and throws.
                val b = encoded[index++].code - 63
                value = value or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit carries the sign. Odd values are inverted after the shift, so 3 becomes
            // -2 and 2 becomes 1.
            val dlat = if (value and 1 != 0) (value shr 1).inv() else value shr 1
            lat += dlat

            shift = 0
            value = 0
            do {
                val b = encoded[index++].code - 63
                value = value or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (value and 1 != 0) (value shr 1).inv() else value shr 1
            lng += dlng

            // lat and lng are running sums of all deltas so far, so dividing by factor gives the
            // absolute coordinate.
            result.add(Location(lat / factor, lng / factor))
        }
        return result
    }

    // Encodes a list of coordinates into an encoded polyline string.
    public fun encode(points: List<Location>, precision: Int = 6): String {
        val factor = 10.0.pow(precision)
        val sb = StringBuilder()
        // Starting at zero makes the first point's delta equal to its full scaled value.
        var prevLat = 0
        var prevLng = 0

        for (point in points) {
            val lat = (point.lat * factor).roundToInt()
            val lng = (point.lon * factor).roundToInt()
            
            sb.append(encodeValue(lat - prevLat))
            sb.append(encodeValue(lng - prevLng))
            
            prevLat = lat
            prevLng = lng
        }
        return sb.toString()
    }

    private fun encodeValue(value: Int): String {
        // Doubling and then inverting negatives maps -1 to 1 and 1 to 2, which puts the sign in
        // the low bit that decode checks.
        var v = value shl 1
        if (v < 0) v = v.inv()
        val sb = StringBuilder()
        while (v >= 0x20) {
            // Writes 5 bits per character with 0x20 set on all but the last. For example, 100
            // doubles to 200 and is written as "gE".
            sb.append(((0x20 or (v and 0x1f)) + 63).toChar())
            v = v shr 5
        }
        sb.append((v + 63).toChar())
        return sb.toString()
    }
}
