package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.pritavan.LandscapeItem
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.squareup.picasso.Transformation
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import kotlin.math.roundToInt

/**
 * Loads a landscape's thumbnail as a small icon bitmap (cropped to thumbnailSize, through the
 * transformation when transformEnabled) and hands it on by loadedSignal. A newer request replaces
 * one still running.
 */
class IconThumbnailLoader(context: Context) {
    @JvmField
    val loadedSignal = Signal<Bitmap>()
    var transformEnabled = false
    var transformation: Transformation? = null
    var thumbnailSize = Point2(96f, 96f)

    // Picasso holds its targets weakly, so the running one is kept here.
    private var target: Target? = null

    fun requestIcon(item: LandscapeItem) {
        val url = item.thumbnailUrl ?: return
        var creator = Picasso.get().load(url)
            .resize(thumbnailSize.x.roundToInt(), thumbnailSize.y.roundToInt())
            .centerCrop()
        val t = transformation
        if (transformEnabled && t != null) {
            creator = creator.transform(t)
        }
        val newTarget = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                if (target === this) {
                    loadedSignal.dispatch(bitmap)
                }
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }
        target = newTarget
        creator.into(newTarget)
    }
}
