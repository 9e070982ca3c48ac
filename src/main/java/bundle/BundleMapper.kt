package bundle

import android.os.Bundle

/**
 * Reads an Android Bundle into the plain map that Bundle2 and the view models use. Nested bundles
 * become nested maps; other values are taken as they are.
 */
object BundleMapper {
    @JvmStatic
    fun toMap(bundle: Bundle?): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        if (bundle == null) return map
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            map[key] = if (value is Bundle) toMap(value) else value
        }
        return map
    }

    @JvmStatic
    fun fromBundle(bundle: Bundle?): Map<String, Any?> = toMap(bundle)

    @JvmStatic
    fun getString(bundle: Bundle?, key: String): String? = bundle?.getString(key)

    /** From arguments that are there: an absent string reads as empty. */
    @JvmName("getStringOrEmpty")
    fun getString(bundle: Bundle, key: String): String = bundle.getString(key, "")
}
