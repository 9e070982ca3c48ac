package yo.lib.mp.model.options

import app.state.Devices
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.ScreenDensity
import yo.lib.mp.model.YoModel
import kotlin.properties.Delegates

object UiOptions : OptionsNode("ui") {
    object Hud : OptionsNode("hud") {
        object PritaVan : OptionsNode("pritaVan") {
            var lastGeoLocationCityId: String? by Delegates.observable(null) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            override fun doReadJson(json: JsonObject?) {
                // The json key "lastGeoLocationId" differs from the property name; renaming either
                // breaks reading saved files.
                lastGeoLocationCityId = JsonUtil.getStringOrNull(json, "lastGeoLocationId")
            }

            override fun doWriteJson(json: MutableMap<String, JsonElement>) {
                JsonUtil.putString(json, "lastGeoLocationId", lastGeoLocationCityId)
            }
        }

        @JvmField
        val pritaVan: PritaVan = PritaVan

        object LocationSearchController : OptionsNode("locationSearchController") {
            const val KEYBOARD_VISIBLE = true

            var isKeyboardVisible by Delegates.observable(KEYBOARD_VISIBLE) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            override fun doReadJson(json: JsonObject?) {
                isKeyboardVisible = JsonUtil.getBoolean(json, "keyboardVisible", KEYBOARD_VISIBLE)
            }

            override fun doWriteJson(json: MutableMap<String, JsonElement>) {
                // Writes the key only when the value differs from the default true, keeping the
                // json small.
                JsonUtil.putBooleanWithDefault(json, "keyboardVisible", isKeyboardVisible, KEYBOARD_VISIBLE)
            }
        }

        @JvmField
        val locationSearchController: LocationSearchController = LocationSearchController

        object Inspector : OptionsNode("inspector") {

            // A phone counts as tall when its scaled virtual width is small against the screen height
            private fun isTallPhone(): Boolean {
                val devices = Devices
                if (!devices.isPhone()) return false
                val scale = ScreenDensity.INSTANCE.getScale(Devices.getDpi())
                // Example: at scale 2 the width is 542; against a 1280 screen height the ratio is
                // about 0.42, under 0.45, so the phone counts as tall.
                val phoneVirtualScreenWidth = (271 * scale).toInt()
                return phoneVirtualScreenWidth.toFloat() / devices.height < 0.45f
            }

            private fun isVisibleByDefault(): Boolean {
                if (isTallPhone()) return true
                val devices = Devices
                if (devices.isTablet() || devices.isDesktop) return true
                return false
            }

            /**
             * The default depends on device queries made when the object is first initialised.
             */
            var isVisible: Boolean by Delegates.observable(isVisibleByDefault()) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            var isPageChanged by Delegates.observable(false) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            override fun doReadJson(json: JsonObject?) {
                isVisible = JsonUtil.getBoolean(json, "visible", isVisibleByDefault())
                isPageChanged = JsonUtil.getBoolean(json, "pageChanged", false)
            }

            override fun doWriteJson(json: MutableMap<String, JsonElement>) {
                // Always written, unlike pageChanged, because the default differs between devices
                // and must not shift if the device check changes.
                JsonUtil.putBoolean(json, "visible", isVisible)
                JsonUtil.putBooleanWithDefault(json, "pageChanged", isPageChanged, false)
            }
        }

        @JvmField
        val inspector: Inspector = Inspector

        /**
         * Order here sets the order children are read and written.
         */
        init {
            addChild(inspector)
            addChild(locationSearchController)
            addChild(pritaVan)
        }

        /**
         * Backed by app settings rather than the json, so the value survives without an options
         * file.
         */
        var isVisible: Boolean
            get() = YoModel.settings.getBoolean("ui.hud.visible", VISIBLE)
            set(value) {
                YoModel.settings.setBoolean("ui.hud.visible", value)
                invalidate()
            }

        override fun doReadJson(json: JsonObject?) {
            // Only an explicit key overrides settings; a missing key leaves the stored setting
            // untouched. This setter still invalidates during reading, since it bypasses
            // invalidateOnChange only through the isReading flag.
            if (JsonUtil.hasKey(json, "visible")) isVisible = JsonUtil.getBoolean(json, "visible", VISIBLE)
        }

        override fun doWriteJson(json: MutableMap<String, JsonElement>) {
            // visibility is kept in the settings, not in the json
        }

        const val VISIBLE = true
    }

    @JvmField
    val hud: Hud = Hud

    init {
        addChild(hud)
    }
}
