/*
 * Holds one collectible egg's found state and look, adding itself to its model's egg list at its
 * id. Turning found on reports to the model first, and any change of found then fires onChange.
 */
package yo.lib.mp.model.landscape.pelsaLix

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

class Egg(private val model: PelsaLixModel, val id: Int) {
    var isFound: Boolean = false
        set(value) {
            // Setting the same value again does nothing, so no repeated signals fire.
            if (field == value) return
            field = value
            if (value) {
                model.handleEggFound(this)
            }
            onChange.dispatch(null)
        }
    @JvmField
    var landscapeId: String? = null
    var onChange = Signal<Any?>()

    /**
     * Egg color.
     */
    var color: Int = -1

    /**
     * Spot color.
     */
    var spotColor: Int = 0x0

    /**
     * If false, spots are hidden.
     */
    var spotsVisible: Boolean = false

    init {
        // Inserts at index id, so eggs must be created in id order from 0, or add throws.
        model.eggs.add(id, this)
    }

    fun readJson(parent: JsonObject) {
        isFound = JsonUtil.getBoolean(parent, "found", false)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        // Unfound eggs write nothing and leave the map empty.
        if (!isFound) return
        JsonUtil.setInt(parent, "id", id)
        JsonUtil.setBoolean(parent, "found", isFound, false)
    }
}
