/*
 * Parses a JSON array into one LandscapeSurpriseMenuItem per element, kept in array order.
 * children is a read-only view that grows with every readJson call.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class LandscapeSurpriseMenuUi {
  private val childList = ArrayList<LandscapeSurpriseMenuItem>()

  val children: List<LandscapeSurpriseMenuItem>
    get() = childList

  fun readJson(jsonArray: JsonArray) {
    for (element in jsonArray) {
      val json = element as JsonObject
      val item = LandscapeSurpriseMenuItem()
      item.readJson(json)
      childList.add(item)
    }
  }
}
