package organizerview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * A category row whose landscapes are not loaded yet: its empty row keeps the height of one
 * thumbnail, so the list does not jump when the items come.
 */
class StubViewHolder(itemView: View, thumbnailSize: Int) : ViewHolderBase(itemView) {
    init {
        itemView.findViewById<View>(R.id.list)!!.layoutParams.height = thumbnailSize
    }

    override fun getType(): Int = 4

    companion object {
        /**
         * An empty tile of thumbnailSize by thumbnailSize, standing for a landscape not loaded yet.
         */
        fun createView(thumbnailSize: Int, parent: ViewGroup): View {
            val view = View(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(thumbnailSize, thumbnailSize)
            return view
        }
    }
}
