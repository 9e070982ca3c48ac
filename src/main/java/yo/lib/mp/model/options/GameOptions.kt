/*
 * Holds game settings as a small options tree: a root node named game with one child node,
 * football, that keeps a seen flag, a prize flag and a high score and maps each to a JSON key.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

object GameOptions : OptionsNode("game") {

    val football: Football = Football

    init {
        addChild(football)
    }

    object Football : OptionsNode("football") {
        var isSeen: Boolean by GameOptionsFootballSpecialObservable1(false, this)
        var isPrizeGranted: Boolean by GameOptionsFootballSpecialObservable2(false, this)
        var highScore: Long by GameOptionsFootballSpecialObservable3(0L, this)

        /**
         * A null object or a missing key resets the field to its default, false, false and 0; each
         * assignment goes through the observable delegates and so calls invalidateOnChange.
         */
        override fun doReadJson(json: JsonObject?) {
            isSeen = JsonUtil.getBoolean(json, "seen", false)
            isPrizeGranted = JsonUtil.getBoolean(json, "prizeGranted", false)
            highScore = JsonUtil.getLong(json, "highScore", 0L)
        }

        /**
         * Writes the same three keys that doReadJson reads, so a written object reads back to the
         * same values.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putBoolean(parent, "seen", isSeen)
            JsonUtil.putBoolean(parent, "prizeGranted", isPrizeGranted)
            JsonUtil.putLong(parent, "highScore", highScore)
        }
    }
}
