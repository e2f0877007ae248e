// Stand-in geocoder for the platform's /geocoding/* calls, over the small gazetteer in
// stubs/server/gazetteer.json. Part of the stand-in server.
package standin

import com.sylerio.api.Location
import com.sylerio.util.GeoUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Place(val json: JsonObject) {
    val location = Location(json["lat"]!!.jsonPrimitive.double, json["lon"]!!.jsonPrimitive.double)
    val gid = "${json.string("source")}:${json.string("layer")}:${json.string("id")}"
    val label = listOfNotNull(json.string("name"), json.string("locality"), json.string("region"), json.string("country"))
        .distinct().joinToString(", ")
    operator fun get(key: String): String? = json.string(key)
}

class Gazetteer(private val places: List<Place>) {
    companion object {
        fun load() = Gazetteer(
            Json.parseToJsonElement(Gazetteer::class.java.getResource("/gazetteer.json")!!.readText())
                .jsonArray.map { Place(it.jsonObject) },
        )
    }

    fun answer(endpoint: String, q: Map<String, String>): Answer {
        val text = q["text"]
        if (endpoint in setOf("search", "autocomplete") && text.isNullOrBlank()) {
            return Answer(400, error("INVALID_REQUEST", "text is required"))
        }
        val words = text.orEmpty().lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val ids = q["ids"]?.split(',').orEmpty()
        val matches = places.filter { p ->
            when (endpoint) {
                "search" -> words.all { it in p.label.lowercase() }
                "autocomplete" -> p["name"]!!.lowercase().startsWith(text!!.trim().lowercase())
                "search/structured" -> structured(p, q)
                "reverse" -> true
                "place" -> p.gid in ids || p["id"] in ids
                else -> return Answer(404, error("NOT_FOUND", "no geocoding endpoint $endpoint"))
            }
        }.filter { inBounds(it, q) }
        val origin = point(q, "point") ?: point(q, "focus.point")
        val sorted = if (origin == null) matches else matches.sortedBy { GeoUtils.distance(origin, it.location) }
        val size = q["size"]?.toIntOrNull() ?: 10
        return Answer(200, buildJsonObject {
            put("type", "FeatureCollection")
            put("geocoding", buildJsonObject {
                put("query", buildJsonObject {
                    text?.let { put("text", it) }
                    put("size", size)
                    q["layers"]?.let { put("layers", list(it)) }
                    q["sources"]?.let { put("sources", list(it)) }
                })
            })
            put("features", JsonArray(sorted.take(size).map { feature(it, origin) }))
        })
    }

    private fun structured(p: Place, q: Map<String, String>): Boolean {
        val address = q["address"]?.lowercase()
        return (address == null || "${p["housenumber"].orEmpty()} ${p["street"].orEmpty()}".trim().lowercase() == address) &&
            listOf("locality", "region", "country").all { key ->
                val wanted = q[key] ?: return@all true
                listOf(p[key], p["${key}_a"]).any { it.equals(wanted, ignoreCase = true) }
            }
    }

    private fun inBounds(p: Place, q: Map<String, String>): Boolean {
        val (lat, lon) = p.location
        fun d(key: String) = q[key]?.toDouble()
        val rect = listOf("min_lat", "min_lon", "max_lat", "max_lon").map { d("boundary.rect.$it") }
        val circle = point(q, "boundary.circle")
        return (rect[0] == null || lat >= rect[0]!!) && (rect[1] == null || lon >= rect[1]!!) &&
            (rect[2] == null || lat <= rect[2]!!) && (rect[3] == null || lon <= rect[3]!!) &&
            (circle == null || GeoUtils.distance(circle, p.location) / 1000 <= (d("boundary.circle.radius") ?: 50.0)) &&
            (q["boundary.country"]?.let { it.equals(p["country_a"], ignoreCase = true) } ?: true) &&
            (q["layers"]?.let { p["layer"] in it.split(',') } ?: true) &&
            (q["sources"]?.let { p["source"] in it.split(',') } ?: true)
    }

    private fun point(q: Map<String, String>, prefix: String): Location? {
        val lat = q["$prefix.lat"]?.toDouble() ?: return null
        return Location(lat, q["$prefix.lon"]?.toDouble() ?: return null)
    }

    private fun list(csv: String) = buildJsonArray { csv.split(',').forEach { add(JsonPrimitive(it)) } }

    private fun feature(p: Place, origin: Location?) = buildJsonObject {
        put("type", "Feature")
        put("geometry", buildJsonObject {
            put("type", "Point")
            put("coordinates", buildJsonArray { add(JsonPrimitive(p.location.lon)); add(JsonPrimitive(p.location.lat)) })
        })
        put("properties", buildJsonObject {
            p.json.forEach { (key, value) -> if (key != "lat" && key != "lon") put(key, value) }
            put("gid", p.gid)
            put("source_id", p["id"])
            put("label", p.label)
            // Every feature gets confidence 1.0 here, whereas Pelias scores each result's
            // confidence separately.
            put("confidence", 1.0)
            origin?.let { put("distance", GeoUtils.distance(it, p.location) / 1000) }
        })
    }
}
