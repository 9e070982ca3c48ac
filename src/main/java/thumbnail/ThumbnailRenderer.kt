/*
 * Loads one landscape thumbnail through the inherited loadThumbnail path and passes the bitmap out
 * by onReady rather than into a view. The listener's load step wraps the Picasso request in a
 * Target held in a field; on success it dispatches onReady and then reports to the callback it was
 * given. dispose cancels that request and drops onReady's listeners.
 */
package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.pritavan.LandscapeItem
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2

/**
 * The landscape card's thumbnail: loads a landscape item's thumbnail at the given size and hands
 * the bitmap to onReady.
 */
class ThumbnailRenderer(context: Context) : LandscapeThumbnailLoader(context) {
    val onReady = Signal<Bitmap>()

    // Picasso keeps its targets weakly, so the one in flight is held here.
    private var target: Target? = null

    /**
     * Sets the inherited thumbnailSize, so it applies to the next load.
     */
    fun setSize(size: Point2) {
        thumbnailSize = size
    }

    fun load(item: LandscapeItem) {
        loadThumbnail(0, item, object : ThumbnailListener {
            override fun prepare(placeholderResId: Int) {
            }

            override fun load(creator: RequestCreator, callback: Callback) {
                val t = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        onReady.dispatch(bitmap)
                        callback.onSuccess()
                    }

                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                        callback.onError(e)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    }
                }
                // Each load replaces the held target, so dispose cancels only the newest request.
                target = t
                creator.into(t)
            }
        })
    }

    fun dispose() {
        target?.let { picasso.cancelRequest(it) }
        target = null
        onReady.removeAll()
        dispose(false)
    }
}
