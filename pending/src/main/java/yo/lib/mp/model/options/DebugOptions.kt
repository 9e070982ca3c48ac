package yo.lib.mp.model.options

import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Point2
import app.common.DebugFlags
import yo.lib.mp.model.YoModel
import app.state.Devices

/**
 * Options node "debug"; every observable property reports each change through invalidateOnChange,
 * so assigning a value is enough to mark the tree for saving.
 */
object DebugOptions: OptionsNode("debug") {
    private const val MIN_HOURS_TO_FILL_SCREEN = 15

    @JvmField
    var parallax = Parallax

    var isPanelVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isVisibilityVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isNanoMonitorVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isTomorrowVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isA by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isB by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isC by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isDebugMode by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    /**
     * The initial value is computed once, when the object is first initialized, from the same
     * YoModel check used on read.
     */
    var isLandscapesLockingDisabled by Delegates.observable(isLandscapeLockingDisabledDefault()) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isSplashAdsDisabled by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var yoServerName by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var mapServerName by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var locationServiceId by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var minHoursToFillScreen by Delegates.observable(MIN_HOURS_TO_FILL_SCREEN) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    init {
        // Registers Parallax as a child node so its settings are read and written under the
        // "parallax" key together with these options.
        addChild(parallax)
    }


    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = JsonUtil.getBoolean(json,"panel", false)
        isVisibilityVisible = JsonUtil.getBoolean(json,"visibility", false)
        // The nano monitor defaults to on only when both DebugFlags.developer and
        // DebugFlags.isDebug are true; a stored value always overrides that.
        isNanoMonitorVisible = JsonUtil.getBoolean(json,"nanoMonitor", DebugFlags.developer && DebugFlags.isDebug)
        isTomorrowVisible = JsonUtil.getBoolean(json,"tomorrowVisible", false)
        isA = JsonUtil.getBoolean(json,"a", false)
        isB = JsonUtil.getBoolean(json,"b", false)
        isC = JsonUtil.getBoolean(json,"c", false)
        // Debug mode defaults to DebugFlags.isDebug, but is written with a default of false, so a
        // stored false and a missing key can read back differently on a debug build.
        isDebugMode = JsonUtil.getBoolean(json,"on", DebugFlags.isDebug)
        // The default follows YoModel.isLandscapeLockingEnabled() at read time, so an absent key
        // can yield a different value after that model setting changes.
        isLandscapesLockingDisabled = JsonUtil.getBoolean(json,"isLandscapesLockingDisabled", isLandscapeLockingDisabledDefault())
        isSplashAdsDisabled = JsonUtil.getBoolean(json,"isSplashAdsDisabled", false)
        // The key is spelled "yoserverName" with a lower-case s; read and write must keep that
        // exact spelling or stored values are lost.
        yoServerName = JsonUtil.getString(json,"yoserverName")
        mapServerName = JsonUtil.getString(json,"mapServerName")
        locationServiceId = JsonUtil.getString(json, "locationServiceId")
        // MIN_HOURS_TO_FILL_SCREEN, 15, is both the initial value and the fallback when the key is
        // absent.
        minHoursToFillScreen = JsonUtil.getInt(json,"minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBoolean(parent, "panel", isPanelVisible, false)
        JsonUtil.setBoolean(parent, "visibility", isVisibilityVisible, false)
        JsonUtil.setBoolean(parent, "nanoMonitor", isNanoMonitorVisible, false)
        JsonUtil.setBoolean(parent, "tomorrowVisible", isTomorrowVisible, false)
        JsonUtil.setBoolean(parent, "a", isA, false)
        JsonUtil.setBoolean(parent, "b", isB, false)
        JsonUtil.setBoolean(parent, "c", isC, false)
        JsonUtil.setBoolean(parent, "on", isDebugMode, false)
        JsonUtil.setBoolean(parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
        JsonUtil.setBoolean(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        JsonUtil.setString(parent, "yoserverName", yoServerName)
        JsonUtil.setString(parent, "mapServerName", mapServerName)
        JsonUtil.setString(parent, "locationServiceId", locationServiceId)
        JsonUtil.setInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }

    private fun isLandscapeLockingDisabledDefault(): Boolean {
        return !YoModel.isLandscapeLockingEnabled
    }

    /**
     * Child node "parallax"; -1 for quality and NaN for focus and speedRps are the defaults used
     * when their keys are absent, and a null radius stands for no radius.
     */
    object Parallax: OptionsNode("parallax") {

        var isPanelVisible by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isEnabled by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var quality by Delegates.observable(-1) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var focus by Delegates.observable(Float.NaN) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var radius by Delegates.observable<Point2?>(null) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isRadiusLocked by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isSpeedVisible by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var speedRps by Delegates.observable(Float.NaN) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }


        override fun doReadJson(json: JsonObject?) {
            isPanelVisible = JsonUtil.getBoolean(json,"panel", false)
            isEnabled = JsonUtil.getBoolean(json,"enabled", false)
            quality = JsonUtil.getInt(json,"quality", -1)
            focus = JsonUtil.getFloat(json,"focus", Float.NaN)
            // A missing radius keeps the current value
            JsonUtil.getJsonObject(json,"radius")?.let {
                // Both x and y are read as floats from the nested object.
                radius = Point2(JsonUtil.readFloat(it,"x"), JsonUtil.readFloat(it,"y"))
            }
            isRadiusLocked = JsonUtil.getBoolean(json, "radiusLock", false)
            isSpeedVisible = JsonUtil.getBoolean(json, "speedVisible", false)
            speedRps = JsonUtil.getFloat(json,"speedRps", Float.NaN)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // These booleans use putBoolean rather than setBoolean with a default, so they are
            // written even when false.
            JsonUtil.putBoolean(parent, "panel", isPanelVisible)
            JsonUtil.putBoolean(parent, "enabled", isEnabled)
            JsonUtil.setInt(parent, "quality", quality)
            JsonUtil.setFloat(parent, "focus", focus)

            // Radius is written as a nested map only when set; a null radius writes no key, which
            // on read leaves the current value unchanged.
            radius?.let {
                val radiusJson = JsonUtil.createChildMap(parent, "radius")
                JsonUtil.setFloat(radiusJson, "x", it.x)
                JsonUtil.setFloat(radiusJson, "y", it.y)
            }

            JsonUtil.putBoolean(parent, "radiusLock", isRadiusLocked)
            JsonUtil.putBoolean(parent, "speedVisible", isSpeedVisible)
            JsonUtil.setFloat(parent, "speedRps", speedRps)
        }
    }
}
