package com.sylerio.api

/**
 * Builder for constructing [RouteOptions] via DSL.
 *
 * ```kotlin
 * options = {
 *     avoidTolls = true
 *     shortest = true
 * }
 * ```
 */
public class RouteOptionsBuilder {
    public var avoidTolls: Boolean = false
    public var avoidHighways: Boolean = false
    public var avoidFerries: Boolean = false
    public var shortest: Boolean = false
    public var alternates: Int = 0

    /**
     * Each call returns a new RouteOptions holding copies of these values, so later builder
     * changes don't alter options already built.
     */
    internal fun build(): RouteOptions = RouteOptions(
        avoidTolls = avoidTolls,
        avoidHighways = avoidHighways,
        avoidFerries = avoidFerries,
        shortest = shortest,
        alternates = alternates,
    )
}
