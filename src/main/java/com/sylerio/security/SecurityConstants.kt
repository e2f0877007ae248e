package com.sylerio.security

/**
 * Security constants and configurations for the SDK.
 */
object SecurityConstants {
    /**
     * TLS certificate pins for the API domains.
     * Used to prevent man-in-the-middle attacks.
     */
    val TLS_PINS = mapOf(
        "api.tileservice.example" to listOf(
            "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=",
            "sha256/BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB="
        ),
        "tiles.tileservice.example" to listOf(
            "sha256/TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT="
        )
    )
}
