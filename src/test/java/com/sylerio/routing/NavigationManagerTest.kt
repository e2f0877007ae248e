/*
 * Drives NavigationManager through the SDK against a mock routing API. The first request returns a
 * route along northShape; every later request is a reroute answered with the detour shape 0.01
 * degrees east, or with a 502 when rerouteFails is set. rerouteHeld lets a test hold a reroute
 * response open, either to observe REROUTING or to stop navigation mid-request. Tests feed fixes
 * through updatePosition and read guidanceState, currentRoute, currentStepIndex and isOffRoute.
 */
package com.sylerio.routing

import com.sylerio.SyleRioCore
import com.sylerio.api.Location
import com.sylerio.api.NavigationPhase
import com.sylerio.api.NavigationRoute
import com.sylerio.northShape
import com.sylerio.respondJson
import com.sylerio.routeEnvelope
import com.sylerio.sent
import com.sylerio.startSdk
import com.sylerio.stopSdk
import com.sylerio.tripJson
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationManagerTest {
    /**
     * 0.01 degrees of longitude at 48 degrees north is about 745 m east of the route.
     */
    private val detour = northShape.map { Location(it.lat, it.lon + 0.01) }
    private var rerouteFails = false
    /**
     * Both fields are read by the mock handler on each request, so a test can change them between
     * fixes.
     */
    private var rerouteHeld: CompletableDeferred<Unit>? = null

    @After fun tearDown() = stopSdk()

    /** The SDK, and a route along [northShape] (1.11 km, 100 s) from its routing client. */
    private fun navigation(): Pair<SyleRioCore, NavigationRoute> = runBlocking {
        val core = startSdk {
            // The helper logs a request before the handler runs, so a size of 1 marks the initial
            // route request.
            if (sent.size == 1) return@startSdk respondJson(routeEnvelope())
            rerouteHeld?.await()
            if (rerouteFails) respondError(HttpStatusCode.BadGateway) else respondJson(routeEnvelope(tripJson(detour)))
        }
        // The route runs from the first point of northShape to its last, 48.0 to 48.01 along
        // longitude 2.0.
        core to core.routingClient.getNavigationRouteResult(listOf(northShape.first(), northShape.last())).getOrThrow()
    }

    @Test fun guidanceFollowsTheShapeFromStartToArrival() {
        val (core, route) = navigation()
        val manager = core.navigationManager
        manager.startNavigation(route, "auto")
        assertEquals(NavigationPhase.STARTING, manager.guidanceState.value.navigationPhase)
        assertTrue(manager.guidanceState.value.isActive)

        val before = System.currentTimeMillis()
        // 48.002 is shape point 2; the small eastward offset snaps back onto the line with bearing
        // 0 (due north).
        manager.updatePosition(48.002, 2.0001, speedMps = 12.0)
        val state = manager.guidanceState.value
        assertEquals(NavigationPhase.ACTIVE, state.navigationPhase)
        assertEquals(0, state.currentStepIndex)
        assertEquals("Main St", state.currentRoadName)
        assertEquals("Oak Ave", state.nextRoadName)
        // The turn is at shape point 5, 0.003 degrees ahead, about 333.6 m.
        assertEquals(333.6, state.distanceToNextManeuverM, 1.0)
        // 0.008 degrees remain to 48.01, about 889.6 m.
        assertEquals(889.6, state.remainingDistanceM, 1.0)
        // Remaining time scales the route's 100 s by remaining over total distance, about 80 s.
        assertEquals(889.6 / 1110 * 100, state.remainingDurationS, 0.2)
        // About a fifth of the route is covered.
        assertEquals(0.199, state.progressFraction, 0.002)
        assertEquals(0.0, state.snappedBearing, 0.01)
        assertEquals(48.002, state.snappedLocation.lat, 1e-9)
        assertEquals(12.0, state.speedMps)
        // The ETA is now plus about 80 s, checked within a window.
        assertTrue(state.etaEpochMillis - before in 79_000L..81_500L)

        // 48.007 lies past the turn at point 5, so guidance moves to step 1.
        manager.updatePosition(48.007, 2.0)
        assertEquals(1, manager.guidanceState.value.currentStepIndex)
        assertEquals(1, manager.currentStepIndex.value)
        assertEquals("Oak Ave", manager.guidanceState.value.currentRoadName)
        // About 44.5 m from the end gives ARRIVING.
        manager.updatePosition(48.0096, 2.0)
        assertEquals(NavigationPhase.ARRIVING, manager.guidanceState.value.navigationPhase)
        // About 5.6 m from the end gives ARRIVED.
        manager.updatePosition(48.00995, 2.0)
        assertEquals(NavigationPhase.ARRIVED, manager.guidanceState.value.navigationPhase)
        assertFalse(manager.isOffRoute.value)

        manager.stopNavigation()
        assertNull(manager.currentRoute.value)
        assertFalse(manager.guidanceState.value.isActive)
    }

    @Test fun anOffRouteFixReroutesAndTheNewRouteReplacesTheOld() = runBlocking {
        val (core, route) = navigation()
        val manager = core.navigationManager
        manager.startNavigation(route, "bicycle")
        // The reroute response is held so that isOffRoute can be seen true before the new route
        // lands.
        rerouteHeld = CompletableDeferred()
        // 0.005 degrees east is about 372 m off the line.
        manager.updatePosition(48.005, 2.005)

        assertTrue(manager.isOffRoute.value)
        rerouteHeld!!.complete(Unit)
        withTimeout(5_000) { manager.currentRoute.first { it != route } }
        val request = sent.last().json
        // The reroute starts at the current fix, ends at the old destination and keeps the
        // navigation's profile.
        assertEquals("""[{"lat":48.005,"lon":2.005},{"lat":48.01,"lon":2.0}]""", request["locations"].toString())
        assertEquals("\"bicycle\"", request["costing"].toString())
        assertEquals(2.01, manager.currentRoute.value!!.shape.first().lon, 1e-6)
        withTimeout(5_000) { manager.guidanceState.first { it.navigationPhase == NavigationPhase.ACTIVE } }
        assertFalse(manager.isOffRoute.value)

        // A reroute that returns after navigation stopped is dropped.
        rerouteHeld = CompletableDeferred()
        // 2.02 is about 745 m off the detour, so a second reroute is sent; the test waits until it
        // is the third logged request before stopping.
        manager.updatePosition(48.005, 2.02)
        withTimeout(5_000) { while (sent.size < 3) delay(10) }
        manager.stopNavigation()
        rerouteHeld!!.complete(Unit)
        // The pause lets the late response arrive; it must not bring back a route.
        Thread.sleep(500)
        assertNull(manager.currentRoute.value)
        // After stopNavigation the phase reads STARTING, so stopping resets guidance state.
        assertEquals(NavigationPhase.STARTING, manager.guidanceState.value.navigationPhase)
    }

    @Test fun thresholdsDecideOffRouteAndAFailedRerouteStaysOffRoute() = runBlocking {
        val (core, route) = navigation()
        val manager = core.navigationManager
        manager.startNavigation(route)
        // With 500 m allowed, the 372 m offset stays on route and sends no request, so the log
        // keeps one entry.
        manager.setOffRouteThresholdM(500.0)
        manager.updatePosition(48.005, 2.005)
        assertFalse(manager.isOffRoute.value)
        assertEquals(1, sent.size)

        rerouteFails = true
        rerouteHeld = CompletableDeferred()
        // At 50 m the same fix is off route, and the held reroute keeps the phase at REROUTING.
        manager.setOffRouteThresholdM(50.0)
        manager.updatePosition(48.005, 2.005)
        assertEquals(NavigationPhase.REROUTING, manager.guidanceState.value.navigationPhase)
        rerouteHeld!!.complete(Unit)
        // After the 502 the phase settles on OFF_ROUTE and the old route object is kept.
        withTimeout(5_000) { manager.guidanceState.first { it.navigationPhase == NavigationPhase.OFF_ROUTE } }
        assertSame(route, manager.currentRoute.value)
        assertTrue(manager.isOffRoute.value)

        manager.setArrivalThresholdM(300.0)
        // 48.008 is about 222 m from the end, inside the 300 m arrival threshold, so arrival wins
        // even while off route.
        manager.updatePosition(48.008, 2.0)
        assertEquals(NavigationPhase.ARRIVED, manager.guidanceState.value.navigationPhase)
    }

    @Test fun isOffRouteMeasuresToShapePointsAndApplyNewRouteResetsProgress() {
        val (core, route) = navigation()
        val manager = core.navigationManager
        // 48.0055 lies midway between points 48.005 and 48.006, about 55.6 m from each, so it
        // passes under 60 m; distance is measured to shape points, not to the segment between
        // them.
        assertFalse(manager.isOffRoute(48.0055, 2.0, route, 60.0))
        // 0.002 degrees east at 48 degrees is about 149 m, over the 100 m limit.
        assertTrue(manager.isOffRoute(48.0, 2.002, route, 100.0))

        manager.startNavigation(route)
        manager.updatePosition(48.006, 2.0)
        val replacement = route.copy(totalDistance = 2.5)
        var applied: List<Any>? = null
        manager.applyNewRoute(replacement) { r, distance, bearing, step -> applied = listOf(r, distance, bearing, step) }
        // The callback receives the 2.5 km total in metres, bearing 0 and step 0, so progress
        // restarts even though the earlier fix was past the turn.
        assertEquals(listOf(replacement, 2500.0, 0.0, 0), applied)
        assertSame(replacement, manager.currentRoute.value)
        assertEquals(0, manager.currentStepIndex.value)
    }
}
