// Stand-in routing for the platform's /routing/* calls: straight segments between the requested
// locations, great-circle lengths and a speed per costing. Part of the stand-in server.
package standin

import com.sylerio.api.Location
import com.sylerio.util.GeoUtils
import com.sylerio.util.PolylineUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object Routing {
    /**
     * Each costing has one fixed speed here, and an unknown costing gets 50 km/h, while Valhalla
     * times a route from the speeds of the roads it uses.
     */
    private val speedKmh = mapOf("auto" to 50.0, "truck" to 40.0, "motorcycle" to 50.0, "bicycle" to 15.0, "pedestrian" to 5.0)

    private fun speed(request: JsonObject) = speedKmh[request.string("costing")] ?: 50.0

    private fun locations(request: JsonObject): List<Location> =
        request["locations"]?.jsonArray.orEmpty().map {
            Location(it.jsonObject["lat"]!!.jsonPrimitive.double, it.jsonObject["lon"]!!.jsonPrimitive.double)
        }

    fun route(request: JsonObject): Answer {
        val stops = locations(request)
        if (stops.size < 2) return Answer(400, error("INVALID_REQUEST", "at least two locations are needed"))
        val speed = speed(request)
        val alternates = (1..(request["alternates"]?.jsonPrimitive?.int ?: 0)).map { n ->
            // Each alternate bends through its own point beside the straight line.
            val a = stops.first()
            val b = stops.last()
            val offset = 0.15 * n
            val detour = Location((a.lat + b.lat) / 2 - (b.lon - a.lon) * offset, (a.lon + b.lon) / 2 + (b.lat - a.lat) * offset)
            buildJsonObject { put("trip", trip(listOf(listOf(a, detour, b)), speed)) }
        }
        return Answer(200, buildJsonObject {
            put("success", true)
            put("data", buildJsonObject {
                put("trip", trip(stops.zipWithNext { a, b -> listOf(a, b) }, speed))
                if (alternates.isNotEmpty()) put("alternates", JsonArray(alternates))
            })
        })
    }

    /** A trip with one leg per list of waypoints. */
    fun trip(legs: List<List<Location>>, speed: Double): JsonObject {
        val built = legs.mapIndexed { i, waypoints -> leg(i, waypoints, speed) }
        return buildJsonObject {
            put("legs", JsonArray(built.map { it.first }))
            put("summary", summary(built.sumOf { it.second }, speed))
            put("locations", buildJsonArray {
                (legs.map { it.first() } + listOf(legs.last().last())).forEach { add(point(it)) }
            })
        }
    }

    private fun leg(index: Int, waypoints: List<Location>, speed: Double): Pair<JsonObject, Double> {
        // Points about every 20 m along each segment, so that navigation can snap to the shape.
        val shape = mutableListOf(waypoints.first())
        val turnIndexes = mutableListOf(0)
        waypoints.zipWithNext { a, b ->
            val steps = (GeoUtils.distance(a, b) / 20).toInt().coerceIn(1, 500)
            (1..steps).forEach { s -> shape += Location(a.lat + (b.lat - a.lat) * s / steps, a.lon + (b.lon - a.lon) * s / steps) }
            turnIndexes += shape.size - 1
        }
        val lengths = waypoints.zipWithNext { a, b -> GeoUtils.distance(a, b) / 1000 }
        val maneuvers = buildJsonArray {
            lengths.forEachIndexed { i, km ->
                val heading = bearing(waypoints[i], waypoints[i + 1])
                val turn = if (i == 0) 1 else if ((heading - bearing(waypoints[i - 1], waypoints[i]) + 360) % 360 < 180) 10 else 15
                val name = "Leg ${index + 1} road ${i + 1}"
                add(maneuver(if (i == 0) "Head ${compass(heading)} on $name." else "Turn onto $name.",
                    turn, km, km / speed * 3600, name, turnIndexes[i], turnIndexes[i + 1], heading))
            }
            add(maneuver("You have arrived at your destination.", 4, 0.0, 0.0, null, shape.size - 1, shape.size - 1, null))
        }
        val km = lengths.sum()
        return buildJsonObject {
            put("maneuvers", maneuvers)
            put("summary", summary(km, speed))
            put("shape", PolylineUtils.encode(shape, 6))
        } to km
    }

    private fun maneuver(text: String, type: Int, km: Double, s: Double, street: String?, begin: Int, end: Int, heading: Double?) =
        buildJsonObject {
            put("instruction", text)
            put("type", type)
            put("length", km)
            put("time", s)
            street?.let { put("street_names", buildJsonArray { add(JsonPrimitive(it)) }) }
            put("begin_shape_index", begin)
            put("end_shape_index", end)
            heading?.let { put("begin_heading", it) }
        }

    private fun summary(km: Double, speed: Double) = buildJsonObject {
        put("length", km)
        put("time", km / speed * 3600)
        // The toll, highway and ferry flags are always false here, while Valhalla sets them from
        // the roads on the route.
        put("has_toll", false)
        put("has_highway", false)
        put("has_ferry", false)
    }

    private fun point(l: Location) = buildJsonObject { put("lat", l.lat); put("lon", l.lon) }

    private fun bearing(a: Location, b: Location): Double {
        val y = sin((b.lon - a.lon) * PI / 180) * cos(b.lat * PI / 180)
        val x = cos(a.lat * PI / 180) * sin(b.lat * PI / 180) - sin(a.lat * PI / 180) * cos(b.lat * PI / 180) * cos((b.lon - a.lon) * PI / 180)
        return (atan2(y, x) * 180 / PI + 360) % 360
    }

    private fun compass(deg: Double) = listOf("north", "east", "south", "west")[((deg + 45) % 360 / 90).toInt()]

    /** One polygon per contour: the circle reachable in that many minutes at the costing's speed. */
    fun isochrone(request: JsonObject): JsonObject {
        val center = locations(request).single()
        val speed = speed(request)
        return buildJsonObject {
            put("type", "FeatureCollection")
            put("features", buildJsonArray {
                request["contours"]!!.jsonArray.forEach { contour ->
                    val minutes = contour.jsonObject["time"]!!.jsonPrimitive.int
                    // Contours are plain circles of speed times minutes, for example pedestrian at
                    // 5 km/h for 30 minutes gives 2.5 km, while Valhalla's isochrones follow the
                    // road network.
                    val radiusKm = speed * minutes / 60
                    val ring = (0..32).map { i ->
                        val angle = 2 * PI * (i % 32) / 32
                        val lat = center.lat + radiusKm / 111.32 * cos(angle)
                        val lon = center.lon + radiusKm / (111.32 * cos(center.lat * PI / 180)) * sin(angle)
                        buildJsonArray { add(JsonPrimitive(lon)); add(JsonPrimitive(lat)) }
                    }
                    add(buildJsonObject {
                        put("type", "Feature")
                        put("properties", buildJsonObject { put("contour", minutes.toString()); put("metric", "time") })
                        put("geometry", buildJsonObject {
                            put("type", "Polygon")
                            put("coordinates", buildJsonArray { add(JsonArray(ring)) })
                        })
                    })
                }
            })
        }
    }

    /** Nearest-neighbour visiting order from the first stop, and the trip along it. */
    fun optimizedRoute(request: JsonObject): JsonObject {
        val stops = locations(request)
        val order = mutableListOf(0)
        while (order.size < stops.size) {
            val last = stops[order.last()]
            order += stops.indices.filter { it !in order }.minBy { GeoUtils.distance(last, stops[it]) }
        }
        val ordered = order.map { stops[it] }
        return buildJsonObject {
            put("orderedLocations", JsonArray(ordered.map { point(it) }))
            put("waypoints", JsonArray(order.map { JsonPrimitive(it) }))
            put("trip", if (ordered.size < 2) JsonNull else trip(ordered.zipWithNext { a, b -> listOf(a, b) }, speed(request)))
        }
    }
}
