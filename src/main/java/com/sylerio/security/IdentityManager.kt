/*
 * Keeps one installation identifier in secure storage, making a random UUID the first time one is
 * requested and returning that stored value afterwards until it is cleared.
 */
package com.sylerio.security

import co.touchlab.kermit.Logger
import com.sylerio.platform.SecureStorage
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
open class IdentityManager(private val secureStorage: SecureStorage) {
    private val logger = Logger.withTag("IdentityManager")
    private val INSTALLATION_ID_KEY = "installation_id"

    open fun getOrCreateInstallationId(): String {
        val existingId = secureStorage.getString(INSTALLATION_ID_KEY)
        if (existingId != null) {
            return existingId
        }

        // Only reached when storage holds no value, so later calls read back this same ID.
        val newId = Uuid.random().toString()
        logger.i { "Generating new installation ID: $newId" }
        secureStorage.putString(INSTALLATION_ID_KEY, newId)
        return newId
    }

    /**
     * After removal, the next getOrCreateInstallationId call generates a new random ID.
     */
    open fun clearInstallationId() {
        secureStorage.remove(INSTALLATION_ID_KEY)
    }
}
