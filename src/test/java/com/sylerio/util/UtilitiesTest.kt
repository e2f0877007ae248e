/*
 * Unit tests for shared helpers, run as plain JUnit without Robolectric: polyline encoding,
 * duration text, error translation, gzip, the config's derived service URLs and the routing and
 * search constants. Error translation is tested with real Ktor exceptions from a client whose
 * MockEngine answers every request with one fixed status.
 */
package com.sylerio.util

import com.sylerio.api.Location
import com.sylerio.api.RoutingProfile
import com.sylerio.api.SearchLayers
import com.sylerio.api.SearchSources
import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.util.SyleRioException.ErrorType
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondError
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream

class UtilitiesTest {
    @Test fun polylineRoundTripsAndDecodesTheReferenceString() {
        // These points have six decimals, including a longitude of minus one millionth, and must
        // come back equal, so the default precision has to keep six places.
        val points = listOf(Location(48.858370, 2.294481), Location(-33.856784, 151.215297), Location(0.0, -0.000001), Location(8.2, 1.005))
        assertEquals(points, PolylineUtils.decode(PolylineUtils.encode(points)))
        assertEquals(
            listOf(Location(38.5, -120.2), Location(40.7, -120.95), Location(43.252, -126.453)),
            PolylineUtils.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@", precision = 5),
        )
        // An empty polyline gives an empty list and does not throw.
        assertEquals(emptyList<Location>(), PolylineUtils.decode(""))
    }

    @Test fun durationsReadAsMinutesAndHours() {
        // 30 s gives "1 min" and 125 s gives "2 min", yet 3,599 s gives "59 min" and not 60, so
        // the expected text is not plain rounding to the nearest minute.
        assertEquals(listOf("0 min", "1 min", "2 min", "59 min"), listOf(0.0, 30.0, 125.0, 3_599.0).map { DurationFormatter.formatRouteDurationFromSeconds(it) })
        // 3,660 s is 61 minutes, which is split into hours and the remaining minutes.
        assertEquals("1 hr 1 min", DurationFormatter.formatRouteDurationFromSeconds(3_660))
        // A negative input gives "0 min", and a whole number of hours drops the minutes part ("2
        // hr" rather than "2 hr 0 min").
        assertEquals(listOf("0 min", "2 hr", "2 hr 15 min"), listOf(-5, 120, 135).map { DurationFormatter.formatRouteDurationFromMinutes(it) })
    }

    @Test fun errorHandlerMapsStatusesAndFailuresToErrorTypes() = runBlocking {
        // expectSuccess makes a non-2xx response throw, and the thrown Ktor exception is what
        // translate receives.
        suspend fun statusError(status: Int) = runCatching {
            HttpClient(MockEngine { respondError(HttpStatusCode.fromValue(status)) }) { expectSuccess = true }.get("https://x/")
        }.exceptionOrNull()!!
        // 401 has no entry of its own and is expected to fall through to UNKNOWN.
        val types = mapOf(404 to ErrorType.NOT_FOUND, 400 to ErrorType.INVALID_REQUEST, 429 to ErrorType.API_LIMIT,
            502 to ErrorType.SERVER_UNAVAILABLE, 503 to ErrorType.SERVER_UNAVAILABLE, 504 to ErrorType.SERVER_UNAVAILABLE, 401 to ErrorType.UNKNOWN)
        types.forEach { (status, type) ->
            val error = ErrorHandler.translate(statusError(status))
            assertEquals("$status", type, error.type)
            // Every translated status message starts with "HTTP <status>: ".
            assertTrue(error.message!!.startsWith("HTTP $status: "))
        }
        assertEquals(ErrorType.NETWORK, ErrorHandler.translate(IOException("offline")).type)
        assertEquals(ErrorType.TIMEOUT, ErrorHandler.translate(HttpRequestTimeoutException("https://x", 1)).type)
        val own = SyleRioException(ErrorType.API_LIMIT, "slow down")
        // An exception that is already a SyleRioException is returned as the same instance, not
        // wrapped again.
        assertSame(own, ErrorHandler.translate(own))
        // error() throws IllegalStateException, which wrap turns into a SyleRioException of type
        // UNKNOWN.
        assertEquals(ErrorType.UNKNOWN, runCatching { ErrorHandler.wrap { error("odd") } }.exceptionOrNull().let { (it as SyleRioException).type })
        // A CancellationException leaves wrap unchanged rather than becoming a SyleRioException;
        // on the JVM this is the type that coroutine cancellation uses.
        assertTrue(runCatching { ErrorHandler.wrap { throw CancellationException("stop") } }.exceptionOrNull() is CancellationException)

        // A null message falls back to "Please try again" after the UNKNOWN prefix.
        assertEquals("An unexpected error occurred: Please try again", SyleRioException(ErrorType.UNKNOWN, null).getUserMessage())
        assertEquals("An unexpected error occurred: odd", SyleRioException(ErrorType.UNKNOWN, "odd").getUserMessage())
        assertTrue(SyleRioException(ErrorType.NETWORK, "x").getUserMessage().startsWith("No internet connection"))
    }

    @Test fun gzipCompressesAndLeavesEmptyInputAlone() {
        // The input repeats 50 times, so gzip is sure to shrink it.
        val input = "data-not-found ".repeat(50).encodeToByteArray()
        val compressed = gzipCompress(input)
        assertTrue(compressed.size < input.size)
        assertEquals(input.toList(), GZIPInputStream(compressed.inputStream()).readBytes().toList())
        val empty = ByteArray(0)
        // Empty input comes back as the very same array, with no gzip header added.
        assertSame(empty, gzipCompress(empty))
    }

    @Test fun configResolvesServiceUrls() {
        // The single trailing slash on the API base and the double one on the CDN base are both
        // dropped before the service paths are appended.
        val config = CoreSyleRioConfig(baseUrl = "https://api.example/", cdnBaseUrl = "https://cdn.example//", pkKey = "pk")
        assertEquals("https://api.example/routing/", config.resolvedValhallaUrl)
        assertEquals("https://api.example/geocoding/", config.resolvedPeliasUrl)
        assertEquals("https://cdn.example/uploads/datanotfound", config.uploadsBaseUrl)
        assertEquals("pmtiles://https://cdn.example/north-america/maps/v1/latest.pmtiles", config.pmtilesUrl)
        assertEquals("https://cdn.example/assets/sprites/default/sprite", config.spriteBaseUrl)
        // Explicit routing and geocoding URLs are used as given, and an empty pmtilesUrls list
        // falls back to the default tiles URL.
        val custom = config.copy(valhallaUrl = "http://r/", peliasUrl = "http://g/", pmtilesUrls = emptyList())
        assertEquals(listOf("http://r/", "http://g/"), listOf(custom.resolvedValhallaUrl, custom.resolvedPeliasUrl))
        assertEquals(config.pmtilesUrl, custom.pmtilesUrl)
        // A blank or null base gives the default, and surrounding spaces plus a trailing slash are
        // trimmed off.
        assertEquals(CoreSyleRioConfig.DEFAULT_API_BASE_URL, CoreSyleRioConfig.effectiveApiBaseUrl("  "))
        assertEquals(CoreSyleRioConfig.DEFAULT_CDN_BASE_URL, CoreSyleRioConfig.effectiveCdnBaseUrl(null))
        assertEquals("https://mine", CoreSyleRioConfig.effectiveApiBaseUrl(" https://mine/ "))
    }

    @Test fun profilesLayersAndSourcesNameTheEngineValues() {
        // The order of getAll is part of what is asserted.
        assertEquals(listOf("auto", "truck", "bicycle", "pedestrian", "motorcycle"), RoutingProfile.getAll().map { it.code })
        assertEquals("Truck", RoutingProfile.getDisplayName(RoutingProfile.TRUCK))
        assertEquals(listOf("venue", "address", "street"), SearchLayers.ALL_FINE)
        assertEquals(listOf("osm", "oa", "wof", "gn"), SearchSources.ALL)
    }
}
