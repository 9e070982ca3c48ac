package app.serialization

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * A primitive JSON value read as text: strings without quotes, numbers and booleans as written.
 */
class JsonValueWrapper(private val primitive: JsonPrimitive) {

    fun stringValue(): String = primitive.content

    companion object {
        /**
         * Throws IllegalArgumentException when the element is an object or an array.
         */
        @JvmStatic
        fun toPrimitive(element: JsonElement): JsonValueWrapper = JsonValueWrapper(element.jsonPrimitive)
    }
}
