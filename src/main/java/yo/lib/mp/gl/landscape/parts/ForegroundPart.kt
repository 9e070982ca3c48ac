package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.pixi.DisplayUtils

/**
 * A ground strip in the foreground; with alignToBottom its clip is kept standing on the bottom
 * edge of the view whatever the aspect ratio.
 */
class ForegroundPart(name: String, offset: Float, distance: Float) : GroundStrip(name, offset, distance) {
    var alignToBottom = false

    override fun doLayout() {
        val dob = dob ?: return
        if (alignToBottom) {
            dob.y = view.height - DisplayUtils.getHeight(dob)
        }
    }
}
