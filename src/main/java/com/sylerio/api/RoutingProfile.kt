package com.sylerio.api

/**
 * Routing profile — the vehicle type for route calculation.
 */
public enum class RoutingProfile(val code: String, val displayName: String) {
    /**
     * getAll returns entries in declaration order, so reordering changes list order; code is the
     * lowercase value, displayName the label.
     */
    AUTO("auto", "Auto"),
    TRUCK("truck", "Truck"),
    BICYCLE("bicycle", "Bicycle"),
    PEDESTRIAN("pedestrian", "Pedestrian"),
    MOTORCYCLE("motorcycle", "Motorcycle");

    public companion object {
        /** All routing profiles as a list. */
        public fun getAll(): List<RoutingProfile> = entries.toList()

        /** Display name for a profile. */
        public fun getDisplayName(profile: RoutingProfile): String = profile.displayName
    }
}
