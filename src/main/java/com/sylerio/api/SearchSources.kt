package com.sylerio.api

/**
 * Identifiers of the geocoder data sources; [ALL] lists every one of them.
 */
object SearchSources {
    const val OSM = "osm"  // OpenStreetMap
    const val OA  = "oa"   // OpenAddresses
    const val WOF = "wof"  // Who's on First
    const val GN  = "gn"   // GeoNames

    /**
     * A new source constant must also be listed here to appear in ALL.
     */
    val ALL: List<String> = listOf(OSM, OA, WOF, GN)
}
