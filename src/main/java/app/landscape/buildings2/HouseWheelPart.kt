package app.landscape.buildings2

import color.ColorTransformUtil
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

/**
 * Spins the wheel sprite at a rate driven by wind speed and tints it for its distance, with a
 * snowy house ground part attached as a child. The ticker listener added in doAttach and removed
 * in doDetach advances the rotation each frame, while update recomputes the rate from wind and
 * retints.
 */
class HouseWheelPart(name: String, distance: Float): LandscapePart(name) {
    private lateinit var wheel: DisplayObject
    private var rotation = 0f
    private val colorTransform = ColorTransformUtil.create()

    /**
     * Advances the angle by rate times elapsed seconds, so at a rate of 0.157 a 100 ms tick adds
     * 0.0157.
     */
    private val wheelListener: EventListener<Event> = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            val dt = context.ticker.delayTime/1000f
            val dR = rotation*dt
            wheel.setRotation(wheel.getRotation() + dR)
        }
    }

    override fun doAttach() {
        context.ticker.onTick.add(wheelListener)
        wheel = container.getChildByName("wheel")
        update()
    }

    private fun update() {
        val t = context.windSpeed
        // The rate grows with the square of wind speed, so wind 3 gives 9·π/180 ≈ 0.157 per
        // second; squaring drops the sign, which the next step restores so negative wind spins the
        // other way.
        rotation = (t * t * Math.PI/180f).toFloat()
        if (t < 0) {
            rotation = -rotation
        }
        updateLight()
    }

    private fun updateLight() {
        context.computeColorTransform(colorTransform, distance)
        DisplayUtils.applyColorTransform(wheel, colorTransform)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(wheelListener)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A wind or full change recomputes the rate and retints, while a light-only change just
        // retints.
        if (delta.all || delta.wind) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    init {
        setDistance(distance)
        add(SnowGroundPart("house", distance))
    }

}
