/*
 * Holders for landscape tiles; subclasses implement bind, which receives the row index, the row's
 * category and the tile's item.
 */
package organizerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem

/**
 * A landscape tile inside a category row.
 */
abstract class LandscapeItemViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(row: Int, categoryViewItem: CategoryItem, item: LandscapeItem)
}
