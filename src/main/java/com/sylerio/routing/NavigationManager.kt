package com.sylerio.routing

import com.sylerio.api.Location
import com.sylerio.api.NavigationGuidanceState
import com.sylerio.api.NavigationPhase
import com.sylerio.api.NavigationRoute
import com.sylerio.telemetry.TelemetryEvent
import com.sylerio.telemetry.TelemetryManager
import com.sylerio.util.GeoUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import co.touchlab.kermit.Logger

class NavigationManager(
    private val routingClient: RoutingClient,
    private val telemetryManager: TelemetryManager? = null
) {
    private val _currentRoute = MutableStateFlow<NavigationRoute?>(null)
    val currentRoute: StateFlow<NavigationRoute?> = _currentRoute.asStateFlow()

    private val _isOffRoute = MutableStateFlow(false)
    val isOffRoute: StateFlow<Boolean> = _isOffRoute.asStateFlow()

    private val _currentStepIndex = MutableStateFlow(0)
    val currentStepIndex: StateFlow<Int> = _currentStepIndex.asStateFlow()

    private val _guidanceState = MutableStateFlow(NavigationGuidanceState())
    val guidanceState: StateFlow<NavigationGuidanceState> = _guidanceState.asStateFlow()

    private var currentProfile: String = "auto"
    private val scope = CoroutineScope(Dispatchers.Default)

    private var offRouteThresholdM = 50.0
    private var arrivalThresholdM = 20.0
    private var arrivingThresholdM = 100.0 // "approaching destination" threshold

    // State for tracking progress for smooth snapping
    private var lastSnappedIndex = 0

    fun setOffRouteThresholdM(meters: Double) {
        offRouteThresholdM = meters
    }

    fun setArrivalThresholdM(meters: Double) {
        arrivalThresholdM = meters
    }

    fun startNavigation(route: NavigationRoute, profile: String = "auto") {
        currentProfile = profile
        _currentRoute.value = route
        _currentStepIndex.value = 0
        _isOffRoute.value = false
        lastSnappedIndex = 0
        _guidanceState.value = NavigationGuidanceState(
            isActive = true,
            navigationPhase = NavigationPhase.STARTING
        )
        logger.i { "Navigation started: ${route.steps.size} steps, ${route.totalDistance} km" }
        telemetryManager?.track(TelemetryEvent.NavigationHealthEvent(
            event = "start",
            extras = mapOf("profile" to profile)
        ))
    }

    fun stopNavigation() {
        _currentRoute.value = null
        _isOffRoute.value = false
        _currentStepIndex.value = 0
        lastSnappedIndex = 0
        _guidanceState.value = NavigationGuidanceState(
            isActive = false,
            navigationPhase = NavigationPhase.STARTING
        )
        logger.i { "Navigation stopped" }
        telemetryManager?.track(TelemetryEvent.NavigationHealthEvent(
            event = "stop",
            extras = emptyMap()
        ))
    }

    /**
     * Called on GPS position update to check off-route and advance steps.
     * Computes snapped position, distance/time to next maneuver, total remaining, and ETA.
     *
     * @param lat Current latitude
     * @param lon Current longitude
     * @param speedMps Current speed in meters/second (null if unavailable)
     */
    fun updatePosition(lat: Double, lon: Double, speedMps: Double? = null) {
        val route = _currentRoute.value ?: return
        val userLoc = Location(lat, lon)

        // 1. Find closest point on route shape (snap-to-route)
        val snapResult = snapToRoute(userLoc, route.shape)
        val snappedLocation = snapResult.location
        val snappedIndex = snapResult.index
        val distanceFromRouteM = snapResult.distance

        lastSnappedIndex = snappedIndex

        // 2. Check off-route
        val wasOffRoute = _isOffRoute.value
        _isOffRoute.value = distanceFromRouteM > offRouteThresholdM

        // Only the transition into off-route triggers a reroute; later fixes that stay off-route
        // fall through and refresh guidance without a new request.
        if (!wasOffRoute && _isOffRoute.value) {
            logger.w { "Off-route detected at ($lat, $lon). Distance to route: ${distanceFromRouteM.toInt()}m" }
            telemetryManager?.track(TelemetryEvent.NavigationHealthEvent(
                event = "off_route",
                extras = mapOf("profile" to currentProfile)
            ))
            _guidanceState.value = _guidanceState.value.copy(navigationPhase = NavigationPhase.OFF_ROUTE)
            val destination = route.shape.lastOrNull() ?: return
            triggerReroute(userLoc, destination)
            return
        }

        // 3. Determine current step based on snapped position
        val stepIndex = determineActiveStep(snappedIndex, route)
        _currentStepIndex.value = stepIndex

        // 4. Compute distance to next maneuver
        val nextManeuverDistanceM = if (stepIndex < route.steps.size - 1) {
            val nextStep = route.steps[stepIndex + 1]
            computeDistanceAlongRoute(snappedLocation, snappedIndex, nextStep.beginShapeIndex, route.shape)
        } else {
            0.0
        }

        // 5. Compute total remaining distance
        val totalRemainingM = computeDistanceAlongRoute(snappedLocation, snappedIndex, route.shape.size - 1, route.shape)

        // 6. Interpolate time remaining from route's total duration and distance
        val totalDistM = route.totalDistance * 1000.0
        // Linear share of the route's duration: 3,000 m left of 12,000 m with 1,200 s total gives
        // 300 s.
        val totalRemainingS = if (totalDistM > 0) {
            (totalRemainingM / totalDistM) * route.totalDuration
        } else {
            0.0
        }

        // 7. Compute ETA
        val now = Clock.System.now().toEpochMilliseconds()
        val etaEpochMillis = now + (totalRemainingS * 1000).toLong()

        // 8. Get step names
        val currentStep = route.steps.getOrNull(stepIndex)
        val nextStep = route.steps.getOrNull(stepIndex + 1)
        val currentStreet = currentStep?.streetName
        val nextStreet = nextStep?.streetName

        // 9. Calculate bearing from snapped shape point to next shape point
        val bearingDeg = calculateBearing(snappedIndex, route.shape)

        // 10. Calculate progress fraction
        val progressFraction = (if (totalDistM > 0) {
            // Remaining distance comes from shape geometry while the total comes from the route,
            // so the fraction is clamped to [0, 1]. 9,000 m left of 12,000 m gives 0.25.
            1.0 - totalRemainingM / totalDistM
        } else {
            0.0
        }).coerceIn(0.0, 1.0)

        // 11. Check arrival
        val phase = when {
            // The smaller arrival threshold must be tested first, or ARRIVED could never be
            // reached; with defaults, under 20 m is ARRIVED and 20 to 100 m is ARRIVING.
            totalRemainingM < arrivalThresholdM -> NavigationPhase.ARRIVED
            totalRemainingM < arrivingThresholdM -> NavigationPhase.ARRIVING
            else -> NavigationPhase.ACTIVE
        }

        _guidanceState.value = NavigationGuidanceState(
            isActive = true,
            currentStepIndex = stepIndex,
            currentStep = currentStep,
            nextStep = nextStep,
            distanceToNextManeuverM = nextManeuverDistanceM,
            remainingDistanceM = totalRemainingM,
            remainingDurationS = totalRemainingS,
            etaEpochMillis = etaEpochMillis,
            currentRoadName = currentStreet,
            nextRoadName = nextStreet,
            snappedLocation = snappedLocation,
            snappedBearing = bearingDeg,
            progressFraction = progressFraction,
            speedMps = speedMps,
            navigationPhase = phase
        )
    }

    /**
     * Snap user position to the closest point on the route shape.
     * Uses lastSnappedIndex as a search window for smooth progression.
     */
    private fun snapToRoute(
        userLoc: Location,
        shape: List<Location>
    ): SnapResult {
        // An empty shape snaps to the user's own location with distance 0, so it never reads as
        // off-route.
        if (shape.isEmpty()) return SnapResult(userLoc, 0, 0.0)
        if (shape.size == 1) return SnapResult(shape[0], 0, GeoUtils.distance(userLoc, shape[0]))

        // Every route swap resets lastSnappedIndex to 0, but a position update on another thread
        // may still read the old route's index, so it is clamped into this shape; a window past
        // the end is empty, and the far check below then searches the whole route.
        var bestIndex = lastSnappedIndex.coerceAtMost(shape.size - 1)
        var bestDistance = Double.MAX_VALUE
        var bestLocation = shape[bestIndex]

        // Search window: up to 20 points before and after the last position
        val searchStart = (lastSnappedIndex - 20).coerceAtLeast(0)
        val searchEnd = (lastSnappedIndex + 20).coerceAtMost(shape.size - 1)

        // Segment i runs from shape[i] to shape[i + 1]; searchEnd is at most shape.size - 1, so i
        // + 1 stays in bounds. With lastSnappedIndex 50 the window covers segments 30 through 69.
        for (i in searchStart until searchEnd) {
            val segStart = shape[i]
            val segEnd = shape[i + 1]
            val projection = projectPointOnSegment(userLoc, segStart, segEnd)
            val dist = GeoUtils.distance(userLoc, projection)

            if (dist < bestDistance) {
                bestDistance = dist
                bestIndex = i
                bestLocation = projection
            }
        }

        // If the best match in the window is far off, check the rest of the route
        if (bestDistance > offRouteThresholdM * 2) {
            for (i in 0 until shape.size - 1) {
                if (i in searchStart until searchEnd) continue
                val segStart = shape[i]
                val segEnd = shape[i + 1]
                val projection = projectPointOnSegment(userLoc, segStart, segEnd)
                val dist = GeoUtils.distance(userLoc, projection)
                if (dist < bestDistance) {
                    bestDistance = dist
                    bestIndex = i
                    bestLocation = projection
                }
            }
        }

        return SnapResult(bestLocation, bestIndex, bestDistance)
    }

    /**
     * Project a point onto a line segment.
     */
    private fun projectPointOnSegment(point: Location, segStart: Location, segEnd: Location): Location {
        val dx = segEnd.lon - segStart.lon
        val dy = segEnd.lat - segStart.lat

        // A zero-length segment would divide by zero below.
        if (dx == 0.0 && dy == 0.0) return segStart

        // Projects in raw degree space, treating lon and lat as planar axes; t is the fraction
        // along the segment and clamping keeps the result between its ends, so t = 1.4 yields
        // segEnd.
        val t = ((point.lon - segStart.lon) * dx + (point.lat - segStart.lat) * dy) / (dx * dx + dy * dy)
        val clamp = t.coerceIn(0.0, 1.0)

        return Location(
            lat = segStart.lat + clamp * dy,
            lon = segStart.lon + clamp * dx
        )
    }

    /**
     * Determine which step the user is currently on based on snapped shape index.
     */
    private fun determineActiveStep(snappedIndex: Int, route: NavigationRoute): Int {
        for (i in route.steps.indices) {
            val step = route.steps[i]
            // Step i covers shape indices from its beginShapeIndex up to, but not including, the
            // next step's; the last step runs to the end of the shape.
            val nextStepShapeIdx = route.steps.getOrNull(i + 1)?.beginShapeIndex ?: route.shape.size
            if (snappedIndex >= step.beginShapeIndex && snappedIndex < nextStepShapeIdx) {
                return i
            }
        }
        // With no steps this returns -1, which the getOrNull lookups in updatePosition turn into
        // null steps.
        return route.steps.size - 1
    }

    /**
     * Compute distance along route shape from current position to target shape index.
     */
    private fun computeDistanceAlongRoute(
        currentLocation: Location,
        currentIndex: Int,
        targetIndex: Int,
        shape: List<Location>
    ): Double {
        // Returns 0 once at or past the target. Example: from index 3 to target 6 sums the current
        // location to point 4, then 4 to 5 and 5 to 6.
        if (currentIndex >= targetIndex || currentIndex >= shape.size) return 0.0

        var total = 0.0
        // Distance from current position to next shape point
        if (currentIndex + 1 < shape.size) {
            total += GeoUtils.distance(currentLocation, shape[currentIndex + 1])
        }
        // Sum segments from currentIndex+1 to targetIndex
        val endIdx = targetIndex.coerceAtMost(shape.size - 1)
        for (i in (currentIndex + 1) until endIdx) {
            total += GeoUtils.distance(shape[i], shape[i + 1])
        }
        return total
    }

    /**
     * Calculate bearing from current shape point to next.
     */
    private fun calculateBearing(shapeIndex: Int, shape: List<Location>): Double {
        // The last shape point has no following point, so bearing falls back to 0.
        if (shapeIndex >= shape.size - 1) return 0.0
        val from = shape[shapeIndex]
        val to = shape[shapeIndex + 1]
        val lat1 = from.lat * PI / 180.0
        val lat2 = to.lat * PI / 180.0
        val dLon = (to.lon - from.lon) * PI / 180.0

        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        val bearing = atan2(y, x)
        val bearingDeg = bearing * 180.0 / PI
        // atan2 yields -180 to 180 degrees; adding 360 and taking the remainder maps to [0, 360),
        // so -90 becomes 270.
        return (bearingDeg + 360.0) % 360.0
    }

    private fun triggerReroute(from: Location, destination: Location) {
        // REROUTING is set before the request is launched so observers see it at once; the request
        // itself runs on Dispatchers.Default.
        _guidanceState.value = _guidanceState.value.copy(navigationPhase = NavigationPhase.REROUTING)
        // The route that went off; a reroute that returns after navigation stopped or another
        // route started leaves the current one alone.
        val offRoute = _currentRoute.value
        scope.launch {
            logger.i { "Triggering re-route from (${from.lat}, ${from.lon})" }
            routingClient.getNavigationRouteResult(
                locations = listOf(from, destination),
                profile = currentProfile
            ).onSuccess { result ->
                if (_currentRoute.value !== offRoute) return@onSuccess
                _currentRoute.value = result
                _currentStepIndex.value = 0
                _isOffRoute.value = false
                // Indices from the old shape may exceed the new one; snapToRoute clamps any that a
                // position update on another thread still reads.
                lastSnappedIndex = 0
                _guidanceState.value = _guidanceState.value.copy(
                    currentStepIndex = 0,
                    navigationPhase = NavigationPhase.ACTIVE
                )
                logger.i { "Re-route successful" }
                telemetryManager?.track(TelemetryEvent.NavigationHealthEvent(
                    event = "reroute_ok",
                    extras = mapOf("profile" to currentProfile)
                ))
            }.onFailure { e ->
                logger.e(e) { "Re-route failed" }
                telemetryManager?.track(TelemetryEvent.NavigationHealthEvent(
                    event = "reroute_fail",
                    extras = mapOf("profile" to currentProfile)
                ))
                // _isOffRoute stays true here, so another reroute fires only after a fix comes
                // back within the threshold and then leaves it again.
                if (_currentRoute.value === offRoute) {
                    _guidanceState.value = _guidanceState.value.copy(navigationPhase = NavigationPhase.OFF_ROUTE)
                }
            }
        }
    }

    fun isOffRoute(lat: Double, lon: Double, route: NavigationRoute, thresholdMeters: Double): Boolean {
        val userLoc = Location(lat, lon)
        // Measures to shape points only, not to the segments between them; an empty shape never
        // counts as off-route.
        val minDist = route.shape.minOfOrNull { GeoUtils.distance(userLoc, it) }
        return minDist != null && minDist > thresholdMeters
    }

    fun applyNewRoute(
        newRoute: NavigationRoute,
        callback: (route: NavigationRoute, distanceM: Double, bearing: Double, step: Int) -> Unit
    ) {
        _currentRoute.value = newRoute
        _currentStepIndex.value = 0
        _isOffRoute.value = false
        lastSnappedIndex = 0
        // Guidance state is left unchanged here; the callback gets the full distance in meters,
        // bearing 0 and step 0.
        callback(
            newRoute,
            newRoute.totalDistance * 1000.0,
            0.0,
            0
        )
    }

    private data class SnapResult(
        val location: Location,
        val index: Int,
        val distance: Double
    )
}

/**
 * File-private, so it does not clash with the same-named logger in RoutingClient.kt, which shares
 * this package.
 */
private val logger = Logger.withTag("NavigationManager")
