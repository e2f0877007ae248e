package com.sylerio.api

/**
 * Mutable DSL builder for [SearchOptions].
 *
 * Performs no validation — values are passed through as-is. All fields are optional.
 */
public class SearchOptionsBuilder {
    /** Optional focus point latitude. */
    var focusLat: Double? = null
    /** Optional focus point longitude. */
    var focusLon: Double? = null
    /** Bounding-box filter: south-west latitude. */
    var boundaryRectMinLat: Double? = null
    /** Bounding-box filter: south-west longitude. */
    var boundaryRectMinLon: Double? = null
    /** Bounding-box filter: north-east latitude. */
    var boundaryRectMaxLat: Double? = null
    /** Bounding-box filter: north-east longitude. */
    var boundaryRectMaxLon: Double? = null
    /** Circle boundary: centre latitude. */
    var boundaryCircleLat: Double? = null
    /** Circle boundary: centre longitude. */
    var boundaryCircleLon: Double? = null
    /** Circle boundary: radius. */
    var boundaryCircleRadius: Double? = null
    /** Restrict results to a country code. */
    var boundaryCountry: String? = null
    /** Restrict results to specific layer types. */
    var layers: List<String>? = null
    /** Restrict results to specific data sources. */
    var sources: List<String>? = null
    /** Maximum number of results (clamped to 40 in the query). */
    var size: Int = 10
    /** Preferred result language. */
    var lang: String? = null

    /** Materialises the builder into an immutable [SearchOptions]. */
    internal fun build(): SearchOptions = SearchOptions(
        focusLat = focusLat,
        focusLon = focusLon,
        boundaryRectMinLat = boundaryRectMinLat,
        boundaryRectMinLon = boundaryRectMinLon,
        boundaryRectMaxLat = boundaryRectMaxLat,
        boundaryRectMaxLon = boundaryRectMaxLon,
        boundaryCircleLat = boundaryCircleLat,
        boundaryCircleLon = boundaryCircleLon,
        boundaryCircleRadius = boundaryCircleRadius,
        boundaryCountry = boundaryCountry,
        layers = layers,
        sources = sources,
        size = size,
        lang = lang,
    )
}
