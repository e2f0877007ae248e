/*
 * Periodically posts a signed heartbeat for the current session to the backend's heartbeat
 * endpoint. start launches a loop on a private coroutine scope that waits 30 seconds, then calls
 * trySendHeartbeat and sleeps intervalMinutes between attempts, while stop cancels that loop. Each
 * attempt checks the session through SecurityManager and builds the body with an empty hmac field.
 * It hashes that JSON, signs a canonical string of method, path, hash, timestamp and nonce, and
 * sends the body with the signature filled in. A 401 or 403 reply triggers a session refresh,
 * while other failures are only logged.
 */
package com.sylerio.security

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Sends a signed heartbeat to the backend for the active session.
 *
 * - Uses the session token held by [SecurityManager]
 * - Runs once after a 30-second startup delay, then repeats every [intervalMinutes] (6 hours by default).
 * - On HTTP 401/403 the session is refreshed.
 *
 * Start it on app launch:
 * ```kotlin
 * heartbeatClient.start()
 * ```
 */
class HeartbeatClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val securityManager: SecurityManager,
    private val appPackageName: String,
    private val intervalMinutes: Long = 6 * 60L
) {
    private val logger = Logger.withTag("HeartbeatClient")
    /**
     * SupervisorJob keeps the scope usable after a child fails or is cancelled, so start can
     * launch a new loop after stop.
     */
    private val scope  = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Handle to the running loop, or null when none has been started or after stop.
     */
    private var job: Job? = null

    companion object {
        private const val HEARTBEAT_PATH = "/auth/heartbeat"
        private const val STARTUP_DELAY_MS = 30_000L
    }

    fun start() {
        // Cancelling any previous loop first means repeated start calls leave a single loop
        // running.
        stop()
        job = scope.launch {
            delay(STARTUP_DELAY_MS)

            while (isActive) {
                trySendHeartbeat()
                // Minutes are converted to milliseconds: the default 360 gives 360 * 60_000 =
                // 21,600,000 ms, which is six hours.
                delay(intervalMinutes * 60_000L)
            }
        }
        logger.i("💓 [HEARTBEAT] Started (interval=${intervalMinutes}m, startup delay=30s)")
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    @OptIn(ExperimentalUuidApi::class)
    private suspend fun trySendHeartbeat() {
        // Early returns skip only this attempt, and the loop still waits and tries again at the
        // next interval.
        if (!securityManager.isSessionActive()) {
            logger.d("💓 [HEARTBEAT] Session not active — skipping heartbeat.")
            return
        }

        val sessionToken = securityManager.getSessionToken()
        if (sessionToken == null) {
            logger.w("💓 [HEARTBEAT] Session token unavailable — skipping.")
            return
        }

        val installationId       = securityManager.getInstallationId()
        val currentMonthUtc      = currentYearMonth()
        val timestamp            = Clock.System.now().epochSeconds
        // A fresh random nonce and the current epoch seconds make each canonical string distinct
        // even when the body fields repeat.
        val nonce                = Uuid.random().toString()

        // The signature covers the body serialized with an empty signature field.
        val bodyNoHmac = HeartbeatRequestBody(
            sessionToken    = sessionToken,
            package_        = appPackageName,
            installationId  = installationId,
            month           = currentMonthUtc,
            timestamp       = timestamp,
            nonce           = nonce,
            hmac            = ""
        )
        val bodyJson   = Json.encodeToString(HeartbeatRequestBody.serializer(), bodyNoHmac)
        // The hash is taken over the JSON with hmac set to "", so it covers every field except the
        // signature itself.
        val bodyHash   = NativeSecurity.sha256Hex(bodyJson)
        // Five newline-separated parts, for example
        // "POST\n/auth/heartbeat\n<hash>\n1700000000\n<nonce>" for timestamp 1700000000.
        val canonical  = "POST\n$HEARTBEAT_PATH\n$bodyHash\n$timestamp\n$nonce"
        val hmac       = securityManager.signRequest(canonical)

        if (hmac == null) {
            logger.w("💓 [HEARTBEAT] Signing failed — skipping heartbeat.")
            return
        }

        // copy changes only hmac, so the sent body matches the signed one except for that
        // field.
        val signedBody     = bodyNoHmac.copy(hmac = hmac)
        val signedBodyJson = Json.encodeToString(HeartbeatRequestBody.serializer(), signedBody)
        // removeSuffix prevents a double slash when baseUrl ends with "/", so "host/" becomes
        // "host/auth/heartbeat".
        val url            = baseUrl.removeSuffix("/") + HEARTBEAT_PATH

        try {
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(signedBodyJson)
            }

            if (response.status.isSuccess()) {
                logger.i("✅ [HEARTBEAT] Sent successfully (month=$currentMonthUtc, installation=$installationId)")
            } else {
                // runCatching lets an unreadable error body fall back to "", so the warning then
                // carries only the status code.
                val body = runCatching { response.body<String>() }.getOrDefault("")
                logger.w(
                    "⚠️ [HEARTBEAT] Server returned HTTP ${response.status.value}" +
                        if (body.isNotBlank()) ": $body" else ""
                )

                // Only 401 and 403 trigger a refresh, and any other non-success status just waits
                // for the next interval.
                if (response.status.value == 401 || response.status.value == 403) {
                    logger.i("💓 [HEARTBEAT] Unauthorized session detected. Refreshing /auth/init session.")
                    securityManager.refreshSession()
                        .onSuccess {
                            logger.i("✅ [HEARTBEAT] Session refresh succeeded after unauthorized heartbeat.")
                        }.onFailure { refreshError ->
                            logger.e(
                                "❌ [HEARTBEAT] Session refresh failed after unauthorized heartbeat: ${refreshError.message}",
                                refreshError
                            )
                        }
                }
            }
        } catch (e: Exception) {
            // Catching here keeps a request failure from ending the launched loop.
            logger.e("❌ [HEARTBEAT] Network error: ${e.message}", e)
        }
    }

    /**
     * Month is zero-padded, so month 3 becomes "03" and the result is "<year>-03" in UTC.
     */
    private fun currentYearMonth(): String {
        val now = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        val month = now.monthNumber.toString().padStart(2, '0')
        return "${now.year}-$month"
    }
}
