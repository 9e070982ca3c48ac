package app.auth.google

import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentTreeNode
import app.comments2.CommentsAdapterListener
import comments.LogEntry
import treeadapter.TreeItem

/**
 * One comment row of the comments list: the comment, the comment it answers, its depth (1 for a
 * top-level comment), the listener its row reports to, and the node it sits in (parent) and the
 * node it heads when it has replies (group).
 */
class CommentAdapterItem(
    val parentComment: LogEntry?,
    val comment: LogEntry,
    val collectionLevel: Int,
    val listener: CommentsAdapterListener,
    parentGroup: CommentTreeNode? = null,
) : TreeItem() {
    /** The node the item sits in, null for a top-level item. */
    val parent: CommentTreeNode? = parentGroup

    /** The node this item heads, null while it shows no replies. */
    var group: CommentTreeNode? = null

    /** True while the item's replies are loading. */
    var loading = false

    private var viewHolder: RecyclerView.ViewHolder? = null

    // The names the tree builder and the load-more callback use for the same values.
    val entry: LogEntry
        get() = comment
    val level: Int
        get() = collectionLevel
    val sortKey: CommentsAdapterListener
        get() = listener
    var node: CommentTreeNode?
        get() = group
        set(value) {
            group = value
        }
    var isLoading: Boolean
        get() = loading
        @JvmName("changeLoading")
        set(value) {
            loading = value
        }

    /** Stable over the item's life: comments are told apart by their label (hex). */
    fun getId(): Long = comment.label.hashCode().toLong() and 0xffffffffL

    /** The holder the row is bound to now, null while it is off screen. */
    fun getViewHolder(): RecyclerView.ViewHolder? = viewHolder

    fun setViewHolder(holder: RecyclerView.ViewHolder?) {
        viewHolder = holder
    }
}
