/*
 * Holds the outcome of a comments API call as a success flag and an optional message. The
 * companion parser fills both from a JSON object, and the class is open so list responses can add
 * their own payload.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getString

open class ApiResponse {
    private var success = false
    private var message: String? = null

    fun getMessage(): String? = message

    fun isSuccess(): Boolean = success

    fun setMessage(message: String?) {
        this.message = message
    }

    fun setSuccess(value: Boolean) {
        this.success = value
    }

    companion object ApiResponseParser {
        fun parse(json: JsonObject): ApiResponse {
            val result = ApiResponse()
            // The message field is nullable, so a null from getString is stored as is and is not
            // turned into an empty string.
            result.setMessage(json.getString("message"))
            result.setSuccess(json.getBoolean("success", false))
            return result
        }
    }

}
