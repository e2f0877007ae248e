@file:JvmName("TripRecorderKt")

package com.sylerio.persistence

import co.touchlab.kermit.Logger

/**
 * Internal, so the whole module shares it; every entry carries the "TripRecorder" tag.
 */
internal val logger = Logger.withTag("TripRecorder")
