package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import kotlin.math.cos

/**
 * A ground strip in the foreground; with alignToBottom its clip is kept standing on the bottom
 * edge of the view whatever the aspect ratio.
 *
 * A foreground clip of its own (such as the village's burdocks) is named by [path] alone; its
 * scale, turn and horizontal range are then set on the part, and a clip holding one child per
 * season shows the child of [seasonOverride], else of the day's season.
 */
class ForegroundPart(name: String, offset: Float, distance: Float) : GroundStrip(name, offset, distance) {
    constructor(name: String) : this(name, Float.NaN, Float.NaN)

    var alignToBottom = false

    /** The clip's scale; NaN leaves the clip's own. */
    var scale = Float.NaN

    /** Turn about the vertical axis, in degrees; 180 shows the clip mirrored. */
    private var angleX = 0f

    /** Left and right limits of the clip's x, in vector units; NaN for none. */
    private var minX = Float.NaN
    private var maxX = Float.NaN

    /** The season whose clip shows whatever the day's season; null follows the day. */
    var seasonOverride: String? = null

    fun setAngleX(value: Float) {
        angleX = value
    }

    fun setMinX(value: Float) {
        minX = value
    }

    fun setMaxX(value: Float) {
        maxX = value
    }

    override fun doLayout() {
        val dob = dob ?: return
        if (!scale.isNaN()) {
            dob.setScale(scale)
        }
        if (angleX != 0f) {
            dob.scaleX = dob.scaleY * cos(Math.toRadians(angleX.toDouble())).toFloat()
        }
        if (!minX.isNaN() && dob.x < minX * vectorScale) {
            dob.x = minX * vectorScale
        }
        if (!maxX.isNaN() && dob.x > maxX * vectorScale) {
            dob.x = maxX * vectorScale
        }
        if (alignToBottom) {
            dob.y = view.height - DisplayUtils.getHeight(dob)
        }
        showSeason()
    }

    private fun showSeason() {
        val container = dob as? DisplayContainer ?: return
        val seasonId = seasonOverride ?: context.day.seasonId ?: return
        if (container.getChildByNameOrNull(seasonId) == null) return
        for (child in container.children) {
            child.isVisible = child.name == seasonId
        }
    }
}
