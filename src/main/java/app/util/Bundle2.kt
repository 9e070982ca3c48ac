/*
 * Keeps named values in an insertion-ordered map that callers can also reach directly through map.
 * The typed getters return a value only when it has the asked type, and otherwise null or the
 * default, so a wrong type reads like an absent key.
 */
package app.util

/**
 * Named values handed between screens, view models and intents without the Android Bundle;
 * BundleConverter turns its map into a Bundle at the Android edge.
 */
class Bundle2(map: Map<String, Any?> = emptyMap()) {
    /**
     * A copy of the given map, so later changes to the caller's map do not reach the bundle.
     */
    val map: MutableMap<String, Any?> = LinkedHashMap(map)

    fun toMap(): Map<String, Any?> = LinkedHashMap(map)

    fun containsKey(key: String): Boolean = map.containsKey(key)

    fun getObject(key: String): Any? = map[key]

    fun putAll(other: Map<String, Any?>) {
        map.putAll(other)
    }

    fun putAll(other: Bundle2) = putAll(other.map)

    fun getString(key: String): String? = map[key] as? String

    /**
     * Throws IllegalStateException when the key is absent, holds null or holds a non-String.
     */
    fun requireString(key: String): String = checkNotNull(getString(key)) { "No string for $key" }

    fun getStringOrDefault(key: String, defaultValue: String): String = getString(key) ?: defaultValue

    fun getString(key: String, defaultValue: String): String = getStringOrDefault(key, defaultValue)

    fun putString(key: String, value: String?) {
        map[key] = value
    }

    @JvmOverloads
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = map[key] as? Boolean ?: defaultValue

    fun putBoolean(key: String, value: Boolean) {
        map[key] = value
    }

    /**
     * Accepts any Number and truncates it, so a stored 2.9 reads as 2.
     */
    @JvmOverloads
    fun getInt(key: String, defaultValue: Int = 0): Int = (map[key] as? Number)?.toInt() ?: defaultValue

    fun putInt(key: String, value: Int) {
        map[key] = value
    }

    @JvmOverloads
    fun getDouble(key: String, defaultValue: Double = 0.0): Double = (map[key] as? Number)?.toDouble() ?: defaultValue

    fun putDouble(key: String, value: Double) {
        map[key] = value
    }

    override fun toString(): String = "Bundle2$map"
}
