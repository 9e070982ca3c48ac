package viewholders

import android.view.View
import app.pritavan.CategoryItem
import organizerview.CategoryRowViewHolder

/**
 * A row of the organizer's category list; viewType tells the adapter which kind of row it is.
 */
abstract class BaseViewHolder(itemView: View) : CategoryRowViewHolder(itemView) {
    abstract val viewType: Int

    override fun getType(): Int = viewType

    override fun bind(row: Int, categoryViewItem: CategoryItem) {
    }
}
