/*
 * Drives the SDK's two telemetry paths end to end under Robolectric, checking each path by the
 * HTTP requests it produces: those land in sent and are read back with uploadedTelemetry or
 * uploadedDataNotFound. Each test starts the SDK through telemetry(), whose responder answers with
 * an empty JSON object unless failUploads still asks for a 500, and tearDown stops the SDK after
 * every test. The general telemetry path is checked for its wire fields, its 500-event cap and the
 * requeue after a failed upload. The data-not-found path is checked for gzip, bearer auth, query
 * redaction, the Wi-Fi-only hold and the disabled switch. Several tests wait with Thread.sleep, so
 * they depend on the upload timing.
 */
package com.sylerio.telemetry

import android.net.NetworkCapabilities
import com.sylerio.SyleRioCore
import com.sylerio.awaitSent
import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.northShape
import com.sylerio.respondJson
import com.sylerio.sent
import com.sylerio.setNetworkTransport
import com.sylerio.startSdk
import com.sylerio.stopSdk
import com.sylerio.str
import com.sylerio.testConfig
import com.sylerio.uploadedDataNotFound
import com.sylerio.uploadedTelemetry
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    /**
     * Number of upcoming requests that get a 500; the responder lowers it on every request, so it
     * may go below zero, which still means success.
     */
    private var failUploads = 0

    /**
     * JUnit runs this even when a test fails, so the next test's startSdk does not meet a running
     * SDK.
     */
    @After fun tearDown() = stopSdk()

    private fun telemetry(config: CoreSyleRioConfig = testConfig): SyleRioCore = startSdk(config) {
        // Post-decrement: with failUploads = 1 the first request sees 1 and gets a 500, then each
        // later one sees 0 or less and gets "{}".
        if (failUploads-- > 0) respondError(HttpStatusCode.InternalServerError) else respondJson("{}")
    }

    @Test fun shutdownUploadsTheWireJsonOfTrackedEvents() {
        val core = telemetry()
        val telemetry = core.telemetryManager
        telemetry.trackMapMove(12.5, 48.0, 2.0)
        telemetry.trackMapMove("pinch")
        telemetry.track(TelemetryEvent.BatteryEvent(level = 80, isCharging = true))
        telemetry.track(TelemetryEvent.CrashEvent(message = "boom"))
        telemetry.trackSearch(TelemetryEvent.SearchUsageEvent(method = "Geocoding", queryLength = 7, resultCount = 3))
        telemetry.trackSearch(TelemetryEvent.SearchUsageEvent(method = "Geocoding", queryLength = 8))
        telemetry.trackSearch(TelemetryEvent.SearchUsageEvent(method = "Geocoding", queryLength = 2))
        // A navigation start under the truck profile must show up as one nav_health event whose
        // extras carry that profile.
        core.navigationManager.startNavigation(com.sylerio.api.NavigationRoute(emptyList(), 1.0, 60.0, northShape, false, false, false), "truck")

        val events = uploadedTelemetry(core)
        val upload = sent.single()
        assertEquals(HttpMethod.Put, upload.method)
        // The upload is named after telemetry with two hyphen-joined hex groups and a trailing
        // number, under the datanotfound uploads folder that the data-not-found path also uses.
        assertTrue(upload.url.toString().matches(Regex("https://cdn\\.test/uploads/datanotfound/telemetry_[0-9a-f]+-[0-9a-f]+_\\d+\\.json")))
        assertEquals(core.securityManager.getInstallationId(), upload.headers["x-amz-meta-device-id"])
        // Unlike the data-not-found upload in flushNowUploadsRedactedEventsGzipped, this upload
        // carries no bearer token.
        assertNull(upload.headers["Authorization"])
        assertTrue(upload.json.str("session_id")!!.isNotEmpty())
        val byType = events.groupBy { it.str("type") }
        // Coordinates go out as strings inside extras, while the gesture-only move has JSON null
        // extras; the set ignores which of the two came first.
        assertEquals(setOf("""{"zoom":"12.5","lat":"48.0","lon":"2.0"}""", "null"), byType["map_usage"]!!.map { it["extras"].toString() }.toSet())
        // context is absent or null when the event was built without one.
        assertEquals(listOf("80", "true", null), byType["battery"]!!.single().let { listOf(it.str("level"), it.str("is_charging"), it.str("context")) })
        assertEquals(listOf("boom", null), byType["crash"]!!.single().let { listOf(it.str("message"), it.str("stack_trace")) })
        // Search keys are method and a bucket of three query characters: 7 and 8 share bucket 2, and whichever is buffered first stays.
        val searches = byType["search_usage"]!!.map { it.str("query_length") to it.str("result_count") }
        assertEquals(searches.toString(), 2, searches.size)
        // The query of length 2 was tracked without a result count and arrives as "0"; of the 7
        // and 8 pair, only one survives, with its own count.
        assertTrue(searches.toString(), "2" to "0" in searches && ("7" to "3" in searches || "8" to "0" in searches))
        val navigation = byType["nav_health"]!!.single()
        assertEquals("start", navigation.str("event"))
        assertEquals("truck", navigation["extras"]!!.jsonObject.str("profile"))
    }

    @Test fun theBufferKeepsAtMost500Events() {
        val core = telemetry()
        // Five events more than the cap are tracked; which five are dropped is not asserted.
        repeat(505) { core.telemetryManager.track(TelemetryEvent.LifecycleEvent("e$it")) }
        assertEquals(500, uploadedTelemetry(core).size)
    }

    @Test fun aFailedUploadIsRequeuedInOrderBeforeNewerEvents() {
        failUploads = 1
        val core = telemetry()
        core.telemetryManager.track(TelemetryEvent.LifecycleEvent("a"))
        core.telemetryManager.track(TelemetryEvent.LifecycleEvent("b"))
        // Sleeping 29 s and then waiting up to 5 s for a PUT puts the first timed flush inside
        // that window.
        Thread.sleep(29_000)
        // The flush loop's first upload, 30 s after start, fails.
        val failed = awaitSent(5_000) { it.method == HttpMethod.Put }.json["events"]!!.jsonArray.map { it.jsonObject.str("action") }
        // Sorted because only the membership of the failed batch is checked here.
        assertEquals(listOf("a", "b"), failed.sortedBy { it })
        core.telemetryManager.track(TelemetryEvent.LifecycleEvent("c"))
        val events = uploadedTelemetry(core)
        // One failed PUT plus one later upload, so the requeued a and b went up in the same
        // request as c.
        assertEquals(2, sent.size)
        // The requeued events keep the order they had in the failed upload, and c follows them.
        assertEquals(failed + "c", events.map { it.str("action") })
    }

    @Test fun flushNowUploadsRedactedEventsGzipped() {
        // Setting a JWT in the config is what makes the data-not-found upload send a bearer
        // Authorization header.
        val core = telemetry(testConfig.copy(jwtToken = "jwt-1"))
        val dataNotFound = core.syleRioTelemetryManager
        // Trimmed and with inner runs of spaces collapsed, the query becomes "Café Paris", 10
        // characters, which gives len=10 and the fingerprint of that normalised text.
        dataNotFound.recordGeocodingMiss("  Café   Paris ", userLat = 48.0, userLon = 2.0)
        // Coordinates are cut to four decimals: 48.123456 becomes 48.1235 and 2.33336 becomes
        // 2.3334, while 2.0 and 48.2 stay as they are.
        dataNotFound.recordRoutingFailure(48.123456, 2.0, 48.2, 2.33336, "pedestrian")

        val events = uploadedDataNotFound(core)
        val upload = sent.single()
        val id = core.securityManager.getInstallationId()
        // The gzip upload is filed under a date folder and named after the installation id plus a
        // number.
        assertTrue(upload.url.toString().matches(Regex("https://cdn\\.test/uploads/datanotfound/\\d{4}-\\d{2}-\\d{2}/${id}_\\d+\\.json\\.gz")))
        assertEquals("gzip", upload.headers["Content-Encoding"])
        assertEquals("Bearer jwt-1", upload.headers["Authorization"])
        val miss = events.single { it.str("event_type") == "GEOCODING_MISS" }
        val failure = events.single { it.str("event_type") == "ROUTING_FAILURE" }
        assertEquals("geocode|len=10|fp=${TelemetryPrivacy.fnv1a64Hex("Café Paris")}", miss.str("query_details"))
        assertEquals("48.0", miss.str("user_lat"))
        assertEquals("route|48.1235,2.0→48.2,2.3334|profile=pedestrian", failure.str("query_details"))
        // The routing failure was recorded without a user position, so user_lat is sent as an
        // explicit JSON null rather than left out.
        assertEquals(JsonNull, failure["user_lat"])
    }

    @Test fun privacyRedactionFingerprintsTheQuery() {
        // A blank query gives the empty marker and a fingerprint of 0 instead of a hash.
        assertEquals("geocode|empty|fp=0", TelemetryPrivacy.redactGeocodingQuery("   "))
        // Whitespace is normalised before hashing, so these two spellings give the same redaction.
        assertEquals(TelemetryPrivacy.redactGeocodingQuery("a  b"), TelemetryPrivacy.redactGeocodingQuery(" a b "))
        // Two fixed hex values pin the exact hash output, so any change to the hash breaks this
        // test.
        assertEquals("cbf29ce484222325", TelemetryPrivacy.fnv1a64Hex(""))
        assertEquals("af63dc4c8601ec8c", TelemetryPrivacy.fnv1a64Hex("a"))
    }

    @Test fun wifiOnlyHoldsTheUploadOffCellular() {
        val core = telemetry(testConfig.copy(telemetryWifiOnly = true))
        setNetworkTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        core.syleRioTelemetryManager.recordGeocodingMiss("x")
        // The sleeps give the background recording and flush time to run before sent is checked.
        Thread.sleep(300)
        core.syleRioTelemetryManager.flushNow()
        Thread.sleep(500)
        // Even an explicit flushNow sends nothing while the transport is cellular.
        assertEquals(0, sent.size)

        setNetworkTransport(NetworkCapabilities.TRANSPORT_WIFI)
        // Once the transport is Wi-Fi, the held event goes up.
        assertEquals("GEOCODING_MISS", uploadedDataNotFound(core).single().str("event_type"))
    }

    @Test fun disabledTelemetrySendsNothing() {
        val core = telemetry(testConfig.copy(telemetryEnabled = false))
        core.telemetryManager.track(TelemetryEvent.LifecycleEvent("a"))
        core.syleRioTelemetryManager.recordGeocodingMiss("x")
        Thread.sleep(300)
        // shutdown and flushNow, which upload in the other tests, must still send nothing when
        // telemetry is disabled.
        core.telemetryManager.shutdown()
        core.syleRioTelemetryManager.flushNow()
        Thread.sleep(500)
        assertEquals(0, sent.size)
    }
}
