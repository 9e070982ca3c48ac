/*
 * A diesel locomotive view that supplies horn and engine sound settings to Locomotive. init finds
 * the body, glass and colour parts, puts the engineer first in child order and adds a headlight on
 * top. doUpdateLight lights the body by depth and tints the glass with higher alphas than a
 * Carriage uses. It shows and lights the headlight only at night, and it does nothing while the
 * locomotive is off stage.
 */
package yo.lib.gl.town.train


import color.ColorTransform
import color.ColorTransformUtil

import observable.LandscapeContext

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2

import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.LandscapeView

internal class DieselLocomotive(train: Train, landscapeView: LandscapeView, locoContainer: DisplayContainer, engineer: Man, headlight: DisplayObject) : Locomotive(train, landscapeView, locoContainer) {
    private val locoContainer: DisplayContainer
    private val body: DisplayContainer
    private val glass: DisplayContainer
    private val color1: DisplayContainer
    private val color2: DisplayContainer
    private val top: DisplayContainer
    private val lightCt: FloatArray
    val airCt: FloatArray
    val v: FloatArray

    // sound
    override val hornSoundPath: String = "train/diesel_horn"
    override val hornVolume = 2f
    override val engineSoundPath: String = "train/diesel_engine_loop.ogg"
    /**
     * Evaluated once at construction, so later sound-manager volume changes do not alter this
     * limit.
     */
    override val maxEngineVolume = landscapeView.context.soundManager.getVolume() * 0.1f
    private val headlight: DisplayObject
    override fun doUpdateLight() {
        if (stage == null) return
        val depth: Float = worldZ / landscapeView.projector.zoom
        LandscapeContext.applyTransform(context, lightCt, depth)
        body.setColorTransform(lightCt)
        val ct = glass.requestColorTransform()
        if (context.isNight) {
            ColorTransform.tint(v, 0xffffff, ColorTransform.withAlpha(0x8C7F41, 0.5f))
            ColorTransformUtil.combine(v, airCt, ct)
        } else {
            ColorTransform.tint(v, 0xffffff, ColorTransform.withAlpha(0x73898C, 0.8f))
            ColorTransformUtil.combine(v, airCt, ct)
        }
        glass.applyColorTransform()
        headlight.setVisible(context.isNight)
        // The headlight's transform is computed only when it is visible, that is, at night.
        if (headlight.isVisible()) {
            val ct = headlight.requestColorTransform()
            LandscapeContext.applyTransform(context, ct, depth, "light")
            headlight.applyColorTransform()
        }
    }





    init {
        this.locoContainer = locoContainer
        body = locoContainer.getChildByNameOrNull("body") as DisplayContainer
        glass = locoContainer.getChildByNameOrNull("glass") as DisplayContainer
        color1 = body.getChildByNameOrNull("color1") as DisplayContainer
        color2 = body.getChildByNameOrNull("color2") as DisplayContainer
        top = body.getChildByNameOrNull("top") as DisplayContainer
        lightCt = ColorTransformUtil.createColorTransform()
        airCt = ColorTransformUtil.createColorTransform()
        v = ColorTransformUtil.createColorTransform()
        val vs: Float = landscapeView.vectorScale
        // Scaled by vectorScale, like the engineer and headlight offsets below.
        attachX = 456.7f * vs
        top.setColor(0x888888)
        color1.setColor(0x95392C)
        color2.setAlpha(0.5f)
        engineer.autodispose = true
        // Index 0 makes the engineer the first child, drawn under the body and glass.
        locoContainer.addChildAt(engineer, 0)
        engineer.setX(45 * vs)
        engineer.setY(-64 * vs)
        headlight.setX(17 * vs)
        headlight.setY(-47 * vs)
        headlight.name = "head_light"
        // A zero-size rectangle gives the headlight an empty hit area.
        headlight.hitRect = Rect2(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
        this.headlight = headlight
    }
}
