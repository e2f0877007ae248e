package com.sylerio.security

import co.touchlab.kermit.Logger

class EntitlementManager {
    private val logger = Logger.withTag("EntitlementManager")
    private val _granted = mutableSetOf<Entitlement>()

    /**
     * Applies the entitlement list received from the server.
     * Replaces any previously held entitlements; unknown names are ignored.
     */
    fun applyServerEntitlements(entitlements: List<String>) {
        // Cleared first, so any grant missing from the new list is revoked. An empty list revokes
        // everything.
        _granted.clear()
        entitlements.forEach { raw ->
            try {
                // valueOf rejects any name that differs in case or spelling. Duplicate names
                // collapse in the set.
                _granted.add(Entitlement.valueOf(raw))
            } catch (_: IllegalArgumentException) {
                logger.w("⚠️ [ENTITLEMENT] Unknown entitlement received from server: '$raw' — ignoring.")
            }
        }
        logger.i("✅ [ENTITLEMENT] Active entitlements: ${_granted.map { it.name }}")
    }

    fun isGranted(entitlement: Entitlement): Boolean = _granted.contains(entitlement)

    /**
     * Throws [EntitlementException] if [entitlement] is not in the current plan.
     * Call this at the entry point of any gated feature method.
     */
    fun require(entitlement: Entitlement) {
        if (!isGranted(entitlement)) throw EntitlementException(entitlement)
    }

    /**
     * toSet copies the set, so a later apply or clear does not change a set already returned.
     */
    val active: Set<Entitlement> get() = _granted.toSet()

    /** Clears all entitlements. */
    internal fun clear() {
        _granted.clear()
        logger.i("🔒 [ENTITLEMENT] Entitlements cleared.")
    }
}
