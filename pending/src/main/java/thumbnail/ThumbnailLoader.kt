package thumbnail

import android.content.Context
import android.widget.ImageView
import app.pritavan.LandscapeItem
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

/**
 * The organizer's thumbnail loader: loads a landscape item's thumbnail into an image view.
 */
class ThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context) {
    fun loadThumbnail(index: Int, item: LandscapeItem, imageView: ImageView) {
        loadThumbnail(index, item, object : ThumbnailListener {
            override fun prepare(placeholderResId: Int) {
                if (placeholderResId != 0) imageView.setImageResource(placeholderResId)
            }

            override fun load(creator: RequestCreator, callback: Callback) {
                creator.into(imageView, callback)
            }
        })
    }
}
