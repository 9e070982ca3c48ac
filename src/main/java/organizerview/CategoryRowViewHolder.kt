package organizerview

import android.view.View
import app.pritavan.CategoryItem

/**
 * A row of the organizer that shows one category, bound at its adapter position.
 */
abstract class CategoryRowViewHolder(itemView: View) : ViewHolderBase(itemView) {
    abstract fun bind(position: Int, category: CategoryItem)
}
