package layout

import android.content.Context
import yo.app.R

object NewLandscapeUtils {
    /** The side of a landscape's thumbnail in the new-landscapes list, in pixels. */
    @JvmStatic
    fun getThumbnailSize(context: Context): Int = context.resources.getDimensionPixelSize(R.dimen.grid_item_size)
}
