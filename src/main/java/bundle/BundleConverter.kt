package bundle

import android.os.Bundle

/**
 * Writes a plain map (as Bundle2 holds it) into an Android Bundle: strings, numbers, booleans,
 * string arrays and nested maps (as bundles). A value of another kind is an error.
 */
object BundleConverter {
    @JvmStatic
    fun toBundle(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        putMap(map, bundle)
        return bundle
    }

    @JvmStatic
    fun putMap(map: Map<String, Any?>, bundle: Bundle) {
        for ((key, value) in map) {
            when (value) {
                null -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Array<*> -> bundle.putStringArray(key, value.map { it as String }.toTypedArray())
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    bundle.putBundle(key, toBundle(value as Map<String, Any?>))
                }
                else -> throw IllegalArgumentException("Unsupported value for $key: $value")
            }
        }
    }
}
