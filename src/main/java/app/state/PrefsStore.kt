/*
 * Reads and writes key-value settings in one SharedPreferences file, fetched again on every call.
 * Most public methods are aliases that end in the same handful of getPrefs calls, so values
 * written through any of them can be read back through any other. Writes go through apply, which
 * updates memory at once and saves to disk in the background. A key stored with one type and read
 * as another makes the SharedPreferences getter throw ClassCastException.
 */
package app.state

import android.content.Context
import android.content.SharedPreferences

import app.common.AppContext

object PrefsStore {

    /**
     * Every accessor goes through here, so all of them share the file named by the null name.
     */
    fun getPrefs(): SharedPreferences =
        AppContext.instance.getContext().getSharedPreferences(null as String?, Context.MODE_PRIVATE)

    fun getBooleanOr(key: String, def: Boolean): Boolean = getPrefs().getBoolean(key, def)
    fun putBoolean2(key: String, value: Boolean) = getPrefs().edit().putBoolean(key, value).apply()
    fun getBoolean2(key: String): Boolean = getBooleanOr(key, false)

    /**
     * A missing key or a stored null gives an empty string.
     */
    fun getString2(key: String): String = getStringOr(key) ?: ""
    fun getStringOr(key: String, def: String? = null): String? = getPrefs().getString(key, def)
    /**
     * Passing null removes the key, as SharedPreferences.Editor does.
     */
    fun putString2(key: String, value: String?) = getPrefs().edit().putString(key, value).apply()

    fun getInt2(key: String, def: Int): Int = getPrefs().getInt(key, def)
    fun putInt2(key: String, value: Int) = getPrefs().edit().putInt(key, value).apply()

    fun getLong2(key: String): Long = getPrefs().getLong(key, 0)
    fun getLongOr(key: String, def: Long): Long = getPrefs().getLong(key, def)
    fun putLong2(key: String, value: Long) = getPrefs().edit().putLong(key, value).apply()

    fun contains2(key: String): Boolean = getPrefs().contains(key)
    fun remove2(key: String) = getPrefs().edit().remove(key).apply()

    /**
     * Builds one "key=value" line per stored entry; for example a single true under "a" gives
     * "a=true\n", and no entries give an empty string.
     */
    fun dump(): String {
        val map = getPrefs().all
        return buildString {
            for (key in map.keys) {
                append("$key=${map[key]}\n")
            }
        }
    }

    // The forms the model's settings (YoModel.settings, GeneralSettings) read and write with.
    fun getBoolean(key: String, def: Boolean = false): Boolean = getBooleanOr(key, def)
    fun setBoolean(key: String, value: Boolean) = putBoolean2(key, value)
    fun getInt(key: String, def: Int = 0): Int = getInt2(key, def)
    fun setInt(key: String, value: Int) = putInt2(key, value)
    fun getLong(key: String, def: Long = 0L): Long = getLongOr(key, def)
    fun setLong(key: String, value: Long) = putLong2(key, value)
    fun getString(key: String, def: String? = null): String? = getStringOr(key, def)
    fun getStringOrNull(key: String): String? = getStringOr(key)
    fun setString(key: String, value: String?) = putString2(key, value)
    fun remove(key: String) = remove2(key)

    /** Whatever is stored under the key, of any type; null if nothing. */
    fun readValue(key: String): Any? = getPrefs().all[key]
}
