package app.comments

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Asks for the replies under one comment of a page.
 */
class SubTreeCommentRequest : CookieInfo() {
    private var parentHex = "root"

    fun setParentHex(parentHex: String) {
        this.parentHex = parentHex
    }

    override fun toJson(): JsonObject {
        return JsonObject(super.toJson() + ("parentHex" to JsonPrimitive(parentHex)))
    }
}
