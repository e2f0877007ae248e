package com.sylerio.api

data class TruckOptions(
    val height: Double = 4.11,  // meters
    val width: Double = 2.6,    // meters
    val length: Double = 21.64, // meters
    val weight: Double = 21.77, // tons
    val axleLoad: Double = 9.07,  // tons per axle
    val hazmat: Boolean = false
)
