/*
 * Holds one weather station's id, name, type, position and distance, and reads them from and
 * writes them to JSON maps. Setters and most accessors call assertThread, so an instance belongs
 * to its controller's thread; fromJson builds one with no controller. Names read from JSON are
 * stored without PWS_ or MID_ prefixes, the id setter drops a pws: prefix, and getCleanId strips
 * the other two prefixes on demand.
 */
package yo.lib.mp.model.location

import java.util.Locale

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import app.diagnostics.CrashReporter
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.GlThreadController
import rs.lib.mp.thread.ThreadProtectedNode

import geo.EarthPosition

class StationInfo private constructor(threadController: GlThreadController?) : ThreadProtectedNode(threadController) {
    companion object {

        const val TYPE_PWS = "pws"
        const val TYPE_METAR = "metar"
        const val TYPE_MADIS = "madis"

        const val AERIS_PWS_PREFIX = "PWS_"

        const val AERIS_MID_PREFIX = "MID_"

        const val DEPRECATED_PWS_PREFIX = "pws:"

        private const val FREE_PWS_LIST: String = ""


        fun simplifyId(input: String): String {
            return stripAerisPrefix(input)
        }

        fun simplifyName(input: String): String {
            return stripAerisPrefix(input)

        }

        /**
         * The match ignores case and order matters: PWS_ is tested first, then MID_ on what
         * remains, so "pws_MID_abc" becomes "abc" while "MID_PWS_x" becomes "PWS_x".
         */
        fun stripAerisPrefix(input: String): String {
            var s = input
            var upper = s.uppercase(Locale.ROOT)
            if (upper.indexOf(AERIS_PWS_PREFIX) == 0) {
                s = s.substring(AERIS_PWS_PREFIX.length)
            }

            upper = s.uppercase(Locale.ROOT)
            if (upper.indexOf(AERIS_MID_PREFIX) == 0) {
                s = s.substring(AERIS_MID_PREFIX.length)
            }

            return s
        }

        @JvmStatic
        fun fromJson(json: JsonObject?): StationInfo? {
            val result = StationInfo(null)
            return if (!result.readJson(json)) null else result

        }
    }

    private var earthPosition: EarthPosition? = null

    var id: String? = null
        set(id) {
            this.assertThread()
            field = null
            if (id != null) {
                val prefixIndex = id.indexOf(DEPRECATED_PWS_PREFIX)
                field = id
                if (prefixIndex != -1) {
                    field = id.substring(DEPRECATED_PWS_PREFIX.length)
                }

            }

        }

    var name: String? = null
        set(name) {
            this.assertThread()
            field = name
        }

    var type: String = TYPE_METAR

    var distanceKm = Float.NaN
        set(distanceKm) {
            this.assertThread()
            field = distanceKm
        }
    // distance in kilometers

    fun copy(): StationInfo {
        val result = StationInfo(this.threadController)
        result.id = this.id
        result.name = this.name
        result.type = this.type
        result.setEarthPosition(if (this.earthPosition != null) this.earthPosition!!.copy() else null)
        return result

    }

    /**
     * Returns the id with PWS_ and MID_ prefixes stripped, or null when no id is set.
     */
    fun getCleanId(): String? {
        val id = this.id
        return if (id != null) simplifyId(id) else id
    }

    val simpleId: String?
        get() = this.getCleanId()

    /**
     * Throws when no id is set; the check is a substring test against FREE_PWS_LIST.
     */
    fun isFree(): Boolean {
        this.assertThread()
        val id = this.id ?: throw IllegalStateException("Required value was null.")
        return FREE_PWS_LIST.contains(id)

    }

    /**
     * MADIS stations count as personal stations too, so only metar or any other type gives false.
     */
    val isPws: Boolean
        get() {
            this.assertThread()
            return this.type == TYPE_PWS || this.type == TYPE_MADIS
        }

    /**
     * Returns false for null json or a missing id before any field is touched, and a missing id
     * also sends the whole JSON to the crash reporter. The remaining fields are optional: type
     * falls back to metar and the name has its prefixes stripped.
     */
    fun readJson(json: JsonObject?): Boolean {
        this.assertThread()
        if (json == null) {
            return false
        }

        val id = JsonUtil.getString(json, "id")
        if (id == null) {
            CrashReporter.setStringKey("json", JsonUtil.stringify(json))
            CrashReporter.logException(IllegalArgumentException("id is null"))
            return false
        }

        this.id = id

        val type = JsonUtil.getString(json, "type");
        this.type = if (type != null) type else TYPE_METAR

        val name = JsonUtil.getString(json, "name")
        this.name = if (name != null) simplifyName(name) else name
        val lat = JsonUtil.getFloat(json, "latitude")
        val lon = JsonUtil.getFloat(json, "longitude")
        // The position is set only when both coordinates parse; otherwise any earlier position is
        // kept.
        if (!(lat.isNaN()) && !(lon.isNaN())) {
            setEarthPosition(EarthPosition(lat, lon))

        }

        // Assigned without a NaN check, unlike the coordinates.
        this.distanceKm = JsonUtil.getFloat(json, "distance")
        return true

    }

    fun getEarthPosition(): EarthPosition? {
        return this.earthPosition

    }

    fun setEarthPosition(value: EarthPosition?) {
        this.assertThread()
        this.earthPosition = value

    }

    /**
     * Coordinates are written as strings while distance goes through setFloat; with no position,
     * no latitude or longitude keys are written.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        this.assertThread()
        JsonUtil.setString(map, "id", this.id)
        JsonUtil.setString(map, "name", this.name)
        JsonUtil.setString(map, "type", this.type)
        val earthPosition = this.earthPosition
        if (earthPosition != null) {
            JsonUtil.setString(map, "latitude", earthPosition.latitude.toString())
            JsonUtil.setString(map, "longitude", earthPosition.longitude.toString())

        }

        JsonUtil.setFloat(map, "distance", this.distanceKm)

    }

    override fun toString(): String {
        return "id=" + this.id + ", name=" + this.name

    }

}
