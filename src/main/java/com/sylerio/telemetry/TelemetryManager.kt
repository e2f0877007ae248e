package com.sylerio.telemetry

import co.touchlab.kermit.Logger

/**
 * Internal, so any file in this module can log under this one tag.
 */
internal val logger = Logger.withTag("TelemetryManager")
