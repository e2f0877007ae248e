package com.sylerio.routing

import co.touchlab.kermit.Logger

/**
 * File-private, so it does not clash with the same-named logger in RoutingClient.kt, which shares
 * this package.
 */
private val logger = Logger.withTag("NavigationManager")
