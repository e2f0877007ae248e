/*
 * Declares a tagged logger that is private to this file.
 */
package com.sylerio.platform

import co.touchlab.kermit.Logger

private val fileSystemLogger = Logger.withTag("PlatformFileSystem")
