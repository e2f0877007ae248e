package com.sylerio.security

/**
 * Abstraction for app integrity attestation.
 */
interface AttestationProvider {
    /**
     * Requests an attestation token bound to [nonce].
     */
    suspend fun getAttestationToken(nonce: String): Result<String>

    /** Returns whether attestation is supported on this platform or device. */
    fun isSupported(): Boolean
}
