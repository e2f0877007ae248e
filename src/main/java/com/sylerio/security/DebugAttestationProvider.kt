package com.sylerio.security

/**
 * Attestation provider for debug builds.
 *
 * Simulates attestation without a platform attestation API: returns [debugToken] when
 * [success] is true, otherwise a failure.
 */
class DebugAttestationProvider(
    private val success: Boolean = true,
    private val debugToken: String = "debug_attestation_token"
) : AttestationProvider {

    /**
     * The nonce is never read, so every call returns the same token.
     */
    override suspend fun getAttestationToken(nonce: String): Result<String> =
        if (success) {
            Result.success(debugToken)
        } else {
            Result.failure(Exception("Debug attestation failed"))
        }

    /**
     * Always true, whatever [success] is, so failure shows up only from getAttestationToken.
     */
    override fun isSupported(): Boolean = true
}
