/*
 * Defines the "wallpaper" options node as a singleton holding five boolean flags and five child
 * nodes, which init attaches. Each node's doReadJson loads its fields from JSON, using a fixed
 * default for a missing key, and doWriteJson stores them under the same keys. Setters report
 * changes through invalidateOnChange. Shift instead calls invalidate, and until its value is read
 * or assigned it is computed from device density and a remote config flag.
 */
package yo.wallpaper2

import app.device.DeviceDensity
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode
import kotlin.properties.Delegates

object WallpaperOptions: OptionsNode("wallpaper") {

    @JvmStatic
    var isDynamicMode by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }


    @JvmStatic
    var isCentered by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }


    @JvmStatic
    var isLocked by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }


    @JvmStatic
    var isDarkGlass by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }


    @JvmStatic
    var isDarkStatusBarBackground by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }


    @JvmField
    val parallax = Parallax()

    @JvmField
    val sound = Sound()

    @JvmField
    val shift = Shift()

    @JvmField
    val inspector = Inspector()

    @JvmField
    val showComOption = ShowComOption()


    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so the five child
     * fields above are already built when they are attached here.
     */
    init {
        addChild(parallax)
        addChild(sound)
        addChild(shift)
        addChild(inspector)
        addChild(showComOption)
    }




    class Parallax: OptionsNode("parallax") {

        var isEnabled by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }


        override fun doReadJson(json: JsonObject?) {
            // A missing key gives false, the initial value, so reading JSON without the key resets
            // the flag instead of keeping the previous value.
            isEnabled = JsonUtil.getBoolean(json, "enabled", false)
        }


        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
           JsonUtil.setBooleanWithDefault(parent, "enabled", isEnabled, false)
        }


    }

    /**
     * The wallpaper's "com" option, which its landscape controller hands to the landscape context.
     */
    class ShowComOption: OptionsNode("showCom") {
        /**
         * Backing value with default true, reachable only through isEnabled and setEnabled;
         * doReadJson and doWriteJson use the same true default.
         */
        private var enabledValue by Delegates.observable(true) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        fun isEnabled(): Boolean = enabledValue

        fun setEnabled(value: Boolean) {
            enabledValue = value
        }

        override fun doReadJson(json: JsonObject?) {
            enabledValue = JsonUtil.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setBooleanWithDefault(parent, "enabled", enabledValue, true)
        }
    }

    class Sound: OptionsNode("sound") {
        var volume by Delegates.observable(0f) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            volume = JsonUtil.getFloat(json, "volume", 0f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Volume is written through setFloat without a default, unlike the boolean flags; on
            // read a missing key gives 0f.
            JsonUtil.setFloat(parent, "volume", volume)
        }

        companion object {
        }

    }

    /**
     * Keeps the shift flag unset until JSON supplies it or a caller assigns it; while it is unset,
     * isEnabled recomputes the default on every read.
     */
    class Shift : OptionsNode("shift") {
        // Set once a value was read from json or assigned; until then the default applies
        private var hasStoredValue = false
        private var enabledValue = false

        private fun isEnabledByDefault(): Boolean {
            // The default is true on high-density devices; otherwise it is the negation of the
            // remote flag, e.g. low density with the flag true gives false.
            val remote = YoModel.remoteConfig.getBoolean("wallpaper_full_screen_default")
            return DeviceDensity.getInstance().isHighDensity() || !remote
        }

        override fun doReadJson(json: JsonObject?) {
            // Records whether the key was present; when it is absent, hasStoredValue goes back to
            // false, so the computed default takes over again.
            hasStoredValue = json?.containsKey("enabled") ?: false
            enabledValue = JsonUtil.getBoolean(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // An unset flag writes nothing, so the next read still leaves it unset and it keeps
            // following the device and remote default.
            if (hasStoredValue) JsonUtil.setBoolean(parent, "enabled", enabledValue)
        }

        var isEnabled: Boolean
            get() = if (hasStoredValue) enabledValue else isEnabledByDefault()
            set(value) {
                // Compares against the effective value, default included: on a high-density device
                // with nothing stored, assigning true returns here and the flag stays unset.
                if (isEnabled == value) return
                hasStoredValue = true
                enabledValue = value
                invalidate()
            }



    }

    class Inspector: OptionsNode("inspector") {

        var isVisible by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }


        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonUtil.getBoolean(json, "visible", false)
        }


        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setBooleanWithDefault(parent, "visible", isVisible, false)
        }


    }


    override fun doReadJson(json: JsonObject?) {

        // JSON keys differ from property names, e.g. "lock" for isLocked; each default matches the
        // property's initial value, so a missing key restores it.
        isDynamicMode = JsonUtil.getBoolean(json, "dynamic", true)
        isCentered = JsonUtil.getBoolean(json, "centered", true)
        isLocked = JsonUtil.getBoolean(json, "lock", false)
        isDarkGlass = JsonUtil.getBoolean(json, "darkGlass", false)
        isDarkStatusBarBackground = JsonUtil.getBoolean(json, "darkStatusBarBackground", true)
    }

    /**
     * Uses the same keys and defaults as doReadJson; changing one side without the other would
     * break the round trip.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBooleanWithDefault(parent, "dynamic", isDynamicMode, true)
        JsonUtil.setBooleanWithDefault(parent, "centered", isCentered, true)
        JsonUtil.setBooleanWithDefault(parent, "lock", isLocked, false)
        JsonUtil.setBooleanWithDefault(parent, "darkGlass", isDarkGlass, false)
        JsonUtil.setBooleanWithDefault(parent, "darkStatusBarBackground", isDarkStatusBarBackground, true)
    }


}
