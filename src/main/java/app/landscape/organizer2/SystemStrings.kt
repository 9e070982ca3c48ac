/*
 * Looks up a named string among Android's own platform resources, returning defaultValue when
 * getIdentifier returns 0.
 */
package app.landscape.organizer2

import android.content.res.Resources

object SystemStrings {
    @JvmStatic
    fun getSystemString(name: String?, defaultValue: String): String {
        var result: String = defaultValue
        val id = Resources.getSystem().getIdentifier(name, "string", "android")
        if (id != 0) result = Resources.getSystem().getString(id)
        return result
    }
}
