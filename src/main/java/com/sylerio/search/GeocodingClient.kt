package com.sylerio.search

import co.touchlab.kermit.Logger
import com.sylerio.api.Location
import com.sylerio.api.ProtoGeocodingResponse
import com.sylerio.api.SearchOptions
import com.sylerio.api.SearchResponse
import com.sylerio.api.StructuredSearchQuery
import com.sylerio.api.toSearchResponse
import com.sylerio.telemetry.SyleRioTelemetryManager
import com.sylerio.telemetry.TelemetryEvent
import com.sylerio.telemetry.TelemetryManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Decodes the geocoder's answers, which carry keys that the models do not hold.
 */
private val geocodingJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }

/**
 * Client for geocoding operations.
 *
 * Geocoding converts human-readable addresses and place names into geographic
 * coordinates (latitude/longitude).
 *
 * ## Features
 *
 * - **Forward Geocoding**: Convert addresses/place names to coordinates
 * - **Autocomplete**: Get suggestions as user types
 * - **Structured Search**: Search with explicit address components
 *
 * ## Usage
 *
 * ```kotlin
 * // Simple text search
 * val results = sdk.geocoding.search("New York City")
 * results.features.forEach { feature ->
 *     println("${feature.properties.label}: ${feature.geometry.latitude}, ${feature.geometry.longitude}")
 * }
 *
 * // Search with country bias
 * val results = sdk.geocoding.search("Paris", SearchOptions(boundaryCountry = "FRA"))
 *
 * // Search near a location
 * val results = sdk.geocoding.search("Starbucks", SearchOptions(
 *     focusLat = 40.7580,
 *     focusLon = -73.9855,
 *     boundaryCircleRadius = 5.0
 * ))
 *
 * // Autocomplete (for search-as-you-type)
 * val suggestions = sdk.geocoding.autocomplete("New York")
 *
 * // Reverse geocoding (coordinates to address)
 * val results = sdk.geocoding.reverse(40.7580, -73.9855)
 *
 * // Structured search
 * val results = sdk.geocoding.structuredSearch(StructuredSearchQuery(
 *     streetNumber = "350",
 *     road = "Fifth Avenue",
 *     locality = "New York",
 *     region = "NY",
 *     country = "USA"
 * ))
 * ```
 */
class GeocodingClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val dataNotFoundTelemetry: SyleRioTelemetryManager? = null,
    private val telemetryManager: TelemetryManager? = null
) {

    /**
     * Parsed once and reused both for the Accept header and for matching the response
     * Content-Type.
     */
    private val protobufContentType = ContentType.parse("application/x-protobuf")

    /**
     * Search for places matching the query.
     *
     * @param query Search query (e.g., "Washington DC", "1600 Pennsylvania Ave")
     * @param options Optional search parameters
     * @return Search response with matching features
     * @throws Exception if the search fails
     */
    suspend fun search(query: String, options: SearchOptions? = null): SearchResponse {
        val queryParams = options?.toQueryParams() ?: emptyMap()
        return requestSearchResponse("search", "Geocoding", query) {
            url {
                queryParams.forEach { (key, value) ->
                    parameters.append(key, value)
                }
            }
            parameter("text", query)
        }
    }

    /**
     * Search for places matching the query (Result-returning version).
     */
    suspend fun searchResult(query: String, options: SearchOptions? = null): Result<SearchResponse> {
        return runCatching { search(query, options) }
    }

    /**
     * Autocomplete as the user types (optimized for speed).
     *
     * Use this for search-as-you-type functionality. It returns faster
     * but potentially less accurate results than full search.
     *
     * @param query Partial search text
     * @param options Optional search parameters
     * @return Search response with matching features
     * @throws Exception if the autocomplete fails
     */
    suspend fun autocomplete(query: String, options: SearchOptions? = null): SearchResponse {
        val queryParams = options?.toQueryParams() ?: emptyMap()
        return requestSearchResponse("autocomplete", "Autocomplete", query) {
            url {
                queryParams.forEach { (key, value) ->
                    parameters.append(key, value)
                }
            }
            parameter("text", query)
        }
    }

    /**
     * Autocomplete as the user types (Result-returning version).
     */
    suspend fun autocompleteResult(query: String, options: SearchOptions? = null): Result<SearchResponse> {
        return runCatching { autocomplete(query, options) }
    }

    /**
     * Reverse geocode coordinates to get address information.
     *
     * @param lat Latitude
     * @param lon Longitude
     * @param options Optional search parameters
     * @return Search response with the address at that location
     * @throws Exception if the reverse geocode fails
     */
    suspend fun reverse(lat: Double, lon: Double, options: SearchOptions? = null): SearchResponse {
        val queryParams = options?.toQueryParams() ?: emptyMap()
        return requestSearchResponse("reverse", "Reverse geocoding", "reverse") {
            url {
                queryParams.forEach { (key, value) ->
                    parameters.append(key, value)
                }
            }
            parameter("point.lat", lat)
            parameter("point.lon", lon)
        }
    }

    /**
     * Reverse geocode coordinates (Result-returning version).
     */
    suspend fun reverseResult(lat: Double, lon: Double, options: SearchOptions? = null): Result<SearchResponse> {
        return runCatching { reverse(lat, lon, options) }
    }

    /**
     * Structured search using address components.
     *
     * More accurate than free-text search when you have structured address data.
     *
     * @param query Structured search query
     * @param options Optional additional search parameters
     * @return Search response with matching features
     * @throws Exception if the search fails
     */
    suspend fun structuredSearch(
        query: StructuredSearchQuery,
        options: SearchOptions? = null
    ): SearchResponse {
        require(query.isValid) { "At least one search field must be provided" }
        // Options are added after the structured fields, so an option key equal to a structured
        // key overwrites it.
        val queryParams = query.toQueryParams().toMutableMap().apply {
            options?.let { putAll(it.toQueryParams()) }
        }
        return requestSearchResponse(
            path = "search/structured",
            operation = "Structured search",
            analyticsQuery = "structured"
        ) {
            url {
                queryParams.forEach { (key, value) ->
                    parameters.append(key, value)
                }
            }
        }
    }

    /**
     * Structured search (Result-returning version).
     */
    suspend fun structuredSearchResult(query: StructuredSearchQuery): Result<SearchResponse> {
        // No options are passed, so this always searches with the structured fields alone.
        return runCatching { structuredSearch(query) }
    }

    /**
     * Get detailed information about a place by its IDs.
     *
     * @param ids List of place identifiers
     * @return Search response with place details
     */
    suspend fun place(ids: List<String>): SearchResponse {
        require(ids.isNotEmpty()) { "At least one place ID must be provided" }
        return requestSearchResponse(
            path = "place",
            operation = "Place lookup",
            analyticsQuery = "place|ids=${ids.size}"
        ) {
            // Ids are sent as one comma-joined value, e.g. ["a","b"] becomes "a,b". Analytics
            // records only the count.
            parameter("ids", ids.joinToString(","))
        }
    }

    private suspend fun requestSearchResponse(
        path: String,
        operation: String,
        analyticsQuery: String,
        block: HttpRequestBuilder.() -> Unit
    ): SearchResponse {
        // Taken before the request is sent, so the reported latency covers the network call, the
        // body read and decoding.
        val startMs = Clock.System.now().toEpochMilliseconds()
        val statement = httpClient.prepareGet {
            // Plain string concatenation with no separator, so baseUrl must end with "/" for paths
            // like "search" or "search/structured" to land under it.
            url("$baseUrl$path")
            accept(protobufContentType)
            // Runs after url() and accept(), so the caller's url { } block appends parameters to
            // the URL already set here instead of replacing it.
            block()
        }
        val response = statement.execute()
        val httpStatus = response.status.value
        // Non-2xx responses are reported as unparsed with zero results, so they never count as a
        // data-not-found miss. The raw body text goes into the exception message.
        if (!response.status.isSuccess()) {
            val body = response.bodyAsText()
            emitGeocodingAnalytics(path, operation, analyticsQuery, startMs, httpStatus, false, 0)
            throw Exception("$operation failed: HTTP ${response.status.value} $body")
        }
        try {
            val contentType = response.contentType()
            // A missing Content-Type or any type other than protobuf falls back to JSON text
            // decoding.
            if (contentType == null || !contentType.match(protobufContentType)) {
                val body = response.bodyAsText()
                val decoded = decodeSearchResponse(body, operation)
                emitGeocodingAnalytics(path, operation, analyticsQuery, startMs, httpStatus, true, decoded.features.size)
                return decoded
            }
            val payload = response.body<ByteArray>()
            val decoded =
                ProtoBuf.decodeFromByteArray(ProtoGeocodingResponse.serializer(), payload)
                    .toSearchResponse()
            Logger.withTag("MyFyreMap").i {
                "$operation decoded ${decoded.features.size} geocoding feature(s) from protobuf payload"
            }
            emitGeocodingAnalytics(path, operation, analyticsQuery, startMs, httpStatus, true, decoded.features.size)
            return decoded
        } catch (e: Throwable) {
            // Body read or parse failure: reported as unparsed so it is not mistaken for an API miss.
            emitGeocodingAnalytics(path, operation, analyticsQuery, startMs, httpStatus, false, 0)
            throw e
        }
    }

    /**
     * Emits geocoding-specific analytics after each request that received a response:
     *  - latency: always
     *  - data_not_found: only when the response parsed successfully but returned 0 features
     *  - search_usage: only when parsed successfully (includes results count for funnel)
     */
    private fun emitGeocodingAnalytics(
        path: String,
        searchType: String,
        query: String?,
        startMs: Long,
        httpStatus: Int,
        parsed: Boolean,
        resultsCount: Int
    ) {
        val durationMs = Clock.System.now().toEpochMilliseconds() - startMs
        val operation = "geocoding/$path"
        telemetryManager?.track(
            TelemetryEvent.LatencyEvent(
                endpoint = operation,
                latencyMs = durationMs,
                success = parsed && httpStatus in 200..299,
                httpStatus = httpStatus
            )
        )
        // The query is whatever label the caller passed. For reverse it is "reverse" and for place
        // it is "place|ids=N", so misses and queryLength describe those labels, not user text;
        // "reverse" gives queryLength 7.
        if (parsed && resultsCount == 0 && query != null) {
            dataNotFoundTelemetry?.recordGeocodingMiss(query)
        }
        if (parsed && query != null) {
            telemetryManager?.trackSearch(
                TelemetryEvent.SearchUsageEvent(
                    method = searchType,
                    queryLength = query.length,
                    resultCount = resultsCount
                )
            )
        }
    }

    private fun decodeSearchResponse(responseText: String, operation: String): SearchResponse {
        val rootElement = geocodingJson.parseToJsonElement(responseText) as? JsonObject
        if (rootElement != null) {
            // Only an explicit false counts as an error. A missing or non-boolean "success" falls
            // through to payload detection.
            val success = rootElement["success"]?.jsonPrimitive?.booleanOrNull
            if (success == false) {
                val message = extractErrorMessage(rootElement["error"]) ?: "unknown error"
                throw Exception("$operation failed: $message")
            }

            // 1. Standard GeoJSON wrapper
            val payload =
                findSearchPayload(rootElement["data"] ?: rootElement)
                    // 2. Results wrapped in data: {"data":{"results":[...]}}
                    ?: (rootElement["data"] as? JsonObject)?.takeIf { it.containsKey("results") }?.let { d ->
                        (d["results"] as? JsonArray)?.let { buildJsonObject { put("features", transformResultsToFeatures(it)) } }
                    }
                    // 3. Or results at top level
                    ?: rootElement.takeIf { it.containsKey("results") }?.let { r ->
                        (r["results"] as? JsonArray)?.let { buildJsonObject { put("features", transformResultsToFeatures(it)) } }
                    }
            if (payload != null) {
                val decoded = geocodingJson.decodeFromJsonElement(SearchResponse.serializer(), payload)
                Logger.withTag("MyFyreMap").i {
                    "$operation decoded ${decoded.features.size} geocoding feature(s); root keys=${rootElement.keys.joinToString(",")}; payload keys=${payload.keys.joinToString(",")}"
                }
                return decoded
            }

            // 4. No features and no results: log the payload and fail
            Logger.withTag("MyFyreMap").e {
                "$operation PAYLOAD_DUMP root_keys=${rootElement.keys.joinToString(",")} body=${responseText.take(500)}"
            }
            throw Exception("$operation failed: unexpected geocoding payload")
        }

        // 5. Root is not an object: decode it directly
        val decoded = geocodingJson.decodeFromString(SearchResponse.serializer(), responseText)
        Logger.withTag("MyFyreMap").i {
            "$operation decoded ${decoded.features.size} geocoding feature(s) from unwrapped payload"
        }
        return decoded
    }

    private fun findSearchPayload(element: JsonElement): JsonObject? {
        // Depth-first search. It returns the first JsonObject that contains "features", and null
        // if none is reachable.
        when (element) {
            is JsonObject -> {
                if (element.containsKey("features")) return element
                // These keys are tried first and in this order, so a match under "data" beats one
                // under another key at the same level.
                val priorityKeys = listOf("data", "response", "result", "payload", "collection", "featureCollection")
                priorityKeys.forEach { key ->
                    findSearchPayload(element[key] ?: return@forEach)?.let { return it }
                }
                // Fallback over every value in the object's key order. Priority keys are walked
                // again here but already yielded null.
                element.values.forEach { value ->
                    findSearchPayload(value)?.let { return it }
                }
            }
            is JsonArray -> element.forEach { item ->
                findSearchPayload(item)?.let { return it }
            }
            else -> Unit
        }
        return null
    }

    /** Converts result items with a "point" and optional "properties" into GeoJSON Point features. */
    private fun transformResultsToFeatures(results: JsonArray): JsonArray =
        buildJsonArray {
            for (r in results) {
                // Non-object items are dropped, so the output may have fewer features than the
                // input array.
                val item = r as? JsonObject ?: continue
                // A "point" that is present but not an object makes jsonObject throw.
                val point = item["point"]?.jsonObject
                // A missing or non-numeric coordinate becomes 0.0 instead of dropping the item.
                val lat = point?.get("lat")?.jsonPrimitive?.doubleOrNull ?: 0.0
                val lon = point?.get("lon")?.jsonPrimitive?.doubleOrNull ?: 0.0
                val properties = buildJsonObject {
                    // Top-level fields other than "point" and "properties" are copied first.
                    // Entries from nested "properties" then overwrite them, so
                    // {"name":"A","properties":{"name":"B"}} yields name "B".
                    item.forEach { (k, v) ->
                        if (k != "point" && k != "properties") put(k, v)
                    }
                    item["properties"]?.jsonObject?.forEach { (k, v) -> put(k, v) }
                }
                add(
                    buildJsonObject {
                        put("type", JsonPrimitive("Feature"))
                        put("geometry", buildJsonObject {
                            put("type", JsonPrimitive("Point"))
                            put("coordinates", buildJsonArray {
                                // GeoJSON coordinate order is longitude first, then latitude.
                                add(JsonPrimitive(lon))
                                add(JsonPrimitive(lat))
                            })
                        })
                        put("properties", properties)
                    }
                )
            }
        }

    private fun extractErrorMessage(errorElement: JsonElement?): String? {
        val errorObject = errorElement as? JsonObject ?: return null
        // "message" wins over "code". A non-primitive value yields null instead of throwing, and
        // the caller then falls back to "unknown error".
        val message = errorObject["message"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
        if (message != null) return message
        return errorObject["code"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
    }

    // -------------------------------------------------------------------------
    // Convenience Methods
    // -------------------------------------------------------------------------

    /**
     * Search for places near a location.
     *
     * @param query Search query
     * @param lat Focus latitude
     * @param lon Focus longitude
     * @param radiusKm Search radius in kilometers
     * @param size Maximum number of results
     * @return Search response
     */
    suspend fun searchNear(
        query: String,
        lat: Double,
        lon: Double,
        radiusKm: Double? = null,
        size: Int = 10
    ): SearchResponse {
        // With a radius, the search circle is centred on the focus point
        val options = SearchOptions(
            focusLat = lat,
            focusLon = lon,
            boundaryCircleLat = if (radiusKm != null) lat else null,
            boundaryCircleLon = if (radiusKm != null) lon else null,
            boundaryCircleRadius = radiusKm,
            size = size
        )
        return search(query, options)
    }

    /**
     * Autocomplete near a location.
     *
     * @param query Partial search text
     * @param lat Focus latitude
     * @param lon Focus longitude
     * @param size Maximum number of results
     * @return Search response
     */
    suspend fun autocompleteNear(
        query: String,
        lat: Double,
        lon: Double,
        size: Int = 5
    ): SearchResponse {
        val options = SearchOptions(
            focusLat = lat,
            focusLon = lon,
            size = size
        )
        return autocomplete(query, options)
    }

    /**
     * Search in a specific country.
     *
     * @param query Search query
     * @param countryCode ISO 3166-1 alpha-3 country code (e.g., "FRA", "USA")
     * @param size Maximum number of results
     * @return Search response
     */
    suspend fun searchInCountry(
        query: String,
        countryCode: String,
        size: Int = 10
    ): SearchResponse {
        val options = SearchOptions(
            boundaryCountry = countryCode,
            size = size
        )
        return search(query, options)
    }

    /**
     * Get the coordinates of the first matching result.
     *
     * @param response Search response
     * @return Location of the first result, or null if no results
     */
    fun getFirstCoordinates(response: SearchResponse): Location? {
        // An empty feature list yields null, not an exception.
        return response.features.firstOrNull()?.let {
            Location(it.geometry.latitude, it.geometry.longitude)
        }
    }

    /**
     * Get the label of the first matching result.
     *
     * @param response Search response
     * @return Label of the first result, or null if no results
     */
    fun getFirstLabel(response: SearchResponse): String? {
        return response.features.firstOrNull()?.properties?.label
    }

    /**
     * Extract all coordinates from search results.
     *
     * @param response Search response
     * @return List of locations
     */
    fun toLocations(response: SearchResponse): List<Location> {
        return response.features.map { feature ->
            Location(feature.geometry.latitude, feature.geometry.longitude)
        }
    }

    companion object {
        /**
         * Create a geocoding client.
         */
        fun create(
            httpClient: HttpClient,
            baseUrl: String = "",
            dataNotFoundTelemetry: SyleRioTelemetryManager? = null,
            telemetryManager: TelemetryManager? = null
        ): GeocodingClient = GeocodingClient(httpClient, baseUrl, dataNotFoundTelemetry, telemetryManager)
    }
}
