/*
 * Checkbox control read from JSON. The base class fills id, then label is required and default
 * falls back to false. readJson never sets repo.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class LandscapeCheckBox: LandscapeUiControl() {
  var default = false
  lateinit var label: String
  var repo: BooleanRepo? = null

  override fun readJson(json: JsonObject) {
    super.readJson(json)
    label = JsonUtil.getString(json, "label") as String
    default = JsonUtil.getBoolean(json, "default", false)
  }
}
