package com.sylerio.util

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Wrapper that intercepts low-level exceptions (like Ktor's ResponseException or IOException)
 * and translates them into high-level SyleRioException instances.
 */
public object ErrorHandler {

    /**
     * Executes the [block] and translates any exception other than cancellation to [SyleRioException].
     */
    public suspend fun <T> wrap(block: suspend () -> T): T {
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw translate(e)
        }
    }

    /**
     * A SyleRioException passes through so it is not wrapped twice. The timeout branch comes
     * before the IOException branch because `when` takes the first match.
     */
    internal fun translate(e: Throwable): SyleRioException = when (e) {
        is SyleRioException -> e
        is HttpRequestTimeoutException -> SyleRioException(SyleRioException.ErrorType.TIMEOUT, e.message, e)
        is IOException -> SyleRioException(SyleRioException.ErrorType.NETWORK, e.message, e)
        is ResponseException -> {
            val status = e.response.status.value
            // Any other status, such as 401 or 500, becomes UNKNOWN.
            val type = when (status) {
                404 -> SyleRioException.ErrorType.NOT_FOUND
                400 -> SyleRioException.ErrorType.INVALID_REQUEST
                429 -> SyleRioException.ErrorType.API_LIMIT
                502, 503, 504 -> SyleRioException.ErrorType.SERVER_UNAVAILABLE
                else -> SyleRioException.ErrorType.UNKNOWN
            }
            // The status code is kept in the message, for example "HTTP 503: ...".
            SyleRioException(type, "HTTP $status: ${e.message}", e)
        }
        else -> SyleRioException(SyleRioException.ErrorType.UNKNOWN, e.message, e)
    }
}
