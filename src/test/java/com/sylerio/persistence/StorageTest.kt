/*
 * Exercises the SDK's local stores (route cache, search history and trip recorder) through a core
 * from startSdk whose HTTP calls all get 404, so only storage is involved. setUp starts a fresh
 * core for each test and tearDown resets it. Short sleeps keep consecutive writes apart in time,
 * which the newest-first assertions rely on.
 */
package com.sylerio.persistence

import com.sylerio.SyleRioCore
import com.sylerio.api.Location
import com.sylerio.api.ManeuverType
import com.sylerio.api.NavigationRoute
import com.sylerio.api.NavigationStep
import com.sylerio.northShape
import com.sylerio.startSdk
import com.sylerio.stopSdk
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private lateinit var core: SyleRioCore
    private val origin = Location(48.0, 2.0)
    /**
     * 0.01 degrees of latitude north of origin, about 1.11 km.
     */
    private val destination = Location(48.01, 2.0)
    /**
     * A single step of 1110 m and 100 s that starts at origin.
     */
    private val step = NavigationStep("Go", 1110.0, 100.0, ManeuverType.START, "Main St", null, null, null, null, origin, false, false, false)
    /**
     * Route totals of 1.11 km and 100 s match the step and the northShape polyline.
     */
    private val route = NavigationRoute(listOf(step), 1.11, 100.0, northShape, hasTolls = false, hasHighways = true, hasFerries = false)

    @Before fun setUp() { core = startSdk { respondError(HttpStatusCode.NotFound) } }
    @After fun tearDown() = stopSdk()

    @Test fun routeCacheFindsNearbyEndpointsOfTheSameProfile() = runBlocking {
        val cache = core.routeCacheManager
        cache.cacheNavigationRoute(origin, destination, "auto", "Work", route)
        Thread.sleep(5)
        val newer = route.copy(totalDuration = 90.0)
        // Saving again for the same endpoints and profile adds a second row; the earlier one
        // stays.
        cache.cacheNavigationRoute(origin, destination, "auto", "Work", newer)

        // An origin 0.00005 degrees off in both axes is about 5.6 m north and 3.7 m east (about
        // 6.7 m away), so it still matches, and the newer route wins.
        assertEquals(newer, cache.getCachedNavigationRoute(Location(48.00005, 2.00005), destination, "auto"))
        // 0.0002 degrees north is about 22 m away and misses, so the match radius lies between
        // those two distances.
        assertNull(cache.getCachedNavigationRoute(Location(48.0002, 2.0), destination, "auto"))
        // Matching endpoints alone are not enough; the profile must match too.
        assertNull(cache.getCachedNavigationRoute(origin, destination, "bicycle"))

        val rows = cache.getAllCachedRoutes().first()
        assertEquals(listOf("Work", "Work"), rows.map { it.label })
        // rows.last() is the first route saved, so rows run newest first; parsing its JSON gives
        // back an equal route.
        assertEquals(route, cache.parseNavigationRoute(rows.last().route_json))
        // Malformed JSON gives null rather than throwing.
        assertNull(cache.parseNavigationRoute("{not json"))

        cache.deleteRoute(rows.first().id)
        // Deleting the newest row makes the lookup fall back to the older route.
        assertEquals(route, cache.getCachedNavigationRoute(origin, destination, "auto"))
        cache.clearCache()
        assertEquals(0, cache.getAllCachedRoutes().first().size)
    }

    @Test fun searchHistoryListsTheNewestFirst() = runBlocking {
        val history = core.searchHistoryManager
        history.addToHistory("Home", 48.0, 2.0)
        Thread.sleep(5)
        history.addSearchItem("Work", 48.1, 2.1, placeId = "osm:venue:1")
        Thread.sleep(5)
        history.addToHistory("Gym", 48.2, 2.2)

        // Entries come back newest first whichever add method stored them.
        assertEquals(listOf("Gym", "Work", "Home"), history.getRecentSearches().map { it.label })
        // limit keeps the newest entries, so the pair is destructured as Gym then Work.
        val (gym, work) = history.getRecentSearches(limit = 2)
        // addSearchItem keeps the placeId with the entry.
        assertEquals("osm:venue:1", work.placeId)
        assertEquals(listOf("Gym", "Work"), history.getAllHistory(limit = 2).first().map { it.label })

        history.deleteEntry(gym.id)
        assertEquals(listOf("Work", "Home"), history.getAllHistory().first().map { it.label })
        history.clearHistory()
        assertEquals(emptyList<SearchHistoryManager.SearchHistoryEntry>(), history.getRecentSearches())
    }

    @Test fun tripRecorderKeepsPositionsOnlyWhileRecording() = runBlocking {
        val recorder = core.tripRecorder
        // This fix comes before startRecording, so it is never kept; only two crumbs appear below.
        recorder.recordLocation(1.0, 1.0, 1f, 1f, 1.0, 1L)
        recorder.startRecording()
        recorder.recordLocation(48.0, 2.0, 12.5f, 90f, 35.0, 2_000L)
        recorder.recordLocation(48.001, 2.0, 13f, 91f, 36.0, 1_000L)
        // The reader waits up to 5 s for the flow to emit both rows instead of taking its first
        // emission.
        val crumbs = withTimeout(5_000) { recorder.getAllBreadcrumbs().first { it.size == 2 } }
        // Crumbs are ordered by timestamp, not by arrival: the 2000 fix was recorded first yet
        // comes second.
        assertEquals(listOf(1_000L, 2_000L), crumbs.map { it.timestamp })
        // crumbs[1] is the 2000 fix; its Float speed and bearing come back as Double.
        assertEquals(12.5, crumbs[1].speed, 0.0)
        assertEquals(90.0, crumbs[1].bearing, 0.0)

        recorder.stopRecording()
        recorder.recordLocation(49.0, 3.0, 1f, 1f, 1.0, 3_000L)
        // clearHistory removes every stored crumb, so the flow settles on an empty list.
        recorder.clearHistory()
        assertEquals(0, withTimeout(5_000) { recorder.getAllBreadcrumbs().first { it.isEmpty() } }.size)
    }
}
