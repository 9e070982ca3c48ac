/*
 * Base for rows in the suggestion list. SwipeCallback reads swipeEnabled and isSelected to decide
 * which rows may be swiped or dragged, and calls setDragging while a row moves.
 */
package search

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.core.SuggestionItem

abstract class SuggestionViewHolder<T : SuggestionItem>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var swipeEnabled = false
    var expanded = false

    abstract fun bind(position: Int, item: T)
    abstract fun setDragging(dragging: Boolean)
    abstract fun isSelected(): Boolean
    abstract fun setSelected(selected: Boolean)
}
