/*
 * Provides the tagged logger that the upload scheduler and its worker share at file level.
 */
package com.sylerio.platform

import co.touchlab.kermit.Logger

internal val logger = Logger.withTag("BackgroundTaskScheduler")
