package com.sylerio.security

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Performs the handshake init step with the server.
 *
 * Exposes a [Result]-based API.
 *
 * @param httpClient The [HttpClient] used for the request.
 * @param baseUrl    Endpoint root, e.g. `"https://cdr.example"`.
 */
class HandshakeService(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    private val logger = Logger.withTag("HandshakeService")

    companion object {
        /** Auth handshake init path. */
        private const val INIT_PATH = "/auth/init"
    }

    /**
     * Initiates the handshake with the server.
     *
     * The payload is read from the `data` field of the response envelope; if that
     * field is missing, the whole body is decoded leniently instead.
     *
     * @param request The handshake payload.
     * @return [Result.success] with the parsed response or [Result.failure] with a
     *   descriptive exception on any network/parse/server error.
     */
    suspend fun performHandshake(request: HandshakeInitRequest): Result<HandshakeInitResponse> {
        val url = "${baseUrl.removeSuffix("/")}$INIT_PATH"
        logger.i { "🤝 [HANDSHAKE] POST $url (installation=${request.installationId}, nonce=${request.nonce})" }
        return try {
            val jsonStr = Json.encodeToString(request)
            val httpResponse = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(jsonStr)
            }

            if (httpResponse.status.isSuccess()) {
                val outerJson = httpResponse.body<JsonObject>()
                val dataJson = outerJson["data"]
                val response = if (dataJson != null) {
                    Json.decodeFromJsonElement(HandshakeInitResponse.serializer(), dataJson)
                } else {
                    // Only this fallback ignores unknown keys; the `data` path uses the default
                    // strict Json, so an unexpected field inside `data` fails the handshake.
                    val lenientJson = Json { ignoreUnknownKeys = true }
                    lenientJson.decodeFromString(HandshakeInitResponse.serializer(), httpResponse.body<String>())
                }
                logger.i { "✅ [HANDSHAKE] Success." }
                Result.success(response)
            } else {
                // Read raw error body for diagnostics
                val errorBody = runCatching { httpResponse.body<String>() }.getOrDefault("")
                val msg = buildString {
                    append("Server returned HTTP ${httpResponse.status.value} for $url")
                    if (errorBody.isNotBlank()) {
                        append(": ")
                        append(errorBody)
                    }
                }
                logger.e { "❌ [HANDSHAKE] $msg" }
                // Server rejections carry the HTTP status in HandshakeException, while network and
                // parse errors reach the caller as their original exception.
                Result.failure(HandshakeException(httpResponse.status.value, msg))
            }
        } catch (e: Exception) {
            logger.e(e) { "❌ [HANDSHAKE] Network error: ${e.message}" }
            // Every exception, including decode failures of a 2xx body, becomes a failure result
            // instead of propagating.
            Result.failure(e)
        }
    }
}
