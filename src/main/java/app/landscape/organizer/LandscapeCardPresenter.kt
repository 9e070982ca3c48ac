/*
 * Builds an OrganizerItemView for each card and binds a CardItem to it, then passes thumbnail
 * loading and clicks to the ItemActionListener it was given. The listener gets the card's position
 * in its row together with the landscape.
 */
package app.landscape.organizer

import android.text.TextUtils
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import app.landscape.view.ItemActionListener
import app.tv.OrganizerItemView

/**
 * Creates landscape card views and binds card items to them.
 */
class LandscapeCardPresenter(private val viewHolderModel: ItemActionListener) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val context = checkNotNull(parent?.context)
        val cardView = OrganizerItemView(context)
        return ViewHolder(cardView)
    }


    override fun onBindViewHolder(tmp: ViewHolder?, tmp2: Any?) {
        val data = checkNotNull(tmp2)
        val holder = checkNotNull(tmp)
        val item = data as CardItem
        val cardView = holder.view as OrganizerItemView
        cardView.bind(item)

        val imageUrl = item.landscapeItem.thumbnailUrl
        // A thumbnail is requested only when its category reports thumbnails ready and the URL is
        // non-empty; otherwise the card keeps whatever bind set.
        if (item.categoryItem.thumbnailsReady && !TextUtils.isEmpty(imageUrl)) {
            viewHolderModel.loadThumbnail(item.position, item.landscapeItem, cardView.image)
        }
        // The listener is set again on each bind, so a recycled view reports the item it now shows
        // and not an earlier one.
        holder.view.setOnClickListener { viewHolderModel.onItemClick(item.position, item.landscapeItem) }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
}
