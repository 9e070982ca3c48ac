package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

import kotlinx.serialization.json.jsonObject

object PelsaLixOptions : OptionsNode("pelsaLix") {

    /** Json string storage */
    var jsonString: String? = null
        set(value) {
            // Skipping equal values keeps a repeated read from reparsing and invalidating again.
            if (field == value) return
            field = value
            // Derived from the stored JSON on every assignment, so a later direct change to this
            // flag is lost on the next assignment.
            isWelcomeSeen = JsonUtil.getBoolean(JsonUtil.parseObject(value), "welcomeSeen", false)
            invalidate()
        }

    var isWelcomeSeen = false

    /**
     * The whole node is kept as a string; a null json clears it.
     */
    override fun doReadJson(json: JsonObject?) {
        jsonString = json?.let { JsonUtil.stringify(it) }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Entries are copied straight into the parent, so keys written here sit beside those of
        // other nodes and nothing is written when no string is stored.
        jsonString?.let {
            val obj = JsonUtil.parse(it)!!.jsonObject
            for ((key, value) in obj.entries) parent[key] = value
        }
    }
}
