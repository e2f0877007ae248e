/*
 * Converts any Kotlin value into a kotlinx.serialization JSON tree, recursing through maps,
 * iterables and arrays. Map keys become strings through toString, and any other unmatched value
 * becomes a JSON string of its toString.
 */
package com.sylerio.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object JsonUtils {
    /**
     * Existing JsonElement values pass through unchanged. For example, mapOf(1 to listOf(true,
     * null)) becomes {"1":[true,null]}.
     */
    fun toJsonElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        is Array<*> -> JsonArray(value.map { toJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }
}
