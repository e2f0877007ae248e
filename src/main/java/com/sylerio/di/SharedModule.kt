/*
 * Builds a Koin module that turns the supplied platform context, configuration and database into
 * app-wide singletons, each created lazily on its first lookup and then reused. Declaration order
 * does not matter, because dependencies are resolved by type, or by name for the HttpClient
 * instances, only when an instance is first requested. The routing and geocoding HttpClients take
 * the SecurityManager, so creating either one also builds the identity, attestation, handshake and
 * entitlement services. The routing and geocoding clients also bring both telemetry managers into
 * existence.
 */
package com.sylerio.di

import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.interceptor.storage.BufferStorage
import com.sylerio.interceptor.uploader.S3UploadClient
import com.sylerio.network.SyleRioHttpClient
import com.sylerio.persistence.RouteCacheManager
import com.sylerio.persistence.SearchHistoryManager
import com.sylerio.persistence.TripRecorder
import com.sylerio.persistence.db.SyleRioDatabase
import com.sylerio.platform.BatteryProvider
import com.sylerio.platform.ConnectivityProvider
import com.sylerio.platform.PlatformContext
import com.sylerio.platform.SecureStorage
import com.sylerio.routing.NavigationManager
import com.sylerio.routing.RoutingClient
import com.sylerio.search.GeocodingClient
import com.sylerio.security.EntitlementManager
import com.sylerio.security.HandshakeService
import com.sylerio.security.HeartbeatClient
import com.sylerio.security.IdentityManager
import com.sylerio.security.PlatformAttestationProvider
import com.sylerio.security.SecurityManager
import com.sylerio.telemetry.SyleRioTelemetryManager
import com.sylerio.telemetry.TelemetryManager

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Shared Koin module with the configuration, platform providers, HTTP clients,
 * persistence, telemetry and security services.
 */
internal fun sharedModule(
    context: PlatformContext,
    config: CoreSyleRioConfig,
    database: SyleRioDatabase
): Module = module {
    // Configuration
    single<CoreSyleRioConfig> { config }
    single<PlatformContext> { context }

    // Platform Providers
    single<BatteryProvider> { BatteryProvider(context) }
    single<ConnectivityProvider> { ConnectivityProvider(context) }

    // Database
    single<SyleRioDatabase> { database }

    // Core Clients
    single<HttpClient>(named("routing")) {
        // getOrNull returns null when no HttpClientEngine is registered in the Koin graph, and
        // that null is what create receives; the same lookup is repeated for every HttpClient
        // below.
        SyleRioHttpClient.create(
            config = get(),
            baseUrl = get<CoreSyleRioConfig>().resolvedValhallaUrl,
            jwtToken = get<CoreSyleRioConfig>().jwtToken,
            engine = getOrNull<HttpClientEngine>(),
            securityManager = get()
        )
    }

    // Uses the same settings as the routing client except for the Pelias URL, and produces a
    // separate HttpClient instance.
    single<HttpClient>(named("geocoding")) {
        SyleRioHttpClient.create(
            config = get(),
            baseUrl = get<CoreSyleRioConfig>().resolvedPeliasUrl,
            jwtToken = get<CoreSyleRioConfig>().jwtToken,
            engine = getOrNull<HttpClientEngine>(),
            securityManager = get()
        )
    }

    // The general clients receive no base URL, JWT or SecurityManager, and each name builds its
    // own instance, so the telemetry, s3, datanotfound and handshake clients never share one
    // object.
    single<HttpClient>(named("telemetry")) {
        SyleRioHttpClient.createGeneral(engine = getOrNull<HttpClientEngine>())
    }

    single<HttpClient>(named("s3")) {
        SyleRioHttpClient.createGeneral(engine = getOrNull<HttpClientEngine>())
    }

    single<HttpClient>(named("datanotfound")) {
        SyleRioHttpClient.createGeneral(engine = getOrNull<HttpClientEngine>())
    }

    // This one instance is shared by HandshakeService and HeartbeatClient.
    single<HttpClient>(named("handshake")) {
        SyleRioHttpClient.createGeneral(engine = getOrNull<HttpClientEngine>())
    }

    // Reads the captured config directly. It is the same object bound above, so it matches
    // get<CoreSyleRioConfig>().
    single<RoutingClient> {
        val client = get<HttpClient>(named("routing"))
        val baseUrl = config.resolvedValhallaUrl
        // The routing client holds both telemetry managers, so its first resolution also
        // constructs both of them, together with their HTTP clients.
        val telemetry = get<SyleRioTelemetryManager>()
        RoutingClient(client, baseUrl, telemetry, get<TelemetryManager>())
    }

    single<GeocodingClient> {
        val client = get<HttpClient>(named("geocoding"))
        val baseUrl = config.resolvedPeliasUrl
        val telemetry = get<SyleRioTelemetryManager>()
        GeocodingClient(client, baseUrl, telemetry, get<TelemetryManager>())
    }

    // Navigation
    single<NavigationManager> {
        // get() for routingClient resolves the RoutingClient singleton, so navigation and any
        // direct user of the routing client share one instance.
        NavigationManager(
            routingClient = get(),
            telemetryManager = get<TelemetryManager>()
        )
    }

    // Specialized Managers (database-dependent)
    single<RouteCacheManager> { RouteCacheManager(get()) }
    // get() resolves the SyleRioDatabase passed into this module.
    single<TripRecorder> { TripRecorder(get()) }
    single<SearchHistoryManager> { SearchHistoryManager(get()) }

    // Telemetry Engine
    single<TelemetryManager> {
        TelemetryManager(
            config = get(),
            httpClient = get(named("telemetry")),
            securityManager = get(),
            batteryProvider = get(),
            connectivityProvider = get()
        )
    }

    // getOrCreateInstallationId is called once, when this singleton is created, so the device ID
    // stays fixed for the lifetime of the instance.
    single<SyleRioTelemetryManager> {
        SyleRioTelemetryManager(
            config = get(),
            httpClient = get(named("datanotfound")),
            deviceId = get<IdentityManager>().getOrCreateInstallationId(),
            connectivityProvider = get()
        )
    }

    single<BufferStorage> { BufferStorage() }
    // Gets the HttpClient named s3 and no other dependency.
    single<S3UploadClient> { S3UploadClient(get(named("s3"))) }

    // Security & Identity
    single<SecureStorage> { SecureStorage(get()) }
    single<IdentityManager> { IdentityManager(get()) }
    single<PlatformAttestationProvider> { PlatformAttestationProvider(get()) }
    single<EntitlementManager> { EntitlementManager() }
    single<HandshakeService> {
        HandshakeService(
            httpClient = get(named("handshake")),
            baseUrl = config.baseUrl
        )
    }
    // pkKey comes from the captured config and not from a lookup, while the other four
    // collaborators are resolved as singletons, so their state is shared with any other component
    // that holds them.
    single<SecurityManager> {
        SecurityManager(
            identityManager = get(),
            attestationProvider = get<PlatformAttestationProvider>(),
            handshakeService = get(),
            entitlementManager = get(),
            pkKey = config.pkKey
        )
    }
    // getAppPackageName(context) is evaluated once, when the heartbeat client is first created,
    // and the same SecurityManager singleton used by the routing, geocoding and telemetry clients
    // is passed in.
    single<HeartbeatClient> {
        HeartbeatClient(
            httpClient = get(named("handshake")),
            baseUrl = config.baseUrl,
            securityManager = get(),
            appPackageName = getAppPackageName(context)
        )
    }
}
