package app.state

import android.content.SharedPreferences

import app.common.AppContext

object PrefsStore {

    /**
     * Every accessor re-fetches the same store; mode 0 is MODE_PRIVATE.
     */
    fun getPrefs(): SharedPreferences =
        AppContext.instance.getContext().getSharedPreferences(null as String?, 0)

    fun getBooleanOr(key: String, def: Boolean): Boolean = getPrefs().getBoolean(key, def)
    /**
     * apply() updates memory at once and writes to disk asynchronously, so a later read sees the
     * value but a crash may lose it.
     */
    fun putBoolean2(key: String, value: Boolean) = getPrefs().edit().putBoolean(key, value).apply()
    fun getBoolean2(key: String): Boolean = getBooleanOr(key, false)

    /**
     * A missing key or a stored null both read as an empty string.
     */
    fun getString2(key: String): String = getStringOr(key) ?: ""
    fun getStringOr(key: String, def: String? = null): String? = getPrefs().getString(key, def)
    /**
     * A null value removes the key rather than storing null.
     */
    fun putString2(key: String, value: String?) = getPrefs().edit().putString(key, value).apply()

    fun getInt2(key: String, def: Int): Int = getPrefs().getInt(key, def)
    fun putInt2(key: String, value: Int) = getPrefs().edit().putInt(key, value).apply()

    /**
     * A missing key reads as 0.
     */
    fun getLong2(key: String): Long = getPrefs().getLong(key, 0)
    fun getLongOr(key: String, def: Long): Long = getPrefs().getLong(key, def)
    fun putLong2(key: String, value: Long) = getPrefs().edit().putLong(key, value).apply()

    fun contains2(key: String): Boolean = getPrefs().contains(key)
    fun remove2(key: String) = getPrefs().edit().remove(key).apply()

    /**
     * One "key=value" line per entry, in whatever order the map yields.
     */
    fun dump(): String {
        val map = getPrefs().all
        return buildString {
            for (key in map.keys) {
                append("$key=${map[key]}\n")
            }
        }
    }
}
