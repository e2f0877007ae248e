/*
 * One recorded location fix with speed, bearing, altitude and time.
 */
package com.sylerio.persistence

data class Breadcrumb(
    val id: Long,
    val latitude: Double,
    val longitude: Double,
    val speed: Double,
    val bearing: Double,
    val altitude: Double,
    val timestamp: Long
)
