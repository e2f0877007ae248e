package com.sylerio.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.sylerio.persistence.db.SyleRioDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import co.touchlab.kermit.Logger

/**
 * Records GPS breadcrumbs while recording is active and
 * exposes the trip history as a reactive [Flow].
 */
class TripRecorder(private val database: SyleRioDatabase) {

    /**
     * Inserts and clears run here, so callers return before any database write completes.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private var isRecording = false

    private val queries: SyleRioQueries get() = database.syleRioQueries

    fun startRecording() {
        isRecording = true
        logger.d { "Trip recording started" }
    }

    fun stopRecording() {
        isRecording = false
        logger.d { "Trip recording stopped" }
    }

    /**
     * Persist a single GPS position. Ignored unless recording is active.
     */
    fun recordLocation(
        lat: Double,
        lon: Double,
        speed: Float,
        bearing: Float,
        altitude: Double,
        time: Long,
    ) {
        // Positions that arrive while recording is off are dropped, not buffered.
        if (!isRecording) return
        // The insert is not awaited and a failure is only logged, so the caller never learns
        // whether the point was stored.
        scope.launch {
            try {
                queries.insertBreadcrumb(lat, lon, speed.toDouble(), bearing.toDouble(), altitude, time)
            } catch (e: Exception) {
                logger.e(e) { "Failed to record location" }
            }
        }
    }

    /** Live Flow of all breadcrumbs. */
    fun getAllBreadcrumbs(): Flow<List<Breadcrumb>> =
        queries.getAllBreadcrumbs()
            .asFlow()
            .mapToList(Dispatchers.Default)

    /** Deletes all persisted breadcrumbs. */
    fun clearHistory() {
        // Runs asynchronously, so reading breadcrumbs right after this call may still return the
        // old rows.
        scope.launch {
            try {
                queries.clearAll()
            } catch (e: Exception) {
                logger.e(e) { "Failed to clear breadcrumbs" }
            }
        }
    }
}

/**
 * File-private, so it does not clash with the loggers of the other persistence files; every entry
 * carries the "TripRecorder" tag.
 */
private val logger = Logger.withTag("TripRecorder")
