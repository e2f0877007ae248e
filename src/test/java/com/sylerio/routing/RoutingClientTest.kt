/*
 * Tests the routing client against a mock HTTP engine started by startSdk, checking both the
 * request it builds and the routes it reads back. Each test swaps in its own answer, makes one or
 * more calls, then reads the captured requests from the shared sent list. The JSON body is checked
 * for locations, costing, directions and costing options, and the Accept header for the protobuf
 * preference. Answers cover the JSON envelope, protobuf, an empty protobuf that triggers a JSON
 * retry, errors, and telemetry uploads. Further tests cover alternates, navigation routes built
 * across legs, isochrones and optimized routes, and tearDown stops the SDK after each test.
 */
package com.sylerio.routing

import com.sylerio.SyleRioCore
import com.sylerio.api.Location
import com.sylerio.api.ManeuverType
import com.sylerio.api.ProtoLeg
import com.sylerio.api.ProtoManeuver
import com.sylerio.api.ProtoRouteResponse
import com.sylerio.api.ProtoSummary
import com.sylerio.api.RouteOptions
import com.sylerio.api.routeOptions
import com.sylerio.api.truckOptions
import com.sylerio.encoded
import com.sylerio.northShape
import com.sylerio.respondJson
import com.sylerio.routeEnvelope
import com.sylerio.sent
import com.sylerio.startSdk
import com.sylerio.stopSdk
import com.sylerio.str
import com.sylerio.tripJson
import com.sylerio.uploadedDataNotFound
import com.sylerio.uploadedTelemetry
import com.sylerio.util.PolylineUtils
import com.sylerio.util.SyleRioException
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.protobuf.ProtoBuf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingClientTest {
    /**
     * The two points differ only in latitude, by 0.01 degrees, so the request body can be compared
     * as an exact string.
     */
    private val from = Location(48.0, 2.0)
    private val to = Location(48.01, 2.0)

    @After fun tearDown() = stopSdk()

    /**
     * Starts an SDK whose mock engine answers every request with the same JSON. By default that
     * answer is routeEnvelope(), which these tests expect to carry a 1.11 trip with one leg of
     * three maneuvers.
     */
    private fun routing(answer: String = routeEnvelope()): SyleRioCore = startSdk { respondJson(answer) }

    @Test fun routeSendsTheEngineRequestAndReadsTheJsonEnvelope() = runBlocking {
        val core = routing()
        // avoidTolls should become use_tolls 0.0 under the auto costing, and alternates = 1 should
        // be sent as its own top-level field.
        val options = routeOptions { avoidTolls = true; shortest = true; alternates = 1 }
        val route = core.routingClient.getRouteResult(listOf(from, to), options = options, language = "fr-FR").getOrThrow()

        assertEquals(1.11, route.trip!!.summary!!.length, 1e-9)
        assertEquals(3, route.trip!!.legs!!.single().maneuvers!!.size)
        // single() also checks that the call made exactly one request.
        val request = sent.single()
        assertEquals("https://api.test/routing/route", request.url.toString())
        assertTrue(request.headers["Accept"]!!.contains("application/x-protobuf"))
        val body = request.json
        assertEquals("""[{"lat":48.0,"lon":2.0},{"lat":48.01,"lon":2.0}]""", body["locations"].toString())
        assertEquals("auto", body.str("costing"))
        assertEquals("""{"units":"kilometers","language":"fr-FR"}""", body["directions_options"].toString())
        // Only the options that were set appear in the body, nested under the costing name.
        assertEquals("""{"auto":{"use_tolls":0.0,"shortest":true}}""", body["costing_options"].toString())
        assertEquals("1", body.str("alternates"))
    }

    @Test fun profileShortcutsSendTheirCostingAndTruckDimensions() = runBlocking {
        val core = routing()
        val client = core.routingClient
        // Only height and hazmat are set here, yet axle_load is still sent below, so the truck
        // builder fills in that value itself.
        client.getTruckRouteResult(listOf(from, to), truckOptions { height = 3.5; hazmat = true }).getOrThrow()
        client.getMotorcycleRouteResult(listOf(from, to)).getOrThrow()
        client.getBicycleRouteResult(listOf(from, to), RouteOptions(avoidFerries = true)).getOrThrow()
        client.getPedestrianRouteResult(listOf(from, to)).getOrThrow()

        // Each shortcut sends its own costing name, in the order the calls were made.
        assertEquals(listOf("truck", "motorcycle", "bicycle", "pedestrian"), sent.map { it.json.str("costing") })
        val truck = sent[0].json["costing_options"]!!.jsonObject["truck"]!!.jsonObject
        assertEquals("3.5", truck.str("height"))
        assertEquals("9.07", truck.str("axle_load"))
        assertEquals("true", truck.str("hazmat"))
        // A motorcycle call with no options sends no costing_options key at all.
        assertEquals(null, sent[1].json["costing_options"])
        assertEquals("""{"bicycle":{"use_ferry":0.0}}""", sent[2].json["costing_options"].toString())
        // Truck dimensions go with the truck profile only.
        client.getRouteResult(listOf(from, to), "auto", truckOptions = truckOptions { }).getOrThrow()
        assertEquals(null, sent[4].json["costing_options"])
    }

    @Test fun protobufAnswerIsDecodedAndAnEmptyOneRetriesAsJson() = runBlocking {
        // The leg's shape is the encoded northShape polyline, so the decoded route can be checked
        // against known points.
        val leg = ProtoLeg(
            maneuvers = listOf(ProtoManeuver(instruction = "Go", length = 1.5, duration = 90, type = 15, street_names = listOf("A1"))),
            length = 1.5, duration = 90, shape = PolylineUtils.encode(northShape),
        )
        // The protobuf answer nests one alternate with its own summary (2.0 km, 120 s), which
        // should come out as route.alternates.
        val proto = ProtoRouteResponse(
            legs = listOf(leg), summary = ProtoSummary(1.5, 90),
            alternates = listOf(ProtoRouteResponse(legs = listOf(leg), summary = ProtoSummary(2.0, 120))),
        )
        val bytes = ProtoBuf.encodeToByteArray(ProtoRouteResponse.serializer(), proto)
        var empty = false
        val protobuf = headersOf("Content-Type", "application/x-protobuf")
        // The mock has three modes. Before empty is set it returns the protobuf bytes. After that,
        // the first request gets an empty protobuf body and later ones get the JSON envelope. sent
        // already holds the current request when the handler runs, so sent.size == 1 singles out
        // the first call after the clear.
        val core = startSdk { if (empty && sent.size == 1) respond(ByteArray(0), HttpStatusCode.OK, protobuf) else if (empty) respondJson(routeEnvelope()) else respond(bytes, HttpStatusCode.OK, protobuf) }

        val route = core.routingClient.getRouteResult(listOf(from, to)).getOrThrow()
        assertEquals(90.0, route.trip!!.summary!!.time, 0.0)
        val maneuver = route.trip!!.legs!!.single().maneuvers!!.single()
        assertEquals(listOf("A1"), maneuver.street_names)
        // The numeric maneuver type from protobuf is mapped to the ManeuverType enum.
        assertEquals(ManeuverType.LEFT, maneuver.maneuverType)
        assertEquals(120.0, route.alternates!!.single().trip.summary!!.time, 0.0)

        // Clearing sent lets the retry be counted from zero.
        sent.clear()
        empty = true
        val retried = core.routingClient.getRouteResult(listOf(from, to)).getOrThrow()
        assertEquals(1.11, retried.trip!!.summary!!.length, 1e-9)
        assertEquals(2, sent.size)
        // The retry repeats the same body and asks for JSON only, so the client's fallback changes
        // just the Accept header.
        assertEquals(sent[0].text, sent[1].text)
        assertEquals("application/json", sent[1].headers["Accept"])
    }

    @Test fun errorsBecomeSyleRioExceptionsAndRecordARoutingFailure() = runBlocking {
        var status = HttpStatusCode.OK
        val core = startSdk {
            // Paths under /uploads are telemetry uploads and get an empty JSON object, so that
            // failure events can later be read back by uploadedDataNotFound.
            if (it.url.encodedPath.startsWith("/uploads")) respondJson("{}")
            else if (status == HttpStatusCode.OK) respondJson("""{"success":false,"error":{"code":"NO_ROUTE","message":"no path"},"request_id":"r1"}""")
            else respondError(status, "down")
        }
        // An envelope with success false, even over HTTP 200, becomes a failed Result whose
        // message joins the error code and message with a space.
        val envelopeError = core.routingClient.getRouteResult(listOf(from, to)).exceptionOrNull() as SyleRioException
        assertEquals(SyleRioException.ErrorType.UNKNOWN, envelopeError.type)
        assertTrue(envelopeError.message!!.contains("NO_ROUTE no path"))
        status = HttpStatusCode.ServiceUnavailable
        // The bicycle profile here shows up in the second failure's query_details below.
        val httpError = core.routingClient.getRouteResult(listOf(from, to), "bicycle").exceptionOrNull() as SyleRioException
        assertEquals(SyleRioException.ErrorType.SERVER_UNAVAILABLE, httpError.type)
        // HTTP errors carry the status code as a prefix, followed by the response text.
        assertTrue(httpError.message!!.startsWith("HTTP 503: ") && httpError.message!!.contains("down"))

        val failures = uploadedDataNotFound(core)
        assertEquals(listOf("ROUTING_FAILURE", "ROUTING_FAILURE"), failures.map { it.str("event_type") })
        // Both failures are recorded. The query_details string packs the method, the from→to
        // coordinates and the profile, separated by pipes.
        assertTrue(failures.toString(), "route|48.0,2.0→48.01,2.0|profile=bicycle" in failures.map { it.str("query_details") })
    }

    @Test fun routeReportsLatencyAndUsage() = runBlocking {
        // Telemetry uploads and routing requests share one mock, told apart by path.
        val core = startSdk { if (it.url.encodedPath.startsWith("/uploads")) respondJson("{}") else respondJson(routeEnvelope()) }
        core.routingClient.getRouteResult(listOf(from, to), "motorcycle").getOrThrow()

        val events = uploadedTelemetry(core)
        // single() proves exactly one latency event and one route_usage event are recorded for the
        // one call.
        val latency = events.single { it.str("type") == "latency" }
        assertEquals("routing/route", latency.str("endpoint"))
        assertEquals("true", latency.str("success"))
        assertEquals("200", latency.str("http_status"))
        val usage = events.single { it.str("type") == "route_usage" }
        assertEquals("route", usage.str("method"))
        assertEquals("motorcycle", usage.str("profile"))
    }

    @Test fun alternativesComeAfterThePrimaryAndBadOnesAreSkipped() = runBlocking {
        val detour = northShape.map { Location(it.lat, it.lon + 0.001) }
        // The envelope offers two alternates: a detour shifted 0.001 degrees east with length 1.3,
        // and one with no legs and a null summary.
        val core = routing(routeEnvelope(alternates = listOf(tripJson(detour, km = 1.3), """{"legs":[],"summary":null}""")))
        // The explicit alternates = 2 argument wins over options.alternates = 5, as the sent value
        // shows. The raw result still carries both alternates, the empty one included.
        val withAlternates = core.routingClient.getRoutesResult(listOf(from, to), alternates = 2, options = RouteOptions(alternates = 5)).getOrThrow()
        assertEquals("2", sent.single().json.str("alternates"))
        assertEquals(2, withAlternates.alternates!!.size)

        // Navigation routes list the primary first, then the alternates that can be built, so the
        // legless alternate is dropped: [1.11, 1.3].
        val routes = core.routingClient.getNavigationRoutesResult(listOf(from, to), options = RouteOptions(alternates = 2)).getOrThrow()
        assertEquals(listOf(1.11, 1.3), routes.map { it.totalDistance })
        // The detour's first point sits at lon 2.0 + 0.001 = 2.001.
        assertEquals(2.001, routes[1].shape.first().lon, 1e-6)
    }

    @Test fun navigationRouteHasStepsAndTheDecodedShape() = runBlocking {
        // answer is a var so the same SDK can serve a two-leg route later in the test.
        var answer = routeEnvelope()
        val core = startSdk { respondJson(answer) }
        val route = core.routingClient.getNavigationRouteResult(listOf(from, to)).getOrThrow()

        // The decoded shape has 11 points, running north from 48.0 to 48.01.
        assertEquals(11, route.shape.size)
        assertEquals(48.01, route.shape.last().lat, 1e-6)
        assertEquals(1.11, route.totalDistance, 0.0)
        assertEquals(100.0, route.totalDuration, 0.0)
        assertTrue(route.hasTolls && !route.hasFerries && !route.hasHighways)
        // The three maneuvers become depart, turn and arrive steps, each with its shape index
        // range and start location.
        val (depart, turn, arrive) = route.steps
        // The first maneuver's distance is 550.0 in the step.
        assertEquals(550.0, depart.distance, 1e-9)
        assertEquals(ManeuverType.START, depart.type)
        assertEquals("Main St", depart.streetName)
        assertEquals(null, depart.modifier)
        assertTrue(depart.isToll)
        assertEquals("right", turn.modifier)
        assertEquals(12, turn.exitNumber)
        // The turn starts at shape point 5, which is lat 48.005 on the northShape line.
        assertEquals(5, turn.beginShapeIndex)
        assertEquals(48.005, turn.location.lat, 1e-6)
        assertEquals(ManeuverType.DESTINATION, arrive.type)
        assertEquals(10, arrive.endShapeIndex)

        // A second leg's shape follows the first, and its maneuver indices shift by 11 points.
        val onward = (10..20).map { Location(48.0 + it * 0.001, 2.0) }
        // Pulls the single leg object out of a tripJson string so two trips can be joined into one
        // multi-leg trip.
        val leg = { trip: String -> Json.parseToJsonElement(trip).jsonObject["legs"]!!.jsonArray.single() }
        // The second leg's shape runs from lat 48.010 to 48.020 in 11 points.
        answer = routeEnvelope("""{"legs":[${leg(tripJson())},${leg(tripJson(onward))}],"summary":{"length":2.22,"time":200}}""")
        val twoStops = core.routingClient.getNavigationRouteResult(listOf(from, to, Location(48.02, 2.0))).getOrThrow()
        assertEquals(22, twoStops.shape.size)
        assertEquals(48.02, twoStops.shape.last().lat, 1e-6)
        assertEquals(2.22, twoStops.totalDistance, 0.0)
        // The second leg's steps shift by 11 (0, 5, 10 become 11, 16, 21). For example steps[4]
        // starts at index 16, which is onward point 5 at lat 48.015.
        assertEquals(listOf(0, 5, 10, 11, 16, 21), twoStops.steps.map { it.beginShapeIndex })
        assertEquals(21, twoStops.steps.last().endShapeIndex)
        assertEquals(48.015, twoStops.steps[4].location.lat, 1e-6)
    }

    @Test fun isochroneSendsOneContourPerMinuteValue() = runBlocking {
        // A closed ring given in lon,lat order, as GeoJSON uses.
        val ring = "[[2.0,48.0],[2.1,48.0],[2.1,48.1],[2.0,48.0]]"
        val core = routing("""{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"contour":"5"},
            "geometry":{"type":"Polygon","coordinates":[$ring]}}]}""")
        val result = core.routingClient.getTimeIsochroneResult(from, "bicycle", listOf(5, 10)).getOrThrow()

        assertEquals("https://api.test/routing/isochrone", sent.single().url.toString())
        val body = sent.single().json
        // Each minute value becomes its own {"time": n} contour, in the order given.
        assertEquals("""[{"time":5},{"time":10}]""", body["contours"].toString())
        assertEquals("bicycle", body.str("costing"))
        assertEquals("true", body.str("polygons"))
        val feature = result.features.single()
        assertEquals("5", feature.properties["contour"])
        // Coordinates keep the GeoJSON order, so the third ring point reads as [2.1, 48.1].
        assertEquals(listOf(2.1, 48.1), feature.geometry.coordinates[0][2])
    }

    @Test fun optimizedRouteDecodesTheOrderAndTrip() = runBlocking {
        // The answer gives the visiting order as indices (waypoints) next to the reordered
        // locations and the trip.
        val core = routing("""{"orderedLocations":[{"lat":48.0,"lon":2.0},{"lat":48.01,"lon":2.0}],"waypoints":[0,1],"trip":${tripJson()}}""")
        val result = core.routingClient.getOptimizedRouteResult(listOf(from, to), "truck").getOrThrow()

        assertEquals("https://api.test/routing/optimized_route", sent.single().url.toString())
        assertEquals(2, sent.single().json["locations"]!!.jsonArray.size)
        assertEquals(listOf(0, 1), result.waypoints)
        assertEquals(to, result.orderedLocations[1])
        assertEquals(1.11, result.trip!!.summary!!.length, 0.0)
        // The leg shape comes back as an encoded polyline that is part of the encoded northShape.
        assertTrue(encoded(northShape).contains(result.trip!!.legs!!.single().shape))
    }
}
