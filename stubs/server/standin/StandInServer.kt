// Stand-in for the maps platform's HTTP API, which can't be had here. It answers the calls that the
// SDK's clients make (auth, routing, geocoding, uploads), computing each answer from the request:
// written from the SDK's own requests and decoders, not from the platform. Start it from code with
// StandInServer(port, storeDir).start(), or on its own through main (see the README).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StandInServer(port: Int = 0, private val storeDir: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val secrets = ConcurrentHashMap<String, String>()
    private val gazetteer = Gazetteer.load()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StandInServer {
        server.createContext("/") { exchange ->
            val answer = try {
                handle(exchange)
            } catch (e: Exception) {
                Answer(400, error("BAD_REQUEST", e.message ?: "bad request"))
            }
            val bytes = answer.body.toString().encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange): Answer {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        if (exchange.requestMethod == "PUT" && path.startsWith("/uploads/datanotfound/")) {
            File(storeDir, path.removePrefix("/")).apply { parentFile.mkdirs() }.writeBytes(body)
            return Answer(200, buildJsonObject { put("stored", path) })
        }
        if (path.startsWith("/geocoding/")) {
            return gazetteer.answer(path.removePrefix("/geocoding/"), queryParams(exchange.requestURI.rawQuery))
        }
        val json = Json.parseToJsonElement(body.decodeToString()).jsonObject
        return when (path) {
            "/auth/init" -> handshake(json)
            "/auth/heartbeat" -> heartbeat(json)
            "/routing/route" -> Routing.route(json)
            "/routing/isochrone" -> Answer(200, Routing.isochrone(json))
            "/routing/optimized_route" -> Answer(200, Routing.optimizedRoute(json))
            else -> Answer(404, error("NOT_FOUND", "no route for $path"))
        }
    }

    /** ECDH with the client's P-256 key; the shared secret is kept under a new session token. */
    private fun handshake(request: JsonObject): Answer {
        if (request.string("pk_key").isNullOrBlank()) return Answer(401, error("UNAUTHORIZED", "pk_key is missing"))
        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val pair = generator.generateKeyPair()
        val agreement = KeyAgreement.getInstance("ECDH").apply {
            init(pair.private)
            doPhase(decodePoint(request.string("client_ecdh_public_key").orEmpty()), true)
        }
        val token = UUID.randomUUID().toString()
        secrets[token] = agreement.generateSecret().joinToString("") { "%02x".format(it) }
        val w = (pair.public as ECPublicKey).w
        val point = byteArrayOf(4) + w.affineX.to32Bytes() + w.affineY.to32Bytes()
        return Answer(200, buildJsonObject {
            put("data", buildJsonObject {
                put("session_token", token)
                put("server_ecdh_public_key", Base64.getEncoder().encodeToString(point))
                put("entitlements", kotlinx.serialization.json.JsonArray(emptyList()))
                put("expires_in_seconds", 3600)
            })
        })
    }

    /** Checks the HMAC over the canonical string that HeartbeatClient signs. */
    private fun heartbeat(body: JsonObject): Answer {
        val secret = secrets[body.string("session_token")]
            ?: return Answer(401, error("UNAUTHORIZED", "unknown session"))
        val unsigned = JsonObject(body + ("hmac" to JsonPrimitive("")))
        val hash = MessageDigest.getInstance("SHA-256").digest(unsigned.toString().encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
        val canonical = "POST\n/auth/heartbeat\n$hash\n${body.string("timestamp")}\n${body.string("nonce")}"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.encodeToByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal(canonical.encodeToByteArray()).joinToString("") { "%02x".format(it) }
        return if (expected == body.string("hmac")) Answer(200, buildJsonObject { put("success", true) })
        else Answer(401, error("UNAUTHORIZED", "bad signature"))
    }

    private fun decodePoint(base64: String): java.security.PublicKey {
        val bytes = Base64.getDecoder().decode(base64)
        require(bytes.size == 65 && bytes[0] == 4.toByte()) { "client key is not an uncompressed P-256 point" }
        val spec = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        val point = ECPoint(BigInteger(1, bytes.copyOfRange(1, 33)), BigInteger(1, bytes.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, spec))
    }

    private fun BigInteger.to32Bytes(): ByteArray = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    private fun queryParams(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}

class Answer(val status: Int, val body: JsonElement)

fun error(code: String, message: String): JsonObject = buildJsonObject {
    put("success", false)
    put("error", buildJsonObject { put("code", code); put("message", message) })
}

fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.content

/** Runs the stand-in on its own: port (0 picks a free one) and the folder for uploads. */
fun main(args: Array<String>) {
    val server = StandInServer(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stand-in-data")).start()
    println("Stand-in platform API on ${server.baseUrl}")
}
