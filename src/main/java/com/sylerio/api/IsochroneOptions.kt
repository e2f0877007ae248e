/*
 * Settings with no serialization annotation: contour values are required, and every other option
 * has a default.
 */
package com.sylerio.api

data class IsochroneOptions(
    val contours: List<Int>,
    val contoursType: String = "time",
    val polygons: Boolean = true,
    val denoise: Float = 1.0f,
    val generalize: Float = 200.0f
)
