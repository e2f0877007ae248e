/*
 * Models a JSON reply carrying a session token and server public key, mapping snake_case keys onto
 * properties.
 */
package com.sylerio.security

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent entitlements decode as an empty list, absent expires_in_seconds as 3600; token and key
 * are required.
 */
@Serializable
data class HandshakeInitResponse(
    @SerialName("session_token") val sessionToken: String,
    @SerialName("server_ecdh_public_key") val serverPublicKey: String,
    @SerialName("entitlements") val entitlements: List<String> = emptyList(),
    @SerialName("expires_in_seconds") val expiresInSeconds: Long = 3600,
)
