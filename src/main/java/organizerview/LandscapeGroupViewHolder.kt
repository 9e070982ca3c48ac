package organizerview

import android.view.View
import app.landscape.view.ItemActionListener
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem

/**
 * A stub tile in a category row (StubViewHolder.createView): it stands for a landscape whose
 * info is not loaded yet and is not clickable.
 */
class LandscapeGroupViewHolder(itemView: View, listener: ItemActionListener) : LandscapeItemViewHolderBase(itemView) {
    override fun bind(row: Int, categoryViewItem: CategoryItem, item: LandscapeItem) {
        itemView.isSelected = item.isSelected
    }
}
