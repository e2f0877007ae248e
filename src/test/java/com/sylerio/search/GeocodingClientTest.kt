/*
 * Tests the geocoding client against a mock engine, checking the query parameters each search
 * method sends and the many answer shapes it can decode. The query() helper reads the parameters
 * of the most recent entry in the shared sent list, so every assertion refers to the call just
 * made. The tests cover option mapping and size clamping, near-point, country, autocomplete,
 * reverse, structured and place lookups, and several JSON envelopes plus protobuf. They also check
 * error messages, GEOCODING_MISS telemetry on an empty answer, and the helpers that read
 * coordinates and labels. tearDown stops the SDK after each test.
 */
package com.sylerio.search

import com.sylerio.api.Location
import com.sylerio.api.ProtoGeocodingResponse
import com.sylerio.api.ProtoPoint
import com.sylerio.api.ProtoSearchResult
import com.sylerio.api.SearchLayers
import com.sylerio.api.SearchOptions
import com.sylerio.api.SearchSources
import com.sylerio.api.StructuredSearchQuery
import com.sylerio.api.searchOptions
import com.sylerio.respondJson
import com.sylerio.sent
import com.sylerio.startSdk
import com.sylerio.stopSdk
import com.sylerio.str
import com.sylerio.telemetry.TelemetryPrivacy
import com.sylerio.uploadedDataNotFound
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.protobuf.ProtoBuf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeocodingClientTest {
    /**
     * A GeoJSON feature with coordinates in lon,lat order; the lookups below expect
     * Location(48.8566, 2.3522) from it.
     */
    private val paris = """{"type":"Feature","geometry":{"type":"Point","coordinates":[2.3522,48.8566]},
        "properties":{"gid":"wof:locality:1","layer":"locality","name":"Paris","label":"Paris, France","addendum":{}}}"""
    /**
     * This feature carries a distance property (0.4), which the reverse test reads back.
     */
    private val eiffel = """{"type":"Feature","geometry":{"type":"Point","coordinates":[2.2945,48.8584]},
        "properties":{"name":"Eiffel Tower","label":"Eiffel Tower, Paris, France","distance":0.4}}"""
    /**
     * The default answer: a FeatureCollection of both features plus a geocoding block echoing the
     * query.
     */
    private val collection = """{"type":"FeatureCollection","geocoding":{"query":{"text":"Paris","size":10}},"features":[$paris,$eiffel]}"""

    @After fun tearDown() = stopSdk()

    /**
     * Starts the SDK with a fixed JSON answer and returns just its geocoding client.
     */
    private fun geocoding(answer: String = collection) = startSdk { respondJson(answer) }.geocodingClient

    /**
     * Reads the URL parameters of the latest request, so it must be called after the request it
     * checks.
     */
    private fun query() = sent.last().url.parameters

    @Test fun searchSendsTheTextAndEveryOption() = runBlocking {
        val client = geocoding()
        val options = searchOptions {
            focusLat = 48.8; focusLon = 2.3; boundaryCountry = "FRA"; lang = "fr"; size = 100
            boundaryRectMinLat = 48.0; boundaryRectMinLon = 2.0; boundaryRectMaxLat = 49.0; boundaryRectMaxLon = 3.0
            layers = listOf(SearchLayers.LOCALITY, SearchLayers.VENUE); sources = SearchSources.ALL
        }
        val response = client.search("Paris", options)

        assertEquals(listOf("Paris, France", "Eiffel Tower, Paris, France"), response.features.map { it.properties.label })
        assertEquals("Paris", response.geocoding!!.query!!.text)
        assertEquals("/geocoding/search", sent.last().url.encodedPath)
        // Protobuf comes first in the Accept list; other types may follow after commas.
        assertEquals("application/x-protobuf", sent.last().headers["Accept"]!!.split(",").first().trim())
        val q = query()
        assertEquals("Paris", q["text"])
        assertEquals("48.8", q["focus.point.lat"])
        assertEquals("2.3", q["focus.point.lon"])
        assertEquals("48.0", q["boundary.rect.min_lat"])
        assertEquals("3.0", q["boundary.rect.max_lon"])
        assertEquals("FRA", q["boundary.country"])
        assertEquals("locality,venue", q["layers"])
        // SearchSources.ALL expands to the four source codes, comma-separated.
        assertEquals("osm,oa,wof,gn", q["sources"])
        // The requested size of 100 is clamped to 40 before it is sent.
        assertEquals("40", q["size"])
        assertEquals("fr", q["lang"])
        assertTrue(client.searchResult("Paris").isSuccess)
    }

    @Test fun searchOptionsClampTheSizeAndLeaveOutWhatIsUnset() {
        // A default SearchOptions sends only size 10. Unset fields are left out entirely rather
        // than sent empty.
        assertEquals(mapOf("size" to "10"), SearchOptions().toQueryParams())
        // A size of 0 is raised to the minimum of 1.
        assertEquals("1", SearchOptions(size = 0).toQueryParams()["size"])
        val params = SearchOptions(boundaryCircleLat = 1.5, boundaryCircleLon = 2.5, boundaryCircleRadius = 3.0, layers = emptyList()).toQueryParams()
        // An empty layers list is still sent, as an empty string, while the unset focus, rect and
        // country fields are not.
        assertEquals(mapOf("boundary.circle.lat" to "1.5", "boundary.circle.lon" to "2.5", "boundary.circle.radius" to "3.0", "layers" to "", "size" to "10"), params)
    }

    @Test fun nearAndCountrySearchesBuildTheirBoundaries() = runBlocking {
        val client = geocoding()
        // With a radius, searchNear sends a boundary circle around the point and also uses the
        // point as the focus.
        client.searchNear("cafe", 48.85, 2.35, radiusKm = 2.0, size = 3)
        assertEquals(listOf("48.85", "2.35", "2.0", "3"), listOf("boundary.circle.lat", "boundary.circle.lon", "boundary.circle.radius", "size").map { query()[it] })
        assertEquals("48.85", query()["focus.point.lat"])
        client.searchNear("cafe", 48.85, 2.35)
        // With no radius, no boundary circle is sent.
        assertNull(query()["boundary.circle.lat"])
        client.searchInCountry("Lyon", "FRA", size = 2)
        assertEquals("FRA", query()["boundary.country"])
        assertEquals("2", query()["size"])
    }

    @Test fun autocompleteSendsThePrefixNearAFocus() = runBlocking {
        val client = geocoding()
        assertEquals(2, client.autocomplete("Par").features.size)
        assertEquals("/geocoding/autocomplete", sent.last().url.encodedPath)
        assertEquals("Par", query()["text"])
        client.autocompleteNear("Eif", 48.8, 2.3)
        // autocompleteNear sends the prefix and focus point, and size 5 although none was passed.
        assertEquals(listOf("Eif", "48.8", "2.3", "5"), listOf("text", "focus.point.lat", "focus.point.lon", "size").map { query()[it] })
        assertTrue(client.autocompleteResult("Par").isSuccess)
    }

    @Test fun reverseSendsThePoint() = runBlocking {
        val client = geocoding()
        val response = client.reverse(48.8584, 2.2945, SearchOptions(size = 1))
        assertEquals(0.4, response.features[1].properties.distance!!, 0.0)
        assertEquals("/geocoding/reverse", sent.last().url.encodedPath)
        assertEquals(listOf("48.8584", "2.2945", "1"), listOf("point.lat", "point.lon", "size").map { query()[it] })
        assertTrue(client.reverseResult(1.0, 2.0).isSuccess)
    }

    @Test fun structuredSearchSendsTheAddressPartsAndNeedsOne() = runBlocking {
        val client = geocoding()
        val address = StructuredSearchQuery(streetNumber = "350", road = "Fifth Avenue", locality = "New York", region = "NY", country = "USA")
        client.structuredSearch(address, SearchOptions(size = 2))
        assertEquals("/geocoding/search/structured", sent.last().url.encodedPath)
        // streetNumber and road are joined with a space into the single address parameter.
        assertEquals(listOf("350 Fifth Avenue", "New York", "NY", "USA", "2"), listOf("address", "locality", "region", "country", "size").map { query()[it] })
        client.structuredSearch(StructuredSearchQuery(road = "Main St"))
        assertEquals("Main St", query()["address"])
        // Address parts that are not set are left out.
        assertNull(query()["locality"])

        val requests = sent.size
        // An empty structured query fails with IllegalArgumentException before any request goes
        // out, as the unchanged sent count shows.
        assertTrue(client.structuredSearchResult(StructuredSearchQuery()).exceptionOrNull() is IllegalArgumentException)
        assertEquals(requests, sent.size)
    }

    @Test fun placeLooksUpIdsAndNeedsOne() = runBlocking {
        val client = geocoding()
        client.place(listOf("wof:locality:1", "osm:venue:2"))
        assertEquals("/geocoding/place", sent.last().url.encodedPath)
        assertEquals("wof:locality:1,osm:venue:2", query()["ids"])
        // place with no ids throws directly, so it is wrapped in runCatching to capture the
        // exception.
        assertTrue(runCatching { client.place(emptyList()) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun everyAnswerShapeDecodes() = runBlocking {
        var answer = ""
        // The protobuf result keeps its own name ("Lyon") next to a "name" entry in properties
        // ("x"). Confidence is a string property that should come back as a number.
        val proto = ProtoGeocodingResponse(listOf(ProtoSearchResult(id = "7", name = "Lyon", point = ProtoPoint(45.76, 4.83), properties = mapOf("label" to "Lyon, France", "name" to "x", "confidence" to "0.9"))))
        val client = startSdk {
            if (answer == "proto") respond(ProtoBuf.encodeToByteArray(ProtoGeocodingResponse.serializer(), proto), HttpStatusCode.OK, headersOf("Content-Type", "application/x-protobuf"))
            else respondJson(answer)
        }.geocodingClient
        // Each answer body is mapped to the number of features it should yield. The shapes are a
        // success/data envelope around a FeatureCollection, data.results, a top-level results
        // array, and response.payload.features. In data.results the non-object "skip" entry is
        // dropped, which leaves 1.
        val cases = mapOf(
            """{"success":true,"data":$collection}""" to 2,
            """{"data":{"results":[{"name":"A","point":{"lat":1.0,"lon":2.0},"properties":{"name":"B"}},"skip"]}}""" to 1,
            """{"results":[{"label":"C"}]}""" to 1,
            """{"response":{"payload":{"features":[$eiffel]}}}""" to 1,
        )
        cases.forEach { (body, count) ->
            answer = body
            // The body is passed as the assertion message so a failing case names itself.
            assertEquals(body, count, client.search("x").features.size)
        }
        answer = """{"data":{"results":[{"name":"A","point":{"lat":1.0,"lon":2.0},"properties":{"name":"B"}}]}}"""
        val fromResults = client.search("x").features.single()
        // A results entry with point lat 1.0, lon 2.0 becomes a GeoJSON point [2.0, 1.0], and its
        // properties.name ("B") wins over the top-level name ("A").
        assertEquals(listOf(2.0, 1.0), fromResults.geometry.coordinates)
        assertEquals("B", fromResults.properties.name)

        answer = "proto"
        val lyon = client.search("Lyon").features.single()
        assertEquals(Location(45.76, 4.83), client.getFirstCoordinates(client.search("Lyon")))
        // For protobuf results the result's own name wins over the "name" property, while label
        // and confidence come from properties.
        assertEquals("Lyon", lyon.properties.name)
        assertEquals("Lyon, France", lyon.properties.label)
        assertEquals(0.9, lyon.properties.confidence!!, 0.0)

        answer = """{"success":false,"error":{"code":"E1","message":"quota"}}"""
        // An envelope with success false fails with the server's message after a "Geocoding
        // failed: " prefix.
        assertEquals("Geocoding failed: quota", client.searchResult("x").exceptionOrNull()!!.message)
        answer = """{"status":"ok"}"""
        // A JSON object that matches none of the known shapes fails instead of yielding an empty
        // list.
        assertEquals("Geocoding failed: unexpected geocoding payload", client.searchResult("x").exceptionOrNull()!!.message)
    }

    @Test fun aFailedAnswerThrowsAndAnEmptyOneRecordsAMiss() = runBlocking {
        var status = HttpStatusCode.InternalServerError
        val client = startSdk {
            if (it.url.encodedPath.startsWith("/uploads")) respondJson("{}")
            else if (status != HttpStatusCode.OK) respondError(status, "boom")
            else respondJson("""{"type":"FeatureCollection","features":[]}""")
        }.geocodingClient
        // HTTP errors carry the method name, the status code and the response text.
        assertEquals("Autocomplete failed: HTTP 500 boom", client.autocompleteResult("x").exceptionOrNull()!!.message)

        status = HttpStatusCode.OK
        // An empty answer is not an error. It returns zero features and records a miss.
        assertEquals(0, client.search("  Atlantis  ").features.size)
        val miss = uploadedDataNotFound(com.sylerio.SyleRioCore.getInstance()).single()
        assertEquals("GEOCODING_MISS", miss.str("event_type"))
        // The recorded query is the trimmed text passed through the privacy redaction, not the raw
        // input with its spaces.
        assertEquals(TelemetryPrivacy.redactGeocodingQuery("Atlantis"), miss.str("query_details"))
    }

    @Test fun resultHelpersReadTheFirstAndAllFeatures() = runBlocking {
        val client = geocoding()
        val response = client.search("Paris")
        assertEquals(Location(48.8566, 2.3522), client.getFirstCoordinates(response))
        assertEquals("Paris, France", client.getFirstLabel(response))
        // toLocations flips each GeoJSON [lon, lat] pair into a Location, keeping feature order.
        assertEquals(listOf(Location(48.8566, 2.3522), Location(48.8584, 2.2945)), client.toLocations(response))
        val empty = response.copy(features = emptyList())
        // With no features, the first-item helpers return null and toLocations returns an empty
        // list.
        assertNull(client.getFirstCoordinates(empty))
        assertNull(client.getFirstLabel(empty))
        assertEquals(emptyList<Location>(), client.toLocations(empty))
    }
}
