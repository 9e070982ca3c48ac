package thumbnail

import android.content.Context

/**
 * The organizer's thumbnail loader: loads a landscape item's thumbnail into an image view
 * (LandscapeThumbnailLoader.loadThumbnail(index, item, imageView)).
 */
class ThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context)
