/*
 * Keeps the "weather" options node in step with WeatherManager. JSON reading and writing are
 * passed to it, and after a read every WeatherManager change event invalidates this node.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

import yo.lib.mp.model.weather.WeatherManager

object WeatherOptions: OptionsNode("weather") {
	private val onWeatherManagerChange = EventListener<Event> { invalidate() }

	override fun doReadJson(obj: JsonObject?) {
		WeatherManager.readJson(obj)
		WeatherManager.onChange.addListener(onWeatherManagerChange)
	}

	override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
		WeatherManager.writeJson(parent)
	}
}
