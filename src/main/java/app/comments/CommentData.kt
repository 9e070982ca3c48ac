/*
 * Models one comment from a comments page: its ids, parent link, markdown and rendered HTML,
 * creation date, score, direction, deleted flag and reply count. The companion parser sets all ten
 * fields from a JSON element. Any missing key falls back to an empty string, 0, false or the
 * "root" parent. isRoot separates top-level comments from replies by checking parentHex against
 * that literal.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getInt
import rs.lib.mp.json.getString

class CommentData {
    private var commentHex: String = ""
    private var commenterHex: String = ""
    /**
     * The literal "root" is used both here and as the parser's fallback. A comment whose parent is
     * never given therefore counts as top-level.
     */
    private var parentHex: String = "root"
    private var markdown: String = ""
    private var html: String = ""
    private var creationDate: String = ""
    private var score = 0
    private var direction = 0
    private var deleted = false
    private var repliesCount = 0

    /**
     * For example, a parentHex of "root" gives true, while any other value, including an empty
     * string, gives false.
     */
    fun isRoot(): Boolean = "root" == parentHex

    fun setCommentHex(commentHex: String) {
        this.commentHex = commentHex
    }

    fun setCommenterHex(commenterHex: String) {
        this.commenterHex = commenterHex
    }

    fun setCreationDate(creationDate: String) {
        this.creationDate = creationDate
    }

    fun setHtml(html: String) {
        this.html = html
    }

    fun setMarkdown(markdown: String) {
        this.markdown = markdown
    }

    fun setParentHex(parentHex: String) {
        this.parentHex = parentHex
    }

    fun getCommentHex(): String = commentHex

    fun getCommenterHex(): String = commenterHex

    fun getCreationDate(): String = creationDate

    fun getHtml(): String = html

    fun getMarkdown(): String = markdown

    fun getParentHex(): String = parentHex

    fun getRepliesCount(): Int = repliesCount

    fun setDeleted(deleted: Boolean) {
        this.deleted = deleted
    }

    fun setDirection(direction: Int) {
        this.direction = direction
    }

    fun setRepliesCount(repliesCount: Int) {
        this.repliesCount = repliesCount
    }

    fun setScore(score: Int) {
        this.score = score
    }

    companion object CommentDataParser {
        /**
         * The parameter is a JsonElement rather than a JsonObject, so CommentsPage can pass each
         * array item straight in without a cast.
         */
        fun parse(json: JsonElement): CommentData {
            val commentData = CommentData()
            commentData.setRepliesCount(json.getInt("repliesCount", 0))
            commentData.setDeleted(json.getBoolean("deleted", false))
            commentData.setDirection(json.getInt("direction", 0))
            commentData.setCreationDate(json.getString("creationDate") ?: "")
            commentData.setScore(json.getInt("score", 0))
            commentData.setHtml(json.getString("html") ?: "")
            commentData.setMarkdown(json.getString("markdown") ?: "")
            // Falling back to "root" rather than "" keeps a comment without a parentHex key
            // classed as top-level by isRoot.
            commentData.setParentHex(json.getString("parentHex") ?: "root")
            commentData.setCommentHex(json.getString("commentHex") ?: "")
            commentData.setCommenterHex(json.getString("commenterHex") ?: "")
            return commentData
        }
    }

}
