package yo.lib.mp.model.options

import app.common.App
import app.common.Log2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import units.UnitSettings

object UnitSystemOptions : OptionsNode("unitSystem") {

    override fun doReadJson(json: JsonObject?) {
        // A missing "selected" key falls back to the platform default unit system.
        var system = JsonUtil.getStringOrNull(json, "selected") ?: UnitSettings.getDefaultId()
        var unitSettings = UnitSettings.findUnitSystem(system)
        if (unitSettings == null ) {
            Log2.warning("Unexpected unit system, id=$system")
            // Unknown ids fall back to "us", which must exist or checkNotNull throws.
            system = "us"
            unitSettings = checkNotNull(UnitSettings.findUnitSystem(system))
        }
        // Custom units are applied only when a json object was given and holds "customUnitSystem".
        if (system == "custom" && json != null) {
            val jsonO = JsonUtil.getObjectOrNull(json, "customUnitSystem")
            if (jsonO == null) {
                Log2.warning("customUnitSystem node missing")
            } else {
                unitSettings.readJson(jsonO)
                unitSettings.apply()
            }
        }
        // Selection and subscription are posted to the io thread; subscribing each time this is
        // read adds another listener.
        App.getModelThreadController().post {
            UnitSettings.selectUnitSystem(system)
            UnitSettings.onChange.addListener(onUnitManagerChange)
        }
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        val unitSettings = UnitSettings.getSelectedUnitSystem()
        val system = unitSettings.id
        JsonUtil.putString(json, "selected", system)
        if (system == "custom") {
            val jsonO = mutableMapOf<String, JsonElement>()
            // The map is stored before it is filled, relying on JsonObject reflecting later writes
            // to jsonO.
            json["customUnitSystem"] = JsonObject(jsonO)
            unitSettings.writeJson(jsonO)
        }
    }

    private val onUnitManagerChange: EventListener<Event> = object: EventListener <Event> {
        override fun onEvent(event: Event?) {
            // Any unit change marks options dirty so the selection gets saved.
            invalidate()
        }
    }
}
