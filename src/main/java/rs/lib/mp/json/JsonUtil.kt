/*
 * Every parse function funnels into parse, and every reader goes through findElement, which turns
 * a non-object element, a missing key or a JSON null into plain null; the typed getters then cast
 * or convert the primitive and fall back to a default. Writers mutate a MutableMap and mostly
 * route through setElement, so a null value deletes the key rather than storing JSON null. The
 * default-aware setters drop a key whose value equals the default, so a reader given the same
 * default reads it back. Most names are aliases that delegate to one implementation, and the
 * extensions at the end forward to the object.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reading and writing of kotlinx-serialization JSON trees: getters take any element (a missing
 * key, a null node or a node of another kind gives null or the default), setters write into a
 * MutableMap that later becomes a JsonObject (a null value removes the key).
 */
object JsonUtil {

    // Parse and stringify

    @JvmStatic
    fun parse(text: String?): JsonElement? {
        // Null or "" gives null without reaching the parser; whitespace-only or malformed text
        // goes on to Json.parseToJsonElement, which throws.
        if (text.isNullOrEmpty()) return null
        return Json.parseToJsonElement(text)
    }

    @JvmStatic
    fun parseElement(text: String?): JsonElement? = parse(text)

    @JvmStatic
    fun parseJson(text: String?): JsonElement? = parse(text)

    /**
     * Valid JSON that is an array or a primitive gives null here, while malformed text still
     * throws from parse.
     */
    @JvmStatic
    fun parseObject(text: String?): JsonObject? = parse(text) as? JsonObject

    /**
     * Like parseObject, but malformed text gives null instead of throwing.
     */
    @JvmStatic
    fun parseObjectOrNull(text: String?): JsonObject? {
        // kotlinx-serialization's parse exceptions derive from IllegalArgumentException, so this
        // catch turns malformed text into null; null, "" and non-object JSON already give null
        // through parseObject.
        return try {
            parseObject(text)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @JvmStatic
    fun parseArray(text: String?): JsonArray? = parse(text) as? JsonArray

    /**
     * toMutableMap copies the entries into a new map, so writes into the result do not reach the
     * parsed JsonObject.
     */
    @JvmStatic
    fun parseMap(text: String?): MutableMap<String, JsonElement>? = parseObject(text)?.toMutableMap()

    /**
     * A null element is written as JsonNull, so the text is "null" rather than an empty string.
     */
    @JvmStatic
    fun stringify(element: JsonElement?): String = (element ?: JsonNull).toString()

    /** An org.json object as JSON text. */
    @JvmStatic
    fun stringify(json: org.json.JSONObject): String = json.toString()

    @JvmStatic
    fun toJsonString(element: JsonElement?): String = stringify(element)

    @JvmStatic
    fun stringifyObject(element: JsonElement?): String = stringify(element)

    @JvmStatic
    fun toText(element: JsonElement?): String = stringify(element)

    // Reading

    @JvmStatic
    fun findElement(element: JsonElement?, key: String): JsonElement? {
        // The three null cases look alike to callers: reading "a" from an array, from {} or from
        // {"a":null} all give null.
        val value = (element as? JsonObject)?.get(key) ?: return null
        return if (value is JsonNull) null else value
    }

    @JvmStatic
    fun getElement(element: JsonElement?, key: String): JsonElement? = findElement(element, key)

    @JvmStatic
    fun optElement(element: JsonElement?, key: String): JsonElement? = findElement(element, key)

    /**
     * For example, has is false for {"k":null} and true for {"k":0} or {"k":""}.
     */
    @JvmStatic
    fun has(element: JsonElement?, key: String): Boolean = findElement(element, key) != null

    @JvmStatic
    fun hasKey(element: JsonElement?, key: String): Boolean = has(element, key)

    @JvmStatic
    fun findObject(element: JsonElement?, key: String): JsonObject? = findElement(element, key) as? JsonObject

    @JvmStatic
    fun getObject(element: JsonElement?, key: String): JsonObject? = findObject(element, key)

    @JvmStatic
    fun getObjectOrNull(element: JsonElement?, key: String): JsonObject? = findObject(element, key)

    @JvmStatic
    fun getJsonObject(element: JsonElement?, key: String): JsonObject? = findObject(element, key)

    /**
     * Follows a "/"-separated path of keys, e.g. "location/cityDigest".
     */
    @JvmStatic
    fun getObjectByPath(element: JsonElement?, path: String): JsonObject? {
        // The walk steps into one object per key; for "location/cityDigest" it finds "location",
        // then "cityDigest" inside it, and returns null as soon as a step is missing, null or not
        // an object.
        var current: JsonElement? = element
        for (key in path.split("/")) {
            current = findObject(current, key) ?: return null
        }
        // split always gives at least one key and every step that survives is a JsonObject, so
        // this cast only narrows the type.
        return current as? JsonObject
    }

    @JvmStatic
    fun findArray(element: JsonElement?, key: String): JsonArray? = findElement(element, key) as? JsonArray

    @JvmStatic
    fun getArray(element: JsonElement?, key: String): JsonArray? = findArray(element, key)

    @JvmStatic
    fun getArrayOrNull(element: JsonElement?, key: String): JsonArray? = findArray(element, key)

    @JvmStatic
    fun optArray(element: JsonElement?, key: String): JsonArray? = findArray(element, key)

    /**
     * JsonNull is itself a JsonPrimitive, but findElement has already turned it into null, so
     * callers never see its content.
     */
    private fun primitive(element: JsonElement?, key: String): JsonPrimitive? =
        findElement(element, key) as? JsonPrimitive

    /**
     * content is the primitive's text whatever its kind, so {"n":5} reads "5" and {"b":true} reads
     * "true".
     */
    @JvmStatic
    fun findString(element: JsonElement?, key: String): String? = primitive(element, key)?.content

    @JvmStatic
    fun getString(element: JsonElement?, key: String): String? = findString(element, key)

    /** The string under the key of an Android JSON object; null when it is missing or null. */
    fun getString(json: org.json.JSONObject, key: String): String? =
        if (json.has(key) && !json.isNull(key)) json.optString(key) else null

    @JvmStatic
    fun getString(element: JsonElement?, key: String, defaultValue: String): String =
        findString(element, key) ?: defaultValue

    @JvmStatic
    fun getStringOrNull(element: JsonElement?, key: String): String? = findString(element, key)

    @JvmStatic
    fun optString(element: JsonElement?, key: String): String? = findString(element, key)

    @JvmStatic
    fun getValue(element: JsonElement?, key: String): String? = findString(element, key)

    @JvmStatic
    fun findValue(element: JsonElement?, key: String): String? = findString(element, key)

    @JvmStatic
    fun getBooleanOrNull(element: JsonElement?, key: String): Boolean? = primitive(element, key)?.booleanOrNull

    @JvmStatic
    @JvmOverloads
    fun getBoolean(element: JsonElement?, key: String, defaultValue: Boolean = false): Boolean =
        getBooleanOrNull(element, key) ?: defaultValue

    @JvmStatic
    fun optBoolean(element: JsonElement?, key: String, defaultValue: Boolean): Boolean =
        getBoolean(element, key, defaultValue)

    /**
     * The int comes from the primitive's text: 2.5 or a value outside Int range gives the default
     * rather than a truncated number.
     */
    @JvmStatic
    @JvmOverloads
    fun getInt(element: JsonElement?, key: String, defaultValue: Int = 0): Int =
        primitive(element, key)?.intOrNull ?: defaultValue

    @JvmStatic
    @JvmOverloads
    fun getLong(element: JsonElement?, key: String, defaultValue: Long = 0L): Long =
        primitive(element, key)?.longOrNull ?: defaultValue

    /**
     * The NaN default lets callers tell a missing key from 0 with isNaN, and it matches setFloat,
     * which removes the key for NaN.
     */
    @JvmStatic
    @JvmOverloads
    fun getFloat(element: JsonElement?, key: String, defaultValue: Float = Float.NaN): Float =
        primitive(element, key)?.floatOrNull ?: defaultValue

    @JvmStatic
    fun getFloatOrNaN(element: JsonElement?, key: String): Float = getFloat(element, key, Float.NaN)

    @JvmStatic
    fun readFloat(element: JsonElement?, key: String): Float = getFloat(element, key, Float.NaN)

    @JvmStatic
    fun optFloat(element: JsonElement?, key: String, defaultValue: Float): Float =
        getFloat(element, key, defaultValue)

    /**
     * As with getFloat, the NaN default marks a missing, null or non-numeric value.
     */
    @JvmStatic
    @JvmOverloads
    fun getDouble(element: JsonElement?, key: String, defaultValue: Double = Double.NaN): Double =
        primitive(element, key)?.doubleOrNull ?: defaultValue

    /**
     * A non-object element, including null, gives a new empty LinkedHashMap; an object gives a
     * copy, never the object's own entries.
     */
    @JvmStatic
    fun toMutableMap(element: JsonElement?): MutableMap<String, JsonElement> =
        (element as? JsonObject)?.toMutableMap() ?: LinkedHashMap()

    // Writing

    @JvmStatic
    fun setElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        // Because null deletes the key, these writers never put an explicit JSON null into the
        // map.
        if (value == null) map.remove(key) else map[key] = value
    }

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = setElement(map, key, value)

    /**
     * The given map is wrapped in a JsonObject, which getOrCreateMap relies on not copying, so
     * later changes to value show in the stored object.
     */
    @JvmStatic
    fun putMap(map: MutableMap<String, JsonElement>, key: String, value: Map<String, JsonElement>?) =
        setElement(map, key, value?.let { JsonObject(it) })

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) =
        setElement(map, key, value?.let { JsonPrimitive(it) })

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) = setString(map, key, value)

    @JvmStatic
    fun putJson(map: MutableMap<String, JsonElement>, key: String, value: String?) = setString(map, key, value)

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) {
        // Unlike setBoolean with a default, this always writes the key, false included.
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putBooleanOrNull(map: MutableMap<String, JsonElement>, key: String, value: Boolean?) =
        setElement(map, key, value?.let { JsonPrimitive(it) })

    /**
     * Writes the value only when it differs from the default, which a reader gives back for the
     * missing key.
     */
    @JvmStatic
    fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) {
        // With default false, setBoolean(map, "x", false, false) removes "x" and getBoolean(..,
        // "x", false) still reads false; setBoolean(map, "x", true, false) stores true.
        if (value == defaultValue) map.remove(key) else putBoolean(map, key, value)
    }

    @JvmStatic
    fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) = putBoolean(map, key, value)

    @JvmStatic
    fun setBooleanWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) =
        setBoolean(map, key, value, defaultValue)

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) =
        setBoolean(map, key, value, defaultValue)

    @JvmStatic
    fun putBooleanWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) =
        setBoolean(map, key, value, defaultValue)

    @JvmStatic
    fun putNumber(map: MutableMap<String, JsonElement>, key: String, value: Number?) =
        setElement(map, key, value?.let { JsonPrimitive(it) })

    @JvmStatic
    fun setInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = putNumber(map, key, value)

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = putNumber(map, key, value)

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int, defaultValue: Int) {
        // Same rule as setBoolean: putInt(map, "n", 0, 0) removes "n", and getInt's default of 0
        // reads it back as 0.
        if (value == defaultValue) map.remove(key) else putNumber(map, key, value)
    }

    @JvmStatic
    fun putIntWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Int, defaultValue: Int) =
        putInt(map, key, value, defaultValue)

    @JvmStatic
    fun setLong(map: MutableMap<String, JsonElement>, key: String, value: Long) = putNumber(map, key, value)

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) = putNumber(map, key, value)

    /**
     * NaN means "not set", so it removes the key.
     */
    @JvmStatic
    fun setFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        // Reading the key back with getFloat and its NaN default gives NaN again, so the round
        // trip holds.
        if (value.isNaN()) map.remove(key) else putNumber(map, key, value)
    }

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = setFloat(map, key, value)

    /**
     * The child object under key as a map, created when missing. The parent holds a JsonObject
     * over this very map (JsonObject does not copy), so later writes into it show in the parent.
     */
    @JvmStatic
    fun getOrCreateMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // toMutableMap copies the current child, so the old JsonObject is replaced by a new one
        // over the copy; a caller still holding the old child object will not see later writes. A
        // non-object value under key is replaced by an empty object.
        val child = toMutableMap(map[key])
        map[key] = JsonObject(child)
        return child
    }

    /**
     * A new empty child object under key, replacing any that was there.
     */
    @JvmStatic
    fun createChildMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // Any previous child under key, object or not, is dropped along with its contents.
        val child = LinkedHashMap<String, JsonElement>()
        map[key] = JsonObject(child)
        return child
    }
}

// The same helpers as extensions, for callers that write json.getString("key")

fun JsonElement?.getString(key: String): String? = JsonUtil.getString(this, key)

/**
 * The receiver is nullable, so a null element can call these and simply gets the default or null.
 */
fun JsonElement?.getBoolean(key: String, defaultValue: Boolean = false): Boolean =
    JsonUtil.getBoolean(this, key, defaultValue)

fun JsonElement?.getInt(key: String, defaultValue: Int = 0): Int = JsonUtil.getInt(this, key, defaultValue)

fun JsonElement?.getArray(key: String): JsonArray? = JsonUtil.getArray(this, key)

fun JsonElement?.getObject(key: String): JsonObject? = JsonUtil.getObject(this, key)

fun MutableMap<String, JsonElement>.putString(key: String, value: String?) = JsonUtil.putString(this, key, value)

/**
 * This extension always takes a default and so removes the key when value equals it, unlike
 * JsonUtil's three-argument putBoolean.
 */
fun MutableMap<String, JsonElement>.putBoolean(key: String, value: Boolean, defaultValue: Boolean) =
    JsonUtil.putBooleanWithDefault(this, key, value, defaultValue)

/**
 * A top-level function with the same result as JsonUtil.stringify: null becomes "null".
 */
fun stringify(element: JsonElement?): String = JsonUtil.stringify(element)
