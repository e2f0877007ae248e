package com.sylerio.interceptor.storage

import co.touchlab.kermit.Logger
import com.sylerio.interceptor.models.HttpEventData
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val logger = Logger.withTag("BufferStorage")

/**
 * BufferStorage maintains an in-memory FIFO queue of HTTP events.
 *
 * Thread-safe using [kotlinx.coroutines.sync.Mutex].
 *
 * - [maxBufferSize]: Maximum number of buffered events; further events are dropped (default 1000)
 */
class BufferStorage(
    val maxBufferSize: Int = 1000
) {
    private val buffer = ArrayDeque<HttpEventData>()
    private val mutex = Mutex()

    /**
     * Add an event to the buffer.
     *
     * When the buffer already holds [maxBufferSize] events, the new event is dropped.
     *
     * @param event HTTP event to buffer.
     * @return `true` if added, `false` if dropped.
     */
    suspend fun add(event: HttpEventData): Boolean {
        mutex.withLock {
            // The new event is dropped rather than evicting the oldest, so buffered order is never
            // disturbed. A maxBufferSize of zero or less drops every event.
            if (buffer.size >= maxBufferSize) {
                logger.w { "Buffer full (size=$maxBufferSize), dropping event: ${event.url}" }
                return false
            }
            buffer.addLast(event)
            return true
        }
    }

    /**
     * Remove and return all buffered events.
     *
     * @return List of buffered events (in order).
     */
    suspend fun drainAll(): List<HttpEventData> {
        mutex.withLock {
            // Copy and clear run under one lock, so a concurrently added event is either in this
            // list or stays buffered, never lost.
            val events = buffer.toList()
            buffer.clear()
            return events
        }
    }

    /**
     * Get the current buffer size.
     */
    suspend fun size(): Int {
        // The value may be stale as soon as the lock is released.
        mutex.withLock {
            return buffer.size
        }
    }

    /**
     * Check if the buffer is not empty.
     */
    suspend fun isNotEmpty(): Boolean {
        mutex.withLock {
            return buffer.isNotEmpty()
        }
    }

    /**
     * Clear all buffered events.
     */
    suspend fun clear() {
        mutex.withLock {
            buffer.clear()
        }
    }
}
