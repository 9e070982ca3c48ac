package organizerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the organizer's category list; getType tells the adapter which kind of row it is
 * (0: a row that takes no binding).
 */
abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun getType(): Int
}
