package comments

import app.comments.CommenterInfo

/**
 * A row of the blocked (or banned) commenters screen. isBlocked is true while the commenter is
 * being unblocked, so the row shows progress instead of its button.
 */
class BlockedCommenter(val info: CommenterInfo) {
    var isBlocked = false

    fun name(): String = info.getName()
}
