/*
 * DSL entry points that each create a fresh builder, run the caller's block on it as receiver,
 * then return the built options.
 */
package com.sylerio.api

fun routeOptions(block: RouteOptionsBuilder.() -> Unit): RouteOptions {
    val builder = RouteOptionsBuilder()
    builder.block()
    return builder.build()
}

fun truckOptions(block: TruckOptionsBuilder.() -> Unit): TruckOptions {
    val builder = TruckOptionsBuilder()
    builder.block()
    return builder.build()
}
