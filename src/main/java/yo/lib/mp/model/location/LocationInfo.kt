package yo.lib.mp.model.location

import astro.SunMoonStateComputer
import geo.EarthPosition
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.ThreadProtectedNode
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * One location: the server's info about it plus what the user set (name, landscape, season,
 * weather providers). Stored as {"server": {...}, "landscape": ..., "name": ..., ...}.
 */
class LocationInfo(serverInfo: ServerLocationInfo?) : ThreadProtectedNode() {
    var serverInfo: ServerLocationInfo = serverInfo ?: ServerLocationInfo()
        private set

    @JvmField
    val onChange = Signal<Event>()

    private var delta: LocationInfoDelta? = null

    val id: String
        get() = serverInfo.id ?: throw IllegalStateException("serverInfo.id is null")

    var cityInfo: LocationInfo? = null

    var name: String? = null
        set(value) {
            assertSeal()
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    var landscapeId: String? = null
        set(value) {
            assertSeal()
            if (field == value) return
            field = value
            requestDelta().landscape = true
        }

    /** The season the user picked for this location, or null to follow the season map. */
    var seasonOverride: String? = null
        set(value) {
            assertSeal()
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    var isDemo = false

    private val providerIds = HashMap<String, String>()

    fun hasName(): Boolean = name != null

    /** Drops the name the user gave, so the server's name shows again. */
    fun resetName() {
        name = null
    }

    fun formatTitle(): String = name ?: serverInfo.name ?: id

    fun formatSubtitle(): String? {
        if (serverInfo.isDistrict) return cityInfo?.formatTitle()
        return serverInfo.countryName
    }

    fun formatTitleWithSubtitle(): String {
        val subtitle = formatSubtitle()
        return if (subtitle.isNullOrEmpty()) formatTitle() else formatTitle() + ", " + subtitle
    }

    val timeZone: Float
        get() = serverInfo.timeZone

    val earthPosition: EarthPosition
        get() = EarthPosition(serverInfo.latitude, serverInfo.longitude)

    /** The sun is above the horizon at the location at the GMT time. */
    fun isDaylight(gmt: Long): Boolean {
        val computer = SunMoonStateComputer()
        computer.setTimeGmt(gmt)
        return computer.getSunMoonState(earthPosition).sunElevation >= 0.0
    }

    val stationInfo: StationInfo?
        get() = serverInfo.stationInfo

    /** The GeoNames id of the country: the first element of the path. */
    val countryId: String?
        get() = serverInfo.path?.substringBefore("/")

    val isUsa: Boolean
        get() = countryId == LocationConstants.ID_USA

    val isRussia: Boolean
        get() = countryId == LocationConstants.ID_RUSSIA

    /** A home outside Russia and the neighbouring Russian-speaking countries. */
    fun isEmigrant(): Boolean = countryId !in RUSSIAN_SPEAKING_COUNTRIES

    /** The share (0..1) of dark skin tones among the people of the place, 0 where unknown. */
    val blmPercent: Float
        get() = serverInfo.blmPercent

    /** 1 where traffic keeps left, 2 where it keeps right. */
    val trafficSide: Int
        get() = if (countryId in LEFT_HAND_TRAFFIC_COUNTRIES) 1 else 2

    /**
     * Whether the local day (a local time, see TimeFormat) is a weekend day in the location's
     * country: Friday and Saturday where the week ends then, else Saturday and Sunday.
     */
    fun isWeekend(day: Long): Boolean {
        val weekday = java.time.LocalDate.ofEpochDay(Math.floorDiv(day, 86400000L)).dayOfWeek
        return if (countryId in FRIDAY_SATURDAY_WEEKEND_COUNTRIES) {
            weekday == java.time.DayOfWeek.FRIDAY || weekday == java.time.DayOfWeek.SATURDAY
        } else {
            weekday == java.time.DayOfWeek.SATURDAY || weekday == java.time.DayOfWeek.SUNDAY
        }
    }

    /** In Russia or a neighbouring Russian-speaking country. */
    val isCis: Boolean
        get() = countryId in RUSSIAN_SPEAKING_COUNTRIES

    /**
     * Whether the day of the year is the holiday of the given kind: 1 Halloween (October 31),
     * 2 Valentine's Day (February 14), 4 Easter Sunday (the eastern church's in the CIS, as the holiday
     * badge counts, else the western). Other kinds are never notable here.
     */
    fun isNotableDate(dayOfYear: Int, kind: Int): Boolean {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return when (kind) {
            1 -> month == 10 && day == 31
            2 -> month == 2 && day == 14
            4 -> Calendar.getInstance(calendar.timeZone).apply { timeInMillis = EasterDateFinder.find(calendar.get(Calendar.YEAR), !isCis) }
                .let { month == it.get(Calendar.MONTH) + 1 && day == it.get(Calendar.DAY_OF_MONTH) }
            else -> false
        }
    }

    /**
     * The lower-case ISO 3166 two-letter code of the location's country, found from the country's
     * name that the server gives (or the city's); null when no country by that name is known.
     */
    fun findCountryCode(): String? {
        val countryName = serverInfo.countryName ?: cityInfo?.serverInfo?.countryName ?: return null
        val code = Locale.getISOCountries().firstOrNull {
            Locale("", it).getDisplayCountry(Locale.ENGLISH).equals(countryName, ignoreCase = true)
        }
        return code?.lowercase()
    }

    /** A place whose country is disputed: its path passes through one of the disputed regions. */
    fun isQuestionableRegion(): Boolean {
        val path = serverInfo.path ?: return false
        return path.split("/").any { it in DISPUTED_REGIONS }
    }

    /** Regions whose clocks were moved by law often enough that the server's zone may be stale. */
    fun isQuestionableTimeRegion(): Boolean = isRussia

    val isComplete: Boolean
        get() = serverInfo.id != null && !serverInfo.latitude.isNaN() && !serverInfo.longitude.isNaN() &&
            (!serverInfo.isDistrict || cityInfo != null)

    /** The season now, from the user's pick or the season map ("MM.DD:season/..."). */
    val seasonId: String?
        get() = seasonOverride ?: findSeasonAt(System.currentTimeMillis())

    fun findSeasonAt(gmt: Long): String? {
        val map = serverInfo.seasonMap ?: cityInfo?.serverInfo?.seasonMap ?: return null
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.timeInMillis = gmt + (timeZone * 3600000).toLong()
        val today = (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH)
        val entries = map.split("/").mapNotNull {
            val date = it.substringBefore(":").split(".")
            val month = date.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            val day = date.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
            (month * 100 + day) to it.substringAfter(":")
        }.sortedBy { it.first }
        if (entries.isEmpty()) return null
        // before the first switch of the year the last season of the previous year goes on
        return entries.lastOrNull { it.first <= today }?.second ?: entries.last().second
    }

    fun findLandscapeId(): String? = landscapeId ?: if (serverInfo.isDistrict) cityInfo?.landscapeId else null

    /** The city of a district (the district itself while its city is not known), else this location. */
    fun resolveCityInfo(): LocationInfo = if (serverInfo.isDistrict) cityInfo ?: this else this

    /** The provider the user chose for this location and request ("current", "forecast"), if any. */
    fun getProviderId(requestId: String): String? = providerIds[requestId]

    fun setProviderId(requestId: String, providerId: String?) {
        assertSeal()
        if (providerIds[requestId] == providerId) return
        if (providerId == null) providerIds.remove(requestId) else providerIds[requestId] = providerId
        requestDelta().all = true
    }

    fun requestDelta(): LocationInfoDelta {
        var d = delta
        if (d == null) {
            d = LocationInfoDelta(serverInfo.id ?: "")
            delta = d
        }
        return d
    }

    fun apply() {
        if (serverInfo.isInvalid) {
            serverInfo.apply()
            requestDelta().server = true
        }
        val d = delta ?: return
        delta = null
        onChange.dispatch(DeltaEvent("change", d))
    }

    fun readJson(json: JsonObject?): Boolean {
        val server = JsonUtil.getObject(json, "server") ?: return false
        serverInfo.readServerNode(server)
        if (serverInfo.id == null) return false
        serverInfo.apply()
        readUserJson(json)
        return true
    }

    private fun readUserJson(json: JsonObject?) {
        landscapeId = JsonUtil.getString(json, "landscape")
        name = JsonUtil.getString(json, "name")
        seasonOverride = JsonUtil.getString(json, "season")
        isDemo = JsonUtil.getBoolean(json, "demo", false)
        providerIds.clear()
        JsonUtil.getObject(json, "providers")?.let { providers ->
            for (k in providers.keys) JsonUtil.getString(providers, k)?.let { providerIds[k] = it }
        }
        delta = null
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "landscape", landscapeId)
        JsonUtil.putString(map, "name", name)
        JsonUtil.putString(map, "season", seasonOverride)
        if (isDemo) JsonUtil.putString(map, "demo", "true")
        if (providerIds.isNotEmpty()) {
            val providers = LinkedHashMap<String, JsonElement>()
            for ((k, v) in providerIds) JsonUtil.putString(providers, k, v)
            map["providers"] = JsonObject(providers)
        }
        map["server"] = serverInfo.toJson()
        return JsonObject(map)
    }

    fun copy(): LocationInfo {
        val result = LocationInfo(null)
        result.setContent(this)
        result.threadController = threadController
        return result
    }

    /** Takes over the other info's content; the change is announced on the next apply(). */
    fun setContent(other: LocationInfo) {
        serverInfo = other.serverInfo.copy()
        cityInfo = other.cityInfo
        val json = other.toJson()
        readUserJson(json)
        requestDelta().all = true
    }

    override fun toString(): String = "id=${serverInfo.id}, name=${formatTitle()}, landscape=$landscapeId, server: $serverInfo"

    companion object {
        /** GeoNames ids: UK, Ireland, Japan, India, Australia, New Zealand, South Africa. */
        private val LEFT_HAND_TRAFFIC_COUNTRIES = setOf("2635167", "2963597", "1861060", "1269750", "2077456", "2186224", "953987")

        /** GeoNames ids: Crimea, Sevastopol, Kosovo, Western Sahara, Palestine, Taiwan. */
        private val DISPUTED_REGIONS = setOf("703883", "694422", "831053", "2461445", "6254930", "1668284")

        /** GeoNames ids: Israel, Saudi Arabia, Egypt. */
        private val FRIDAY_SATURDAY_WEEKEND_COUNTRIES = setOf("294640", "102358", "357994")

        private val RUSSIAN_SPEAKING_COUNTRIES = setOf(
            LocationConstants.ID_RUSSIA, "630336", "1522867", "690791", "1527747", "174982", "587116", "617790", "1220409", "1512440", "1218197",
        )

        @JvmStatic
        fun parseJsonString(text: String): LocationInfo {
            val info = LocationInfo(null)
            check(info.readJson(JsonUtil.parseObject(text))) { "location json unreadable" }
            return info
        }
    }
}
