/*
 * Builds a JSON body that pairs a comment id with a commenter token. Both values default to empty
 * strings and are always written, with the comment id first.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.putString

class CommentTokenRequest {
    private var commentHex: String = ""
    private var commenterToken: String = ""

    fun setCommentHex(commentHex: String) {
        this.commentHex = commentHex
    }

    fun setCommenterToken(commenterToken: String) {
        this.commenterToken = commenterToken
    }

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        json.putString("commentHex", commentHex)
        json.putString("commenterToken", commenterToken)
        return JsonObject(json)
    }
}
