/*
 * Exposes one boolean stored in a landscape's custom JSON, read with a fallback default. Each
 * write copies that JSON into a mutable map, sets the key, stores a new JsonObject and calls
 * info.apply().
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.landscape.LandscapeInfo

class CustomJsonBooleanRepo(
  val info: LandscapeInfo,
  val id: String,
  val default: Boolean
): BooleanRepo {
  override var b: Boolean
    get() = JsonUtil.getBoolean(info.customJson, id, default)
    set(value) {
      val map: MutableMap<String, JsonElement> = JsonUtil.toMutableMap(info.customJson)
      JsonUtil.setBoolean(map, id, value, default)
      info.customJson = JsonObject(map)
      info.apply()
    }
}
