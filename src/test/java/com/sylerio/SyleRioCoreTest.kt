/*
 * Checks the SDK's singleton lifecycle: one initialization builds every component, and later calls
 * hand back that same core. startSdk installs a mock HTTP engine answering 404, so no test here
 * needs the network. The @After stopSdk stops Koin and resets SyleRioCore, so each test begins
 * with nothing initialized.
 */
package com.sylerio

import com.sylerio.persistence.db.DatabaseFactory
import com.sylerio.platform.PlatformContext
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyleRioCoreTest {
    /**
     * Without this reset the singleton and the Koin context would carry into the next test, and
     * isInitialized would start true.
     */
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
        ).forEach { assertNotNull(it) }
        // getInstance returns components of the one core, not fresh copies.
        assertSame(core.navigationManager, SyleRioCore.getInstance().navigationManager)
    }

    @Test fun initializeStartsOnceAndGetInstanceNeedsIt() = runBlocking {
        // Before any initialization getInstance fails with IllegalStateException rather than
        // returning null.
        assertTrue(runCatching { SyleRioCore.getInstance() }.exceptionOrNull() is IllegalStateException)
        val context = RuntimeEnvironment.getApplication()
        val core = SyleRioCore.initialize(PlatformContext(context), testConfig, DatabaseFactory.create(context))
        // A second initialize with another pkKey returns the first core unchanged; the assertion
        // below shows its config still holds "pk_test".
        val again = SyleRioCore.initialize(PlatformContext(context), testConfig.copy(pkKey = "other"), DatabaseFactory.create(context))
        assertSame(core, again)
        assertEquals("pk_test", SyleRioCore.getInstance().config.pkKey)
        assertNotNull(core.routingClient)
    }
}
