package com.sylerio

import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyleRioCoreTest {
    @After fun tearDown() = stopSdk()

    @Test fun initializeSyncWiresEveryComponent() {
        assertFalse(SyleRioCore.isInitialized())
        val core = startSdk { respondError(HttpStatusCode.NotFound) }
        assertTrue(SyleRioCore.isInitialized())
        assertSame(core, SyleRioCore.getInstance())
        listOf(
            core.routingClient, core.geocodingClient, core.navigationManager, core.telemetryManager,
            core.syleRioTelemetryManager, core.routeCacheManager, core.searchHistoryManager,
            core.tripRecorder, core.bufferStorage, core.securityManager, core.heartbeatClient,
        ).forEach { assertTrue(it != null) }
        assertSame(core.navigationManager, SyleRioCore.getInstance().navigationManager)
    }
}
