/*
 * Base for landscape UI controls; readJson requires an "id" string, and LandscapeCheckBox calls it
 * before its own fields.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

abstract class LandscapeUiControl {
  lateinit var id: String

  open fun readJson(json: JsonObject) {
    id = JsonUtil.getString(json, "id") as String
  }
}
