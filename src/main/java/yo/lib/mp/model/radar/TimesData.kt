/*
 * Holds a list of available time strings, an update stamp and the index of the current entry.
 * parseJson fills these from JSON, and getCurrent turns the index into an entry.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil
import kotlinx.serialization.json.jsonPrimitive

class TimesData {
    @JvmField
    var available: List<String>? = null
    @JvmField
    var updated: String? = null
    @JvmField
    var current = -1

    /**
     * Returns null when no list is set or the index lies outside it, e.g. two entries with current
     * 2, or the default -1.
     */
    fun getCurrent(): String? {
        val list = this.available ?: return null
        val n = list.size
        return if (this.current >= 0 && this.current < n) {
            list[this.current]
        } else {
            null
        }
    }

    companion object {
        /**
         * Returns null when "updated" or the "available" array is absent; a missing "current"
         * becomes -1, so getCurrent then yields null.
         */
        fun parseJson(json: JsonElement): TimesData? {
            val updated = JsonUtil.getString(json, "updated")
            if (updated == null) {
                return null
            }
            val currentIndex = JsonUtil.getInt(json, "current", -1)
            val availableElement = JsonUtil.getArray(json, "available")
            if (availableElement == null) {
                return null
            }
            val available = mutableListOf<String>()
            for (e in availableElement) {
                available.add(e.jsonPrimitive.content)
            }
            return TimesData().apply {
                this.updated = updated
                this.current = currentIndex
                this.available = available
            }
        }
    }
}
