/*
 * Turns route durations into short text such as "45 min" or "2 hr 5 min". The seconds overloads
 * truncate to whole minutes and pass them to the minutes formatter, which splits out hours.
 */
package com.sylerio.util

/**
 * Presentation helper for converting raw route durations into human-readable strings.
 */
public object DurationFormatter {
    private const val MIN_PER_HOUR = 60
    private const val ZERO = "0 min"
    private const val ONE_MIN = "1 min"

    /**
     * Zero or negative seconds give "0 min". A positive value under 60, such as 30.0, truncates to
     * 0 minutes and reports "1 min", so a positive duration never shows as zero.
     */
    public fun formatRouteDurationFromSeconds(seconds: Double): String =
        if (seconds <= 0.0) ZERO
        else (seconds / 60.0).toInt().let { if (it <= 0) ONE_MIN else formatRouteDurationFromMinutes(it) }

    public fun formatRouteDurationFromSeconds(seconds: Int): String =
        formatRouteDurationFromSeconds(seconds.toDouble())

    public fun formatRouteDurationFromMinutes(minutes: Int): String =
        if (minutes <= 0) ZERO
        else if (minutes < MIN_PER_HOUR) "$minutes min"
        else {
            val hours = minutes / MIN_PER_HOUR
            val remainder = minutes % MIN_PER_HOUR
            // For example, 125 minutes gives 2 hours and 5 remaining, so "2 hr 5 min", while 120
            // gives "2 hr".
            if (remainder == 0) "$hours hr" else "$hours hr $remainder min"
        }
}
