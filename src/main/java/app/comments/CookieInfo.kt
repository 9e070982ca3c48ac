/*
 * Builds a JSON description of a commenter cookie from a token, the fixed comments domain and a
 * path. The token and path default to empty strings and are always written. The class is open, so
 * subclasses can override toJson.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.putString

open class CookieInfo {
    private var commenterToken: String = ""
    private val domain: String = "comments.weatherapp.example"
    private var path = ""

    fun setPath(path: String) {
        this.path = path
    }

    fun setCommenterToken(commenterToken: String) {
        this.commenterToken = commenterToken
    }

    open fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        json.putString("commenterToken", commenterToken)
        json.putString("domain", domain)
        json.putString("path", path)
        return JsonObject(json)
    }
}
