/*
 * Parses a response that reports a comment's state together with its rendered HTML and comment id.
 * Missing string keys become empty strings and a missing success flag becomes false, so no field
 * is ever null after parse.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getString

class CommentStateResponse {
    private var success: Boolean = false
    private var state: String = ""
    private var html: String = ""
    private var commentHex: String = ""

    fun setCommentHex(commentHex: String) {
        this.commentHex = commentHex
    }

    fun setHtml(html: String) {
        this.html = html
    }

    fun setState(state: String) {
        this.state = state
    }

    fun getCommentHex(): String = commentHex

    fun getHtml(): String= html

    fun isSuccess(): Boolean = success

    fun setSuccess(success: Boolean) {
        this.success = success
    }

    companion object CommentStateResponseParser {
        fun parse(json: JsonObject): CommentStateResponse {
            val result = CommentStateResponse()
            // The state text is stored verbatim, and no set of allowed values is checked here.
            result.setState(json.getString("state") ?: "")
            result.setSuccess(json.getBoolean("success", false))
            result.setHtml(json.getString("html") ?: "")
            result.setCommentHex(json.getString("commentHex") ?: "")
            return result
        }
    }

}
