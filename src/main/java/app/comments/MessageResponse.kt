/*
 * Parses a success flag and a message. Unlike ApiResponse, the message here is non-null, because a
 * missing key becomes an empty string. A missing success flag becomes false, and both values can
 * be read back through the getters.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getString

class MessageResponse {
    private var success: Boolean = false
    private var message = ""

    fun getMessage(): String = message

    fun isSuccess(): Boolean =success

    fun setMessage(message: String) {
        this.message = message
    }

    fun setSuccess(success: Boolean) {
        this.success = success
    }

    companion object MessageResponseParser {
        fun parse(json: JsonObject): MessageResponse {
            val result = MessageResponse()
            result.setSuccess(json.getBoolean("success", false))
            result.setMessage(json.getString("message") ?: "")
            return result
        }
    }

}
