/*
 * Holds the sound volume under the 'sound' JSON key, and assigning volume invalidates the options
 * tree only when the new value differs from the old one.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import kotlin.properties.Delegates

object SoundOptions: OptionsNode("sound") {

    const val VOLUME = 0.5f

    var volume by Delegates.observable(VOLUME) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    override fun doReadJson(json: JsonObject?) {
        // A missing key falls back to the 0.5 VOLUME default.
        volume = JsonUtil.getFloat(json, "volume", VOLUME)
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        JsonUtil.putFloat(json, "volume", volume)
    }
}
