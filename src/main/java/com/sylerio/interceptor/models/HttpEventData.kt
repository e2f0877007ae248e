/*
 * Holds the details of one HTTP request and its response (headers, body snapshots, status, timing,
 * content metadata and an optional error) as an immutable, serializable record.
 */
package com.sylerio.interceptor.models

import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, properties that have defaults may be missing from the
 * input, so only url and method are required.
 */
@Serializable
data class HttpEventData(
    val url: String,
    val method: String,
    val statusCode: Int = 0,
    val timestamp: String = "",
    val body: String? = null,
    val requestHeaders: Map<String, String> = emptyMap(),
    val responseHeaders: Map<String, String> = emptyMap(),
    val requestBodySnapshot: String? = null,
    val responseBodySnapshot: String? = null,
    val durationMs: Long = 0L,
    val timestampMs: Long = 0L,
    val contentType: String? = null,
    val contentLength: Long? = null,
    val isGzipped: Boolean = false,
    val error: String? = null
)
