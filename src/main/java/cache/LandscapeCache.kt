package cache

import app.pritavan.LandscapeItem
import com.squareup.picasso.Picasso

/**
 * The images kept for a landscape item: its thumbnail in Picasso's memory cache. Removing it makes
 * the next bind load the thumbnail again instead of showing the old one.
 */
object LandscapeCache {
    @JvmStatic
    fun remove(item: LandscapeItem) {
        val url = item.thumbnailUrl ?: return
        Picasso.get().invalidate(url)
    }

    @JvmStatic
    fun evict(item: LandscapeItem) = remove(item)
}
