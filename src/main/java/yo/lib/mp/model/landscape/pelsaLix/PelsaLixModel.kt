/*
 * Tracks a fixed set of fifteen eggs spread across landscapes, their found state and whether the
 * welcome was seen, and restores and saves these as JSON. The constructor creates every egg in id
 * order, so each id equals its list index, and then reads the saved JSON string. An egg that
 * becomes found calls handleEggFound, which fires onEggFound with the egg and then onChange.
 * Changes to isEnabled fire onEnabledChange instead. The missing-egg queries report what is left
 * to find, and restart clears all progress.
 */
package yo.lib.mp.model.landscape.pelsaLix

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

import app.common.Log2


class PelsaLixModel(json: String?) {

    companion object {
        const val COUNT = 15
        const val ID_VILLAGE_1 = 0
        const val ID_VILLAGE_2 = 1
        const val ID_SEASIDE = 2
        const val ID_AIRPORT = 3
        const val ID_ORIENTAL = 4
        const val ID_VALLEY = 5
        const val ID_TOWN_1 = 6
        const val ID_TOWN_2 = 7
        const val ID_TOWN_BUNNY_3 = 8
        const val ID_TOWN_BUNNY_4 = 9
        const val ID_TOWN_BUNNY_5 = 10
        const val ID_AMERICANA_1 = 11
        const val ID_AMERICANA_2 = 12
        const val ID_STATION_1 = 13
        const val ID_STATION_2 = 14
    }

    /**
     * The getter is renamed for the JVM so it does not clash with the isEnabled() function below.
     */
    @get:JvmName("isEnabledValue")
    var isEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onEnabledChange.dispatch(null)
        }

    fun isEnabled(): Boolean = isEnabled

    var isWelcomeSeen: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(null)
        }

    @JvmField
    var onEggFound = Signal<Any?>()
    @JvmField
    var onChange = Signal<Any?>()
    @JvmField
    var onEnabledChange = Signal<Any?>()
    /**
     * Filled by each Egg's init, so the index equals the egg id.
     */
    val eggs = ArrayList<Egg>(COUNT)

    init {
        // Ids must be created from 0 to COUNT-1 in order, because Egg inserts itself at its id
        // index. The three bunny eggs keep the default color -1 and hidden spots.
        run {
            var egg = Egg(this, ID_VILLAGE_1)
            egg.color = 0x68c8ff
            egg.spotColor = 0xffffff
            egg.spotsVisible = true
            egg.landscapeId = "com.yowindow.village"

            egg = Egg(this, ID_VILLAGE_2)
            egg.color = 0x1c5a29
            egg.spotColor = 0x89c786
            egg.spotsVisible = true
            egg.landscapeId = "com.yowindow.village"

            egg = Egg(this, ID_SEASIDE)
            egg.color = 0x20962b
            egg.spotColor = 0xcccccc
            egg.spotsVisible = true
            egg.landscapeId = "com.yowindow.seaside"

            egg = Egg(this, ID_AIRPORT)
            egg.color = 0xff8468
            egg.spotColor = 0xffffff
            egg.spotsVisible = true
            egg.landscapeId = "com.yowindow.airport"

            egg = Egg(this, ID_ORIENTAL)
            egg.color = 0x433837
            egg.spotColor = 0x7e7173
            egg.spotsVisible = true
            egg.landscapeId = "com.yowindow.oriental"

            egg = Egg(this, ID_VALLEY)
            egg.color = 0x6a5945
            egg.spotColor = 0xa29383
            egg.spotsVisible = true
            egg.landscapeId = "com.yowindow.valley"

            egg = Egg(this, ID_TOWN_1)
            egg.color = 0x23a7cd
            egg.spotColor = 0xffffff
            egg.spotsVisible = true
            egg.landscapeId = "com.yowindow.town"

            egg = Egg(this, ID_TOWN_2)
            egg.color = 0x516887
            egg.spotColor = 0xffffff
            egg.spotsVisible = true
            egg.landscapeId = "com.yowindow.town"

            egg = Egg(this, ID_TOWN_BUNNY_3)
            egg.landscapeId = "com.yowindow.town"

            egg = Egg(this, ID_TOWN_BUNNY_4)
            egg.landscapeId = "com.yowindow.town"

            egg = Egg(this, ID_TOWN_BUNNY_5)
            egg.landscapeId = "com.yowindow.town"

            egg = Egg(this, ID_AMERICANA_1)
            egg.color = 0xdd6e68
            egg.spotsVisible = true
            egg.spotColor = 0xffffff
            egg.landscapeId = "com.yowindow.americana"

            egg = Egg(this, ID_AMERICANA_2)
            egg.color = 0x5e7083
            egg.spotsVisible = true
            egg.spotColor = 0xffffff
            egg.landscapeId = "com.yowindow.americana"

            egg = Egg(this, ID_STATION_1)
            egg.color = 0x68c8ff
            egg.spotsVisible = true
            egg.spotColor = 0xffffff
            egg.landscapeId = "com.yowindow.station"

            egg = Egg(this, ID_STATION_2)
            egg.color = 0x8cc449
            egg.spotsVisible = true
            egg.spotColor = 0xaeee62
            egg.landscapeId = "com.yowindow.station"
        }
        run {
            // Anything other than a JSON object is passed on as null.
            val o = JsonUtil.parse(json)
            readJson(o as? JsonObject)
        }
    }

    fun findMissingEggsCount(): Int {
        var count: Int = 0
        for (egg in eggs) {
            if (egg.isFound) continue
            count++
        }
        return count
    }

    /**
     * Returns the first unfound egg in the given landscape. Otherwise it returns the last unfound
     * egg in id order, or null when all are found. Example: with eggs 0 and 6 unfound, asking for
     * egg 0's landscape returns egg 0 at once, and asking for a landscape without unfound eggs
     * returns egg 6.
     */
    fun findNextMissingEgg(landscapeId: String?): Egg? {
        var result: Egg? = null
        for (egg in eggs) {
            if (egg.isFound) continue
            result = egg
            if (landscapeId == egg.landscapeId) return egg
        }
        return result
    }

    /**
     * Called by Egg when it becomes found; the specific event goes out before the general change.
     */
    fun handleEggFound(egg: Egg) {
        onEggFound.dispatch(EggEvent(egg))
        onChange.dispatch(null)
    }

    fun readJson(obj: JsonObject?) {
        isWelcomeSeen = JsonUtil.getBoolean(obj, "welcomeSeen", false)
        // Without an egg array only welcomeSeen is applied, and eggs keep their current state.
        val eggs = JsonUtil.getArray(obj, "egg") ?: return
        for (item in eggs) {
            // A non-object entry throws ClassCastException here.
            val eggNode = item as JsonObject
            var id: Int = JsonUtil.getInt(eggNode, "id", -1)
            if (id == -1) {
                Log2.error("id not found for egg, node...\n" + eggNode)
                continue
            }
            // Ids beyond the last egg are logged and skipped.
            if (id > COUNT - 1) {
                Log2.error("unexpected egg id")
                continue
            }
            val egg = this.eggs[id]
            egg.readJson(eggNode)
            // A missing "found" counts as false. Eggs absent from the array are left as they were.
            egg.isFound = JsonUtil.getBoolean(eggNode, "found", false)
        }
    }

    /**
     * Each egg that changes fires its own onChange, and the model's onChange then fires once even
     * if nothing changed.
     */
    fun restart() {
        for (egg in eggs) {
            egg.isFound = false
        }
        onChange.dispatch(null)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        // write by id
        val eggs = ArrayList<JsonObject>()
        for (egg in this.eggs) {
            val eggNode = LinkedHashMap<String, JsonElement>()
            egg.writeJson(eggNode)
            // Unfound eggs leave the node empty and are omitted, so the array lists only found
            // eggs, in id order.
            if (eggNode.isEmpty()) continue
            val eggObject = JsonObject(eggNode)
            eggs.add(eggObject)
        }
        JsonUtil.setElement(parent, "egg", JsonArray(eggs))
        JsonUtil.setBoolean(parent, "welcomeSeen", isWelcomeSeen, false)
    }


    /**
     * Index equals id, so this looks up an egg by id; an id out of range throws.
     */
    fun getEgg(index: Int) = eggs[index]

}
