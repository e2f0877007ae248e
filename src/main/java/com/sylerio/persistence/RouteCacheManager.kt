package com.sylerio.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import co.touchlab.kermit.Logger

import com.sylerio.api.Location
import com.sylerio.api.NavigationRoute
import com.sylerio.persistence.db.SyleRioDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val logger = Logger.withTag("RouteCacheManager")

/**
 * With ignoreUnknownKeys, stored JSON that carries fields NavigationRoute lacks still decodes
 * instead of failing.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Manager for persisting and retrieving navigation routes to SQLite.
 * Routes are stored as JSON and can be retrieved by origin/destination matching.
 */
class RouteCacheManager(private val database: SyleRioDatabase) {
    /**
     * This getter re-reads database.syleRioQueries on every access.
     */
    private val queries get() = database.syleRioQueries

    /**
     * Cache a navigation route for future reference.
     *
     * @param origin Starting location
     * @param destination Ending location
     * @param profile Routing profile (driving, walking, etc.)
     * @param label Label stored with the route
     * @param route The NavigationRoute to cache
     */
    suspend fun cacheNavigationRoute(
        origin: Location,
        destination: Location,
        profile: String,
        label: String,
        route: NavigationRoute
    ) {
        // Serialization and database errors are logged and swallowed. The caller gets no signal,
        // and the route simply stays uncached.
        try {
            val routeJson = json.encodeToString(route)
            // cached_at is wall-clock epoch milliseconds taken from Clock.System.
            queries.upsertCachedRoute(
                origin_lat = origin.lat,
                origin_lon = origin.lon,
                dest_lat = destination.lat,
                dest_lon = destination.lon,
                profile = profile,
                label = label,
                route_json = routeJson,
                cached_at = Clock.System.now().toEpochMilliseconds()
            )
        } catch (e: Exception) {
            logger.e(e) { "Failed to cache navigation route" }
        }
    }

    /**
     * Retrieve the cached route matching origin, destination, and profile.
     *
     * @param origin Starting location
     * @param destination Ending location
     * @param profile Routing profile
     * @return NavigationRoute if found, null otherwise
     */
    suspend fun getCachedNavigationRoute(
        origin: Location,
        destination: Location,
        profile: String
    ): NavigationRoute? {
        return try {
            // Coordinates are passed as raw doubles, so nearby but unequal points are a miss.
            // executeAsOneOrNull throws if several rows match.
            val cached = queries.findExactRoute(
                origin_lat = origin.lat,
                origin_lon = origin.lon,
                dest_lat = destination.lat,
                dest_lon = destination.lon,
                profile = profile
            ).executeAsOneOrNull()

            return if (cached != null) {
                json.decodeFromString<NavigationRoute>(cached.route_json)
            } else {
                null
            }
        } catch (e: Exception) {
            // Corrupt JSON and multiple matches both end here, and they return null just like a
            // cache miss.
            logger.e(e) { "Failed to retrieve cached route" }
            null
        }
    }

    /**
     * Get all cached routes as a reactive Flow.
     * Observers will be notified when routes are added or removed.
     *
     * @return Flow emitting list of CachedRoute objects
     */
    fun getAllCachedRoutes(): Flow<List<CachedRoute>> {
        // asFlow re-runs the query whenever the table changes, and the rows are mapped on
        // Dispatchers.Default.
        return queries.getAllCachedRoutes()
            .asFlow()
            .mapToList(Dispatchers.Default)
    }

    /**
     * Delete a cached route by ID.
     *
     * @param id The database ID of the route to delete
     */
    suspend fun deleteRoute(id: Long) {
        // Unlike caching and lookup, deletion is not wrapped in a try, so database errors reach
        // the caller.
        queries.deleteById(id)
    }

    /**
     * Delete all cached routes.
     */
    suspend fun clearCache() {
        queries.deleteAll()
    }

    /**
     * Parse a stored JSON route back to NavigationRoute.
     *
     * @param routeJson The route_json string from CachedRoute
     * @return Parsed NavigationRoute or null if parsing fails
     */
    fun parseNavigationRoute(routeJson: String): NavigationRoute? {
        return try {
            // This is used to decode route_json from rows emitted by getAllCachedRoutes. A failure
            // gives null instead of throwing.
            json.decodeFromString<NavigationRoute>(routeJson)
        } catch (e: Exception) {
            logger.e(e) { "Failed to parse navigation route JSON" }
            null
        }
    }
}
