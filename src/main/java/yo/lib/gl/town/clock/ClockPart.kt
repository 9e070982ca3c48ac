/*
 * Landscape part that hosts a Clock over its container. Attaching creates the clock, passes it the
 * current play state and runs a first update; detaching disposes the clock. A full or moment
 * change in the context refreshes both the hands and the tint, while a change to light alone only
 * re-tints. The face takes the "light" color transform at night and the plain one by day; the
 * hands always take the plain one.
 */
package yo.lib.gl.town.clock

import observable.LandscapeContextDelta
import color.createColorTransform
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.landscape.core.LandscapePart

class ClockPart(path: String, distance: Float) : LandscapePart(path) {
    /**
     * Set in doAttach, so update and doDetach must only run after attach.
     */
    private lateinit var clock: Clock

    init {
        this.distance = distance
    }

    private fun update() {
        clock.update()
        updateLight()
    }

    private fun updateLight() {
        val isNight = context.isNight
        val bright = createColorTransform()
        context.computeColorTransform(bright, distance)
        val dark = createColorTransform()
        context.computeColorTransform(dark, distance, "light")
        val faceDob = container.getChildByName("face")
        val hourHandleDob = container.getChildByName("hour_handle")
        val minuteHandleDob = container.getChildByName("minute_handle")
        faceDob.setColorTransform(if (isNight) dark else bright)
        hourHandleDob.setColorTransform(bright)
        minuteHandleDob.setColorTransform(bright)
    }

    override fun doAttach() {
        // Gives the container a hit area from its own bounds when it has none, before the clock
        // makes it interactive.
        if (container.getHitRect() == null) {
            container.setHitRect(DisplayUtils.getBounds(container))
        }
        clock = Clock(landscape, container)
        clock.setPlay(isPlay)
        update()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Because this is an else-if, a delta with both moment and light changes is handled by
        // update, which re-tints as well.
        if (delta.all || delta.momentModelDelta != null) {
            update()
        }
        else if (delta.light) {
            updateLight()
        }
    }

    override fun doDetach() {
        clock.dispose()
    }

    override fun doPlay(play: Boolean) {
        clock.setPlay(play)
    }
}
