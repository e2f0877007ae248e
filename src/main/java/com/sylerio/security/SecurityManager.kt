package com.sylerio.security

import co.touchlab.kermit.Logger
import kotlin.uuid.Uuid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Central coordinator for app security and authentication.
 *
 * Responsibilities:
 * 1. Session lifecycle — ECDH handshake → shared_secret.
 * 2. Request signing  — HMAC-SHA256 processed on the native side.
 * 3. Entitlements     — Server-confirmed feature flags forwarded to EntitlementManager.
 *
 * The shared secret is held only as an opaque [String] in [sessionSecret], which is passed
 * by value to [NativeSecurity.signHmacSha256].
 */
class SecurityManager(
    private val identityManager: IdentityManager,
    private val attestationProvider: AttestationProvider,
    private val handshakeService: HandshakeService,
    /** Holds entitlements confirmed by the server. Exposed for direct observation. */
    val entitlementManager: EntitlementManager,
    private val pkKey: String = "",
) {
    private val logger = Logger.withTag("SecurityManager")

    /** Opaque handle for the shared secret derived during the handshake. */
    @Volatile
    private var sessionSecret: String? = null

    /** The session ID assigned by the server after a successful handshake. */
    @Volatile
    private var sessionId: String? = null

    /**
     * Serializes initializeSession, which refreshSession also calls, so only one handshake runs at
     * a time and sessionSecret and sessionId are written from the same response.
     */
    private val sessionInitMutex = Mutex()

    /**
     * Performs the ECDH handshake and establishes a new session.
     *
     * The client keeps its private key locally and sends only its public key during the
     * handshake. The server response carries the server public key used to derive the shared secret.
     */
    suspend fun initializeSession(): Result<String> = sessionInitMutex.withLock {
        val installationId = identityManager.getOrCreateInstallationId()
        logger.i { "🛡️ [SECURITY-INIT] Starting session for Identity: $installationId" }

        // A new key pair is made on every call. The private key never leaves this function except
        // to derive the shared secret from the server's public key.
        val (localPublicKey, localPrivateKey) = NativeSecurity.generateEcdhKeyPair()
        logger.i { "🛡️ [SECURITY-INIT] ECDH key pair generated. PubKey=$localPublicKey" }

        // 1. Fetch an attestation token bound to a fresh nonce.
        val nonce = buildNonce(installationId)
        logger.i { "🛡️ [SECURITY-INIT] Nonce: $nonce" }
        // If attestation fails, the handshake still goes out with an empty token. So this step
        // never fails initialization; only a handshake failure returns Result.failure.
        val attestationToken =
            attestationProvider.getAttestationToken(nonce).fold(
                onSuccess = { token ->
                    logger.i {
                        "✅ [SECURITY-INIT] Attestation token obtained (${token.length} chars)."
                    }
                    token
                },
                onFailure = { err ->
                    logger.w {
                        "⚠️ [SECURITY-INIT] Attestation failed (${err.message}) — " +
                            "proceeding without token (dev fallback)."
                    }
                    "" // Empty token
                },
            )

        // 2. POST the ECDH handshake payload to the backend.
        val request =
            HandshakeInitRequest(
                pkKey = pkKey,
                installationId = installationId,
                clientPublicKey = localPublicKey,
                attestationToken = attestationToken,
                nonce = nonce,
                platform = currentPlatformName(),
            )

        // Session state is written only on success. On failure the previous secret, id and
        // entitlements are left as they were, so an earlier session stays active.
        handshakeService.performHandshake(request).fold(
            onSuccess = { response ->
                sessionSecret = NativeSecurity.computeSharedSecret(localPrivateKey, response.serverPublicKey)
                sessionId = response.sessionToken
                entitlementManager.applyServerEntitlements(response.entitlements)
                logger.i { "🛡️ [SECURITY-INIT] ECDH shared secret derived." }
                Result.success(response.sessionToken)
            },
            onFailure = { err ->
                logger.e(err) { "❌ [SECURITY-INIT] Handshake POST failed: ${err.message}" }
                Result.failure(err)
            },
        )
    }

    /** Re-runs the handshake to establish a new session. */
    suspend fun refreshSession(): Result<String> = initializeSession()

    /**
     * Computes an HMAC-SHA256 signature over [payload] using [sessionSecret].
     *
     * The shared secret is passed to the native layer as an opaque value.
     *
     * @return The signature string, or null if there is no active session or signing fails.
     */
    fun signRequest(payload: String): String? {
        // With no session, this returns null instead of throwing; callers must handle a null
        // signature.
        val secret =
            sessionSecret ?: run {
                logger.w { "⚠️ [SEC-SIGN] signRequest() called before initializeSession(). Returning null." }
                return null
            }

        // Exceptions from the native layer are also mapped to null, the same result as having no
        // session.
        return try {
            val sig = NativeSecurity.signHmacSha256(secret, payload)
            logger.d { "🛡️ [SEC-SIGN] Native HMAC generated for payload (size: ${payload.length})" }
            sig
        } catch (e: Exception) {
            logger.e(e) { "❌ [SEC-SIGN] Native signing FAILED: ${e.message}" }
            null
        }
    }

    fun getInstallationId(): String = identityManager.getOrCreateInstallationId()

    /**
     * Checks only the secret; sessionId is set alongside it on handshake success and cleared with
     * it in clearSession.
     */
    fun isSessionActive(): Boolean = sessionSecret != null

    /** The current server-issued session token, or null if not yet initialized. */
    fun getSessionToken(): String? = sessionId

    /**
     * Entitlements are cleared too, so flags granted with this session are dropped along with it.
     */
    fun clearSession() {
        sessionSecret = null
        sessionId = null
        entitlementManager.clear()
        logger.i { "🔒 [SECURITY] Session cleared." }
    }

    /**
     * A random UUID per call, so every handshake sends a fresh nonce.
     */
    private fun buildNonce(installationId: String): String = Uuid.random().toString()

    private fun currentPlatformName(): String = getPlatformName()
}
