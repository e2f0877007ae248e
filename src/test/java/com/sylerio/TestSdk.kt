package com.sylerio

import com.sylerio.api.Location
import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.persistence.db.DatabaseFactory
import com.sylerio.platform.PlatformContext
import com.sylerio.util.PolylineUtils
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.HttpResponseData
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.headersOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.fail
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

val testConfig = CoreSyleRioConfig(
    baseUrl = "https://api.test",
    cdnBaseUrl = "https://cdn.test",
    pkKey = "pk_test",
    telemetryWifiOnly = false,
)

/** A request the SDK sent to the mock platform API. */
class Sent(val method: HttpMethod, val url: Url, val headers: Headers, val body: ByteArray) {
    val text: String get() = body.decodeToString()
    val json: JsonObject get() = Json.parseToJsonElement(text).jsonObject
}

/** The requests of the SDK that the running test started; late ones of earlier tests stay out. */
var sent = CopyOnWriteArrayList<Sent>()
    private set

/** Starts the SDK as an app does, with [handler] playing the platform's HTTP API. */
fun startSdk(
    config: CoreSyleRioConfig = testConfig,
    handler: suspend MockRequestHandleScope.(Sent) -> HttpResponseData,
): SyleRioCore {
    val context = RuntimeEnvironment.getApplication()
    val log = CopyOnWriteArrayList<Sent>().also { sent = it }
    val engine = MockEngine { request ->
        val call = Sent(request.method, request.url, request.headers, request.body.toByteArray())
        log += call
        handler(call)
    }
    return SyleRioCore.initializeSync(
        PlatformContext(context), config, DatabaseFactory.create(context),
        listOf(module { single<HttpClientEngine> { engine } }),
    )
}

fun stopSdk() {
    stopKoin()
    SyleRioCore.reset()
}

fun MockRequestHandleScope.respondJson(json: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respond(json, status, headersOf("Content-Type", "application/json"))

/** Waits for the SDK's background work to send a request that [match] picks. */
fun awaitSent(timeoutMs: Long = 5_000, match: (Sent) -> Boolean): Sent = runBlocking {
    repeat((timeoutMs / 50).toInt()) {
        sent.firstOrNull(match)?.let { return@runBlocking it }
        delay(50)
    }
    fail("no matching request among ${sent.map { "${it.method.value} ${it.url}" }}")
    error("unreachable")
}

/** Ten shape points 111 m apart, due north. */
val northShape = (0..10).map { Location(48.0 + it * 0.001, 2.0) }

fun encoded(shape: List<Location>) = JsonPrimitive(PolylineUtils.encode(shape)).toString()

/** A trip in the routing engine's JSON: depart, a right turn at shape index 5, arrive. */
fun tripJson(shape: List<Location> = northShape, km: Double = 1.11, seconds: Double = 100.0) = """
    {"legs":[{"shape":${encoded(shape)},"summary":{"length":$km,"time":$seconds},"maneuvers":[
      {"instruction":"Head north on Main St.","type":1,"length":0.55,"time":50,"street_names":["Main St"],
       "begin_shape_index":0,"end_shape_index":5,"toll":true},
      {"instruction":"Turn right onto Oak Ave.","type":10,"length":0.56,"time":50,"street_names":["Oak Ave"],
       "begin_shape_index":5,"end_shape_index":${shape.size - 1},"sign":{"exit_number_elements":[{"text":"12"}]}},
      {"instruction":"You have arrived.","type":4,"length":0,"time":0,"begin_shape_index":${shape.size - 1}}]}],
     "summary":{"length":$km,"time":$seconds,"has_toll":true,"has_ferry":false}}"""

fun routeEnvelope(trip: String = tripJson(), alternates: List<String> = emptyList()) =
    """{"success":true,"data":{"trip":$trip,"alternates":[${alternates.joinToString(",") { """{"trip":$it}""" }}]}}"""

/** Shuts the feature-usage telemetry down and returns the events of its final upload. */
fun uploadedTelemetry(core: SyleRioCore): List<JsonObject> {
    Thread.sleep(300)
    core.telemetryManager.shutdown()
    val upload = sent.last { it.method == HttpMethod.Put && "/telemetry_" in it.url.encodedPath }
    return upload.json["events"]!!.jsonArray.map { it.jsonObject }
}

/** Flushes the data-not-found telemetry and returns the events of the gzip upload. */
fun uploadedDataNotFound(core: SyleRioCore): List<JsonObject> {
    Thread.sleep(300)
    core.syleRioTelemetryManager.flushNow()
    val upload = awaitSent { it.method == HttpMethod.Put && it.url.encodedPath.endsWith(".json.gz") }
    val text = java.util.zip.GZIPInputStream(upload.body.inputStream()).readBytes().decodeToString()
    return Json.parseToJsonElement(text).jsonArray.map { it.jsonObject }
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content

/** Makes the device's active network one of [transport] (a NetworkCapabilities.TRANSPORT_*). */
fun setNetworkTransport(transport: Int) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(transport)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}
