/*
 * Fetches a Google Play Integrity token bound to a caller-supplied nonce and reports the outcome
 * as a Result rather than throwing. One IntegrityManager, built from the Android context at
 * construction, serves every call, and each call builds a fresh request and suspends until the
 * Play task completes.
 */
package com.sylerio.security

import co.touchlab.kermit.Logger
import com.sylerio.platform.PlatformContext
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse

import kotlinx.coroutines.tasks.await

/**
 * Android Attestation Provider using Google Play Integrity API.
 */
class PlatformAttestationProvider(context: PlatformContext) : AttestationProvider {

    private val integrityManager: IntegrityManager =
        IntegrityManagerFactory.create(context.androidContext)
    private val logger = Logger.withTag("PlatformAttestationProvider")

    override suspend fun getAttestationToken(nonce: String): Result<String> {
        logger.i { "🔍 [PLAY-INTEGRITY] Requesting token with nonce: $nonce" }

        return try {
            val integrityTokenRequest: IntegrityTokenRequest = IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .build()

            // Suspend until the Play Integrity task completes
            val integrityTokenResponse: IntegrityTokenResponse =
                integrityManager.requestIntegrityToken(integrityTokenRequest).await()

            logger.i { "🔍 [PLAY-INTEGRITY] Received token successfully" }
            Result.success(integrityTokenResponse.token())
        } catch (e: Exception) {
            // Failures from building the request or from the awaited task end up here and become a
            // failed Result.
            logger.e(e) { "🔍 [PLAY-INTEGRITY] Token request FAILED: ${e.message}" }
            Result.failure(e)
        }
    }

    /**
     * Returns true unconditionally, so unavailability shows up only as a failed Result from
     * getAttestationToken.
     */
    override fun isSupported(): Boolean = true
}
