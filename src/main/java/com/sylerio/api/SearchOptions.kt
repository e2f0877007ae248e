package com.sylerio.api

/**
 * Fully-resolved search parameters.
 *
 * Use [SearchOptionsBuilder] to construct this class ergonomically, or construct it directly.
 * [toQueryParams] converts all fields to a flat string map.
 */
public data class SearchOptions(
    /** Optional focus point latitude — biases results toward this location. */
    val focusLat: Double? = null,
    val focusLon: Double? = null,
    /** Bounding-box filters. */
    val boundaryRectMinLat: Double? = null,
    val boundaryRectMinLon: Double? = null,
    val boundaryRectMaxLat: Double? = null,
    val boundaryRectMaxLon: Double? = null,
    /** Circular boundary: centre coordinate. */
    val boundaryCircleLat: Double? = null,
    val boundaryCircleLon: Double? = null,
    /** Circular boundary: radius. */
    val boundaryCircleRadius: Double? = null,
    /** Country code filter. */
    val boundaryCountry: String? = null,
    /** Restrict results to specific layer types. */
    val layers: List<String>? = null,
    /** Restrict results to specific data sources. */
    val sources: List<String>? = null,
    /** Maximum number of results (default 10, max 40). */
    val size: Int = 10,
    /** Preferred result language. */
    val lang: String? = null,
) {
    /**
     * Converts the options to a flat query-parameter map.
     *
     * Only non-null fields are included; size is always included, clamped to 1..40.
     * Uses dot-notation for boundary keys (e.g. `boundary.rect.min_lat`).
     */
    public fun toQueryParams(): Map<String, String> = buildMap {
        // Each coordinate is written independently, so setting only one of a pair emits a lone
        // key. Double.toString gives "51.5" for 51.5 but "1.0E-5" for 0.00001.
        focusLat?.let { put("focus.point.lat", it.toString()) }
        focusLon?.let { put("focus.point.lon", it.toString()) }
        boundaryRectMinLat?.let { put("boundary.rect.min_lat", it.toString()) }
        boundaryRectMinLon?.let { put("boundary.rect.min_lon", it.toString()) }
        boundaryRectMaxLat?.let { put("boundary.rect.max_lat", it.toString()) }
        boundaryRectMaxLon?.let { put("boundary.rect.max_lon", it.toString()) }
        boundaryCircleLat?.let { put("boundary.circle.lat", it.toString()) }
        boundaryCircleLon?.let { put("boundary.circle.lon", it.toString()) }
        boundaryCircleRadius?.let { put("boundary.circle.radius", it.toString()) }
        boundaryCountry?.let { put("boundary.country", it) }
        // An empty list still adds the key, with an empty string as its value; only null omits it.
        // Elements are comma-joined without escaping.
        layers?.let { put("layers", it.joinToString(",")) }
        sources?.let { put("sources", it.joinToString(",")) }
        // Size is the only key always present and is corrected rather than rejected: 0 becomes
        // "1", 100 becomes "40", and the default 10 passes unchanged.
        put("size", this@SearchOptions.size.coerceIn(1, 40).toString())
        lang?.let { put("lang", it) }
    }
}
