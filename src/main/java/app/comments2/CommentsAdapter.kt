/*
 * Flattens a list of top-level TreeItems into RecyclerView rows: each item reports how many rows
 * it shows, and a position is resolved by walking the items and subtracting their row counts. Each
 * item added gets a change callback that redraws the whole list, and it is detached again on
 * removal or clear. Binding links each row's CommentAdapterItem to its holder and unlinks the
 * holder's previous item, so an item refers to the holder last bound to it.
 */
package app.comments2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.google.CommentAdapterItem
import app.locale.Localizer
import treeadapter.TreeItem
import views.ViewUtils
import yo.app.R

/**
 * The comments list: top-level entries (plain comment items or comment nodes with their replies)
 * shown row by row. Any change in an entry's tree redraws the list.
 */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.CommentViewHolder>() {
    private val items = ArrayList<TreeItem>()
    /**
     * One lambda shared by all items; removal detaches an item by setting its onChanged to null.
     */
    private val onTreeChanged: () -> Unit = { notifyDataSetChanged() }

    init {
        // Ids come from getItemId, which needs every row to be a CommentAdapterItem.
        setHasStableIds(true)
    }

    /** The number of top-level entries. */
    fun getCount(): Int = items.size

    /**
     * E.g. items with row counts 1 and 3 give 4 rows.
     */
    override fun getItemCount(): Int = items.sumOf { it.rowCount }

    /** The row at an adapter position. */
    fun getItem(position: Int): TreeItem {
        // E.g. row counts [1, 3] and position 2: the first item is skipped (i becomes 1) and the
        // second item's row 1 is returned.
        var i = position
        for (item in items) {
            val n = item.rowCount
            if (i < n) return item.rowAt(i)
            i -= n
        }
        // Reached when position is at or past the total row count.
        throw IndexOutOfBoundsException("position $position of $itemCount")
    }

    /** The top-level entry that shows the row at position. */
    fun getGroupForPosition(position: Int): TreeItem {
        var i = position
        for (item in items) {
            val n = item.rowCount
            // Same walk as getItem, but returns the top-level item instead of the row.
            if (i < n) return item
            i -= n
        }
        throw IndexOutOfBoundsException("position $position of $itemCount")
    }

    /** The top-level index of an entry, -1 when it is not at the top. */
    fun indexOfGroup(item: TreeItem): Int = items.indexOf(item)

    fun addItem(item: TreeItem) = insertItem(items.size, item)

    fun insertItem(index: Int, item: TreeItem) {
        // Clears any holder the item kept, then hooks it to the redraw callback.
        item.holder = null
        item.onChanged = onTreeChanged
        items.add(index, item)
        // Redraws everything; rows after the insert shift by the new item's row count.
        notifyDataSetChanged()
    }

    fun removeGroup(group: TreeItem) {
        // Only an item found at the top level is detached and redrawn; otherwise nothing happens.
        if (items.remove(group)) {
            group.onChanged = null
            notifyDataSetChanged()
        }
    }

    fun clear() {
        items.forEach { it.onChanged = null }
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * A row that is not a CommentAdapterItem throws ClassCastException here.
     */
    override fun getItemId(position: Int): Long = (getItem(position) as CommentAdapterItem).getId()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_list_item, parent, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val item = getItem(position) as CommentAdapterItem
        // Unlinks the holder's previous item first, so it no longer refers to a view that now
        // shows another row.
        holder.item?.setViewHolder(null)
        holder.item = item
        item.setViewHolder(holder)
        holder.bind(item)
    }

    override fun onViewRecycled(holder: CommentViewHolder) {
        // The item is unlinked when its view goes back to the pool.
        holder.item?.setViewHolder(null)
        holder.item = null
    }

    class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: CommentAdapterItem? = null
        /**
         * The !! makes a layout missing any of these ids fail when the holder is created.
         */
        private val author: TextView = view.findViewById(R.id.author)!!
        private val text: TextView = view.findViewById(R.id.text)!!
        private val menuButton: View = view.findViewById(R.id.menu_button)!!
        private val reply: TextView = view.findViewById(R.id.reply)!!
        private val share: TextView = view.findViewById(R.id.share)!!
        private val showMore: TextView = view.findViewById(R.id.show_more)!!
        private val progress: View = view.findViewById(R.id.progress)!!

        fun bind(item: CommentAdapterItem) {
            val comment = item.comment
            // Replies are indented one step a level.
            val indent = itemView.resources.getDimensionPixelSize(R.dimen.base_content_margin)
            // E.g. level 1 gets no start padding and level 3 twice base_content_margin; top, end
            // and bottom padding are kept.
            itemView.setPaddingRelative(indent * (item.collectionLevel - 1), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)
            author.text = comment.author.getName()
            text.text = comment.message
            reply.text = Localizer.get("Reply")
            share.text = Localizer.get("Share")
            showMore.text = Localizer.get("Show more")
            // Replies not loaded yet are offered through "show more", with progress while they load.
            val hasMore = comment.hasPending
            // While loading, progress shows and show more is hidden.
            ViewUtils.setVisible(showMore, hasMore && !item.isLoading)
            ViewUtils.setVisible(progress, item.isLoading)
            val listener = item.listener
            // Each listener reads bindingAdapterPosition at tap time, so it reports the row's
            // current position, or RecyclerView.NO_POSITION if the row is no longer bound.
            menuButton.setOnClickListener { v -> listener.onShowMenu(v, bindingAdapterPosition, comment) }
            reply.setOnClickListener { listener.onReply(bindingAdapterPosition, comment) }
            share.setOnClickListener { listener.onShare(bindingAdapterPosition, item) }
            showMore.setOnClickListener { listener.onShowMore(bindingAdapterPosition, item) }
        }
    }
}
