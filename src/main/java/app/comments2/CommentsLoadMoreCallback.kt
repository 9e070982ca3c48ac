/*
 * Applies the result of a "load more" request to one adapter row. A loading status marks the item
 * busy and refreshes it. Any other status clears the flag, stores returned children and resets
 * pending. The fragment then either adds or removes a group for the item currently at that
 * position.
 */
package app.comments2

import app.auth.google.CommentAdapterItem
import comments.LogEntry
import app.log.Logger
import app.data.result.Resource

internal class CommentsLoadMoreCallback(
    private val commentItem: CommentAdapterItem,
    private val fragment: CommentsFragment,
    private val position: Int
) : (Resource<List<LogEntry>>) -> Unit {
    override fun invoke(resource: Resource<List<LogEntry>>) {
        Logger.i("CommentsFragment", "onLoadMore: $resource")
        // status 1: more comments are still being loaded
        if (resource.status == 1) {
            commentItem.loading = true
            fragment.commentsAdapter.notifyItemChanged(position)
        }
        else {
            commentItem.loading = false
            // Null data keeps the existing children and pending count, though loading is still
            // cleared.
            resource.data?.let { commentItem.comment.children = it; commentItem.comment.pending = 0 }
            fragment.commentsAdapter.notifyItemChanged(position)
            // Re-read from the adapter, so the group decision uses whatever item now sits at
            // position, judged by whether it has a node.
            val currentItem = fragment.commentsAdapter.getItem(position) as CommentAdapterItem
            if (currentItem.node == null) {
                fragment.addGroupFor(currentItem)
            }
            else {
                fragment.removeFromGroupFor(currentItem)
            }
        }
    }
}
