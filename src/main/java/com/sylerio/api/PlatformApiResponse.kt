/*
 * Generic serializable response envelope whose fields all have defaults, so absent keys still
 * decode.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class PlatformApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val error: PlatformApiError? = null,
    val request_id: String? = null,
) {
    /**
     * Camel-case read-only view of request_id.
     */
    val requestId: String? get() = request_id
}
