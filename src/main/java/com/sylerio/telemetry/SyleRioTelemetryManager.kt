package com.sylerio.telemetry

import co.touchlab.kermit.Logger

/**
 * This logger is private to this file, so its tag marks only this file's messages.
 */
private val logger = Logger.withTag("SyleRioTelemetryManager")
