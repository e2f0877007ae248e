package com.sylerio.api

/**
 * Address parts for a structured geocoding search.
 */
public data class StructuredSearchQuery(
    val streetNumber: String? = null,
    val road: String? = null,
    val locality: String? = null,
    val region: String? = null,
    val country: String? = null,
) {
    /** True when at least one part is given. */
    val isValid: Boolean
        get() = listOf(streetNumber, road, locality, region, country).any { it != null }

    /** The geocoder's structured parameters; street number and road join into `address`. */
    public fun toQueryParams(): Map<String, String> = buildMap {
        listOfNotNull(streetNumber, road).takeIf { it.isNotEmpty() }?.let { put("address", it.joinToString(" ")) }
        locality?.let { put("locality", it) }
        region?.let { put("region", it) }
        country?.let { put("country", it) }
    }
}
