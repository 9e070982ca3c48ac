/*
 * Parses a commenter token and a success flag. The token is kept nullable, so a null from
 * getString reaches getCommenterToken unchanged instead of being replaced with an empty string.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getString

class TokenResponse2 {
    private var success = false
    private var commenterToken: String? = null

    fun getCommenterToken(): String? = commenterToken

    fun setCommenterToken(value: String?) {
        commenterToken = value
    }

    fun setSuccess(value: Boolean) {
        success = value
    }

    companion object TokenResponseParser {
        fun parse(json: JsonObject): TokenResponse2 {
            val result = TokenResponse2()
            result.setCommenterToken(json.getString("commenterToken"))
            // A missing success key gives false.
            result.setSuccess(json.getBoolean("success", false))
            return result
        }
    }

}
