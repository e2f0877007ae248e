/*
 * Carries the fields of a heartbeat request, serialized under snake_case names rather than the
 * Kotlin property names.
 */
package com.sylerio.security

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequestBody(
    @SerialName("session_token") val sessionToken: String,
    @SerialName("package") val package_: String,
    @SerialName("installation_id") val installationId: String,
    @SerialName("month") val month: String,
    @SerialName("timestamp") val timestamp: Long,
    @SerialName("nonce") val nonce: String,
    @SerialName("hmac") val hmac: String
)
