package rs.lib.pixi.font

import android.graphics.Bitmap
import font.CharItem

/**
 * A glyph drawn by Android graphics; its bitmap is kept until it has been uploaded to the atlas.
 */
class AndroidCharItem(var bitmap: Bitmap?) : CharItem() {
    override fun release() {
        bitmap?.recycle()
        bitmap = null
    }
}
