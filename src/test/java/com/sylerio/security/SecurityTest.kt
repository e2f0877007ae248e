/*
 * Tests session security end to end against a mock server that plays the other side of an ECDH
 * handshake and keeps each derived secret by session token. Because the test holds those secrets,
 * it can recompute HMAC-SHA256 values and compare them with the signatures the SDK puts on route,
 * search and heartbeat requests. The mutable entitlements, handshakeStatus and heartbeatStatus
 * fields let a test change the server's answers between calls. Other tests check TLS pinning on
 * the platform engine, the entitlement manager, the debug attestation provider and installation-id
 * persistence. The session must be started with initializeSession before signing works.
 */
package com.sylerio.security

import com.sylerio.SyleRioCore
import com.sylerio.api.Location
import com.sylerio.awaitSent
import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.network.SyleRioHttpClient
import com.sylerio.respondJson
import com.sylerio.routeEnvelope
import com.sylerio.sent
import com.sylerio.startSdk
import com.sylerio.stopSdk
import com.sylerio.str
import com.sylerio.testConfig
import io.ktor.client.engine.mock.respondError
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    /** Shared secrets the mock server derived, by session token. */
    private val secrets = mutableMapOf<String, String>()
    /**
     * Entitlement names the handshake returns; the third one does not appear in the active set
     * asserted later.
     */
    private var entitlements = """["MAPS_BASIC","NAVIGATION_TURNTURN","TELEPORT"]"""
    private var handshakeStatus = HttpStatusCode.OK
    private var heartbeatStatus = HttpStatusCode.OK

    @After fun tearDown() = stopSdk()

    private fun secured(config: CoreSyleRioConfig = testConfig): SyleRioCore = startSdk(config) { request ->
        when (request.url.encodedPath) {
            "/auth/init" -> if (handshakeStatus != HttpStatusCode.OK) respondError(handshakeStatus, "bad key") else {
                // The server side of the ECDH handshake, on a key pair of its own.
                val (serverPublic, serverPrivate) = NativeSecurity.generateEcdhKeyPair()
                // Tokens count the handshakes served, so the first is session-1 and a refresh
                // yields session-2.
                val token = "session-${secrets.size + 1}"
                // The server combines its private key with the client's public key from the
                // request body and stores the result by the token it issues.
                secrets[token] = NativeSecurity.computeSharedSecret(serverPrivate, request.json.str("client_ecdh_public_key")!!)
                respondJson("""{"data":{"session_token":"$token","server_ecdh_public_key":"$serverPublic","entitlements":$entitlements}}""")
            }
            "/auth/heartbeat" -> if (heartbeatStatus == HttpStatusCode.OK) respondJson("{}") else respondError(heartbeatStatus)
            "/routing/route" -> respondJson(routeEnvelope())
            else -> respondJson("""{"type":"FeatureCollection","features":[]}""")
        }
    }

    /**
     * Hex-encoded HMAC-SHA256 keyed with the bytes of the secret string, to match the SDK's own
     * signatures.
     */
    private fun hmac(secret: String, text: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            .doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun handshakeDerivesTheSharedSecretThatSignsRequests() = runBlocking {
        val core = secured(testConfig.copy(jwtToken = "app-jwt"))
        val security = core.securityManager
        // Before any handshake there is no secret, so signing returns null.
        assertNull(security.signRequest("x"))

        val token = security.initializeSession().getOrThrow()
        val init = sent.single().json
        assertEquals("pk_test", init.str("pk_key"))
        assertEquals(security.getInstallationId(), init.str("installation_id"))
        assertEquals("android", init.str("platform"))
        // Play Integrity fails under Robolectric, and the empty token is left out of the body.
        assertNull(init["attestation_token"])
        assertTrue(init.str("nonce")!!.isNotEmpty())
        assertEquals("session-1", token)
        assertEquals(token, security.getSessionToken())
        assertTrue(security.isSessionActive())
        assertEquals(hmac(secrets[token]!!, "payload"), security.signRequest("payload"))

        core.routingClient.getRouteResult(listOf(Location(48.0, 2.0), Location(48.01, 2.0))).getOrThrow()
        val route = sent.last()
        assertEquals(listOf("Bearer $token"), route.headers.getAll("Authorization"))
        // A POST is signed over its path, a newline and the exact body text.
        assertEquals(hmac(secrets[token]!!, "/routing/route\n${route.text}"), route.headers["X-SyleRio-Signature"])
        core.geocodingClient.search("Lyon")
        // A GET is signed over its path with the query string, a newline and an empty body.
        assertEquals(hmac(secrets[token]!!, "/geocoding/search?text=Lyon\n"), sent.last().headers["X-SyleRio-Signature"])
    }

    @Test fun clientsOnThePlatformEnginePinTheApiHosts() {
        // Creates a client with no mock engine, so it gets the platform OkHttp engine and its
        // certificate pinner can be inspected.
        val engineConfig = SyleRioHttpClient.create(testConfig, "https://api.test").engine.config as OkHttpConfig
        val pins = engineConfig.preconfigured!!.certificatePinner.pins
        // Every pinned host pattern is one of the TLS_PINS keys, and every key is pinned.
        assertEquals(SecurityConstants.TLS_PINS.keys, pins.map { it.pattern }.toSet())
    }

    @Test fun aRefusedHandshakeKeepsTheEarlierSessionAndClearEndsIt() = runBlocking {
        val security = secured().securityManager
        val token = security.initializeSession().getOrThrow()
        val entitlementManager = security.entitlementManager
        assertEquals(setOf(Entitlement.MAPS_BASIC, Entitlement.NAVIGATION_TURNTURN), entitlementManager.active)
        assertTrue(entitlementManager.isGranted(Entitlement.MAPS_BASIC))
        entitlementManager.require(Entitlement.NAVIGATION_TURNTURN)
        val missing = runCatching { entitlementManager.require(Entitlement.MAPS_OFFLINE) }.exceptionOrNull()
        assertEquals(Entitlement.MAPS_OFFLINE, (missing as EntitlementException).entitlement)

        handshakeStatus = HttpStatusCode.Unauthorized
        // A refused refresh fails with the HTTP status and server text but keeps the earlier token
        // and entitlements.
        val refused = security.refreshSession().exceptionOrNull() as HandshakeException
        assertEquals(401, refused.httpStatus)
        assertTrue(refused.message!!.contains("bad key"))
        assertEquals(token, security.getSessionToken())
        assertTrue(entitlementManager.isGranted(Entitlement.MAPS_BASIC))

        handshakeStatus = HttpStatusCode.OK
        entitlements = "[]"
        assertEquals("session-2", security.refreshSession().getOrThrow())
        assertEquals(emptySet<Entitlement>(), entitlementManager.active)
        // After a new session, signatures come from the new secret and no longer match the old
        // one.
        assertNotEquals(hmac(secrets[token]!!, "p"), security.signRequest("p"))

        // Clearing the session drops the token and the secret, so signing returns null again.
        security.clearSession()
        assertFalse(security.isSessionActive())
        assertNull(security.getSessionToken())
        assertNull(security.signRequest("p"))
    }

    @Test fun debugAttestationStandsInForThePlatformProvider() = runBlocking {
        secured()
        val koin = GlobalContext.get()
        // The debug provider sends a fixed token on success. On failure the field is left out, and
        // the session still starts.
        listOf(DebugAttestationProvider() to "debug_attestation_token", DebugAttestationProvider(success = false) to null).forEach { (provider, expected) ->
            val manager = SecurityManager(koin.get(), provider, koin.get(), EntitlementManager(), "pk_debug")
            assertTrue(manager.initializeSession().isSuccess)
            assertEquals(expected, sent.last().json.str("attestation_token"))
            assertEquals("pk_debug", sent.last().json.str("pk_key"))
        }
    }

    @Test fun heartbeatSendsASignedBodyAfter30sAndRefreshesOn401() = runBlocking {
        val core = secured()
        val token = core.securityManager.initializeSession().getOrThrow()
        heartbeatStatus = HttpStatusCode.Unauthorized
        val started = System.currentTimeMillis()
        core.heartbeatClient.start()
        // During the first 28 seconds only the handshake request goes out, so no heartbeat is sent
        // early.
        Thread.sleep(28_000)
        assertEquals(1, sent.size)

        val beat = awaitSent { it.url.encodedPath == "/auth/heartbeat" }
        assertTrue(System.currentTimeMillis() - started >= 30_000)
        assertEquals("https://api.test/auth/heartbeat", beat.url.toString())
        val body = beat.json
        assertEquals(token, body.str("session_token"))
        assertEquals(RuntimeEnvironment.getApplication().packageName, body.str("package"))
        assertEquals(core.securityManager.getInstallationId(), body.str("installation_id"))
        assertTrue(body.str("month")!!.matches(Regex("\\d{4}-\\d{2}")))
        // To check the heartbeat HMAC, the body is rebuilt with hmac set to an empty string,
        // hashed with SHA-256, and the digest is placed in the canonical method, path, hash,
        // timestamp and nonce string.
        val unsigned = JsonObject(body + ("hmac" to JsonPrimitive(""))).toString()
        val hash = MessageDigest.getInstance("SHA-256").digest(unsigned.toByteArray()).joinToString("") { "%02x".format(it) }
        val canonical = "POST\n/auth/heartbeat\n$hash\n${body.str("timestamp")}\n${body.str("nonce")}"
        assertEquals(hmac(secrets[token]!!, canonical), body.str("hmac"))

        // The 401 makes the client run the handshake again.
        repeat(100) { if (core.securityManager.getSessionToken() == token) Thread.sleep(50) }
        core.heartbeatClient.stop()
        assertEquals("session-2", core.securityManager.getSessionToken())
    }

    @Test fun installationIdStaysUntilCleared() {
        secured()
        val identity = GlobalContext.get().get<IdentityManager>()
        // The id is kept across calls and replaced with a new one only after clearInstallationId.
        val id = identity.getOrCreateInstallationId()
        assertEquals(id, identity.getOrCreateInstallationId())
        identity.clearInstallationId()
        assertNotEquals(id, identity.getOrCreateInstallationId())
    }
}
