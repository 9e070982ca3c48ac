/*
 * Exposes a WidgetSettings instance as the "widgets" options node, passing JSON reading and
 * writing straight through to it.
 */
package yo.wallpaper2

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.options.OptionsNode
import yo.widget.WidgetSettings

object WidgetOptions: OptionsNode("widgets") {

    val widgets = WidgetSettings()

    override fun doReadJson(json: JsonObject?) {
        widgets.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        widgets.toJson(parent)
    }

}
