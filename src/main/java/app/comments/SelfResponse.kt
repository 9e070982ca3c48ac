/*
 * Builds a SelfResponse from a parsed JSON object through the companion parser, which is the only
 * code that sets the two fields; callers read them through the getters.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getObject

/**
 * The answer to commenter/self: the commenter that the token belongs to.
 */
class SelfResponse {
    private var success = false
    private var commenter: CommenterInfo? = null

    fun isSuccess(): Boolean = success

    fun getCommenter(): CommenterInfo? = commenter

    companion object SelfResponseParser {
        fun parse(json: JsonObject): SelfResponse {
            val result = SelfResponse()
            result.success = json.getBoolean("success", false)
            // When getObject yields null, commenter stays null; success defaults to false when
            // absent.
            result.commenter = json.getObject("commenter")?.let { CommenterInfo.parse(it) }
            return result
        }
    }
}
