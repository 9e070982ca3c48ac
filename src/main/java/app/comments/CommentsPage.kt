/*
 * Parses one page of comments into the total count, the page number, a moderator flag, the list of
 * comments and a map of commenters. Comments keep the order of the JSON array. Commenters are
 * keyed by the property names of the commenters object. Any missing key gives 0, false or an empty
 * collection.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getArray
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getInt
import rs.lib.mp.json.getObject

class CommentsPage {
    private var commenters = mapOf<String, CommenterInfo>()
    private var comments = listOf<CommentData>()
    private var page = 0
    private var totalComments = 0
    private var moderator = false

    fun setCommenters(commenters: Map<String, CommenterInfo>) {
        this.commenters = commenters
    }

    fun setComments(comments: List<CommentData>) {
        this.comments = comments
    }

    fun getCommenters(): Map<String, CommenterInfo> {
        return commenters
    }

    fun getComments(): List<CommentData> {
        return comments
    }

    fun getTotalComments(): Int {
        return totalComments
    }

    fun isModerator() = moderator

    fun setModerator(value: Boolean) {
        moderator = value
    }

    fun setPage(value: Int) {
        page = value
    }

    fun setTotalComments(value: Int) {
        totalComments = value
    }

    companion object CommentsPageParser {
        fun parse(json: JsonObject): CommentsPage {
            val result = CommentsPage()
            // The fallback is the freshly created object's own value, which is false.
            result.setModerator(json.getBoolean("isModerator", result.isModerator()))
            result.setTotalComments(json.getInt("totalComments", 0))
            result.setPage(json.getInt("page", 0))

            val list = mutableListOf<CommentData>()
            json.getArray("comments")?.forEach {
                list.add(CommentData.parse(it))
            }
            result.setComments(list)

            val commentersMap = mutableMapOf<String, CommenterInfo>()
            // If the commenters object is missing, the map stays empty. Any key for which
            // getObject returns null is skipped, so the map can hold fewer entries than the JSON
            // object has keys.
            json.getObject("commenters")?.let {
                for (key in it.keys) {
                    val commenterJson = it.getObject(key)
                    // Inside this block, it refers to the single commenter's JSON and shadows the
                    // outer commenters object.
                    commenterJson?.let {
                        commentersMap.put(key, CommenterInfo.parse(it))
                    }
                }
            }

            result.setCommenters(commentersMap)

            return result
        }
    }
}
