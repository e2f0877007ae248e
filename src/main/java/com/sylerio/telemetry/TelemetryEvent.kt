package com.sylerio.telemetry

import kotlinx.datetime.Clock

/** Returns the current epoch time in milliseconds (UTC). */
private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()
