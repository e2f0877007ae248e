package com.sylerio.interceptor.collector

/**
 * DataSanitizer provides utilities to remove sensitive data from HTTP events
 * before they are logged.
 */
object DataSanitizer {
    private val SENSITIVE_HEADERS = setOf(
        "authorization",
        "x-api-key",
        "api-key",
        "token",
        "cookie",
        "set-cookie",
        "x-auth-token",
        "x-session-token",
        "proxy-authorization",
        "www-authenticate"
    )

    /**
     * Sanitize HTTP headers by replacing sensitive values with [REDACTED]
     */
    fun sanitizeHeaders(headers: Map<String, String>): Map<String, String> {
        // Header names are case-insensitive, so keys are lowercased before lookup; entries in
        // SENSITIVE_HEADERS must stay lowercase.
        return headers.mapValues { (key, value) ->
            if (key.lowercase() in SENSITIVE_HEADERS) "[REDACTED]" else value
        }
    }

    /**
     * Only quoted string values match; numbers, booleans and nested objects pass through. The key
     * keeps its case, e.g. "Token" : "abc" becomes "Token":"[REDACTED]".
     */
    private val SENSITIVE_BODY_PATTERNS = listOf(
        Regex("\"(password|secret|token|api_key|apikey|access_token|refresh_token|private_key)\"\\s*:\\s*\"[^\"]*\"", RegexOption.IGNORE_CASE),
        Regex("\"(key|secret|credential)\"\\s*:\\s*\"[^\"]*\"", RegexOption.IGNORE_CASE)
    )

    /**
     * Sanitize HTTP body by redacting patterns like passwords or API keys in JSON format.
     * Note: This is a best-effort approach for common patterns.
     */
    fun sanitizeBody(body: String?): String? {
        if (body.isNullOrBlank()) return body
        var sanitized = body
        SENSITIVE_BODY_PATTERNS.forEach { pattern ->
            sanitized = sanitized?.replace(pattern) { matchResult ->
                "\"${matchResult.groupValues[1]}\":\"[REDACTED]\""
            }
        }
        return sanitized
    }

    /**
     * Check if a URL should be excluded from logging based on common sensitive paths.
     */
    fun shouldExcludeUrl(url: String): Boolean {
        val lowercaseUrl = url.lowercase()
        // Plain substring checks, so paths such as "/tokens" or "/login-help" are excluded too.
        return lowercaseUrl.contains("/auth/") ||
               lowercaseUrl.contains("/login") ||
               lowercaseUrl.contains("/token") ||
               lowercaseUrl.contains("/oauth")
    }

    /**
     * Sanitize a URL by removing its query string.
     */
    fun sanitizeUrl(url: String): String {
        // A URL without "?" comes back whole; any fragment after the query is dropped with it.
        return url.substringBefore("?")
    }
}
