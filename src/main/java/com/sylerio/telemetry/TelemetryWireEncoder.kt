/*
 * Builds the telemetry upload JSON by hand: a top-level object with session_id, export_ts and an
 * events array. Each TelemetryEvent subtype maps to its own flat set of fields after the shared
 * type and ts keys. The when over subtypes decides which fields appear. Null, blank, empty or
 * "unknown" optional values are left out rather than written.
 */
package com.sylerio.telemetry

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object TelemetryWireEncoder {

    /**
     * header.device is not written; only the session id and export timestamp from the header reach
     * the payload.
     */
    fun buildPayload(events: List<TelemetryEvent>, header: TelemetryHeader): String {
        val obj = buildJsonObject {
            put("session_id", header.sessionId)
            put("export_ts", header.exportTs)
            // Events keep their list order, and an empty list still gives an empty events array.
            put("events", JsonArray(events.map { eventToJson(it) }))
        }
        return wireJson.encodeToString(JsonObject.serializer(), obj)
    }

    /**
     * Insertion order sets key order, so type and ts come first. For example, a SearchUsageEvent
     * with null queryLength yields type, ts, method, result_count and extras only when non-empty.
     */
    private fun eventToJson(event: TelemetryEvent): JsonObject = buildJsonObject {
        put("type", event.type)
        put("ts", event.ts)
        when (event) {
            is TelemetryEvent.LifecycleEvent -> {
                put("action", event.action)
            }
            is TelemetryEvent.RouteUsageEvent -> {
                put("method", event.method)
                put("profile", event.profile)
                putExtrasIfNonEmpty(event.extras)
            }
            is TelemetryEvent.SearchUsageEvent -> {
                put("method", event.method)
                event.queryLength?.let { put("query_length", it) }
                put("result_count", event.resultCount)
                putExtrasIfNonEmpty(event.extras)
            }
            is TelemetryEvent.MapUsageEvent -> {
                put("method", event.method)
                putExtrasIfNonEmpty(event.extras)
            }
            is TelemetryEvent.LatencyEvent -> {
                put("endpoint", event.endpoint)
                put("latency_ms", event.latencyMs)
                put("success", event.success)
                event.httpStatus?.let { put("http_status", it) }
            }
            is TelemetryEvent.MapQualityEvent -> {
                put("metric", event.metric)
                put("value_ms", event.valueMs)
                putExtrasIfNonEmpty(event.extras)
            }
            is TelemetryEvent.EngagementEvent -> {
                put("action", event.action)
                put("label", event.label)
                putExtrasIfNonEmpty(event.extras)
            }
            is TelemetryEvent.BatteryEvent -> {
                put("level", event.level)
                put("is_charging", event.isCharging)
                // The literal "unknown" context is treated as absent and omitted.
                if (event.context != "unknown") {
                    put("context", event.context)
                }
            }
            is TelemetryEvent.NavigationHealthEvent -> {
                put("event", event.event)
                putExtrasIfNonEmpty(event.extras)
            }
            is TelemetryEvent.CrashEvent -> {
                put("message", event.message)
                // Empty or whitespace-only traces are dropped, leaving just the message.
                if (event.stackTrace.isNotBlank()) {
                    put("stack_trace", event.stackTrace)
                }
            }
        }
    }

    /**
     * Extras become a nested string-to-string object. An empty map adds no extras key at all, so
     * readers must treat the key as optional.
     */
    private fun JsonObjectBuilder.putExtrasIfNonEmpty(extras: Map<String, String>) {
        if (extras.isNotEmpty()) {
            put("extras", buildJsonObject {
                for ((k, v) in extras) put(k, v)
            })
        }
    }

    /**
     * Declared after the functions but initialised with the object before any call. Pretty
     * printing is not enabled, so the output is compact.
     */
    private val wireJson = Json {
        encodeDefaults = false
        ignoreUnknownKeys = true
    }
}
