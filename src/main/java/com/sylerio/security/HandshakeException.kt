/*
 * Failure that keeps the HTTP status with its message, for handshake errors.
 */
package com.sylerio.security

class HandshakeException(
    val httpStatus: Int,
    message: String
) : Exception(message)
