package app.comments

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.putString

/**
 * Adds commenterHex to the body built by BaseRequest, after the token and default-domain keys that
 * super.fillJson writes.
 */
class CommenterHexParams(token: String?, private val commenterHex: String) : BaseRequest(token) {
    override fun fillJson(json: MutableMap<String, JsonElement>) {
        super.fillJson(json)
        json.putString("commenterHex", commenterHex)
    }
}
