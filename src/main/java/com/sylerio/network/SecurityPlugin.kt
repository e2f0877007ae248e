package com.sylerio.network

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.header
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.fullPath

/**
 * Ktor plugin for automated request signing and session management.
 */
public val SecuritySigningPlugin: ClientPlugin<SecurityPluginConfig> =
    createClientPlugin(
        "SecuritySigningPlugin",
        ::SecurityPluginConfig
    ) {
        // Read once when the plugin is installed, not on each request.
        val securityManager = pluginConfig.securityManager

        // Send runs after content negotiation has serialized the body, so the signature covers
        // the text that goes out.
        on(Send) { request ->
            val content = request.body
            if (securityManager != null) {
                // 1. Set the session's Bearer token if present, in place of any default one
                val token = securityManager.getSessionToken()
                if (token != null) {
                    request.headers["Authorization"] = "Bearer $token"
                }

                // 2. Sign the request over its full path and body
                val url = request.url.build()
                val path = url.fullPath

                // Only text and byte-array bodies are signed; any other body counts as an empty
                // string.
                val bodyString = when (content) {
                    is TextContent -> content.text
                    is OutgoingContent.ByteArrayContent -> content.bytes()
                        .decodeToString()
                    else -> ""
                }

                // Example: /v1/maps?id=7 with body {"a":1} signs "/v1/maps?id=7\n{"a":1}", so the
                // query is covered too.
                val canonicalString = "$path\n$bodyString"
                val signature = securityManager.signRequest(canonicalString)
                // A null signature sends the request without the signature header.
                if (signature != null) {
                    request.header("X-SyleRio-Signature", signature)
                }
            }
            proceed(request)
        }
    }
