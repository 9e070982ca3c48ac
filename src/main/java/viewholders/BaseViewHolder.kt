package viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.pritavan.CategoryItem

/**
 * A row of the organizer's category list; viewType tells the adapter which kind of row it is.
 */
abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract val viewType: Int

    open fun bind(row: Int, categoryViewItem: CategoryItem) {
    }
}
