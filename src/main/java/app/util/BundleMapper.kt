package app.util

import android.os.Bundle

/**
 * Reads an Android Bundle into plain values, as Bundle2 holds them.
 */
object BundleMapper {
    /**
     * Every key with its value; a null bundle gives an empty map.
     */
    @JvmStatic
    fun toMap(bundle: Bundle?): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        if (bundle == null) return map
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            map[key] = bundle.get(key)
        }
        return map
    }

    @JvmStatic
    fun getString(bundle: Bundle?, key: String): String? = bundle?.getString(key)
}
