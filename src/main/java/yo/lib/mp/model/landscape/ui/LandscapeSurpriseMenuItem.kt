package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class LandscapeSurpriseMenuItem {
  lateinit var id: String
  lateinit var label: String
  var emoji: String? = null

  /**
   * id and label are required here, while emoji is optional and may stay null.
   */
  fun readJson(json: JsonObject) {
    id = JsonUtil.getString(json, "id") as String
    label = JsonUtil.getString(json, "label") as String
    emoji = JsonUtil.getString(json, "emoji")
  }
}
