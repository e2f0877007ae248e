package com.sylerio.api

import kotlinx.serialization.Serializable

/**
 * Properties of a geocoding feature; property names are the geocoder's JSON keys, and every key
 * may be absent.
 */
@Serializable
data class PlaceProperties(
    val id: String? = null,
    val gid: String? = null,
    val layer: String? = null,
    val source: String? = null,
    val source_id: String? = null,
    val name: String? = null,
    val label: String? = null,
    val confidence: Double? = null,
    val match_type: String? = null,
    val accuracy: String? = null,
    val country: String? = null,
    val country_a: String? = null,
    val region: String? = null,
    val region_a: String? = null,
    val county: String? = null,
    val locality: String? = null,
    val neighbourhood: String? = null,
    val postalcode: String? = null,
    val street: String? = null,
    val housenumber: String? = null,
    val distance: Double? = null,
)
