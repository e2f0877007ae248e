package com.sylerio.routing

import co.touchlab.kermit.Logger
import com.sylerio.api.IsochroneResponse
import com.sylerio.api.Location
import com.sylerio.api.NavigationRoute
import com.sylerio.api.NavigationStep
import com.sylerio.api.OptimizedRouteResponse
import com.sylerio.api.PlatformApiResponse
import com.sylerio.api.ProtoRouteResponse
import com.sylerio.api.RouteOptions
import com.sylerio.api.RouteResponse
import com.sylerio.api.TruckOptions
import com.sylerio.api.toRouteResponse
import com.sylerio.telemetry.SyleRioTelemetryManager
import com.sylerio.telemetry.TelemetryEvent
import com.sylerio.telemetry.TelemetryManager
import com.sylerio.util.ErrorHandler
import com.sylerio.util.JsonUtils
import com.sylerio.util.PolylineUtils
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readRemaining
import kotlinx.datetime.Clock
import kotlinx.io.readByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * File-private, so it does not clash with NavigationManager.kt's logger in this package.
 */
private val logger = Logger.withTag("RoutingClient")

/**
 * Client for routing API.
 *
 * Builds a JSON routing request and prefers protobuf responses
 * (`Accept: application/x-protobuf`).
 */
class RoutingClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val dataNotFoundTelemetry: SyleRioTelemetryManager? = null,
    private val telemetryManager: TelemetryManager? = null
) {
    /**
     * Parsed once and used both for the Accept header and for matching the response Content-Type.
     */
    private val protobufContentType = ContentType.parse("application/x-protobuf")

    /**
     * Get a route between locations.
     *
     * @param locations List of locations (at least 2 for A-to-B, more for multi-stop)
     * @param profile Routing profile (auto, bicycle, pedestrian, truck etc)
     * @param options Optional routing options
     * @param truckOptions Optional truck-specific options
     * @param language Language code
     * @return Result containing RouteResponse or error
     */
    suspend fun getRouteResult(
        locations: List<Location>,
        profile: String = "auto",
        options: RouteOptions? = null,
        truckOptions: TruckOptions? = null,
        language: String? = null
    ): Result<RouteResponse> {
        // Latency is measured from before the request body is built. It therefore covers the JSON
        // fallback request when one happens, plus error translation.
        val apiStartMs = Clock.System.now().toEpochMilliseconds()
        val result = runCatching {
            val routeRequestBody = buildRouteRequest(locations, profile, options, truckOptions, language)
            
            val response: HttpResponse = httpClient.post("${baseUrl}route") {
                contentType(ContentType.Application.Json)
                accept(protobufContentType)
                setBody(JsonUtils.toJsonElement(routeRequestBody))
            }
            
            // Any status outside 2xx is turned into a ResponseException carrying the response and its
            // text. ErrorHandler below translates it by status, so callers never see this raw
            // exception.
            if (response.status.value !in 200..299) {
                val errorBody = response.bodyAsText()
                Logger.withTag("MyFyreMap").e { "RoutingClient Error: ${response.status} - $errorBody" }
                throw ResponseException(response, "Routing failed: ${response.status} $errorBody")
            }
            
            val responseContentType = response.contentType()
            // Protobuf decoding is used only when the server's Content-Type matches
            // application/x-protobuf. Any other type, including a missing header, is read as the
            // JSON PlatformApiResponse envelope.
            val rawResponse: RouteResponse = if (responseContentType?.match(protobufContentType) == true) {
                val headerDump = response.headers.entries().joinToString(", ") { "${it.key}=${it.value}" }
                Logger.withTag("MyFyreMap").i { "RoutingClient: proto response headers: $headerDump" }
                val bytes = response.bodyAsChannel().readRemaining().readByteArray()
                Logger.withTag("MyFyreMap").i { "RoutingClient: proto bytes=${bytes.size}" }
                // An empty protobuf body is not treated as an empty route. It triggers a second
                // request that asks for JSON. If that second request fails, its exception flows
                // into recoverCatching like any other error.
                if (bytes.isNotEmpty()) {
                    val proto = ProtoBuf.decodeFromByteArray(ProtoRouteResponse.serializer(), bytes)
                    val parsed = proto.toRouteResponse()
                    // This is the length of the encoded shape string, not the number of decoded
                    // points.
                    val firstShapeLen = parsed.trip?.legs?.firstOrNull()?.shape?.length ?: 0
                    Logger.withTag("MyFyreMap").i {
                        "RoutingClient: legs=${parsed.trip?.legs?.size} shape_len=$firstShapeLen"
                    }
                    parsed
                } else {
                    // Empty protobuf payload: retry the request as a JSON envelope.
                    Logger.withTag("MyFyreMap").w { "RoutingClient: empty protobuf route payload, retrying as JSON fallback" }
                    // The request map is reused unchanged, so the retry sends the same body. Only
                    // the Accept header differs.
                    fetchRouteAsJson(routeRequestBody)
                }
            } else {
                fetchRouteFromJsonResponse(response)
            }
            
            val durationMs = Clock.System.now().toEpochMilliseconds() - apiStartMs
            Logger.withTag("MyFyreMap").i { "RoutingClient: Route fetched in ${durationMs}ms" }
            logger.d { "Route fetched in ${durationMs}ms" }
            rawResponse
        }.recoverCatching { error ->
            Logger.withTag("MyFyreMap").e { "RoutingClient translate: ${error.message}" }
            // Throwing inside recoverCatching keeps the Result a failure, but with the translated
            // error in place of the original one.
            throw ErrorHandler.translate(error)
        }
        // Analytics run for both success and failure results, after translation. The Result is
        // returned unchanged.
        emitRouteAnalytics(
            locations = locations,
            profile = profile,
            result = result,
            latencyMs = Clock.System.now().toEpochMilliseconds() - apiStartMs
        )
        return result
    }

    private fun emitRouteAnalytics(
        locations: List<Location>,
        profile: String,
        result: Result<RouteResponse>,
        latencyMs: Long
    ) {
        val parsedRoute = result.getOrNull()
        // A 2xx response with a null trip or no legs still reaches the caller as success.
        // Telemetry counts it as unsuccessful, though.
        val hasLegs = parsedRoute?.trip?.legs?.isNotEmpty() == true
        val success = result.isSuccess && hasLegs

        // Latency event
        telemetryManager?.track(
            TelemetryEvent.LatencyEvent(
                endpoint = "routing/route",
                latencyMs = latencyMs,
                success = success,
                httpStatus = if (result.isSuccess) 200 else null
            )
        )

        // Routing failure event
        if ((result.isFailure || !hasLegs) && locations.size >= 2) {
            dataNotFoundTelemetry?.recordRoutingFailure(
                fromLat = locations.first().lat,
                fromLon = locations.first().lon,
                toLat = locations.last().lat,
                toLon = locations.last().lon,
                profile = profile
            )
        }

        // Route usage event
        if (success) {
            // Usage is counted only when the route actually has legs, not on every 2xx.
            telemetryManager?.track(
                TelemetryEvent.RouteUsageEvent(
                    method = "route",
                    profile = profile
                )
            )
        }
    }

    /**
     * Get multiple route alternatives.
     *
     * @param locations List of locations
     * @param profile Routing profile
     * @param alternates Number of alternative routes to get
     * @param options Optional routing options
     * @return Result containing RouteResponse or error
     */
    suspend fun getRoutesResult(
        locations: List<Location>,
        profile: String = "auto",
        alternates: Int = 2,
        options: RouteOptions? = null
    ): Result<RouteResponse> {
        // The alternates argument always overrides any alternates value already in options.
        val routeOptions = (options ?: RouteOptions()).copy(alternates = alternates)
        return getRouteResult(locations, profile, routeOptions)
    }

    /**
     * Get a route optimized for turn-by-turn navigation.
     *
     * @param locations List of locations
     * @param profile Routing profile
     * @param options Optional routing options
     * @param language Language code
     * @return Result containing NavigationRoute or error
     */
    suspend fun getNavigationRouteResult(
        locations: List<Location>,
        profile: String = "auto",
        options: RouteOptions? = null,
        language: String? = null
    ): Result<NavigationRoute> {
        // Parse errors from parseNavigationRoute become a failed Result. They are not passed
        // through ErrorHandler.translate.
        return getRouteResult(locations, profile, options, language = language).mapCatching { response ->
            parseNavigationRoute(response, profile)
        }
    }

    /**
     * Get a truck route with specific dimensions/weight.
     *
     * @param locations List of locations
     * @param truckOptions Truck dimension options
     * @return Result containing RouteResponse or error
     */
    suspend fun getTruckRouteResult(
        locations: List<Location>,
        truckOptions: TruckOptions = TruckOptions()
    ): Result<RouteResponse> {
        // Route options are null here, so avoid flags and shortest are never sent for truck routes
        // made through this method.
        return getRouteResult(locations, "truck", truckOptions = truckOptions)
    }

    /**
     * Get a motorcycle route.
     *
     * @param locations List of locations
     * @param options Optional routing options
     * @return Result containing RouteResponse or error
     */
    suspend fun getMotorcycleRouteResult(
        locations: List<Location>,
        options: RouteOptions? = null
    ): Result<RouteResponse> {
        return getRouteResult(locations, "motorcycle", options)
    }

    /**
     * Get a bicycle route.
     *
     * @param locations List of locations
     * @param options Optional routing options
     * @return Result containing RouteResponse or error
     */
    suspend fun getBicycleRouteResult(
        locations: List<Location>,
        options: RouteOptions? = null
    ): Result<RouteResponse> {
        return getRouteResult(locations, "bicycle", options)
    }

    /**
     * Get a pedestrian route.
     *
     * @param locations List of locations
     * @param options Optional routing options
     * @return Result containing RouteResponse or error
     */
    suspend fun getPedestrianRouteResult(
        locations: List<Location>,
        options: RouteOptions? = null
    ): Result<RouteResponse> {
        return getRouteResult(locations, "pedestrian", options)
    }

    /**
     * Get an isochrone for a time-based area.
     *
     * @param location Center location
     * @param profile Routing profile
     * @param minutes List of time intervals in minutes
     * @return Result containing IsochroneResponse or error
     */
    suspend fun getTimeIsochroneResult(
        location: Location,
        profile: String = "auto",
        minutes: List<Int> = listOf(5, 15, 30)
    ): Result<IsochroneResponse> = runCatching {
        // One contour is sent per entry in minutes, so the default list gives three contours.
        val requestBody = mapOf(
            "locations" to listOf(mapOf("lat" to location.lat, "lon" to location.lon)),
            "costing" to profile,
            "contours" to minutes.map { mapOf("time" to it) },
            "polygons" to true
        )
        
        val response = httpClient.post("isochrone") {
            contentType(ContentType.Application.Json)
            setBody(JsonUtils.toJsonElement(requestBody))
        }
        
        // The body is decoded directly as IsochroneResponse, not through the PlatformApiResponse
        // envelope used for routes.
        response.body<IsochroneResponse>()
    }.recoverCatching { throw ErrorHandler.translate(it) }

    /**
     * Estimate optimized route for multiple points.
     *
     * @param locations List of stops to optimize
     * @param profile Routing profile
     * @return Result containing OptimizedRouteResponse or error
     */
    suspend fun getOptimizedRouteResult(
        locations: List<Location>,
        profile: String = "auto"
    ): Result<OptimizedRouteResponse> = runCatching {
        val requestBody = mapOf(
            "locations" to locations.map { mapOf("lat" to it.lat, "lon" to it.lon) },
            "costing" to profile
        )
        
        val response = httpClient.post("optimized_route") {
            contentType(ContentType.Application.Json)
            setBody(JsonUtils.toJsonElement(requestBody))
        }
        
        // The body is decoded directly as OptimizedRouteResponse, without the envelope used for
        // routes.
        response.body<OptimizedRouteResponse>()
    }.recoverCatching { throw ErrorHandler.translate(it) }

    /**
     * Get navigation routes including alternates as NavigationRoute objects.
     *
     * Parses the primary trip and each entry of the response's `alternates` list into
     * NavigationRoute objects; alternates that fail to parse are skipped.
     *
     * @param locations List of locations
     * @param profile Routing profile
     * @param options Optional routing options (set alternates count here)
     * @param language Language code
     * @return Result containing list of NavigationRoute (primary + alternates)
     */
    suspend fun getNavigationRoutesResult(
        locations: List<Location>,
        profile: String = "auto",
        options: RouteOptions? = null,
        language: String? = null
    ): Result<List<NavigationRoute>> {
        return getRouteResult(locations, profile, options, language = language).mapCatching { response ->
            val routes = mutableListOf<NavigationRoute>()

            // 1. Parse the primary trip
            if (response.trip != null) {
                val primary = parseNavigationRoute(response, profile)
                Logger.withTag("MyFyreMap").i {
                    "RoutingClient: Primary route parsed — ${primary.shape.size} shape points, " +
                    "${(primary.totalDuration / 60).toInt()} min, ${primary.totalDistance} km"
                }
                routes.add(primary)
            }

            // 2. Parse each alternate route
            val alternates = response.alternates
            Logger.withTag("MyFyreMap").i {
                "RoutingClient: API returned ${alternates?.size ?: 0} alternate(s)"
            }
            // Order is primary first, then alternates in response order. An alternate that throws
            // while parsing is left out, and the remaining ones are still returned.
            alternates?.forEachIndexed { idx, alt ->
                try {
                    // Map AlternateRoute → RouteResponse data class for existing parser
                    val altResponse = RouteResponse(
                        trip = alt.trip,
                        alternates = null
                    )
                    val altRoute = parseNavigationRoute(altResponse, profile)
                    Logger.withTag("MyFyreMap").i {
                        "RoutingClient: Alternate[$idx] parsed — ${altRoute.shape.size} shape points, " +
                        "${(altRoute.totalDuration / 60).toInt()} min, ${altRoute.totalDistance} km"
                    }
                    routes.add(altRoute)
                } catch (e: Exception) {
                    Logger.withTag("MyFyreMap").w { "RoutingClient: Failed to parse alternate[$idx]: ${e.message}" }
                    // Skip invalid alternate — don't fail the whole request
                }
            }

            Logger.withTag("MyFyreMap").i { "RoutingClient: Total routes returned = ${routes.size}" }
            routes
        }
    }

    private fun buildRouteRequest(
        locations: List<Location>,
        profile: String,
        options: RouteOptions?,
        truckOptions: TruckOptions?,
        language: String? = null
    ): Map<String, Any> {
        val locListsJson = locations.map { mapOf("lat" to it.lat, "lon" to it.lon) }
        
        // Build costing options
        val costingOptions = buildCostingOptions(profile, options, truckOptions)

        // Units are fixed to kilometers, so trip and maneuver lengths arrive in km. Language falls
        // back to "en-US" when null.
        val requestMap = mutableMapOf<String, Any>(
            "locations" to locListsJson,
            "costing" to profile,
            "directions_options" to mapOf(
                "units" to "kilometers",
                "language" to (language ?: "en-US")
            )
        )

        // Add alternates if requested
        if (options != null && options.alternates > 0) {
            requestMap["alternates"] = options.alternates
        }

        if (costingOptions.isNotEmpty()) {
            // Costing options are nested under the profile name. For example, a truck request
            // gives {"truck": {"height": …, "width": …}}.
            requestMap["costing_options"] = mapOf(profile to costingOptions)
        }

        return requestMap
    }

    private suspend fun fetchRouteAsJson(routeRequestBody: Map<String, Any>): RouteResponse {
        val response = httpClient.post("${baseUrl}route") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(JsonUtils.toJsonElement(routeRequestBody))
        }
        if (response.status.value !in 200..299) {
            val errorBody = response.bodyAsText()
            throw ResponseException(response, "Routing JSON fallback failed: ${response.status} $errorBody")
        }
        return fetchRouteFromJsonResponse(response)
    }

    private suspend fun fetchRouteFromJsonResponse(response: HttpResponse): RouteResponse {
        // A route is returned only when success is true and data is non-null. In every other case
        // an exception is thrown with the envelope's code and message, falling back to "ERROR" and
        // "Unknown server error".
        val envelope = response.body<PlatformApiResponse<RouteResponse>>()
        if (envelope.success && envelope.data != null) {
            val routePayload = envelope.data
            val firstShapeLen = routePayload.trip?.legs?.firstOrNull()?.shape?.length ?: 0
            Logger.withTag("MyFyreMap").i {
                "RoutingClient: JSON fallback legs=${routePayload.trip?.legs?.size} shape_len=$firstShapeLen"
            }
            return routePayload
        }
        val errorMsg = envelope.error?.message ?: "Unknown server error"
        val errorCode = envelope.error?.code ?: "ERROR"
        Logger.withTag("MyFyreMap").e { "RoutingClient Envelope Error: $errorCode - $errorMsg (ID: ${envelope.requestId})" }
        throw Exception("Routing failed: $errorCode $errorMsg")
    }

    private fun buildCostingOptions(
        profile: String,
        options: RouteOptions?,
        truckOptions: TruckOptions?
    ): MutableMap<String, Any> {
        val costingOptions = mutableMapOf<String, Any>()
        
        if (options != null) {
            // Each avoid key is written only when its flag is true. A false flag leaves the key
            // out of the request rather than sending a non-zero value.
            if (options.avoidTolls) costingOptions["use_tolls"] = 0.0
            if (options.avoidHighways) costingOptions["use_highways"] = 0.0
            if (options.avoidFerries) costingOptions["use_ferry"] = 0.0
            if (options.shortest) costingOptions["shortest"] = true
        }

        // Truck dimensions are sent only for the "truck" profile. TruckOptions passed with any
        // other profile are ignored. hazmat is added only when true.
        if (profile == "truck" && truckOptions != null) {
            costingOptions["height"] = truckOptions.height
            costingOptions["width"] = truckOptions.width
            costingOptions["length"] = truckOptions.length
            costingOptions["weight"] = truckOptions.weight
            costingOptions["axle_load"] = truckOptions.axleLoad
            if (truckOptions.hazmat) costingOptions["hazmat"] = true
        }
        
        return costingOptions
    }

    private fun parseNavigationRoute(response: RouteResponse, profile: String): NavigationRoute {
        val trip = response.trip ?: error("Route response contains no trip")
        val legs = trip.legs?.takeIf { it.isNotEmpty() } ?: error("Trip contains no legs")
        // The trip-level summary takes precedence over the first leg's summary. Route totals
        // therefore cover the whole trip.
        val summary = trip.summary ?: legs.first().summary ?: error("No route summary")

        // Decode each leg's polyline and join them in order
        val shape = mutableListOf<Location>()

        // Convert maneuvers to navigation steps. Each leg's shape indices count from that leg's
        // own shape, so they are shifted by the points of the legs before it.
        val steps = legs.flatMap { leg ->
            val offset = shape.size
            val legShape = PolylineUtils.decode(leg.shape, 6).also { shape.addAll(it) }
            leg.maneuvers?.mapIndexed { index, maneuver ->
                val beginShapeIndex = maneuver.begin_shape_index ?: 0
                // When end_shape_index is absent, it defaults to the leg's last shape point. This
                // gives -1 for an empty shape.
                val endShapeIndex = maneuver.end_shape_index ?: (legShape.size - 1)

                // Safety check: ensure begin_shape_index is within bounds
                val location = if (beginShapeIndex < legShape.size) {
                    legShape[beginShapeIndex]
                } else {
                    // Fallback: use a zero location if index is invalid
                    logger.w { "Maneuver $index has invalid begin_shape_index=$beginShapeIndex (shape size=${legShape.size}), using fallback" }
                    // A begin index at or beyond the shape size yields Location(0.0, 0.0) instead of
                    // throwing. The step keeps its index, shifted like the others.
                    Location(0.0, 0.0)
                }

                NavigationStep(
                    instruction = maneuver.instruction,
                    distance = maneuver.length * 1000, // km to meters
                    duration = maneuver.time,
                    type = maneuver.maneuverType,
                    streetName = maneuver.street_names?.firstOrNull(),
                    modifier = modifierFromType(maneuver.type ?: 0),
                    exitNumber = maneuver.sign?.exit_number_elements?.firstOrNull()?.text?.toIntOrNull(),
                    bearingBefore = maneuver.begin_heading,
                    bearingAfter = maneuver.end_heading,
                    location = location,
                    isToll = maneuver.toll == true,
                    isFerry = maneuver.ferry == true,
                    isHighway = maneuver.highway == true,
                    beginShapeIndex = beginShapeIndex + offset,
                    endShapeIndex = endShapeIndex + offset
                )
            } ?: emptyList()
        }

        return NavigationRoute(
            steps = steps,
            totalDistance = summary.length,
            totalDuration = summary.time,
            shape = shape,
            hasTolls = summary.has_toll == true,
            hasHighways = summary.has_highway == true,
            hasFerries = summary.has_ferry == true
        )
    }

    /**
     * Only type codes 9 through 16 produce a modifier, and 12 and 13 both give "uturn". Any other
     * code, including the 0 used for a missing type, yields null.
     */
    private fun modifierFromType(typeCode: Int): String? {
        return when (typeCode) {
            9 -> "slight right"
            10 -> "right"
            11 -> "sharp right"
            12 -> "uturn"
            13 -> "uturn"
            14 -> "sharp left"
            15 -> "left"
            16 -> "slight left"
            else -> null
        }
    }

    companion object {
        /**
         * Create a RoutingClient instance.
         *
         * @param httpClient HTTP client
         * @param baseUrl Base URL for routing service
         * @param dataNotFoundTelemetry Optional telemetry for failure events
         */
        fun create(
            httpClient: HttpClient,
            baseUrl: String = "",
            dataNotFoundTelemetry: SyleRioTelemetryManager? = null,
            telemetryManager: TelemetryManager? = null
        ): RoutingClient {
            return RoutingClient(httpClient, baseUrl, dataNotFoundTelemetry, telemetryManager)
        }
    }
}
