/*
 * Defines an in-memory sealed hierarchy of telemetry events, each carrying an epoch-millisecond
 * timestamp and a type string. Every subclass defaults ts to nowMs() when the instance is created
 * and type to its own constant tag, so callers usually pass only payload fields. The subclasses
 * are plain data classes with no serialization annotations.
 */
package com.sylerio.telemetry

import kotlinx.datetime.Clock

/** Returns the current epoch time in milliseconds (UTC). */
internal fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

/**
 * Callers can branch on the subclass with an exhaustive when, or read type as a string tag.
 */
sealed class TelemetryEvent {
    abstract val ts: Long
    // Each subclass defaults this to a distinct constant, but callers may override it, so it need
    // not match the subclass.
    abstract val type: String

    // Payload fields come first here and in the crash and battery events, so positional
    // construction works without passing ts.
    data class LifecycleEvent(
        val action: String,
        override val ts: Long = nowMs(),
        override val type: String = "lifecycle"
    ) : TelemetryEvent()

    // ts and type come first here, so method and profile must be passed by name unless both
    // defaults are given positionally.
    data class RouteUsageEvent(
        override val ts: Long = nowMs(),
        override val type: String = "route_usage",
        val method: String,
        val profile: String,
        val extras: Map<String, String> = emptyMap()
    ) : TelemetryEvent()

    // A null queryLength is kept apart from zero, while resultCount defaults to 0.
    data class SearchUsageEvent(
        override val ts: Long = nowMs(),
        override val type: String = "search_usage",
        val method: String,
        val queryLength: Int? = null,
        val resultCount: Int = 0,
        val extras: Map<String, String> = emptyMap()
    ) : TelemetryEvent()

    data class MapUsageEvent(
        override val ts: Long = nowMs(),
        override val type: String = "map_usage",
        val method: String,
        val extras: Map<String, String> = emptyMap()
    ) : TelemetryEvent()

    // httpStatus is optional, so a sample can be recorded without a status code.
    data class LatencyEvent(
        override val ts: Long = nowMs(),
        override val type: String = "latency",
        val endpoint: String,
        val latencyMs: Long,
        val success: Boolean,
        val httpStatus: Int? = null
    ) : TelemetryEvent()

    data class CrashEvent(
        val message: String,
        val stackTrace: String = "",
        override val ts: Long = nowMs(),
        override val type: String = "crash"
    ) : TelemetryEvent()

    // context defaults to "unknown", and level is stored as given with no range check.
    data class BatteryEvent(
        val level: Int,
        val isCharging: Boolean,
        val context: String = "unknown",
        override val ts: Long = nowMs(),
        override val type: String = "battery"
    ) : TelemetryEvent()

    data class MapQualityEvent(
        override val ts: Long = nowMs(),
        override val type: String = "map_quality",
        val metric: String,
        val valueMs: Long,
        val extras: Map<String, String> = emptyMap()
    ) : TelemetryEvent()

    data class EngagementEvent(
        override val ts: Long = nowMs(),
        override val type: String = "engagement",
        val action: String,
        val label: String,
        val extras: Map<String, String> = emptyMap()
    ) : TelemetryEvent()

    data class NavigationHealthEvent(
        override val ts: Long = nowMs(),
        override val type: String = "nav_health",
        val event: String,
        val extras: Map<String, String> = emptyMap()
    ) : TelemetryEvent()
}
