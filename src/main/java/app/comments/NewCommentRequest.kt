/*
 * Assembles the JSON body for posting a new comment: the markdown text, parent id, commenter
 * token, fixed domain, page path and an optional language. Keys are written in that order.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.putString

class NewCommentRequest {
    private var markdown: String = ""
    private var lang: String? = null
    /**
     * This is the same "root" literal that CommentData.isRoot checks. Unless setParentHex is
     * called, the request carries the top-level marker rather than an empty parent.
     */
    private var parentHex: String = "root"
    private var commenterToken: String = ""
    private val domain: String = "comments.weatherapp.example"
    private var path: String = ""

    fun setMarkdown(markdown: String) {
        this.markdown = markdown
    }

    fun setLang(value: String?) {
        lang = value
    }

    fun setParentHex(parentHex: String) {
        this.parentHex = parentHex
    }

    fun setPath(path: String) {
        this.path = path
    }

    fun setCommenterToken(commenterToken: String) {
        this.commenterToken = commenterToken
    }

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        json.putString("markdown", markdown)
        json.putString("parentHex", parentHex)
        json.putString("commenterToken", commenterToken)
        json.putString("domain", domain)
        json.putString("path", path)
        // lang is the only value here that can be null, because setLang accepts null.
        json.putString("lang", lang)
        return JsonObject(json)
    }
}
