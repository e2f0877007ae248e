/*
 * Converts proto-decoded route and geocoding responses into the JSON-shaped models used elsewhere
 * in the API. Routes are rebuilt leg by leg and maneuver by maneuver through private mappers, and
 * the same Trip shape is used for the main route and for each alternate. Search results become
 * point features whose properties are merged from typed fields and a string map.
 */
package com.sylerio.api

// Geometry type of the point features built from proto search results.
private const val DEFAULT_POINT_TYPE = "Point"

/**
 * Converts a proto-decoded [ProtoRouteResponse] into the JSON-shaped
 * [RouteResponse]. An empty list of alternates maps to `null`.
 */
internal fun ProtoRouteResponse.toRouteResponse(): RouteResponse {
    // The main trip and every alternate are assembled identically from legs and an optional
    // summary, so a change to trip mapping must be made in both places.
    val trip = Trip(
        legs = legs.map { it.toLeg() },
        summary = summary?.toSummary()
    )
    val alternateRoutes = alternates.map { alt ->
        AlternateRoute(
            trip = Trip(
                legs = alt.legs.map { it.toLeg() },
                summary = alt.summary?.toSummary()
            )
        )
    }
    return RouteResponse(
        trip = trip,
        alternates = if (alternateRoutes.isEmpty()) null else alternateRoutes
    )
}

/**
 * Each leg gets its own Summary from its length and duration, with the duration widened to Double,
 * so 125 becomes 125.0.
 */
private fun ProtoLeg.toLeg(): Leg = Leg(
    maneuvers = maneuvers.map { it.toManeuver() },
    summary = Summary(length = length, time = duration.toDouble()),
    shape = shape
)

/**
 * Empty street name lists become null, so an empty list and an absent one look the same to
 * consumers.
 */
private fun ProtoManeuver.toManeuver(): Maneuver = Maneuver(
    instruction = instruction,
    length = length,
    time = duration.toDouble(),
    type = type,
    verbal_pre_transition_instruction = verbal_pre_transition_instruction,
    verbal_post_transition_instruction = verbal_post_transition_instruction,
    verbal_succinct_transition_instruction = verbal_succinct_transition_instruction,
    street_names = if (street_names.isEmpty()) null else street_names,
    begin_street_names = if (begin_street_names.isEmpty()) null else begin_street_names,
    begin_shape_index = begin_shape_index,
    end_shape_index = end_shape_index,
    toll = toll,
    ferry = ferry,
    highway = highway
)

private fun ProtoSummary.toSummary(): Summary = Summary(
    length = length,
    time = duration.toDouble()
)

/**
 * Converts a proto-decoded [ProtoGeocodingResponse] into the JSON-shaped
 * [SearchResponse]. Each [ProtoSearchResult] becomes a point-typed [Feature]
 * with [PlaceProperties] taken from its optional fields and `properties`
 * map (lat/lon mapped to `[lon, lat]` per GeoJSON convention; a missing
 * point becomes `[0.0, 0.0]`).
 */
internal fun ProtoGeocodingResponse.toSearchResponse(): SearchResponse {
    val features = results.map { result ->
        val coords = result.point ?: ProtoPoint()
        val props = result.toPlaceProperties()
        // Coordinates are written longitude first, so lat 52.5 and lon 13.4 become [13.4, 52.5].
        Feature(
            properties = props,
            geometry = Geometry(
                type = DEFAULT_POINT_TYPE,
                coordinates = listOf(coords.lon, coords.lat)
            )
        )
    }
    return SearchResponse(
        features = features
    )
}

/**
 * A typed field wins over the same key in the map, and keys with no typed field come only from the
 * map. Numeric strings are parsed leniently, so "0.9" gives 0.9, while "high" gives null rather
 * than an error.
 */
private fun ProtoSearchResult.toPlaceProperties(): PlaceProperties {
    val props = properties
    return PlaceProperties(
        id = id ?: props["id"],
        gid = props["gid"],
        layer = layer ?: props["layer"],
        source = source ?: props["source"],
        source_id = props["source_id"],
        name = name ?: props["name"],
        label = props["label"],
        confidence = props["confidence"]?.toDoubleOrNull(),
        match_type = match_type ?: props["match_type"],
        accuracy = props["accuracy"],
        country = props["country"],
        country_a = props["country_a"],
        region = props["region"],
        region_a = props["region_a"],
        county = props["county"],
        locality = props["locality"],
        neighbourhood = props["neighbourhood"],
        postalcode = props["postalcode"],
        street = props["street"],
        housenumber = props["housenumber"],
        distance = props["distance"]?.toDoubleOrNull()
    )
}
