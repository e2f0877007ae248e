package com.sylerio.routing

import co.touchlab.kermit.Logger

/**
 * File-private, so it does not clash with NavigationManager.kt's logger in this package.
 */
private val logger = Logger.withTag("RoutingClient")
