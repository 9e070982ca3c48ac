package app.landscape.view

import android.widget.ImageView
import app.pritavan.LandscapeItem

/**
 * What a landscape tile of the organizer asks its screen: a click, a long click (true when it
 * starts the selection), its thumbnail into the image view, and deleting the item.
 */
interface ItemActionListener {
    fun onItemClick(index: Int, item: LandscapeItem)

    fun onItemLongClick(index: Int, item: LandscapeItem): Boolean

    fun loadThumbnail(index: Int, item: LandscapeItem, thumbnail: ImageView) = onLoadThumbnail(index, item, thumbnail)

    /**
     * The organizer's name for loadThumbnail: a listener overrides one of the two.
     */
    fun onLoadThumbnail(index: Int, item: LandscapeItem, thumbnail: ImageView) {
    }

    fun onItemDelete(item: LandscapeItem)
}
