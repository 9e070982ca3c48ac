/*
 * Places a two-lamp lantern in the landscape. doAttach looks up the body and the two lamp
 * containers, wraps each lamp in a LanternLamp, then applies wind and colours. update recolours
 * the body and passes the same two colour transforms to both lamps; it runs on attach and whenever
 * time, weather or season change. Wind force comes from the parent Lanterns and is applied to both
 * lamps' sticks on attach and in onWindSpeedChange.
 */
package yo.lib.gl.town.lantern

import color.ColorTransformUtil
import observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.landscape.pelsaLix.Egg

class Lantern(distance: Float, path: String) : LandscapePart(path) {
    private lateinit var leftLamp: LanternLamp
    private lateinit var rightLamp: LanternLamp
    private val ct = ColorTransformUtil.create()
    private val airCt = ColorTransformUtil.create()
    private lateinit var body: TextureSprite
    @JvmField
    var egg: Egg? = null

    init {
        setDistance(distance)
    }

    private fun update() {
        // Requires a body child; if it is missing, the cast to DisplayObject throws.
        val bodyMc = container.getChildByNameOrNull("body") as DisplayObject
        context.computeColorTransform(ct, 225f)
        context.computeColorTransform(airCt, 225f, "light")
        bodyMc.setColorTransform(ct)
        leftLamp.update(ct, airCt)
        rightLamp.update(ct, airCt)
    }

    private fun updateSticksForce() {
        // Both lamps receive the same negated force from the parent.
        val forceLeft = -host.lanternWindForce
        leftLamp.stick.applyWind(forceLeft)
        rightLamp.stick.applyWind(forceLeft)
    }

    override fun doAttach() {
        container.isInteractive = false
        val spriteDistance = 30 * vectorScale
        val leftLampContainer = container.getChildByName("leftLamp") as DisplayContainer
        val rightLampContainer = container.getChildByName("rightLamp") as DisplayContainer
        // The lamps get ground light shifts of 30 scaled units in opposite directions, and only
        // the right lamp receives the egg. The lamps must exist before update runs, since update
        // uses them.
        leftLamp = LanternLamp(this, leftLampContainer, -spriteDistance)
        rightLamp = LanternLamp(this, rightLampContainer, spriteDistance)
        body = container.getChildByName("body") as TextureSprite
        body.isInteractive = false
        rightLamp.egg = egg
        updateSticksForce()
        update()
    }

    override fun doDetach() {
        leftLamp.dispose()
        rightLamp.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.timeChanged || delta.weather || delta.seasonChanged) {
            update()
        }
    }

    val host: Lanterns
        get() = parent as Lanterns

    fun onWindSpeedChange() {
        updateSticksForce()
    }
}
