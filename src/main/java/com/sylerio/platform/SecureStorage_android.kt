/*
 * Provides the tagged logger that SecureStorage uses to report its fallback.
 */
package com.sylerio.platform

import co.touchlab.kermit.Logger

internal val secureStorageLogger = Logger.withTag("SecureStorage")
