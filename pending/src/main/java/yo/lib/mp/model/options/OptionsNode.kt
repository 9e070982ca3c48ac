package yo.lib.mp.model.options

import app.common.App
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel
import kotlin.reflect.KProperty

/**
 * A node of the options tree; each child reads and writes the json object stored under its own
 * name inside the parent's object.
 */
open class OptionsNode (val name: String) {
    private var isReading = false

    private val children = ArrayList<OptionsNode>()

    fun addChild(child: OptionsNode) {
        children += child
    }

    fun invalidate() {
        // Assignments made while reading json must not mark the options dirty, or every load would
        // trigger a save.
        if (isReading) return
        YoModel.options.invalidate()
    }

    fun <T: Any> invalidateOnChange(property: KProperty<*>, old: T?, new: T?) {
        // Setting a property to its current value does not invalidate.
        if (new == old) return
        invalidate()
    }

    /**
     * Override to read own json part. Do not read children's json
     */
    protected open fun doReadJson(json: JsonObject?) {
        // override to read own json part. Do not read children's json
    }

    /**
     * Override to provide write json part. Do not write children's json
     */
    protected  open fun doWriteJson(json: MutableMap<String, JsonElement>) {
        // override to provide write json part. Do not write children's json
    }

    fun readJson(jsonOrNull: JsonObject?) {
        isReading = true
        doReadJson(jsonOrNull)
        // Cleared before children are read, since each child has its own isReading flag.
        isReading = false
        for (child in children) {
            // A missing or non-object child entry gives null, so the child falls back to its
            // defaults.
            val childJson = JsonUtil.getObjectOrNull(jsonOrNull, child.name)
            child.readJson(childJson)
        }
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        App.getModelThreadController().checkThread()
        doWriteJson(json)
        for (child in children) {
            val childJson = mutableMapOf<String, JsonElement>()
            child.writeJson(childJson)
            // Children that wrote nothing leave no empty object in the output.
            if (childJson.isNotEmpty()) JsonUtil.putObject(json, child.name, JsonObject(childJson))
        }
    }
}
