/*
 * Builds a JSON request body that carries an optional commenter token and a domain. toJson creates
 * the map and hands it to fillJson, which subclasses override to append their own keys after
 * calling super.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.putString

/**
 * Unless a caller passes another value, the domain is the fixed comments host, and passing null
 * drops the key.
 */
open class BaseRequest(private val commenterToken: String?, private val domain: String? = "comments.weatherapp.example") {

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        fillJson(json)
        return JsonObject(json)
    }

    // Null values are left out of the request
    open fun fillJson(json: MutableMap<String, JsonElement>) {
        commenterToken?.let { json.putString("commenterToken", it) }
        domain?.let { json.putString("domain", it) }
    }
}
