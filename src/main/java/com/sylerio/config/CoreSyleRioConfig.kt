package com.sylerio.config

/**
 * Configuration for the core maps feature.
 */
data class CoreSyleRioConfig(
    /**
     * Base URL for the REST API.
     * @see effectiveApiBaseUrl for normalization and default.
     */
    val baseUrl: String,
    /**
     * CDN base URL for tiles, maps, uploads, sprites, and region data.
     * @see effectiveCdnBaseUrl for normalization and default.
     */
    val cdnBaseUrl: String,
    val pkKey: String,
    val regionId: String = DEFAULT_REGION_ID,
    val spriteBaseUrl: String = "${cdnBaseUrl.trimEnd('/')}/assets/sprites/default/sprite",
    val pmtilesUrls: List<String> = listOf(
        "pmtiles://${cdnBaseUrl.trimEnd('/')}/$regionId/maps/v1/latest.pmtiles",
    ),
    val valhallaUrl: String? = null,
    val peliasUrl: String? = null,
    /** JWT token for routing/geocoding APIs, provided by the host app. */
    val jwtToken: String? = null,
    /** Tile URL for satellite mode. No hardcoded default. */
    val satelliteTilesUrl: String? = null,
    /** When false, no telemetry is sent. Default true. */
    val telemetryEnabled: Boolean = true,
    val telemetryWifiOnly: Boolean = true,
) {
    val resolvedValhallaUrl: String get() = valhallaUrl ?: "${baseUrl.trimEnd('/')}/routing/"

    /** Geocoding backend base URL. When peliasUrl is null, uses {baseUrl}/geocoding/. */
    val resolvedPeliasUrl: String get() = peliasUrl ?: "${baseUrl.trimEnd('/')}/geocoding/"

    /**
     * First entry of pmtilesUrls. The fallback applies only when the list is empty and rebuilds
     * the same URL as the constructor default.
     */
    val pmtilesUrl: String get() = pmtilesUrls.firstOrNull() ?: "pmtiles://${cdnBaseUrl.trimEnd('/')}/$regionId/maps/v1/latest.pmtiles"

    /** Upload destination: {cdnBaseUrl}/uploads/datanotfound */
    val uploadsBaseUrl: String get() = "${cdnBaseUrl.trimEnd('/')}/uploads/datanotfound"

    companion object {
        /**
         * Same value as the regionId parameter default.
         */
        const val DEFAULT_REGION_ID = "north-america"
        /** Default API base URL. */
        const val DEFAULT_API_BASE_URL = "https://api.tilesvc.example"
        /** Default CDN base URL (tiles, maps, assets). */
        const val DEFAULT_CDN_BASE_URL = "https://tiles.tilesvc.example"

        /**
         * Effective API base URL: use app-provided value if non-blank, otherwise [DEFAULT_API_BASE_URL].
         * Normalized with trailing slash removed. Use this whenever building REST API URLs.
         */
        fun effectiveApiBaseUrl(appProvided: String?): String =
            normalizeUrlOrDefault(appProvided, DEFAULT_API_BASE_URL)

        /**
         * Effective CDN base URL: use app-provided value if non-blank, otherwise [DEFAULT_CDN_BASE_URL].
         * Normalized with trailing slash removed. Use this whenever building CDN URLs (tiles, assets, sprites).
         */
        fun effectiveCdnBaseUrl(appProvided: String?): String =
            normalizeUrlOrDefault(appProvided, DEFAULT_CDN_BASE_URL)

        private fun normalizeUrlOrDefault(appProvided: String?, default: String): String {
            // Null and whitespace-only input both become empty and select the default.
            val trimmed = appProvided?.trim().orEmpty()
            return when {
                trimmed.isNotEmpty() -> trimmed.trimEnd('/')
                else -> default.trimEnd('/')
            }
        }
    }
}
