@file:JvmName("SearchHistoryManagerKt")

package com.sylerio.persistence

import co.touchlab.kermit.Logger

/**
 * Every file in this module shares this logger, so all its logs carry this tag.
 */
internal val logger = Logger.withTag("SearchHistoryManager")
