/*
 * Parses a success flag and a message. A missing key gives false or an empty string, so neither
 * value is ever null.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getString

class SimpleResponse {
    private var success: Boolean = false
    private var message: String = ""

    fun setMessage(message: String) {
        this.message = message
    }

    fun isSuccess(): Boolean =success

    fun setSuccess(value: Boolean) {
        this.success = value
    }

    companion object SimpleResponseParser {
        fun parse(json: JsonObject): SimpleResponse {
            val result = SimpleResponse()
            result.setSuccess(json.getBoolean("success", false))
            result.setMessage(json.getString("message") ?: "")
            return result
        }
    }

}
