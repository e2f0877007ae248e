/*
 * Pins TLS certificates by handing the OkHttp engine a preconfigured OkHttpClient whose
 * CertificatePinner is built from SecurityConstants.TLS_PINS.
 */
package com.sylerio.network

import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.security.SecurityConstants
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

@Suppress("UNCHECKED_CAST")
public fun HttpClientConfig<*>.configureTlsPinning(config: CoreSyleRioConfig) {
    // On Android the client is configured with the OkHttp engine
    (this as? HttpClientConfig<OkHttpConfig>)?.engine {
        preconfigured = OkHttpClient.Builder()
            .certificatePinner(
                CertificatePinner.Builder().apply {
                    // Every pin is added under its host pattern, so a matching host must present a
                    // certificate chain containing at least one of those pins.
                    SecurityConstants.TLS_PINS.forEach { (pattern, pins) ->
                        pins.forEach { pin ->
                            add(pattern, pin)
                        }
                    }
                }.build()
            )
            .build()
    }
}
