/*
 * Holds a location's server data, filled from a server node by the constructor or
 * readServerNode(), and written back as a node of the same shape by toJson(), which copy() reuses
 * to clone it. Every read of a node, and any setter call that changes the station id or a provider
 * choice, raises isInvalid until apply() clears it, so a holder can tell when there is something
 * to take in. The companion's helpers convert between the server's "h:mm" time-zone text and
 * fractional hours in both directions.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * What the server tells about a location (the "l" node of a world request): name, place in the
 * GeoNames tree, coordinates, time zone, season map, landscapes, and the weather provider and
 * station the server chose for it.
 */
class ServerLocationInfo(node: JsonObject? = null) {
    var id: String? = null
    var cityId: String? = null
    var name: String? = null
    var path: String? = null
    var latitude = Double.NaN
    var longitude = Double.NaN
    var elevation = Float.NaN
    var timeZone = 0f
    var seasonMap: String? = null
    var icaoId: String? = null
    var digest: String? = null
    var countryName: String? = null
    var featureCode: String? = null
    /** The share (0..1) of dark skin tones among the people of the place, 0 where unknown. */
    var blmPercent = 0f
    var landscapeItems: Array<LandscapeItem>? = null

    var stationInfo: StationInfo? = null
        set(value) {
            // Only a change of station id counts, so replacing a station with another object of
            // the same id, or null with null, leaves isInvalid as it was.
            if (field?.id != value?.id) isInvalid = true
            field = value
        }

    private val providerIds = HashMap<String, String>()

    /** True when a setter changed something that apply() has not yet taken in. */
    var isInvalid = false
        private set

    init {
        if (node != null) readServerNode(node)
    }

    /** Distinct from the city only for districts, which carry their city's id. */
    val isDistrict: Boolean
        get() = cityId != null && LocationId.normalizeIdOrNull(cityId) != LocationId.normalizeIdOrNull(id)

    fun getProviderId(requestId: String): String? = providerIds[requestId]

    fun setProviderId(requestId: String, providerId: String?) {
        // Setting the value already held, or removing an absent one, returns here without marking
        // isInvalid.
        if (providerIds[requestId] == providerId) return
        if (providerId == null) providerIds.remove(requestId) else providerIds[requestId] = providerId
        isInvalid = true
    }

    fun apply() {
        isInvalid = false
    }

    /** Forgets the digest so the next comparison with the server's one finds a change. */
    fun discardDigest() {
        digest = null
    }

    fun readServerNode(node: JsonObject?) {
        // Each plain field takes whatever the node yields, so an earlier value does not survive a
        // key the node lacks; only the providers and the station below are kept when absent.
        id = LocationId.normalizeIdOrNull(JsonUtil.getString(node, "id"))
        cityId = LocationId.normalizeIdOrNull(JsonUtil.getString(node, "city"))
        name = JsonUtil.getString(node, "name")
        path = JsonUtil.getString(node, "path")
        latitude = JsonUtil.getDouble(node, "latitude")
        longitude = JsonUtil.getDouble(node, "longitude")
        elevation = JsonUtil.getFloat(node, "elevation")
        timeZone = parseTimeZone(JsonUtil.getString(node, "e_time_zone"))
        seasonMap = JsonUtil.getString(node, "season_map")
        // Reads "icao_id" and falls back to "icao", while toJson() writes only "icao_id".
        icaoId = JsonUtil.getString(node, "icao_id") ?: JsonUtil.getString(node, "icao")
        digest = JsonUtil.getString(node, "e_digest")
        countryName = JsonUtil.getString(node, "country_name")
        featureCode = JsonUtil.getString(node, "feature_code")
        // NaN is stored as 0, and toJson() then leaves the key out.
        blmPercent = JsonUtil.getFloat(node, "blm_percent").let { if (it.isNaN()) 0f else it }
        // Items without an id come back null from LandscapeItem.fromJson and are dropped here.
        landscapeItems = JsonUtil.getArray(JsonUtil.getObject(node, "landscapes"), "l")
            ?.mapNotNull { LandscapeItem.fromJson(it) }?.toTypedArray()
        // Without a "providers" object the earlier provider choices stay; with one they are
        // replaced as a whole, and keys for which getString yields null are skipped.
        JsonUtil.getObject(node, "providers")?.let { providers ->
            providerIds.clear()
            for ((k, v) in providers) JsonUtil.getString(providers, k)?.let { providerIds[k] = it }
        }
        // A missing or unreadable station keeps the current one; a new one goes through the setter
        // and may mark isInvalid, which the next line does in any case.
        StationInfo.fromJson(JsonUtil.getObject(node, "station"))?.let { stationInfo = it }
        isInvalid = true
    }

    /** The same node shape as the server's, so readServerNode() reads it back. */
    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "id", id)
        JsonUtil.putString(map, "city", cityId)
        JsonUtil.putString(map, "name", name)
        JsonUtil.putString(map, "path", path)
        // NaN coordinates and elevation are left out instead of written, and numbers go out as
        // strings.
        if (!latitude.isNaN()) JsonUtil.putString(map, "latitude", latitude.toString())
        if (!longitude.isNaN()) JsonUtil.putString(map, "longitude", longitude.toString())
        if (!elevation.isNaN()) JsonUtil.putString(map, "elevation", elevation.toString())
        JsonUtil.putString(map, "e_time_zone", formatTimeZone(timeZone))
        JsonUtil.putString(map, "season_map", seasonMap)
        JsonUtil.putString(map, "icao_id", icaoId)
        JsonUtil.putString(map, "e_digest", digest)
        JsonUtil.putString(map, "country_name", countryName)
        JsonUtil.putString(map, "feature_code", featureCode)
        if (blmPercent != 0f) JsonUtil.putString(map, "blm_percent", blmPercent.toString())
        landscapeItems?.let { items ->
            map["landscapes"] = JsonObject(mapOf("l" to JsonArray(items.map { it.toJson() })))
        }
        if (providerIds.isNotEmpty()) {
            val providers = LinkedHashMap<String, JsonElement>()
            for ((k, v) in providerIds) JsonUtil.putString(providers, k, v)
            map["providers"] = JsonObject(providers)
        }
        stationInfo?.let {
            val station = LinkedHashMap<String, JsonElement>()
            it.writeJson(station)
            map["station"] = JsonObject(station)
        }
        return JsonObject(map)
    }

    fun copy(): ServerLocationInfo {
        // The clone is built through toJson(), so isNew and isReloadRequired of its landscape
        // items, which toJson() does not write, start false; the station is then set to a copy of
        // its own, and isInvalid is cleared because reading the node and setting the station raise
        // it.
        val result = ServerLocationInfo(toJson())
        result.stationInfo = stationInfo?.copy()
        result.isInvalid = false
        return result
    }

    override fun toString(): String = "id=$id, name=$name, path=$path, digest=$digest"

    /** One landscape the server lists for a location; two items are the same landscape when their ids match. */
    class LandscapeItem(val shortId: String, val name: String?, val version: Int, val geonameId: String?) {
        var isNew = false
        var isReloadRequired = false

        /** The ids of the landscape's views besides its default one ("views"), empty when not listed. */
        var views: Array<String> = emptyArray()

        fun hasView(viewId: String): Boolean = views.contains(viewId)

        /**
         * Equality and hash use shortId alone, so items that differ in version or name still
         * match, for instance in contains() or in a set.
         */
        override fun equals(other: Any?): Boolean = other is LandscapeItem && other.shortId == shortId

        override fun hashCode(): Int = shortId.hashCode()

        fun toJson(): JsonObject {
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(map, "id", shortId)
            JsonUtil.putString(map, "name", name)
            JsonUtil.putString(map, "v", version.toString())
            JsonUtil.putString(map, "geoname_id", geonameId)
            if (views.isNotEmpty()) map["views"] = JsonArray(views.map { JsonPrimitive(it) })
            return JsonObject(map)
        }

        companion object {
            fun fromJson(json: JsonElement?): LandscapeItem? {
                val id = JsonUtil.getString(json, "id") ?: return null
                val item = LandscapeItem(id, JsonUtil.getString(json, "name"), JsonUtil.getInt(json, "v", 0), JsonUtil.getString(json, "geoname_id"))
                JsonUtil.getArray(json, "views")?.let { views -> item.views = views.map { it.jsonPrimitive.content }.toTypedArray() }
                return item
            }
        }
    }

    companion object {
        /** "2:00", "-5:00", "05:30" to hours. */
        fun parseTimeZone(s: String?): Float {
            // The sign is taken off first and applied to the whole sum, so "-5:30" splits into "5"
            // and "30" and gives -(5 + 30/60) = -5.5; a part that is not a number counts as 0, and
            // a missing minutes part is 0, so "+2" gives 2.0.
            if (s.isNullOrEmpty()) return 0f
            val negative = s.startsWith("-")
            val parts = s.removePrefix("-").removePrefix("+").split(":")
            val hours = (parts[0].toIntOrNull() ?: 0) + (parts.getOrNull(1)?.toIntOrNull() ?: 0) / 60f
            return if (negative) -hours else hours
        }

        fun formatTimeZone(hours: Float): String {
            // Rounds to whole minutes and puts the sign before both parts: -5.5 gives 330 minutes
            // and "-5:30", and 5.75 gives 345 and "5:45", which parseTimeZone() turns back into
            // the same hours.
            val minutes = Math.round(Math.abs(hours) * 60)
            return (if (hours < 0) "-" else "") + (minutes / 60) + ":" + (minutes % 60).toString().padStart(2, '0')
        }
    }
}
