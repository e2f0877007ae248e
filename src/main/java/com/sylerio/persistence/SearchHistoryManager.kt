package com.sylerio.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.sylerio.persistence.db.SyleRioDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import co.touchlab.kermit.Logger

/**
 * Manages the persistence of location search history in the local SQLDelight database.
 */
class SearchHistoryManager(private val database: SyleRioDatabase) {

    // The SQLDelight generated queries object.
    private val queries get() = database.syleRioQueries

    /**
     * Adds a new location to the search history.
     * @param label A user-friendly name for the location (e.g., "Home", "Work Office").
     * @param latitude The location latitude.
     * @param longitude The location longitude.
     * @param placeId Optional external place ID.
     */
    suspend fun addToHistory(
        label: String,
        latitude: Double,
        longitude: Double,
        placeId: String? = null
    ) {
        // A failed insert is logged and swallowed, so callers get no signal that the entry was not
        // saved.
        try {
            queries.insertSearchHistory(
                label = label,
                latitude = latitude,
                longitude = longitude,
                timestamp = Clock.System.now().toEpochMilliseconds(),
                place_id = placeId
            )
        } catch (e: Exception) {
            logger.e(e) { "Failed to add search history entry" }
        }
    }

    /**
     * Adds a search item to the history.
     */
    suspend fun addSearchItem(
        label: String,
        latitude: Double,
        longitude: Double,
        placeId: String? = null
    ) {
        // This delegates unchanged, so it has the same timestamping and the same swallowed
        // failures.
        addToHistory(label, latitude, longitude, placeId)
    }

    /**
     * Retrieves the most recent search history entries.
     * @param limit The maximum number of entries to return (default 20).
     * @return A list of SearchHistoryEntry data objects.
     */
    suspend fun getRecentSearches(limit: Long = 20): List<SearchHistoryEntry> {
        // On any query failure this returns an empty list, so callers cannot tell an error from
        // having no history.
        return try {
            queries.getSearchHistory(limit)
                .executeAsList()
                .map { SearchHistoryEntry(it.id, it.label, it.latitude, it.longitude, it.timestamp, it.place_id) }
        } catch (e: Exception) {
            logger.e(e) { "Failed to retrieve search history" }
            emptyList()
        }
    }

    /**
     * Deletes a specific entry from the history based on its ID.
     */
    suspend fun deleteEntry(id: Long) {
        // There is no try here, so a failed delete throws to the caller, unlike add and clear.
        queries.deleteSearchHistoryById(id)
    }

    /**
     * Clears all search history entries.
     */
    suspend fun clearHistory() {
        try {
            queries.clearSearchHistory()
        } catch (e: Exception) {
            logger.e(e) { "Failed to clear search history" }
        }
    }

    /**
     * Observes the most recent history entries, up to [limit], as a Flow.
     */
    fun getAllHistory(limit: Long = 50): Flow<List<SearchHistoryEntry>> {
        // This flow runs the query again whenever SQLDelight reports a change. Errors reach the
        // collector rather than being logged.
        return queries.getSearchHistory(limit)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { entries: List<SearchHistory> ->
                entries.map { SearchHistoryEntry(it.id, it.label, it.latitude, it.longitude, it.timestamp, it.place_id) }
            }
    }

    /**
     * A model class to represent a history entry in the application layer.
     */
    data class SearchHistoryEntry(
        val id: Long,
        val label: String,
        val latitude: Double,
        val longitude: Double,
        val timestamp: Long,
        val placeId: String?
    )
}

/**
 * File-private, so it does not clash with the loggers of the other persistence files.
 */
private val logger = Logger.withTag("SearchHistoryManager")
