/*
 * An exception that carries an ErrorType category beside the raw technical message, which is also
 * passed to Exception as its message. getUserMessage maps each category to fixed UI text and
 * appends the technical message only for UNKNOWN.
 */
package com.sylerio.util

/**
 * Custom exception class for SyleRio library, providing human-friendly error types.
 */
public class SyleRioException(
    public val type: ErrorType,
    public val technicalMessage: String?,
    cause: Throwable? = null
) : Exception(technicalMessage, cause) {

    /**
     * ErrorHandler picks these types from the failure it catches, for example HTTP 429 becomes
     * API_LIMIT. Adding a constant forces getUserMessage to handle it, because its when has no
     * else branch.
     */
    public enum class ErrorType {
        NETWORK,
        TIMEOUT,
        SERVER_UNAVAILABLE,
        NOT_FOUND,
        INVALID_REQUEST,
        API_LIMIT,
        UNKNOWN
    }

    // Returns a human readable message suitable for user-facing UI
    public fun getUserMessage(): String = when (type) {
        ErrorType.NETWORK -> "No internet connection. Please check your network and try again."
        ErrorType.TIMEOUT -> "The request took too long. The server might be busy or your connection is slow."
        ErrorType.SERVER_UNAVAILABLE -> "The map server is currently undergoing maintenance. Please try again later."
        ErrorType.NOT_FOUND -> "The requested location or route could not be found."
        ErrorType.INVALID_REQUEST -> "Invalid request. Please check your input parameters."
        ErrorType.API_LIMIT -> "API rate limit exceeded. Please wait a moment."
        // A null technicalMessage falls back to "Please try again".
        ErrorType.UNKNOWN -> "An unexpected error occurred: ${technicalMessage ?: "Please try again"}"
    }
}
