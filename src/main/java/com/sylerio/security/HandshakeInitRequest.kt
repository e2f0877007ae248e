/*
 * Serializable handshake request; each field's JSON name comes from its SerialName annotation.
 */
package com.sylerio.security

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only attestationToken has a default, so a request can be built without an attestation token; all
 * other fields must be given.
 */
@Serializable
data class HandshakeInitRequest(
    @SerialName("pk_key") val pkKey: String,
    @SerialName("installation_id") val installationId: String,
    @SerialName("client_ecdh_public_key") val clientPublicKey: String,
    @SerialName("attestation_token") val attestationToken: String = "",
    @SerialName("nonce") val nonce: String,
    @SerialName("platform") val platform: String
)
