/*
 * Serializes an action on a single comment as JSON with the comment id, commenter id and commenter
 * token. All three default to empty strings, so fields that were never set are still sent as empty
 * values rather than left out.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.putString

class CommentActionRequest {
    private var commenterToken: String = ""
    private var commenterHex: String = ""
    private var commentHex: String = ""

    fun setCommentHex(commentHex: String) {
        this.commentHex = commentHex
    }

    fun setCommenterHex(commenterHex: String) {
        this.commenterHex = commenterHex
    }

    fun setCommenterToken(commenterToken: String) {
        this.commenterToken = commenterToken
    }

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        // mutableMapOf keeps insertion order and JsonObject wraps that map, so the keys appear in
        // this order in the output.
        json.putString("commentHex", commentHex)
        json.putString("commenterHex", commenterHex)
        json.putString("commenterToken", commenterToken)
        // Written a second time with the same value; the key keeps its first position
        json.putString("commentHex", commentHex)
        return JsonObject(json)
    }
}
