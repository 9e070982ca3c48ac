/*
 * Builds a JSON body whose single key is commenterToken. The value is an empty string unless
 * setCommenterToken was called first.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.putString

class TokenRequest {
    private var commenterToken: String = ""

    fun setCommenterToken(commenterToken: String) {
        this.commenterToken = commenterToken
    }

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        json.putString("commenterToken", commenterToken)
        return JsonObject(json)
    }
}
