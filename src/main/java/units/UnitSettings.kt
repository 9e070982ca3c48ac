package units

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import java.util.Locale
import app.locale.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UnitSystemOptions
import kotlin.math.roundToInt

/**
 * Unit systems and the value formatting in the selected one. Values come in the model's units:
 * temperature in C, wind speed in m/s, pressure in mbar, distance in meters, humidity in percent.
 */
object UnitSettings {
    val onChange = Signal<Event>()

    private val systems = listOf(
        UnitSystem("metric", mapOf(TEMPERATURE to "c", WIND_SPEED to "mps", PRESSURE to "mbar", DISTANCE to "km")),
        UnitSystem("us", mapOf(TEMPERATURE to "f", WIND_SPEED to "mph", PRESSURE to "inhg", DISTANCE to "mi")),
        UnitSystem("uk", mapOf(TEMPERATURE to "c", WIND_SPEED to "mph", PRESSURE to "mbar", DISTANCE to "mi")),
        UnitSystem("finland", mapOf(TEMPERATURE to "c", WIND_SPEED to "mps", PRESSURE to "mbar", DISTANCE to "km")),
        UnitSystem("russia", mapOf(TEMPERATURE to "c", WIND_SPEED to "mps", PRESSURE to "mmhg", DISTANCE to "km")),
        UnitSystem("custom", mapOf(TEMPERATURE to "c", WIND_SPEED to "mps", PRESSURE to "mbar", DISTANCE to "km")),
    )

    private var selected = systems[0]

    @JvmStatic
    fun findUnitSystem(id: String): UnitSystem? = systems.firstOrNull { it.id == id }

    @JvmStatic
    fun getSelectedUnitSystem(): UnitSystem = selected

    fun getUnitSystem(): UnitSystem = selected

    /** Selects the unit system of the given id ("metric", "us", "uk", "finland", "russia", "custom"). */
    fun setUnitSystem(id: String) {
        setUnitSystem(checkNotNull(findUnitSystem(id)) { "No unit system $id" })
    }

    fun setUnitSystem(system: UnitSystem) {
        if (selected === system) return
        selected = system
        onChange.dispatch(Event("change"))
    }

    @JvmStatic
    fun selectUnitSystem(id: String) {
        setUnitSystem(findUnitSystem(id) ?: throw IllegalArgumentException("unknown unit system $id"))
    }

    /** The system the device's country uses. */
    fun detectUnitSystem(): String = when (Locale.getDefault().country) {
        "US", "LR", "MM" -> "us"
        "GB" -> "uk"
        "RU", "BY" -> "russia"
        else -> "metric"
    }

    fun getDefaultId(): String = detectUnitSystem()

    /** The selected system's name, as Settings > Units shows it. */
    @JvmStatic
    fun currentSummary(): String = Localizer.get(selected.titleKey())

    @JvmStatic
    fun getSummary(): String = currentSummary()

    /** The value in the selected system's unit for the aspect, rounded, with the unit symbol when asked. */
    fun formatValue(aspect: String, value: Float, withUnit: Boolean): String {
        val unit = selected.getUnit(aspect)
        val converted = convert(value, unit)
        val text = when (unit) {
            "inhg" -> String.format(Locale.US, "%.2f", converted)
            "mi", "km" -> if (converted < 10) String.format(Locale.US, "%.1f", converted) else converted.roundToInt().toString()
            else -> converted.roundToInt().toString()
        }
        return if (withUnit) text + formatUnit(unit) else text
    }

    fun format(aspect: String, value: Float, withUnit: Boolean): String = formatValue(aspect, value, withUnit)

    fun convert(value: Float, unit: String): Float = when (unit) {
        "f" -> value * 9f / 5f + 32f
        "kph" -> value * 3.6f
        "mph" -> value * 2.236936f
        "knots" -> value * 1.943844f
        "inhg" -> value * 0.02953f
        "mmhg" -> value * 0.750062f
        "km" -> value / 1000f
        "mi" -> value / 1609.344f
        else -> value
    }

    @JvmStatic
    fun formatUnit(unit: String): String = when (unit) {
        "c" -> "°C"
        "f" -> "°F"
        "mps" -> " m/s"
        "kph" -> " km/h"
        "mph" -> " mph"
        "knots" -> " kn"
        "mbar" -> " mbar"
        "inhg" -> " inHg"
        "mmhg" -> " mmHg"
        "km" -> " km"
        "mi" -> " mi"
        "m" -> " m"
        "percent" -> "%"
        else -> " $unit"
    }

    const val TEMPERATURE = "temperature"
    const val WIND_SPEED = "wind_speed"
    const val PRESSURE = "pressure"
    const val DISTANCE = "distance"
}

/** One unit system: the unit of each aspect. Only "custom" is edited and stored. */
class UnitSystem(val id: String, defaults: Map<String, String>) {
    private companion object {
        const val PRESSURE_LEVEL = "pressureLevel"
    }

    private val units = HashMap(defaults)
    private var pending: Map<String, String>? = null

    fun getUnit(aspect: String): String = units[aspect] ?: if (aspect == "humidity") "percent" else "m"

    /** The localize key of the system's name. */
    fun titleKey(): String = when (id) {
        "us" -> "US"
        "uk" -> "UK"
        "finland" -> "Finland"
        "russia" -> "Russia"
        "custom" -> "Custom"
        else -> "Metric"
    }

    fun setValue(aspect: String, unit: String) {
        units[aspect] = unit
    }

    /** "sea" for the pressure reduced to sea level, "location" for the pressure at the place. */
    fun getPressureLevel(): String = units[PRESSURE_LEVEL] ?: "sea"

    fun setPressureLevel(value: String) {
        units[PRESSURE_LEVEL] = value
    }

    /** Stores the edited system with the options; the selected one tells its listeners. */
    fun save() {
        if (UnitSettings.getSelectedUnitSystem() === this) UnitSettings.onChange.dispatch(Event("change"))
        UnitSystemOptions.invalidate()
        YoModel.options.apply()
    }

    fun hasDegreeSymbol(): Boolean = getUnit(UnitSettings.TEMPERATURE) == "c" || getUnit(UnitSettings.TEMPERATURE) == "f"

    fun readJson(json: JsonObject) {
        pending = json.keys.mapNotNull { k -> JsonUtil.getString(json, k)?.let { k to it } }.toMap()
    }

    /** Takes in what readJson() read. */
    fun apply() {
        pending?.let { units.putAll(it) }
        pending = null
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        for ((k, v) in units) JsonUtil.putString(map, k, v)
    }
}
