package com.sylerio

import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.persistence.db.DatabaseFactory
import com.sylerio.platform.PlatformContext
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment

val testConfig = CoreSyleRioConfig(
    baseUrl = "https://api.test",
    cdnBaseUrl = "https://cdn.test",
    pkKey = "pk_test",
    telemetryWifiOnly = false,
)

/** Starts the SDK as an app does, with [handler] playing the platform's HTTP API. */
fun startSdk(config: CoreSyleRioConfig = testConfig, handler: MockRequestHandler): SyleRioCore {
    val context = RuntimeEnvironment.getApplication()
    return SyleRioCore.initializeSync(
        PlatformContext(context), config, DatabaseFactory.create(context),
        listOf(module { single<HttpClientEngine> { MockEngine(handler) } }),
    )
}

fun stopSdk() {
    stopKoin()
    SyleRioCore.reset()
}
