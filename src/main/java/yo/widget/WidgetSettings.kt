/*
 * Holds the global widget appearance settings plus the widget list, stored both as an ordered list
 * and as a SparseArray keyed by infoId; addWidget and removeWidget keep the two in sync. These two
 * methods only mark the settings dirty, and flushChanges later dispatches changeEvent once and
 * clears the flag. readJson dispatches directly, and the property setters touch neither the flag
 * nor the event. State round-trips through toJson and readJson.
 */
package yo.widget

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.SparseArray
import rs.lib.mp.event.Signal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import text.StringUtils
import yo.app.R

class WidgetSettings: Cloneable {
    enum class Theme(val code: Int) { THEME_LIGHT(0), THEME_DARK(1), THEME_CUSTOM(2), THEME_DARK_COLOR(3), THEME_DEVICE(4) }
    val changeEvent = Signal<Any?>()
    private var _widgets: ArrayList<WidgetInfo> = ArrayList()
    val widgets: List<WidgetInfo>
        get() = _widgets
    /**
     * Adding a second widget with an existing infoId replaces the map entry, while the list keeps
     * both objects.
     */
    private var infoById = SparseArray<WidgetInfo>()
    private var wasCreated = false
    var backgroundAlpha = 0.4f
        set(value) {
            if (field == value) return
            field = value
        }
    var iconSet = "shape"
        set(value) {
            if (StringUtils.areEqual(field, value)) return
            field = value
        }
    private var dirty = false
    var showControls = true
    var textColor = Color.WHITE
    /**
     * The literal exceeds Int.MAX_VALUE, so it is a Long; toInt keeps the low 32 bits as a
     * negative ARGB int with full alpha.
     */
    var backgroundColor = 0xff02192e.toInt()
    var theme: Theme
    var roundedCorners = true
    var boldFont = false

    init {
        theme = defaultTheme()
    }

    fun addWidget(info: WidgetInfo) {
        _widgets.add(info)
        infoById.put(info.infoId, info)
        wasCreated = true
        markDirty()
    }

    fun flushChanges() {
        // Without a preceding markDirty, no event is sent.
        if (!dirty) return
        dirty = false
        changeEvent.dispatch(null)
    }

    override fun clone(): Any {
        val clone = WidgetSettings()
        // The list and SparseArray containers are new, but the WidgetInfo objects are shared with
        // the original; changeEvent is a fresh Signal with no listeners.
        clone._widgets = ArrayList(widgets)
        clone.infoById = infoById.clone() as SparseArray<WidgetInfo>
        clone.backgroundAlpha = backgroundAlpha
        clone.iconSet = iconSet
        clone.wasCreated = wasCreated
        clone.dirty = dirty
        clone.showControls = showControls
        clone.textColor = textColor
        clone.backgroundColor = backgroundColor
        clone.theme = theme
        clone.roundedCorners = roundedCorners
        clone.boldFont = boldFont
        return clone
    }

    /**
     * Returns the configured icon set; when the theme follows the device,
     * the icon set is picked from the device state instead.
     */
    fun resolveIconSet(context: Context): String =
        if (theme == Theme.THEME_DEVICE) {
            // A device-following theme ignores iconSet: night mode gives "shape", otherwise
            // "color".
            if (context.resources.getBoolean(R.bool.isNightMode)) "shape"
            else "color"
        }
        else iconSet

    fun readJson(data: JsonObject?) {
        if (data == null) return
        if (data.containsKey("theme")) {
            // Theme, textColor and backgroundColor are read only when "theme" is present; here a
            // missing backgroundColor falls back to Color.WHITE.
            theme = ThemeTypeLookup.fromValue(JsonUtil.getInt(data, "theme", defaultTheme().code))
            textColor = JsonUtil.getInt(data, "textColor", Color.WHITE)
            backgroundColor = JsonUtil.getInt(data, "backgroundColor", Color.WHITE)
        }
        wasCreated = JsonUtil.getBoolean(data,"wasCreated", false)
        // Reset first so that a missing key yields 0.4 rather than the previous value.
        backgroundAlpha = 0.4f
        if (data.containsKey("backgroundAlpha")) {
            backgroundAlpha = JsonUtil.getFloat(data, "backgroundAlpha", 0.4f)
        }
        if (data.containsKey("iconSet")) {
            iconSet = checkNotNull(JsonUtil.getString(data, "iconSet", "shape"))
        }
        if (data.containsKey("showControls")) {
            showControls = JsonUtil.getBoolean(data, "showControls", true)
        }
        boldFont = JsonUtil.getBoolean(data, "boldFont", false)

        // Without a "widget" array the method returns here, so roundedCorners is not read and
        // changeEvent is not dispatched.
        val widgetList = JsonUtil.getArray(data, "widget") ?: return
        for (i in 0..<widgetList.size) {
            val element = widgetList[i]
            // An element that is not a JSON object throws ClassCastException; parsed widgets are
            // appended to whatever list already exists.
            val info = WidgetInfo.fromJson(element as JsonObject)
            infoById.put(info.infoId, info)
            _widgets.add(info)
        }
        if (data.containsKey("roundedCorners")) {
            roundedCorners = JsonUtil.getBoolean(data, "roundedCorners", true)
        }
        changeEvent.dispatch(null)
    }

    fun removeWidget(id: Int) {
        // An unknown id gives null, and removing null changes nothing, yet the settings are still
        // marked dirty.
        val removedWidget: WidgetInfo? = infoById[id]
        _widgets.remove(removedWidget)
        infoById.remove(id)
        markDirty()
    }

    fun toJson(parentJson: MutableMap<String, JsonElement>) {
        JsonUtil.putInt(parentJson, "theme", theme.code)
        JsonUtil.putInt(parentJson, "textColor", textColor)
        JsonUtil.putInt(parentJson, "backgroundColor", backgroundColor)
        JsonUtil.putBoolean(parentJson, "wasCreated", wasCreated)
        JsonUtil.putFloat(parentJson, "backgroundAlpha", backgroundAlpha)
        JsonUtil.putString(parentJson, "iconSet", iconSet)
        JsonUtil.putBoolean(parentJson, "showControls", showControls)
        JsonUtil.putBoolean(parentJson, "roundedCorners", roundedCorners)
        JsonUtil.putBoolean(parentJson, "boldFont", boldFont)

        val widgetList = ArrayList<JsonElement>()
        for (i in 0..<widgets.size) {
            val info = widgets[i]
            val infoJson = LinkedHashMap<String, JsonElement>()
            info.toJson(infoJson)
            widgetList.add(JsonObject(infoJson))
        }
        // The array keeps the order of the widgets list, which is the order readJson appends in.
        parentJson["widget"] = JsonArray(widgetList)
    }

    fun findWidget(id: Int): WidgetInfo? = infoById[id]

    fun markDirty() {
        dirty = true
    }

    private fun defaultTheme(): Theme {
        // API level 31 and above defaults to following the device theme; older levels default to
        // dark.
        return if (Build.VERSION.SDK_INT >= 31) {
            Theme.THEME_DEVICE
        } else {
            Theme.THEME_DARK
        }
    }
}
