package yo.lib.mp.gl.landscape.parts

import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Clouds drifting over the landscape: the clip named [path] in the landscape's sprite tree, its
 * bottom [altitude] above [baseY] (vector units). While the landscape plays each of the clip's
 * clouds moves [speed] vector units a second to the right, and comes back in at the left once it
 * has left the view. The clouds take the colour of their [distance].
 */
class CloudsPart(distance: Float, path: String = "clouds") : LandscapePart(path) {
    var altitude = 0f

    /** The line the altitude counts from, in vector units; NaN for the view's horizon. */
    var baseY = Float.NaN

    var speed = 0f

    var scale = 1f

    init {
        setDistance(distance)
    }

    private val tickListener = EventListener<Event> {
        move(context.ticker.delayTime)
    }

    override fun doAttach() {
        val dob = dob ?: return
        dob.setScale(scale)
        val bottom = if (baseY.isNaN()) view.horizonY.toFloat() else baseY * vectorScale
        dob.y = bottom - altitude * vectorScale - DisplayUtils.getHeight(dob)
        updateLight()
        updatePlay()
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
    }

    override fun doPlay(play: Boolean) {
        updatePlay()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    private fun updatePlay() {
        val ticker = context.ticker
        if (isPlay && isAttached && speed != 0f) {
            if (!ticker.onTick.has(tickListener)) ticker.onTick.add(tickListener)
        } else {
            ticker.onTick.remove(tickListener)
        }
    }

    private fun updateLight() {
        val dob = dob ?: return
        setDistanceColorTransform(dob, distance)
    }

    private fun move(dt: Long) {
        val dob = dob ?: return
        val clouds = (dob as? DisplayContainer)?.children ?: listOf(dob)
        val dx = speed * vectorScale * dt / 1000f
        val width = view.width.toFloat() / dob.scaleX
        for (cloud in clouds) {
            cloud.x += dx
            val cloudWidth = DisplayUtils.getWidth(cloud)
            if (cloud.x > width) cloud.x = -cloudWidth
            else if (cloud.x < -cloudWidth) cloud.x = width
        }
    }
}
