package diff

import androidx.recyclerview.widget.DiffUtil
import app.pritavan.CategoryItem

class LandscapeDiffCallback(
    private val oldState: CategoryItem,
    private val newState: CategoryItem
) : DiffUtil.Callback() {
    /**
     * A change of edit mode makes every row count as different, so the whole list is rebound.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldState.isEditMode != newState.isEditMode) return false
        return oldState.items[oldItemPosition] == newState.items[newItemPosition]
    }

    /**
     * Contents compare only the category and landscape ids; other fields changing do not trigger a rebind.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldState.isEditMode != newState.isEditMode) return false
        val oldItem = oldState.items[oldItemPosition]
        val newItem = newState.items[newItemPosition]
        if (oldItem.categoryId != newItem.categoryId) return false
        if (oldItem.landscapeId != newItem.landscapeId) return false
        return true
    }

    /**
     * The new list's size, then the old one's.
     */
    override fun getNewListSize(): Int {
        return newState.items.size
    }

    override fun getOldListSize(): Int {
        return oldState.items.size
    }
}
