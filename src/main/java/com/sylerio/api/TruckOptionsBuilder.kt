/*
 * Holds truck dimensions with preset defaults that a DSL block may overwrite; build copies the six
 * values into a TruckOptions.
 */
package com.sylerio.api

/**
 * Builder for constructing [TruckOptions] via DSL.
 *
 * ```kotlin
 * truckOptions {
 *     height = 4.0
 *     hazmat = true
 * }
 * ```
 */
public class TruckOptionsBuilder {
    public var height: Double = 4.11
    public var width: Double = 2.6
    public var length: Double = 21.64
    public var weight: Double = 21.77
    public var axleLoad: Double = 9.07
    public var hazmat: Boolean = false

    /**
     * Internal, so callers set fields through the DSL and never call this themselves.
     */
    internal fun build(): TruckOptions = TruckOptions(
        height = height,
        width = width,
        length = length,
        weight = weight,
        axleLoad = axleLoad,
        hazmat = hazmat,
    )
}
