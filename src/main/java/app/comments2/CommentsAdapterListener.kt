package app.comments2

import android.view.View
import app.auth.google.CommentAdapterItem
import comments.LogEntry

/**
 * What a comment row reports: pos is the row's position in the comments list.
 */
interface CommentsAdapterListener {
    /** The row's "show more" was tapped: its replies are to be loaded. */
    fun onShowMore(pos: Int, item: CommentAdapterItem)

    fun onShowMenu(view: View, pos: Int, item: LogEntry)

    fun onReply(pos: Int, item: LogEntry)

    fun onShare(pos: Int, item: CommentAdapterItem)
}
