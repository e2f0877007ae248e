package com.sylerio

import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.di.sharedModule
import com.sylerio.interceptor.storage.BufferStorage
import com.sylerio.persistence.RouteCacheManager
import com.sylerio.persistence.SearchHistoryManager
import com.sylerio.persistence.TripRecorder
import com.sylerio.persistence.db.SyleRioDatabase
import com.sylerio.platform.PlatformContext
import com.sylerio.routing.NavigationManager
import com.sylerio.routing.RoutingClient
import com.sylerio.search.GeocodingClient
import com.sylerio.security.HeartbeatClient
import com.sylerio.security.SecurityManager
import com.sylerio.telemetry.SyleRioTelemetryManager
import com.sylerio.telemetry.TelemetryManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.startKoin
import org.koin.core.module.Module

/**
 * Facade principal do SDK. Inicializa o Koin internamente e oferece acesso
 * aos componentes núcleo.
 * Uso:
 * ```kotlin
 * // Suspend
 * SyleRioCore.initialize(context, config, database)
 *
 * // Com módulos extras
 * SyleRioCore.initialize(context, config, database, listOf(extraModule))
 *
 * // Síncrono
 * SyleRioCore.initializeSync(context, config, database)
 *
 * // Acesso à instância
 * val core = SyleRioCore.getInstance()
 * core.routingClient
 * ```
 */
public class SyleRioCore private constructor(
    public val config: CoreSyleRioConfig,
) : KoinComponent {

    /**
     * Each property resolves lazily from the global Koin context on first read, so Koin must
     * already be started; the constructor itself resolves nothing.
     */
    public val routingClient: RoutingClient by inject()
    public val geocodingClient: GeocodingClient by inject()
    public val navigationManager: NavigationManager by inject()
    public val telemetryManager: TelemetryManager by inject()
    public val syleRioTelemetryManager: SyleRioTelemetryManager by inject()
    public val routeCacheManager: RouteCacheManager by inject()
    public val searchHistoryManager: SearchHistoryManager by inject()
    public val tripRecorder: TripRecorder by inject()
    public val bufferStorage: BufferStorage by inject()
    public val securityManager: SecurityManager by inject()
    public val heartbeatClient: HeartbeatClient by inject()

    public companion object {
        // Assigned only after startKoin returns, so a non-null value means Koin has been started.
        private var _instance: SyleRioCore? = null
        private val mutex = Mutex()

        /** Inicializa o Koin e retorna a instância. */
        public suspend fun initialize(
            context: PlatformContext,
            config: CoreSyleRioConfig,
            database: SyleRioDatabase,
            extraModules: List<Module> = emptyList(),
        ): SyleRioCore = mutex.withLock {
            // A repeat call returns the first instance, and its config, database and extraModules
            // are ignored.
            _instance?.let { return it }
            startKoin {
                // extraModules are appended after the shared module in the list passed to Koin.
                modules(sharedModule(context, config, database) + extraModules)
            }
            // If startKoin throws, this line is never reached and _instance stays null.
            SyleRioCore(config).also { _instance = it }
        }

        /**
         * Variante síncrona de [initialize].
         * NOTA: Em ambientes concorrentes, prefira [initialize] suspend com Mutex.
         */
        public fun initializeSync(
            context: PlatformContext,
            config: CoreSyleRioConfig,
            database: SyleRioDatabase,
            extraModules: List<Module> = emptyList(),
        ): SyleRioCore {
            // This path takes no lock, so it is not serialized against initialize or another
            // initializeSync.
            _instance?.let { return it }
            startKoin {
                modules(sharedModule(context, config, database) + extraModules)
            }
            return SyleRioCore(config).also { _instance = it }
        }

        /** Retorna a instância singleton. Lança se não inicializado. */
        public fun getInstance(): SyleRioCore =
            _instance ?: throw IllegalStateException(
                "SyleRioCore not initialized. Call SyleRioCore.initialize() or initializeSync() first."
            )

        /** Verifica se já foi inicializado. */
        public fun isInitialized(): Boolean = _instance != null

        /** Descarta a instância singleton. */
        internal fun reset() {
            // Only clears the reference; getInstance then throws and isInitialized returns false.
            _instance = null
        }
    }
}
