package diff

import androidx.recyclerview.widget.h_2
import app.pritavan.CategoryItem

class LandscapeDiffCallback(
    private val oldState: CategoryItem,
    private val newState: CategoryItem
) : h_2.b_2() {
    /**
     * A change of modeFlag makes every row count as different, so the whole list is rebound.
     */
    override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldState.modeFlag != newState.modeFlag) return false
        return oldState.items[oldItemPosition] == newState.items[newItemPosition]
    }

    /**
     * Contents compare only tag and id; other fields changing do not trigger a rebind.
     */
    override fun b(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldState.modeFlag != newState.modeFlag) return false
        val oldItem = oldState.items[oldItemPosition]
        val newItem = newState.items[newItemPosition]
        if (oldItem.tag != newItem.tag) return false
        if (oldItem.id != newItem.id) return false
        return true
    }

    /**
     * d is the new list size and e the old one.
     */
    override fun d(): Int {
        return newState.items.size
    }

    override fun e(): Int {
        return oldState.items.size
    }
}
