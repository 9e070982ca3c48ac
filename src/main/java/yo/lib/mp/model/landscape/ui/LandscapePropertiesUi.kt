/*
 * Builds the landscape property controls from a JSON array. Each readJson call appends to
 * children, so reading twice duplicates the controls.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class LandscapePropertiesUi {
  private val childList = ArrayList<LandscapeUiControl>()

  val children: MutableList<LandscapeUiControl>
    get() = childList

  fun readJson(jsonArray: JsonArray) {
    for (element in jsonArray) {
      val json = element as JsonObject
      // Only "checkBox" entries become controls. Any other or missing type is skipped without
      // error, while a non-object element fails the cast above.
      when (JsonUtil.getString(json, "type")) {
        "checkBox" -> {
          val checkBox = LandscapeCheckBox()
          checkBox.readJson(json)
          childList.add(checkBox)
        }
      }
    }
  }
}
