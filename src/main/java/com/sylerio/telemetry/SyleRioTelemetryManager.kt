package com.sylerio.telemetry

import co.touchlab.kermit.Logger
import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.platform.ConnectivityProvider
import com.sylerio.util.gzipCompress
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePut
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * This logger is private to this file, so its tag marks only this file's messages.
 */
private val logger = Logger.withTag("SyleRioTelemetryManager")

/**
 * Manages privacy-safe DataNotFound telemetry event collection and batch upload.
 *
 * Events are enqueued in memory (thread-safe via [Mutex]) and uploaded as a gzip
 * batch whenever the [FLUSH_INTERVAL_MS] timer fires. When the queue reaches
 * [MAX_QUEUE_SIZE] the oldest event is evicted. A Wi-Fi-only guard respects
 * [CoreSyleRioConfig.telemetryWifiOnly].
 *
 * Call [shutdown] when the SDK is being torn down to cancel pending coroutines.
 * Call [flushNow] to force an immediate upload.
 *
 * @param config CoreSyleRioConfig — provides telemetry URLs, JWT token, and Wi-Fi setting.
 * @param httpClient Shared Ktor HTTP client used for uploads.
 * @param deviceId Device identifier used in upload file names.
 * @param connectivityProvider Optional provider for Wi-Fi-only enforcement. Pass
 *   `null` (the default) to skip the Wi-Fi check.
 */
class SyleRioTelemetryManager(
    private val config: CoreSyleRioConfig,
    private val httpClient: HttpClient,
    private val deviceId: String,
    private val connectivityProvider: ConnectivityProvider? = null,
) {
    private val uploadBase: String = config.uploadsBaseUrl

    /**
     * encodeDefaults writes fields that still hold their default values into the JSON.
     */
    private val json = Json { encodeDefaults = true }

    private val queue = ArrayDeque<DataNotFoundEvent>()
    private val mutex = Mutex()
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var uploadJob: Job? = null

    init {
        // With telemetry disabled no timer runs, but flushNow can still upload.
        if (config.telemetryEnabled) startUploadLoop()
    }

    /** Cancel pending upload coroutines. Call when the SDK is torn down. */
    fun shutdown() {
        uploadJob?.cancel()
        // Once the scope is cancelled, later enqueue and flush launches do not run.
        scope.cancel()
    }

    /**
     * Record a geocoding search that returned no results.
     * The query is redacted before storage.
     * Enqueued on a background coroutine; safe to call from any thread.
     */
    fun recordGeocodingMiss(query: String, userLat: Double? = null, userLon: Double? = null) {
        if (!config.telemetryEnabled) return
        enqueueAsync(DataNotFoundEvent(
            eventType = DataNotFoundEventType.GEOCODING_MISS,
            queryDetails = TelemetryPrivacy.redactGeocodingQuery(query),
            userLat = userLat,
            userLon = userLon,
        ))
    }

    /**
     * Record a routing failure. Endpoint coordinates are redacted before storage.
     * Enqueued on a background coroutine; safe to call from any thread.
     */
    fun recordRoutingFailure(
        fromLat: Double, fromLon: Double,
        toLat: Double, toLon: Double,
        profile: String = "auto",
        userLat: Double? = null, userLon: Double? = null,
    ) {
        if (!config.telemetryEnabled) return
        val details = TelemetryPrivacy.redactRoutingSummary(fromLat, fromLon, toLat, toLon, profile)
        enqueueAsync(DataNotFoundEvent(
            eventType = DataNotFoundEventType.ROUTING_FAILURE,
            queryDetails = details,
            userLat = userLat,
            userLon = userLon,
        ))
    }

    /**
     * Force an immediate upload of all queued events.
     */
    fun flushNow() {
        scope.launch { drainAndUpload() }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun enqueueAsync(event: DataNotFoundEvent) {
        scope.launch {
            mutex.withLock {
                // Dropping the oldest event keeps the queue at 500 entries or fewer.
                if (queue.size >= MAX_QUEUE_SIZE) {
                    queue.removeFirst()
                    logger.w("DataNotFound: queue cap reached — oldest event evicted")
                }
                queue.addLast(event)
            }
        }
    }

    private fun startUploadLoop() {
        uploadJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first automatic upload happens one interval after
                // construction.
                delay(FLUSH_INTERVAL_MS)
                drainAndUpload()
            }
        }
    }

    private suspend fun drainAndUpload() {
        // A null provider makes this comparison false, so uploads go ahead. When the flush is
        // skipped, events stay queued for the next attempt.
        if (config.telemetryWifiOnly && connectivityProvider?.isWifiAvailable() == false) {
            logger.d("DataNotFound: flush skipped — not on Wi‑Fi")
            return
        }

        val batch = mutex.withLock {
            // withLock is inline, so this returns from drainAndUpload itself and releases the
            // lock. An empty queue makes no request.
            if (queue.isEmpty()) return
            // Copying and clearing under the lock means events enqueued during the upload go into
            // the emptied queue, not into this batch.
            queue.toList().also { queue.clear() }
        }

        uploadBatch(batch)
    }

    private suspend fun uploadBatch(events: List<DataNotFoundEvent>) {
        try {
            val jsonPayload = json.encodeToString(events)
            val rawBytes = jsonPayload.encodeToByteArray()
            val compressed = gzipCompress(rawBytes)
            // gzipCompress returns its input unchanged when it did not compress
            val gzipped = compressed !== rawBytes

            val now = Clock.System.now()
            val ldt = now.toLocalDateTime(TimeZone.UTC)
            // Month and day are zero-padded, so month 3 and day 7 become "03" and "07".
            val datePath = "${ldt.year}-${ldt.monthNumber.toString().padStart(2, '0')}-" +
                ldt.dayOfMonth.toString().padStart(2, '0')
            // The epoch-millisecond suffix keeps names from one device distinct unless two uploads
            // fall in the same millisecond.
            val filename = "${deviceId}_${now.toEpochMilliseconds()}.json.gz"
            val uploadUrl = "$uploadBase/$datePath/$filename"

            httpClient.preparePut(uploadUrl) {
                config.jwtToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                // Content-Type goes through contentType(): Ktor refuses it, and Content-Length, as
                // headers, since the engine sets them from the body.
                contentType(ContentType.Application.Json)
                if (gzipped) header(HttpHeaders.ContentEncoding, "gzip")
                setBody(if (gzipped) compressed else rawBytes)
            }.execute()

            logger.d("DataNotFound: batch uploaded — ${events.size} event(s), " +
                "${if (gzipped) compressed.size else rawBytes.size} bytes → $uploadUrl")
        } catch (e: Exception) {
            logger.d("DataNotFound: upload failed (${e.message}) — re-queuing batch")
            // Walking the batch backwards and adding each event at the front puts the failed batch
            // back ahead of newer events, in its original order. For batch [a,b,c] and queue [d],
            // the queue becomes [c,d], then [b,c,d], then [a,b,c,d].
            mutex.withLock {
                events.asReversed().forEach {
                    if (queue.size >= MAX_QUEUE_SIZE) {
                        queue.removeFirst()
                        logger.w("DataNotFound: queue cap reached while re-queuing — oldest evicted")
                    }
                    queue.addFirst(it)
                }
            }
        }
    }

    private companion object {
        const val MAX_QUEUE_SIZE = 500
        /**
         * 5 × 60 × 1,000 = 300,000 ms, which is five minutes.
         */
        const val FLUSH_INTERVAL_MS = 5 * 60 * 1_000L
    }
}
