package thumbnail

import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

/**
 * Where LandscapeThumbnailLoader puts a thumbnail: prepare shows the placeholder (0 for none)
 * before the load, load runs the Picasso request into the target.
 */
interface ThumbnailListener {
    fun prepare(placeholderResId: Int = 0)

    fun load(creator: RequestCreator, callback: Callback)
}
