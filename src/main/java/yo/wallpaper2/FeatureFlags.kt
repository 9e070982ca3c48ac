package yo.wallpaper2

import yo.lib.mp.model.YoModel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.options.OptionsNode
import kotlin.properties.Delegates

/**
 * The notification options: the ongoing temperature notification (its forecast, lock-screen
 * visibility, theme, priority and status-bar temperature) and the rain, temperature-leap and
 * new-landscape notifications.
 */
object FeatureFlags : OptionsNode("notification") {

    // The ongoing notification is offered where the app may post notifications.
    @JvmStatic
    fun isSupported(): Boolean = YoModel.areNotificationsAvailable

    @JvmStatic
    var isShowNotification by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    @JvmStatic
    var isShowOnLockScreen by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    @JvmStatic
    var isShowForecast by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    @JvmStatic
    var isLandscapeNotification by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    /**
     * "default", "day" or "night" (see app.notification.ThemeColors).
     */
    @JvmStatic
    var theme by Delegates.observable("default") { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    /**
     * Set when the system no longer shows the ongoing notification (its channel or the app's
     * notifications were blocked).
     */
    @JvmStatic
    var isNotificationMissing by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    @JvmStatic
    fun isNotificationsSupported(): Boolean = isSupported()

    /** The guide about the temperature gone from the status bar applies while that temperature is on. */
    @JvmStatic
    fun isTemperatureGuideEnabled(): Boolean = temperatureInStatusBar.isEnabled

    /** The new-landscapes guide is offered while the new-landscape notifications are on. */
    @JvmStatic
    fun isNewLandscapesGuideSupported(): Boolean = isLandscapeNotification

    @JvmField
    val temperatureInStatusBar = Toggle("temperatureInStatusBar", true)

    /** The options are read, so the switches hold the user's values. */
    @JvmStatic
    fun isReady(): Boolean = YoModel.options.isLoaded

    /** The status-bar temperature switch, as the feedback report reads it. */
    @JvmField
    val toggle = ToggleState(temperatureInStatusBar)

    class ToggleState(private val toggle: Toggle) {
        fun isEnabled(): Boolean = toggle.isEnabled
    }

    @JvmField
    val highPriority = Toggle("highPriority", false)

    /**
     * The rain warning.
     */
    @JvmField
    val umbrella = Toggle("umbrella", true)

    @JvmField
    val temperatureLeap = Toggle("temperatureLeap", true)

    init {
        addChild(temperatureInStatusBar)
        addChild(highPriority)
        addChild(umbrella)
        addChild(temperatureLeap)
    }

    class Toggle(name: String, private val defaultValue: Boolean) : OptionsNode(name) {
        var isEnabled by Delegates.observable(defaultValue) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(json, "enabled", defaultValue)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setBooleanWithDefault(parent, "enabled", isEnabled, defaultValue)
        }
    }

    override fun doReadJson(json: JsonObject?) {
        isShowNotification = JsonUtil.getBoolean(json, "show", true)
        isShowOnLockScreen = JsonUtil.getBoolean(json, "showOnLockScreen", true)
        isShowForecast = JsonUtil.getBoolean(json, "showForecast", true)
        isLandscapeNotification = JsonUtil.getBoolean(json, "landscape", true)
        theme = JsonUtil.getString(json, "theme", "default") ?: "default"
        isNotificationMissing = JsonUtil.getBoolean(json, "missing", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBooleanWithDefault(parent, "show", isShowNotification, true)
        JsonUtil.setBooleanWithDefault(parent, "showOnLockScreen", isShowOnLockScreen, true)
        JsonUtil.setBooleanWithDefault(parent, "showForecast", isShowForecast, true)
        JsonUtil.setBooleanWithDefault(parent, "landscape", isLandscapeNotification, true)
        JsonUtil.setString(parent, "theme", theme)
        JsonUtil.setBooleanWithDefault(parent, "missing", isNotificationMissing, false)
    }
}
