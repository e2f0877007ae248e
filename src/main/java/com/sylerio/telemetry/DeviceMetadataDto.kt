/*
 * Serializable record of device details, with osVersion and networkType written under snake_case
 * keys.
 */
package com.sylerio.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceMetadataDto(
    val model: String,
    val brand: String,
    @SerialName("os_version") val osVersion: String,
    val platform: String,
    val locale: String,
    @SerialName("network_type") val networkType: String,
)
