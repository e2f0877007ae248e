package com.sylerio.telemetry

import co.touchlab.kermit.Logger
import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.platform.BatteryProvider
import com.sylerio.platform.ConnectivityProvider
import com.sylerio.security.SecurityManager
import io.ktor.client.HttpClient
import io.ktor.client.request.preparePut
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * File-private, so it does not clash with SyleRioTelemetryManager.kt's logger in this package.
 */
private val logger = Logger.withTag("TelemetryManager")

/**
 * Configurable telemetry collection and upload manager.
 *
 * Collects feature-usage events and flushes them to the CDN upload endpoint
 * as a JSON payload. Respects [CoreSyleRioConfig.telemetryEnabled] and [CoreSyleRioConfig.telemetryWifiOnly].
 *
 * Flush triggers:
 * - Every [FLUSH_INTERVAL_MS] ms (only when on WiFi if wifiOnly is set)
 * - On [shutdown]
 *
 * The session ID is generated per instance unless one is supplied.
 *
 * ### Upload object layout
 * ```
 * <cdnBaseUrl>/uploads/datanotfound/telemetry_<sessionId>_<timestampMs>.json
 * ```
 */
class TelemetryManager(
    private val config: CoreSyleRioConfig,
    private val httpClient: HttpClient,
    private val securityManager: SecurityManager,
    private val batteryProvider: BatteryProvider?,
    private val connectivityProvider: ConnectivityProvider?,
    private val sessionId: String = generateSessionId(),
) {
    private val eventBuffer = ArrayDeque<TelemetryEvent>()
    private val mutex = Mutex()
    private val scope = CoroutineScope(Dispatchers.Default)

    private var flushJob: Job? = null

    // Per-session deduplication: keys already forwarded to the buffer
    private val seenEventKeys = mutableSetOf<String>()

    companion object {
        /** Internal accessor for unit tests — do not call from production code. */
        internal fun buildPayloadForTests(events: List<TelemetryEvent>, header: TelemetryHeader): String =
            TelemetryWireEncoder.buildPayload(events, header)

        private fun generateSessionId(): String {
            val timestamp = Clock.System.now().toEpochMilliseconds()
            // The ID is the hex millisecond time, a dash, and a random value of at most six hex
            // digits, without zero padding.
            val r = (0..0xFFFFFF).random()
            return "${timestamp.toString(16)}-${r.toString(16)}"
        }
    }

    private val FLUSH_INTERVAL_MS  = 30_000L
    private val MAX_BUFFER_SIZE    = 500

    init {
        if (config.telemetryEnabled) {
            startFlushLoop()
        }
    }

    // -------------------------------------------------------------------------
    // Event tracking
    // -------------------------------------------------------------------------

    /** Add a pre-built event to the buffer if telemetry is enabled. */
    fun track(event: TelemetryEvent) {
        if (!config.telemetryEnabled) return
        scope.launch { addEvent(event) }
    }

    /**
     * Convenience helper — track a search event with automatic length bucketing and
     * per-session deduplication of method/length-bucket keys.
     */
    fun trackSearch(event: TelemetryEvent.SearchUsageEvent) {
        val queryLen = event.queryLength ?: 0
        // Query lengths are bucketed in threes, so lengths 0 to 2 share bucket 0 and length 7
        // falls in bucket 2. A null length counts as 0.
        val key = "search_${event.method}_${queryLen / 3}"
        scope.launch {
            mutex.withLock {
                // This return only leaves the lock block, so a repeated key is never buffered.
                if (key in seenEventKeys) return@withLock
                seenEventKeys += key
                // Once more than 200 keys are held the whole set is emptied, including the key
                // just added, so earlier search keys can be buffered again.
                if (seenEventKeys.size > 200) seenEventKeys.clear()
                addEventInternal(event)
            }
        }
    }

    /** Convenience helper — track a map-move event with location context. */
    fun trackMapMove(zoom: Double, lat: Double, lon: Double) {
        track(TelemetryEvent.MapUsageEvent(
            method = "move",
            extras = mapOf(
                "zoom" to zoom.toString(),
                "lat"  to lat.toString(),
                "lon"  to lon.toString(),
            ),
        ))
    }

    /** Convenience helper — track a map-usage event by method name. */
    fun trackMapMove(method: String) {
        track(TelemetryEvent.MapUsageEvent(method = method))
    }

    // -------------------------------------------------------------------------
    // Buffer management
    // -------------------------------------------------------------------------

    private suspend fun addEvent(event: TelemetryEvent) = mutex.withLock {
        addEventInternal(event)
    }

    private fun addEventInternal(event: TelemetryEvent) {
        // The buffer never exceeds MAX_BUFFER_SIZE. At the cap the oldest event is evicted before
        // the new one is appended.
        if (eventBuffer.size >= MAX_BUFFER_SIZE) {
            eventBuffer.removeFirst() // drop oldest
            logger.w { "Telemetry buffer full — dropping oldest event" }
        }
        eventBuffer.addLast(event)
    }

    // -------------------------------------------------------------------------
    // Background flush loop
    // -------------------------------------------------------------------------

    private fun startFlushLoop() {
        flushJob = scope.launch {
            while (true) {
                // The delay comes first, so the first flush happens one interval (30 s) after
                // start, not immediately.
                delay(FLUSH_INTERVAL_MS)
                flushIfAppropriate(respectWifiOnly = true)
            }
        }
    }

    private suspend fun flushIfAppropriate(respectWifiOnly: Boolean) {
        if (!config.telemetryEnabled) return
        // The batch is copied and the buffer cleared under the lock, but the upload runs after the
        // lock is released, so tracking is never blocked by network I/O.
        val toFlush: List<TelemetryEvent>? = mutex.withLock {
            if (eventBuffer.isEmpty()) return@withLock null
            if (respectWifiOnly && config.telemetryWifiOnly) {
                // With no connectivity provider this comparison is false, so the flush goes ahead.
                if (connectivityProvider?.isWifiAvailable() == false) {
                    logger.d { "Telemetry flush skipped: not on WiFi" }
                    return@withLock null
                }
            }
            val batch = eventBuffer.toList()
            eventBuffer.clear()
            batch
        }
        if (toFlush == null) return
        uploadBatch(toFlush)
    }

    // -------------------------------------------------------------------------
    // R2 / CDN upload
    // -------------------------------------------------------------------------

    private suspend fun uploadBatch(events: List<TelemetryEvent>) {
        val payload = TelemetryWireEncoder.buildPayload(
            events = events,
            header = TelemetryHeader(sessionId = sessionId),
        )

        try {
            // The millisecond timestamp gives each upload its own object name unless two uploads
            // land in the same millisecond. It is also sent as the upload-timestamp header.
            val tsMs = Clock.System.now().toEpochMilliseconds()
            val fileName = "telemetry_${sessionId}_${tsMs}.json"
            // trimEnd drops any trailing slashes from cdnBaseUrl so the path joins with exactly
            // one.
            val uploadUrl = "${config.cdnBaseUrl.trimEnd('/')}/uploads/datanotfound/$fileName"

            val jwt = securityManager.getSessionToken()
            val response = httpClient.preparePut {
                url(uploadUrl)
                contentType(ContentType.Application.Json)
                setBody(payload)
                // Without a session token the request goes out with no Authorization header.
                jwt?.let { headers.append("Authorization", "Bearer $it") }
                headers.append("x-amz-meta-device-id", securityManager.getInstallationId())
                headers.append("x-amz-meta-upload-timestamp", tsMs.toString())
            }.execute()

            if (response.status.isSuccess()) {
                logger.d { "MyFyreMap TelemetryManager: batch uploaded ${events.size} events to R2" }
            } else {
                logger.d { "MyFyreMap TelemetryManager: R2 upload failed (${response.status}), re-queuing batch" }
                requeue(events)
            }
        } catch (e: Exception) {
            // Any exception while sending puts the batch back in the buffer. The payload is
            // encoded before the try, so encoding errors are not caught here.
            logger.d { "MyFyreMap TelemetryManager: upload error (${e.message}), re-queuing batch" }
            requeue(events)
        }
    }

    /** Re-insert failed batch at front of buffer. */
    private suspend fun requeue(events: List<TelemetryEvent>) = mutex.withLock {
        // Walking the batch in reverse while adding each event at the front keeps the batch in its
        // original order, ahead of newer events. For example, re-queuing [a, b, c] into [d] gives
        // [a, b, c, d].
        events.reversed().forEach { e ->
            if (eventBuffer.size >= MAX_BUFFER_SIZE) {
                eventBuffer.removeFirst()
                logger.w { "Telemetry re-queue dropped oldest event (buffer cap)" }
            }
            eventBuffer.addFirst(e)
        }
    }

    // -------------------------------------------------------------------------
    // Shutdown
    // -------------------------------------------------------------------------

    /** Final flush and cancel background coroutine. Call in onDestroy / dispose. */
    fun shutdown() {
        // The loop is cancelled first so it cannot take the buffer at the same time as the final
        // flush.
        flushJob?.cancel()
        flushJob = null
        if (!config.telemetryEnabled) return
        // runBlocking holds the calling thread until the final upload finishes or fails.
        runBlocking {
            val pending = mutex.withLock {
                if (eventBuffer.isEmpty()) {
                    emptyList()
                } else {
                    val batch = eventBuffer.toList()
                    eventBuffer.clear()
                    batch
                }
            }
            if (pending.isNotEmpty()) {
                // Upload synchronously in shutdown context — best effort
                uploadBatch(pending)
            }
        }
        // This runs after the final upload, so track calls still pending on the scope are
        // cancelled.
        scope.cancel()
    }
}
