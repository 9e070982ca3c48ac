/*
 * Builds a JSON body that holds only the comment id, which is sent as an empty string unless set.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommentHexRequest {
    private var commentHex: String = ""

    fun setCommentHex(commentHex: String) {
        this.commentHex = commentHex
    }

    fun toJson(): JsonObject {
        return JsonObject(mapOf("commentHex" to JsonPrimitive(commentHex)))
    }
}
