package com.sylerio.security

import kotlinx.serialization.Serializable

/**
 * Feature capabilities granted by the server.
 *
 * Features whose entitlement is absent are rejected via [EntitlementManager.require].
 */
@Serializable
enum class Entitlement {
    /**
     * Constant names must match the server strings exactly, because valueOf matches names
     * case-sensitively. A renamed constant gets dropped as unknown.
     */
    MAPS_BASIC,
    MAPS_OFFLINE,
    TRAFFIC_REALTIME,
    NAVIGATION_TURNTURN,
    ANALYTICS_ADVANCED
}
