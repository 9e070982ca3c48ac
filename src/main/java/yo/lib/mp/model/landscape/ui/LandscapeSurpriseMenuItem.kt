package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class LandscapeSurpriseMenuItem {
  lateinit var id: String
  lateinit var label: String
  var emoji: String? = null

  /**
   * id and label are required here, and emoji is read with the same cast.
   */
  fun readJson(json: JsonObject) {
    id = JsonUtil.getString(json, "id") as String
    label = JsonUtil.getString(json, "label") as String
    emoji = JsonUtil.getString(json, "emoji") as String
  }
}
