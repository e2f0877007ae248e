package com.sylerio.network

import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.security.SecurityManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import io.ktor.serialization.kotlinx.protobuf.protobuf
import kotlinx.serialization.json.Json

/**
 * Configured HTTP client for all SyleRio Core API communication.
 * Provides the serialization, encoding and logging setup
 * shared by the SDK's requests.
 */
public object SyleRioHttpClient {

    /**
     * Creates a new authenticated SyleRio API client.
     *
     * @param config SyleRio SDK configuration
     * @param baseUrl Base API URL for the customer
     * @param jwtToken JWT authentication token for Authorization header
     * @param engine Optional platform-specific HttpClientEngine override
     * @param securityManager Optional manager used to sign requests and attach the session token
     */
    public fun create(
        config: CoreSyleRioConfig,
        baseUrl: String,
        jwtToken: String? = null,
        engine: HttpClientEngine? = null,
        securityManager: SecurityManager? = null
    ): HttpClient {
        // With no engine given, Ktor uses the default engine found for the platform, built here
        // with TLS certificate pinning (prevents MITM attacks); a given engine is used as it is.
        val httpClient = if (engine != null) {
            HttpClient(engine)
        } else {
            HttpClient { configureTlsPinning(config) }
        }

        // config returns a new client built from this client's settings plus the block below.
        return httpClient.config {
            // Signing and Session attachment
            if (securityManager != null) {
                install(SecuritySigningPlugin) {
                    this.securityManager = securityManager
                }
            }

            // Content negotiation: JSON for text formats, Protobuf for binary formats
            install(ContentNegotiation) {
                json(
                    Json {
                        // Unknown fields are dropped, and a null or unknown enum value for a
                        // non-null field with a default falls back to that default.
                        ignoreUnknownKeys = true
                        isLenient = true
                        // Properties still equal to their defaults are left out of request bodies.
                        encodeDefaults = false
                        coerceInputValues = true
                    },
                )
                // Both converters are registered; the request or response content type decides
                // which one is used.
                protobuf()
            }

            // Content encoding: gzip
            install(ContentEncoding) {
                gzip()
            }

            // Logging at INFO level through Kermit
            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        co.touchlab.kermit.Logger.withTag("MyFyreMap").i(message)
                    }
                }
                level = LogLevel.INFO
            }

            // Timeout configuration
            install(HttpTimeout) {
                // The whole call may take 30 s, connecting 15 s, and at most 30 s may pass between
                // socket packets.
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 30_000
            }

            // Default request headers
            defaultRequest {
                url(baseUrl)
                // With a null jwtToken no Authorization header is set here. While a session is
                // active, SecuritySigningPlugin sets the session token in place of the jwt.
                if (jwtToken != null) {
                    headers.append("Authorization", "Bearer $jwtToken")
                }
                headers.append("X-SDK-Platform", "kmp")
                headers.append("X-SDK-Version", "1.0.0")
            }
        }
    }

    /**
     * Creates a generic HTTP client for non-authenticated requests.
     */
    public fun createGeneral(
        engine: HttpClientEngine? = null,
    ): HttpClient {
        val httpClient = if (engine != null) {
            HttpClient(engine)
        } else {
            HttpClient()
        }

        // Unlike create, there is no pinning, signing, base URL, default headers or socket
        // timeout.
        return httpClient.config {
            install(ContentNegotiation) {
                json(
                    Json {
                        ignoreUnknownKeys = true
                        isLenient = true
                    },
                )
                protobuf()
            }
            install(ContentEncoding) {
                gzip()
            }
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 15_000
            }
        }
    }
}
